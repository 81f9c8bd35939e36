/*
 * Reads Wi-Fi state from the system WifiManager. Each call falls back to false, null or an empty
 * list when the service is missing or throws. startScan only requests a scan, and snapshot returns
 * whatever results the system currently holds.
 */
package com.pelvivio.look_cam.datasource.wifi

import android.content.Context
import android.net.wifi.WifiManager
import com.pelvivio.look_cam.ui.device.add.ble.PhoneWifiAccessPoint
import com.pelvivio.look_cam.ui.device.add.ble.PhoneWifiProvisioningFilter

class PhoneNearbyWifiScanner(context: Context) {
    private val appContext = context.applicationContext
    private val wifiManager =
        appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    fun isWifiEnabled(): Boolean = wifiManager?.isWifiEnabled == true

    /**
     * The platform quotes UTF-8 SSIDs, so the quotes are stripped; names the provisioning filter
     * rejects become null.
     */
    @Suppress("DEPRECATION")
    fun currentSsid(): String? =
        wifiManager?.connectionInfo
            ?.ssid
            ?.trim()
            ?.removeSurrounding("\"")
            ?.takeIf(PhoneWifiProvisioningFilter::isDisplayableSsid)

    @Suppress("DEPRECATION")
    fun startScan(): Boolean =
        runCatching { wifiManager?.startScan() == true }.getOrDefault(false)

    fun snapshot(): List<PhoneWifiAccessPoint> =
        runCatching { wifiManager?.scanResults.orEmpty() }
            .getOrDefault(emptyList())
            .map { result ->
                PhoneWifiAccessPoint(
                    ssid = result.SSID.orEmpty(),
                    rssi = result.level,
                    capabilities = result.capabilities.orEmpty(),
                )
            }
}
