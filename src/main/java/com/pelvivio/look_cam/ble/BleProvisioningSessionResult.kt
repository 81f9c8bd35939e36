/*
 * The result of opening a provisioning session: either a ready session or the failure that stopped
 * it.
 */
package com.pelvivio.look_cam.ble

import com.pelvivio.look_cam.ble.provisioning.BleProvisioningFailure

sealed interface BleProvisioningSessionResult {
    class Ready(val session: BleProvisioningSession) : BleProvisioningSessionResult

    class Failed(val failure: BleProvisioningFailure) : BleProvisioningSessionResult
}
