/*
 * Security categories that the Wi-Fi filter assigns to scanned networks.
 */
package com.pelvivio.look_cam.ui.device.add.ble

enum class PhoneWifiSecurity {
    Psk,
    Open,
    Wep,
    Enterprise,
    Unknown,
}
