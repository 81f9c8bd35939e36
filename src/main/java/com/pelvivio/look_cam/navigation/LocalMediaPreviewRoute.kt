/*
 * Describes a serializable navigation destination for previewing local media, carrying its tab,
 * start index and path, source, title and URL list.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/**
 * Every property but topLevelTab has a default, and entryToken calls newRouteEntryToken() whenever
 * a construction omits it.
 */
@Serializable
data class LocalMediaPreviewRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val mediaPreviewStartIndex: Int = 0,
    val mediaPreviewStartPath: String = "",
    val mediaPreviewSource: String = "",
    val titleText: String = "",
    val urlList: List<String> = emptyList(),
    val viewedThumbnailKeys: List<String> = emptyList(),
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute
