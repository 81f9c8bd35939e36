/*
 * Disconnects the peripheral and returns any exception thrown as a failed Result instead of
 * propagating it.
 */
package com.pelvivio.look_cam.ble

import com.juul.kable.Peripheral

internal class PeripheralReleaser(
    private val peripheral: Peripheral,
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        peripheral.disconnect()
    }
}
