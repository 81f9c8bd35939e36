package com.pelvivio.look_cam.ui.cloud.files

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.download.DownloadSummaryUi

/** Where a row's file lives: still on the cloud, or already on the phone. */
enum class CloudFileSource { Cloud, Local }

/** A plain MP4, or an old download kept in the cameras' own stream format (".cs"). */
enum class CloudFileFormat { Mp4, LegacyCsStream }

/** A cloud row's download state, as the list shows it. */
enum class CloudFileStatus { ReadyToDownload, Queued, Downloading, Downloaded }

/** Which bulk actions the bar offers for a selection in the remote list. */
enum class RemoteCloudFilesSelectionMode { None, DownloadableOnly, LocalOnly, MixedSelectOnly }

/** The selected local rows and what every one of them allows. */
data class LocalFileSelection(
    val items: List<CloudFileItemUi>,
    val allLegacy: Boolean,
    val allExportable: Boolean,
    val hasConvertibleLegacy: Boolean,
)

/**
 * day is "yyyy-MM-dd" in remote mode; in local mode it may be "__all_dates__", which shows the
 * downloads of every day in availableDays.
 */
data class CloudFilesUiState(
    val deviceId: String = "",
    val deviceName: String = "",
    val isLocalMode: Boolean = false,
    val day: String = "",
    val availableDays: List<String> = emptyList(),
    val items: List<CloudFileItemUi> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val canLoadMore: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isEditMode: Boolean = false,
    val selectedCount: Int = 0,
    val downloadSummary: DownloadSummaryUi? = null,
)

/** The sample row the previews draw. */
internal val cloudFilesPreviewItem = CloudFileItemUi(
    fileId = 1,
    name = "20260508141400.mp4",
    lastModified = 1_778_249_700_000L,
    sizeBytes = 16_200_000L,
)
