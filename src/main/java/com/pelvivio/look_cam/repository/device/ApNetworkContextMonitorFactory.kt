/*
 * Builds the production network monitor from the application context, falling back to
 * NoopApNetworkContextMonitor when no ConnectivityManager is available.
 */
package com.pelvivio.look_cam.repository.device

import android.content.Context
import android.net.ConnectivityManager

/** 创建生产环境使用的网络观察器。 */
internal object ApNetworkContextMonitorFactory {
    fun create(context: Context): ApNetworkContextMonitor {
        // Holding the application context keeps the monitor from retaining an Activity past its
        // lifetime.
        val applicationContext = context.applicationContext
        val connectivityManager =
            applicationContext.getSystemService(ConnectivityManager::class.java)
                ?: return NoopApNetworkContextMonitor
        return AndroidApNetworkContextMonitor(
            context = applicationContext,
            connectivityManager = connectivityManager
        )
    }
}
