/*
 * One-shot outcomes of the BLE Wi-Fi setup step: a password request for an access point, added,
 * disconnected, or a failure carrying display text.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import com.pelvivio.look_cam.common.ui.UiText

sealed interface BleWifiConfigAction {
    data class PasswordRequired(val accessPoint: PhoneWifiAccessPoint) : BleWifiConfigAction
    data object Added : BleWifiConfigAction
    data object Disconnected : BleWifiConfigAction

    data class AddFailed(val message: UiText) : BleWifiConfigAction

    data class Failed(val message: UiText) : BleWifiConfigAction
}
