package com.pelvivio.look_cam.repository.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.pelvivio.look_cam.common.network.ApNetworkDetector
import com.pelvivio.look_cam.common.network.WifiNetworkSnapshot
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches Wi-Fi networks through ConnectivityManager and gives listeners a fresh
 * WifiNetworkSnapshot read from ApNetworkDetector. register installs a callback filtered to
 * TRANSPORT_WIFI. On each availability, loss or capability change, the callback ignores the
 * event's Network and re-reads the whole current snapshot, so listeners get present state rather
 * than per-network details and may see the same snapshot repeatedly. The returned registration
 * unregisters at most once, guarded by an AtomicBoolean compareAndSet, and swallows any exception
 * the unregister call throws.
 */
internal class AndroidApNetworkContextMonitor(
    private val context: Context,
    private val connectivityManager: ConnectivityManager
) : ApNetworkContextMonitor {

    override fun currentSnapshot(): WifiNetworkSnapshot {
        return ApNetworkDetector.currentWifiSnapshot(context)
    }

    override fun register(listener: ApNetworkContextListener): ApNetworkContextRegistration {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                notifyCurrent(listener)
            }

            override fun onLost(network: Network) {
                notifyCurrent(listener)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                notifyCurrent(listener)
            }
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        connectivityManager.registerNetworkCallback(request, callback)

        val unregistered = AtomicBoolean(false)
        return object : ApNetworkContextRegistration {
            override fun unregister() {
                if (unregistered.compareAndSet(false, true)) {
                    runCatching {
                        connectivityManager.unregisterNetworkCallback(callback)
                    }
                }
            }
        }
    }

    private fun notifyCurrent(listener: ApNetworkContextListener) {
        listener.onSnapshotChanged(currentSnapshot())
    }
}
