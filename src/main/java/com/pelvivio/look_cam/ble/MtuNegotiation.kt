/*
 * Asks a connected peripheral for the protocol's preferred MTU, waiting at most three seconds,
 * then only logs the requested and negotiated values; nothing is returned or rethrown.
 */
package com.pelvivio.look_cam.ble

import com.juul.kable.ServicesDiscoveredPeripheral
import com.pelvivio.look_cam.ble.provisioning.WifiProvisioningProtocol
import kotlinx.coroutines.withTimeout

internal class MtuNegotiation(
    private val protocol: WifiProvisioningProtocol,
    private val provisioner: BleWifiProvisioner,
) {
    suspend operator fun invoke(peripheral: ServicesDiscoveredPeripheral) {
        val requestedMtu = protocol.preferredMtu
        // A zero or negative preferred MTU skips both the request and the log line.
        if (requestedMtu <= 0) return
        // Any failure, including the timeout, is only logged as a missing result.
        val negotiatedMtu = runCatching {
            withTimeout(3000L) {
                peripheral.requestMtu(requestedMtu)
            }
        }.getOrNull()
        provisioner.logger.d(
            "BleWifiProvisioner",
            "gatt.mtu request=$requestedMtu negotiated=${negotiatedMtu ?: "<无>"}",
        )
    }
}
