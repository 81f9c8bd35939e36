/*
 * Immutable snapshot of the BLE scan screen: whether scanning runs, the devices found, a
 * scan-failure flag and a busy flag.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import com.pelvivio.look_cam.ble.BleDiscoveredDevice

data class BleConfigUiState(
    val isScanning: Boolean = false,
    val devices: List<BleDiscoveredDevice> = emptyList(),
    val scanFailed: Boolean = false,
    val isBusy: Boolean = false,
)
