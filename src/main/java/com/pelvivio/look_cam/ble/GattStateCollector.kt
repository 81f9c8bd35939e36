/*
 * Mirrors the peripheral's GATT state into a boolean flow that is true only for State.Connected,
 * and logs every state change through the provisioner's logger.
 */
package com.pelvivio.look_cam.ble

import com.juul.kable.State
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class GattStateCollector(
    private val connected: MutableStateFlow<Boolean>,
    private val provisioner: BleWifiProvisioner,
) : FlowCollector<State> {
    override suspend fun emit(value: State) {
        connected.value = value is State.Connected
        provisioner.logger.d("BleWifiProvisioner", "gatt.state=$value")
    }
}
