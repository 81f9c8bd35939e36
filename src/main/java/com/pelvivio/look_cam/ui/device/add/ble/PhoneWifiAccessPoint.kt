/*
 * Plain value holder pairing an ssid with its rssi and capabilities strings.
 */
package com.pelvivio.look_cam.ui.device.add.ble

/**
 * Data-class equality compares all three fields, rssi included.
 */
data class PhoneWifiAccessPoint(
    val ssid: String,
    val rssi: Int,
    val capabilities: String,
)
