/*
 * Maps a device's details to settings capabilities with one test: whether its device type equals
 * "ipcaudio". Audio devices get destroy-device but no IR; others get IR but no destroy-device;
 * IMEI follows the 4G check either way.
 */
package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.repository.device.DeviceDetail

class LegacyDeviceSettingsCapabilityPolicy : DeviceSettingsCapabilityPolicy {
    override fun resolve(detail: DeviceDetail): DeviceSettingsCapabilities {
        // For example, "IPCAudio" matches, while "ipc_audio" or a blank type falls to the
        // non-audio branch.
        val isAudioDevice = detail.deviceType.equals(DEVICE_TYPE_IPC_AUDIO, ignoreCase = true)
        return if (isAudioDevice) {
            DeviceSettingsCapabilities(
                isAudioDevice = true,
                showImei = detail.isFourGDevice(),
                showIr = false,
                showDestroyDevice = true,
            )
        } else {
            DeviceSettingsCapabilities(
                isAudioDevice = false,
                showImei = detail.isFourGDevice(),
                showIr = true,
                showDestroyDevice = false,
            )
        }
    }

    private companion object {
        const val DEVICE_TYPE_IPC_AUDIO = "ipcaudio"
    }
}
