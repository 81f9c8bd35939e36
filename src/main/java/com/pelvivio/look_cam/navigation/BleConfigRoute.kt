/*
 * Serializable navigation route that carries only an entry token and sits under the Device tab.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/** BLE 配网页路由。 */
@Serializable
data class BleConfigRoute(
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}
