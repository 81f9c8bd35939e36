/*
 * Describes a serializable route for playing one remote device file; viewedThumbnailKey defaults
 * to empty and entryToken defaults to newRouteEntryToken().
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class DeviceFilePlaybackRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String,
    val remotePath: String,
    val fileName: String,
    val viewedThumbnailKey: String = "",
    override val entryToken: String = newRouteEntryToken()
) : LookCamRoute
