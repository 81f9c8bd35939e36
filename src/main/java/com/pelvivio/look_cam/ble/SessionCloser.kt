/*
 * Closes a ready result's session; a non-ready result or any close error yields a failed Result.
 */
package com.pelvivio.look_cam.ble

internal class SessionCloser(
    private val opened: BleProvisioningSessionResult,
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        (opened as BleProvisioningSessionResult.Ready).session.close()
    }
}
