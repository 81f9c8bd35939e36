/*
 * Turns the phone's Wi-Fi scan results into the network list shown during provisioning.
 * toNetworkItems trims each SSID, drops blank or placeholder names, classifies the capability
 * string and keeps only PSK or unknown security. It then keeps the strongest access point per
 * SSID, puts the current network first, orders the rest by RSSI and maps RSSI to 0–4 bars. A fixed
 * "other network" entry is always appended last, and no state is kept between calls.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import com.pelvivio.look_cam.repository.device.WifiNetworkItem
import java.util.Locale

object PhoneWifiProvisioningFilter {
    const val UNKNOWN_SSID = "<unknown ssid>"

    fun classify(capabilities: String): PhoneWifiSecurity {
        val caps = capabilities.uppercase(Locale.ROOT)
        return when {
            // Enterprise is checked first, so "[WPA2-EAP-CCMP]" is Enterprise and not Psk even
            // though it contains WPA.
            caps.contains("EAP") || caps.contains("802.1X") || caps.contains("IEEE8021X") ->
                PhoneWifiSecurity.Enterprise
            // WEP counts only without WPA, so "[WPA-PSK][WEP]" falls through to Psk.
            caps.contains("WEP") && !caps.contains("WPA") ->
                PhoneWifiSecurity.Wep
            caps.contains("SAE") || caps.contains("PSK") || caps.contains("WPA") ->
                PhoneWifiSecurity.Psk
            else -> {
                // Known non-security tokens are stripped: "[ESS][WPS]" becomes empty and is Open,
                // while "[ESS][OWE]" leaves "OWE" and is Unknown.
                val stripped = caps
                    .replace("[", "")
                    .replace("]", "")
                    .replace("ESS", "")
                    .replace("WPS", "")
                    .replace("-", "")
                    .trim()
                if (stripped.isEmpty()) PhoneWifiSecurity.Open else PhoneWifiSecurity.Unknown
            }
        }
    }

    /**
     * Open, Wep and Enterprise networks are hidden.
     */
    fun shouldDisplay(security: PhoneWifiSecurity): Boolean =
        security == PhoneWifiSecurity.Psk || security == PhoneWifiSecurity.Unknown

    fun isDisplayableSsid(ssid: String): Boolean {
        val trimmed = ssid.trim()
        return trimmed.isNotEmpty() && !trimmed.equals(UNKNOWN_SSID, ignoreCase = true)
    }

    fun toNetworkItems(
        accessPoints: List<PhoneWifiAccessPoint>,
        currentSsid: String?,
        otherNetworkLabel: String,
    ): List<WifiNetworkItem> {
        // A null current SSID becomes empty, and the sort key also requires a non-empty value, so
        // no blank SSID is pinned to the top.
        val selected = currentSsid?.trim().orEmpty()
        val items = accessPoints.mapNotNull { ap ->
            val ssid = ap.ssid.trim()
            if (!isDisplayableSsid(ssid)) return@mapNotNull null
            if (!shouldDisplay(classify(ap.capabilities))) return@mapNotNull null
            // The trimmed SSID is stored so that grouping and the selected-network match use the
            // same form.
            ap.copy(ssid = ssid)
        }
            .groupBy { it.ssid }
            .mapNotNull { (_, candidates) -> candidates.maxByOrNull { it.rssi } }
            .sortedWith(
                compareByDescending<PhoneWifiAccessPoint> { it.ssid == selected && selected.isNotEmpty() }
                    .thenByDescending { it.rssi },
            )
            .map { ap ->
                WifiNetworkItem(
                    ssid = ap.ssid,
                    signal = rssiToSignal(ap.rssi),
                    isOther = false,
                )
            }

        // The entry is added even when no access point passes the filter.
        return items + WifiNetworkItem(
            ssid = otherNetworkLabel,
            signal = 0,
            isOther = true,
        )
    }

    /**
     * For example, -60 gives 3 bars and -90 gives 0.
     */
    private fun rssiToSignal(rssi: Int): Int = when {
        rssi >= -55 -> 4
        rssi >= -66 -> 3
        rssi >= -77 -> 2
        rssi >= -88 -> 1
        else -> 0
    }
}
