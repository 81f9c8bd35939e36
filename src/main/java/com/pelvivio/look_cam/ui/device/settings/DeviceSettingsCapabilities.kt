/*
 * Holds four flags that a capability policy derives from a device's details.
 */
package com.pelvivio.look_cam.ui.device.settings

data class DeviceSettingsCapabilities(
    val isAudioDevice: Boolean,
    val showImei: Boolean,
    val showIr: Boolean,
    val showDestroyDevice: Boolean,
)
