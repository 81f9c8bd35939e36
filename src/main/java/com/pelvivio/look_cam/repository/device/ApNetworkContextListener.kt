package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.network.WifiNetworkSnapshot

/**
 * Callback that receives a WifiNetworkSnapshot whenever a registered monitor reports a change.
 */
internal fun interface ApNetworkContextListener {
    fun onSnapshotChanged(snapshot: WifiNetworkSnapshot)
}
