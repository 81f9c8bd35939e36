package com.pelvivio.look_cam.base.mvvm

import com.pelvivio.look_cam.common.ui.UiText

/**
 * One-shot requests from screens to the activity that hosts them.
 */
sealed interface UiEvent {

    /** The bottom tab that owns a request, so the host only applies it while that tab shows. */
    enum class TopLevelTabOwner { DEVICE, PHOTOS, VIDEOS, MESSAGE, MORE }

    data class Toast(val message: UiText) : UiEvent

    data class HideBottomBar(val ownerTab: TopLevelTabOwner) : UiEvent

    data class ShowBottomBar(val ownerTab: TopLevelTabOwner) : UiEvent

    /** Sets, or clears with null, the action the owner tab shows in the bottom bar's place. */
    data class RequestSetBottomBarAction(
        val ownerTab: TopLevelTabOwner,
        val action: (() -> Unit)?,
    ) : UiEvent

    /** Hides the download progress only when it still belongs to ownerInstanceId. */
    data class HideDownloadProgress(
        val ownerInstanceId: Long,
        val topLevelTabOwner: TopLevelTabOwner,
    ) : UiEvent

    data class OpenDownloadCenter(val ownerTab: TopLevelTabOwner) : UiEvent

    /** Opens a local file (a path or a content URI) in another app. */
    data class OpenFile(val path: String, val mimeType: String) : UiEvent

    data class OpenBrowser(val url: String) : UiEvent

    data class OpenDeviceFilePlayback(
        val tabOwner: TopLevelTabOwner,
        val deviceId: String,
        val remotePath: String,
        val fileName: String,
        val viewedThumbnailKey: String,
    ) : UiEvent

    data class OpenDeviceDetail(val deviceId: String) : UiEvent

    data class OpenDeviceSettings(val deviceId: String) : UiEvent

    data class OpenCloudStorage(val deviceId: String, val entrySource: String) : UiEvent

    /** The cloud pages of one device, opened on the tab that asked for them. */
    data class OpenCloudBuy(val tabOwner: TopLevelTabOwner, val deviceId: String) : UiEvent

    data class OpenCloudHistory(val tabOwner: TopLevelTabOwner, val deviceId: String) : UiEvent

    data class OpenCloudPlayback(val tabOwner: TopLevelTabOwner, val deviceId: String) : UiEvent

    data class OpenCloudDelete(val tabOwner: TopLevelTabOwner, val deviceId: String) : UiEvent

    /** The device's cloud files, or with localMode the cloud videos already downloaded. */
    data class OpenCloudFiles(
        val tabOwner: TopLevelTabOwner,
        val deviceId: String,
        val deviceDisplayName: String,
        val localMode: Boolean,
    ) : UiEvent

    /** A cloud recording (url / urlList), or a file downloaded from the cloud (localPath = its stream). */
    data class OpenCloudVideoPlayer(
        val tabOwner: TopLevelTabOwner,
        val deviceId: String,
        val deviceDisplayName: String,
        val titleText: String,
        val url: String = "",
        val urlList: List<String> = emptyList(),
        val localPath: String = "",
        val playlistItemDurationsMs: List<Long> = emptyList(),
        val viewedThumbnailKey: String = "",
    ) : UiEvent

    data object OpenAddDeviceMenu : UiEvent

    /** Asks for a rating; packageName is the store listing to open when no in-app flow runs. */
    data class RequestInAppReview(val packageName: String) : UiEvent
}
