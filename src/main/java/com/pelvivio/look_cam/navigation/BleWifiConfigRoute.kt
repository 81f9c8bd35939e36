/*
 * Serializable navigation route that carries a virtual device id and an entry token, shown under
 * the Device tab.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class BleWifiConfigRoute(
    val virtualDeviceId: String,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}
