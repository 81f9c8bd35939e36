/*
 * Defines a BLE session that sends Wi-Fi credentials to a device and reports progress through
 * onStage. provision returns a result, and close ends the session.
 */
package com.pelvivio.look_cam.ble

import com.pelvivio.look_cam.ble.provisioning.BleProvisioningResult
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningStage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface BleProvisioningSession {
    /** BLE identifier of the device. */
    val identifier: String
    val protocolId: String
    /**
     * Defaults to an empty string when an implementation has no serial number.
     */
    val serialNumber: String
        get() = ""
    val isConnected: StateFlow<Boolean>
        get() = MutableStateFlow(false)

    suspend fun provision(
        ssid: String,
        password: String,
        onStage: (BleProvisioningStage) -> Unit = {},
    ): BleProvisioningResult

    suspend fun close()
}
