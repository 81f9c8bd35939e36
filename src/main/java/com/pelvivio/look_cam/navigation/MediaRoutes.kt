package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/** The older album view of the Photos tab. */
@Serializable
data object PhotosLegacyRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Photos
    override val entryToken: String = "photos_legacy"
}

/** A camera's cloud files, or with localMode the ones downloaded from the cloud. */
@Serializable
data class CloudFilesRoute(
    val deviceId: String,
    val deviceDisplayName: String = "",
    val localMode: Boolean = false,
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Videos,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute

/** A camera's cloud storage; cloudEntry names where it was opened from ("device", "videos"). */
@Serializable
data class CloudStorageRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String = "",
    val cloudEntry: String = "",
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute

/** A camera's cloud service orders. */
@Serializable
data class CloudHistoryRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String = "",
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute

/** A camera's cloud recordings on a time ruler. */
@Serializable
data class CloudPlaybackRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String = "",
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute

/** Deleting a camera's cloud recordings. */
@Serializable
data class CloudDeleteRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String = "",
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute

/** Buying a cloud plan for a camera. */
@Serializable
data class CloudBuyRoute(
    override val topLevelTab: LookCamTopLevelTab,
    val deviceId: String = "",
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute

/** The download tasks of the cloud and the SD cards. */
@Serializable
data class DownloadCenterRoute(
    override val topLevelTab: LookCamTopLevelTab,
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute
