/*
 * Collects scanner advertisements into a ScanAdvertisementCollector that emits into this producer
 * and shares the caller's logged and discovered maps.
 */
package com.pelvivio.look_cam.ble

import com.juul.kable.Advertisement
import com.juul.kable.Scanner
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<BleScanState>.scanJob(
    scanner: Scanner<Advertisement>,
    provisioner: BleWifiProvisioner,
    loggedAdvertisements: MutableMap<String, String>,
    discovered: LinkedHashMap<String, BleDiscoveredDevice>,
) {
    try {
        scanner.advertisements.collect(ScanAdvertisementCollector(provisioner, loggedAdvertisements, discovered, this))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (t: Throwable) {
        provisioner.logger.w("BleWifiProvisioner", "scan failed", t)
        send(BleScanState.Failed(provisioner.mapThrowable(t)))
    }
}
