/*
 * Handles an observation failure on a peripheral by logging it as a warning with the exception
 * attached.
 */
package com.pelvivio.look_cam.ble

import com.juul.kable.ObservationExceptionPeripheral

internal class ObservationFailureHandler(
    private val provisioner: BleWifiProvisioner,
) {
    suspend operator fun invoke(
        peripheral: ObservationExceptionPeripheral,
        e: Exception,
    ) {
        provisioner.logger.w("BleWifiProvisioner", "observation failed", e)
    }
}
