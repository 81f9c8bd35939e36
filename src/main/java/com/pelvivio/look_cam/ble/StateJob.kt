/*
 * Feeds each peripheral state to GattStateCollector, keeping connected in sync while collection
 * runs.
 */
package com.pelvivio.look_cam.ble

import com.juul.kable.Peripheral
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun stateJob(
    peripheral: Peripheral,
    connected: MutableStateFlow<Boolean>,
    provisioner: BleWifiProvisioner,
) {
    peripheral.state.collect(GattStateCollector(connected, provisioner))
}
