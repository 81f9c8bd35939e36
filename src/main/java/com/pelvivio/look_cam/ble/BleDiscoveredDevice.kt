/*
 * A value for one scanned BLE device, with its signal strength and protocol.
 */
package com.pelvivio.look_cam.ble

data class BleDiscoveredDevice(
    val identifier: String,
    val name: String?,
    val rssi: Int,
    val protocolId: String,
)
