/*
 * Builds the network availability monitor on the app's ConnectivityManager, throwing
 * IllegalStateException when the system returns no such service.
 */
package com.pelvivio.look_cam.base.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkAvailabilityMonitorFactory {
    fun create(context: Context): NetworkAvailabilityMonitor =
        AndroidNetworkAvailabilityMonitor(
            // The application context keeps no Activity alive.
            checkNotNull(context.applicationContext.getSystemService(ConnectivityManager::class.java)),
        )
}
