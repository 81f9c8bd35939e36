package com.pelvivio.look_cam.datasource.prefs

import android.content.Context

/**
 * Keeps the passwords in the plain SharedPreferences file the older releases used, keyed by the
 * SSID string as given.
 */
class LegacyWifiPasswordStore(context: Context) : WifiPasswordStore {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun getSavedPassword(ssid: String): String = prefs.getString(ssid, null).orEmpty()

    override fun savePassword(ssid: String, password: String) {
        prefs.edit().putString(ssid, password).apply()
    }

    private companion object {
        const val PREFS_NAME = "wifi_password"
    }
}
