package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/** The About page. */
@Serializable
data object AboutRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.More
    override val entryToken: String = "about"
}

/** The privacy page. */
@Serializable
data object PrivacyRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.More
    override val entryToken: String = "privacy"
}

/** The choice of which app log to read. */
@Serializable
data object LogCompassRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.More
    override val entryToken: String = "log_compass"
}

/** One log file of one log source. */
@Serializable
data class LogViewerRoute(
    val logSource: String,
    val logFileName: String = "",
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.More
}

/**
 * A web page in the app. Title and address come either from resources (titleResId, urlResId) or as
 * text (titleText, url); a resource id of 0 means none.
 */
@Serializable
data class WebViewRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val titleResId: Int = 0,
    val urlResId: Int = 0,
    val titleText: String = "",
    val url: String = "",
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute
