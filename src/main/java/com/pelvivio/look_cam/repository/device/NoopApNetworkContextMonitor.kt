/*
 * Provides an ApNetworkContextMonitor that keeps reporting one fixed not-Wi-Fi snapshot and never
 * notifies listeners.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.network.WifiNetworkSnapshot
import com.pelvivio.look_cam.common.network.WifiNetworkType

internal object NoopApNetworkContextMonitor : ApNetworkContextMonitor {
    private val snapshot = WifiNetworkSnapshot(
        WifiNetworkType.NotWifi,
        "",
    )

    override fun currentSnapshot(): WifiNetworkSnapshot = snapshot

    /**
     * The listener is not stored, and the returned registration has an empty action, so
     * unregistering does nothing.
     */
    override fun register(listener: ApNetworkContextListener): ApNetworkContextRegistration {
        return ApNetworkContextRegistration {}
    }
}
