package com.pelvivio.look_cam.ui.download

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private const val DOWNLOAD_NOTIFICATION_PROGRESS_MAX = 100

internal fun List<DownloadTaskUi>.aggregateProgress(): DownloadNotificationProgress {
    // One running task in the Processing phase makes the whole notification indeterminate,
    // whatever the byte counts.
    if (any { task -> task.status == DownloadTaskStatus.Running && task.phase == DownloadTaskPhase.Processing }) {
        return DownloadNotificationProgress(0, indeterminate = true)
    }
    // Negative sizes count as zero. Example: 250 of 1000 bytes gives 25; a zero total falls back
    // to indeterminate.
    val totalBytes = sumOf { task -> task.totalBytes.coerceAtLeast(0L) }
    val downloadedBytes = sumOf { task -> task.downloadedBytes.coerceAtLeast(0L) }
    return if (totalBytes > 0L) {
        val percent = (downloadedBytes * 100 / totalBytes)
            .toInt()
            .coerceIn(0, DOWNLOAD_NOTIFICATION_PROGRESS_MAX)
        DownloadNotificationProgress(percent = percent, indeterminate = false)
    } else {
        DownloadNotificationProgress(0, indeterminate = true)
    }
}

/**
 * Shows the state of the download queue outside the app. Called with every published state, so
 * an implementation must be cheap and must not throw for a state it cannot show.
 */
interface DownloadNotificationController {
    fun onDownloadStateChanged(state: DownloadCenterUiState)

    /** Removes whatever is shown, for example when the app's services are torn down. */
    fun clear()
}

object NoopDownloadNotificationController : DownloadNotificationController {
    override fun onDownloadStateChanged(state: DownloadCenterUiState) = Unit

    override fun clear() = Unit
}
