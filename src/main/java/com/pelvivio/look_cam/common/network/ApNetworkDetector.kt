package com.pelvivio.look_cam.common.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager

/**
 * Tells whether the phone is on a camera's access point. A camera AP gives Wi-Fi without internet,
 * so Wi-Fi lacking the INTERNET capability counts as DeviceAp.
 */
object ApNetworkDetector {

    fun isApModeContext(context: Context): Boolean =
        currentWifiSnapshot(context).type == WifiNetworkType.DeviceAp

    fun currentWifiSnapshot(context: Context): WifiNetworkSnapshot {
        val app = context.applicationContext
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivityManager?.activeNetwork?.let(connectivityManager::getNetworkCapabilities)
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) {
            return WifiNetworkSnapshot(WifiNetworkType.NotWifi, "")
        }
        val type = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            WifiNetworkType.Wifi
        } else {
            WifiNetworkType.DeviceAp
        }
        return WifiNetworkSnapshot(type, currentSsid(app))
    }

    // The SSID comes quoted, or as "<unknown ssid>" without the location permission.
    @Suppress("DEPRECATION")
    private fun currentSsid(context: Context): String {
        val raw = context.getSystemService(WifiManager::class.java)?.connectionInfo?.ssid.orEmpty()
        if (raw == WifiManager.UNKNOWN_SSID) return ""
        return raw.removeSurrounding("\"")
    }
}
