/*
 * Syncs every device's status-check flag to whether its ID is in the given set, in one state
 * update.
 */
package com.pelvivio.look_cam.ui.device

/**
 * 把“当前检测中的 deviceId 集合”批量回写到设备列表 UI 上。
 *
 * 没有任何设备的检测状态发生变化时，保持原状态不变。
 */
internal fun DeviceViewModel.applyCheckingDeviceIds(checkingDeviceIds: Set<String>) {
    setState { current ->
        var changed = false
        val updatedDevices = current.devices.map { device ->
            val shouldChecking = device.deviceId in checkingDeviceIds
            if (device.isStatusCheckRunning == shouldChecking) {
                return@map device
            }
            changed = true
            device.withStatusCheckRunning(shouldChecking)
        }
        // When no flag flipped, current itself is returned, not a copy.
        if (!changed) current else current.copy(devices = updatedDevices)
    }
}
