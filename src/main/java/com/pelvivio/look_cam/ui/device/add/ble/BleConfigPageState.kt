/*
 * Immutable snapshot of the BLE configuration screen: scan progress and results, failure and
 * Bluetooth-off flags, the devices being connected or asked for credentials, and status text.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import com.pelvivio.look_cam.ble.BleDiscoveredDevice
import com.pelvivio.look_cam.common.ui.UiText

data class BleConfigPageState(
    val isScanning: Boolean = false,
    val devices: List<BleDiscoveredDevice> = emptyList(),
    val scanFailed: Boolean = false,
    val bluetoothOff: Boolean = false,
    val connectingDevice: BleDiscoveredDevice? = null,
    val credentialDevice: BleDiscoveredDevice? = null,
    val isProvisioning: Boolean = false,
    val statusMessage: UiText? = null
)
