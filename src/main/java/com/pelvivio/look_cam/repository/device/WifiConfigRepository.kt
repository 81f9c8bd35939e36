package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

/**
 * A camera's Wi-Fi settings: the networks it sees, moving it to another network, waiting for it
 * to come back there, and the Wi-Fi passwords the phone remembers per SSID.
 */
interface WifiConfigRepository {
    suspend fun loadWifiConfig(
        deviceId: String,
        password: String,
        connectionMode: WifiConfigConnectionMode,
    ): AppResult<WifiConfigState>

    suspend fun configureWifi(
        deviceId: String,
        password: String,
        ssid: String,
        wifiPassword: String,
        connectionMode: WifiConfigConnectionMode,
    ): AppResult<Unit>

    /** Succeeds once the camera answers again after a Wi-Fi change; fails on timeout or a refusal. */
    suspend fun awaitDeviceReconnect(
        deviceId: String,
        password: String,
        connectionMode: WifiConfigConnectionMode,
    ): AppResult<Unit>

    /** "" when nothing is saved for ssid. */
    fun getSavedWifiPassword(ssid: String): String

    fun saveWifiPassword(
        ssid: String,
        wifiPassword: String,
    )
}

/** The network the camera is on (its SSID, "" if none) and the networks it sees. */
data class WifiConfigState(
    val connectedSsid: String,
    val items: List<WifiNetworkItem>,
)

/**
 * One network in a Wi-Fi list. signal is what the list's source gives (dBm from a camera, bars
 * from the phone's scan); isOther marks the entry for typing a network by hand.
 */
data class WifiNetworkItem(
    val ssid: String,
    val signal: Int,
    val isOther: Boolean = false,
)

/** How the phone reaches the camera: over the current network, or joined to the camera's own access point. */
enum class WifiConfigConnectionMode {
    Default,
    DeviceAp,
}
