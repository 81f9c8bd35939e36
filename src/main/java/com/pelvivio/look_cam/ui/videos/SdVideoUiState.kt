package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.State
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.ui.download.DownloadSummaryUi

/**
 * The SD page of the Videos tab: the chosen camera, its card's videos page by page, edit
 * selection, and the download running for that camera.
 */
data class SdVideoUiState(
    val videos: List<VideoItemUi> = emptyList(),
    val deviceOptions: List<SdVideoDeviceOption> = emptyList(),
    val selectedDeviceId: String? = null,
    // False when the chosen camera is offline, refuses the password or is otherwise blocked;
    // errorMessage then says why and the list stays empty.
    val selectedDeviceAccessible: Boolean = true,
    val selectedDeviceLabel: UiText = UiText.Dynamic(""),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val canLoadMore: Boolean = false,
    val isEditMode: Boolean = false,
    val selectedVideoCount: Int = 0,
    val isDownloading: Boolean = false,
    val downloadingPath: String? = null,
    val downloadTaskName: String? = null,
    val downloadedSize: Long = 0L,
    val totalSize: Long = 0L,
    val downloadSummary: DownloadSummaryUi? = null,
) {
    val selectedCount: Int get() = selectedVideoCount
}

/** Reads the current state; the route entry's helpers take the State so they read it late. */
fun State<SdVideoUiState>.sdVideoStateOf(): SdVideoUiState = value

data class SdVideoDeviceOption(
    val deviceId: String,
    val alias: String,
    val status: DeviceStatus,
)

/** Where a video row comes from. */
enum class VideoSource {
    Sd,
    Local,
}

/** A card file's download state as its row shows it; a local copy always reads Downloaded. */
enum class VideoFileStatus {
    ReadyToDownload,
    Queued,
    Downloading,
    Downloaded,
}

/** The one SD download shown inline in the list: its row (by remote path) and its progress. */
data class VideoInlineDownloadState(
    val isDownloading: Boolean,
    val activePath: String?,
    val downloadedBytes: Long,
    val totalBytes: Long,
)

/** What the tab host's top bar and pager may do on the page shown. */
data class SdVideoChromeState(
    val pageIndex: Int,
    val isSdPageEditMode: Boolean,
    val sdInteractionsEnabled: Boolean,
    val sdFilterActionsEnabled: Boolean,
    val sdActionsEnabled: Boolean,
)
