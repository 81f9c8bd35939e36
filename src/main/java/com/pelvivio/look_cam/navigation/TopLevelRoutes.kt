package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/** Root of the Device tab: the camera list. */
@Serializable
data class DeviceHomeRoute(
    override val entryToken: String = newRouteEntryToken(),
) : LookCamTopLevelRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}

/**
 * Root of the Photos tab. A non-blank deviceId filters the list to that camera; openVideo opens the
 * video mode.
 */
@Serializable
data class PhotosHomeRoute(
    val deviceId: String = "",
    val openVideo: Boolean = false,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamTopLevelRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Photos
}

/** Root of the Videos tab: cloud and SD-card videos. */
@Serializable
data class VideosHomeRoute(
    override val entryToken: String = newRouteEntryToken(),
) : LookCamTopLevelRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Videos
}

/** Root of the Message tab: alarm messages. */
@Serializable
data class MessageHomeRoute(
    override val entryToken: String = newRouteEntryToken(),
) : LookCamTopLevelRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Message
}

/** Root of the More tab. */
@Serializable
data class MoreHomeRoute(
    override val entryToken: String = newRouteEntryToken(),
) : LookCamTopLevelRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.More
}
