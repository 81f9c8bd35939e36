/*
 * One-shot events the BLE configuration screen reacts to: opening Wi-Fi setup, reporting a failed
 * connection, or finishing provisioning.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import com.pelvivio.look_cam.common.ui.UiText

sealed interface BleConfigAction {
    data class OpenWifiConfig(val virtualDeviceId: String) : BleConfigAction
    data class ConnectionFailed(val message: UiText) : BleConfigAction
    data class ProvisioningFinished(
        val success: Boolean,
        val message: UiText
    ) : BleConfigAction
}
