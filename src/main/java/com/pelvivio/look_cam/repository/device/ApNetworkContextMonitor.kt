/*
 * Network observation boundary: read the current Wi-Fi snapshot, or register a listener and keep
 * its handle.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.network.WifiNetworkSnapshot

/**
 * 只观察网络状态的边界接口。
 */
internal interface ApNetworkContextMonitor {
    fun currentSnapshot(): WifiNetworkSnapshot

    fun register(listener: ApNetworkContextListener): ApNetworkContextRegistration
}
