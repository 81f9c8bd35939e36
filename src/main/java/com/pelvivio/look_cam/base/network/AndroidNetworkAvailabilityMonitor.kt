/*
 * Reports the state of the device's default network by turning a Network and its capabilities into
 * NetworkSnapshot values. The query methods read the active network each time they are called.
 * register pushes snapshots to a listener from a default-network callback and returns a handle
 * that unregisters it. Every path ends in the two-argument snapshotFor, which decides availability
 * and transport type.
 */
package com.pelvivio.look_cam.base.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class AndroidNetworkAvailabilityMonitor(
    private val connectivityManager: ConnectivityManager,
) : NetworkAvailabilityMonitor {

    override fun isNetworkAvailable(): Boolean = currentSnapshot().isAvailable

    override fun currentSnapshot(): NetworkSnapshot = snapshotFor(connectivityManager.activeNetwork)

    override fun register(listener: NetworkAvailabilityListener): NetworkAvailabilityRegistration {
        // Availability re-reads the active network; capability changes report the capabilities
        // delivered with the callback, and loss of the default network reports an unavailable state.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                listener.onSnapshotChanged(currentSnapshot())
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                listener.onSnapshotChanged(snapshotFor(network, networkCapabilities))
            }

            override fun onLost(network: Network) {
                listener.onSnapshotChanged(snapshotFor(null))
            }

            override fun onUnavailable() {
                listener.onSnapshotChanged(currentSnapshot())
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        return NetworkAvailabilityRegistration {
            // runCatching absorbs the exception thrown when the callback is no longer registered,
            // so calling the handle twice does not crash.
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
    }

    /**
     * Capabilities are looked up only for a non-null network; if the lookup returns null, the
     * network counts as unavailable with transport None.
     */
    private fun snapshotFor(network: Network?): NetworkSnapshot =
        snapshotFor(network, network?.let { connectivityManager.getNetworkCapabilities(it) })

    private fun snapshotFor(network: Network?, capabilities: NetworkCapabilities?): NetworkSnapshot {
        if (network == null) {
            return NetworkSnapshot(
                false,
                NetworkSnapshot.TransportType.None,
                null,
            )
        }
        // Available only when the capabilities include INTERNET; null capabilities give false.
        val isAvailable = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        // Checks run in order, so a network with both Wi-Fi and cellular transports is reported as
        // Wifi.
        val transport = when {
            capabilities == null -> NetworkSnapshot.TransportType.None
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkSnapshot.TransportType.Wifi
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkSnapshot.TransportType.Cellular
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkSnapshot.TransportType.Ethernet
            else -> NetworkSnapshot.TransportType.Other
        }
        return NetworkSnapshot(
            isAvailable,
            transport,
            network.toString(),
        )
    }
}
