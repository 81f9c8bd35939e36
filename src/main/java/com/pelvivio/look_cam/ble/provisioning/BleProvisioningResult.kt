/*
 * Wraps an outcome: either Success, or Failure carrying exactly one BleProvisioningFailure reason.
 */
package com.pelvivio.look_cam.ble.provisioning

sealed interface BleProvisioningResult {
    data object Success : BleProvisioningResult

    data class Failure(
        val failure: BleProvisioningFailure,
    ) : BleProvisioningResult
}
