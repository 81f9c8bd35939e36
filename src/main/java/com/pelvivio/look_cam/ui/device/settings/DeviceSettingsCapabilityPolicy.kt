package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.repository.device.DeviceDetail

/** Decides from a saved camera which settings entries the hub offers it. */
interface DeviceSettingsCapabilityPolicy {
    fun resolve(detail: DeviceDetail): DeviceSettingsCapabilities
}
