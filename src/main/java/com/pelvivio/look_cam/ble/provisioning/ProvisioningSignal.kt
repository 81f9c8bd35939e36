/*
 * The result of decoding one device notification: connected, still in progress, rejected with an
 * optional parsed status, or unrecognised raw bytes.
 */
package com.pelvivio.look_cam.ble.provisioning

sealed interface ProvisioningSignal {
    data object Connected : ProvisioningSignal

    data object InProgress : ProvisioningSignal

    class Rejected(
        val status: Atbm6162Status?,
        val raw: ByteArray
    ) : ProvisioningSignal

    class Unknown(
        val raw: ByteArray
    ) : ProvisioningSignal
}
