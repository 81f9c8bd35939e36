/*
 * Immutable state of the BLE Wi-Fi setup page: the listed networks, sending and completion flags,
 * an error text, and an optional countdown with its finished flag.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.WifiNetworkItem

data class BleWifiConfigPageState(
    val networks: List<WifiNetworkItem> = emptyList(),
    val isSending: Boolean = false,
    val errorMessage: UiText? = null,
    val completed: Boolean = false,
    val countdown: Int? = null,
    val countdownFinished: Boolean = false,
)
