/*
 * Serializable navigation destination for cloud video playback, carrying the tab plus optional
 * device, title, URL, URL list, local path and per-item durations.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/**
 * Only topLevelTab is required; entryToken comes from newRouteEntryToken() when not given.
 */
@Serializable
data class CloudVideoPlayerRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String = "",
    val deviceDisplayName: String = "",
    val titleText: String = "",
    val url: String = "",
    val urlList: List<String> = emptyList(),
    val localPath: String = "",
    val playlistItemDurationsMs: List<Long> = emptyList(),
    val viewedThumbnailKey: String = "",
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute
