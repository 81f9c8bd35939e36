package com.pelvivio.look_cam.repository.device

/** Told when a camera is saved or deleted, e.g. to register it for push messages. */
interface DeviceListChangeListener {
    fun onDeviceAdded(deviceId: String, pushNotificationsEnabled: Boolean)

    fun onDeviceRemoved(deviceId: String)
}

/** Drops what other screens remember about a deleted camera, such as a chosen filter. */
fun interface DeviceSelectionCleaner {
    fun clearDeviceSelection(deviceId: String)
}
