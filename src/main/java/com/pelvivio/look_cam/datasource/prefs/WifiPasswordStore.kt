package com.pelvivio.look_cam.datasource.prefs

/**
 * Wi-Fi passwords the user typed while configuring a camera, remembered per SSID so the next
 * configuration can fill them in.
 */
interface WifiPasswordStore {
    /** The saved password for exactly this SSID, or "" when none was saved. */
    fun getSavedPassword(ssid: String): String

    fun savePassword(ssid: String, password: String)
}
