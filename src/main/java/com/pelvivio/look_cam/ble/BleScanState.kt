/*
 * The result of a BLE scan is either the devices found or a provisioning failure.
 */
package com.pelvivio.look_cam.ble

import com.pelvivio.look_cam.ble.provisioning.BleProvisioningFailure

sealed interface BleScanState {
    data class Devices(val devices: List<BleDiscoveredDevice>) : BleScanState
    data class Failed(val failure: BleProvisioningFailure) : BleScanState
}
