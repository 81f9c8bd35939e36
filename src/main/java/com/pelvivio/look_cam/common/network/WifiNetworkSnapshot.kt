package com.pelvivio.look_cam.common.network

/** What the phone's Wi-Fi is connected to; ssid is "" when unknown or not on Wi-Fi. */
data class WifiNetworkSnapshot(
    val type: WifiNetworkType,
    val ssid: String,
)

enum class WifiNetworkType {
    /** No Wi-Fi connection (cellular, ethernet or none). */
    NotWifi,

    /** A Wi-Fi network with internet access, such as the home router. */
    Wifi,

    /** A camera's own access point: Wi-Fi without internet access. */
    DeviceAp,
}
