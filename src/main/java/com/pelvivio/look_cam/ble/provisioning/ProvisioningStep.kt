/*
 * One entry of an outbound plan: either wait up to timeoutMs for a device signal, or write bytes
 * with a pacing delay.
 */
package com.pelvivio.look_cam.ble.provisioning

sealed interface ProvisioningStep {
    /**
     * 等待设备通知。
     */
    class AwaitSignal(val timeoutMs: Long) : ProvisioningStep

    class Write(
        val data: ByteArray,
        val pacingMs: Long,
        val sensitive: Boolean = false
    ) : ProvisioningStep
}
