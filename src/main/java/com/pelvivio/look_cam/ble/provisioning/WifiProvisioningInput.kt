/*
 * The Wi-Fi network name and password to send to the device.
 */
package com.pelvivio.look_cam.ble.provisioning

data class WifiProvisioningInput(
    val ssid: String,
    val password: String
)
