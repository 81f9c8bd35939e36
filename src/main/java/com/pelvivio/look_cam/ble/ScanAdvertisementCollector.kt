/*
 * Turns each scanned advertisement into a snapshot and logs it, then keeps it only if a
 * provisioning protocol recognises that snapshot. Each kept advertisement updates the shared
 * discovered map and sends the whole device list, strongest signal first, to the scan's producer
 * channel.
 */
package com.pelvivio.look_cam.ble

import com.juul.kable.Advertisement
import com.pelvivio.look_cam.ble.provisioning.WifiProvisioningProtocols
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class ScanAdvertisementCollector(
    private val provisioner: BleWifiProvisioner,
    private val loggedAdvertisements: MutableMap<String, String>,
    private val discovered: LinkedHashMap<String, BleDiscoveredDevice>,
    private val producerScope: ProducerScope<BleScanState>,
) : FlowCollector<Advertisement> {
    override suspend fun emit(value: Advertisement) {
        val snapshot = provisioner.toSnapshot(value)
        provisioner.logAdvertisement(value, snapshot, loggedAdvertisements)
        val protocol = WifiProvisioningProtocols.resolve(snapshot) ?: return
        val device = BleDiscoveredDevice(
            value.identifier,
            value.name,
            value.rssi,
            protocol.id,
        )
        // A repeated identifier overwrites its earlier entry, so each device appears once with its
        // latest RSSI.
        discovered[device.identifier] = device
        producerScope.send(
            BleScanState.Devices(
                discovered.values.sortedByDescending { it.rssi },
            ),
        )
    }
}
