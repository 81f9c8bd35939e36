package com.pelvivio.look_cam.ui.download

/** Where a download comes from: a cloud recording or a file on a camera's SD card. */
enum class DownloadSourceType {
    Cloud,
    Sd,
}

/** Queued and Running are active; Succeeded, Failed and Canceled are history. */
enum class DownloadTaskStatus {
    Queued,
    Running,
    Succeeded,
    Failed,
    Canceled,
}

enum class DownloadCenterTab {
    Active,
    History,
}

/** Declaration order is the order of the filter chips. */
enum class DownloadCenterHistoryFilter {
    All,
    Completed,
    Failed,
    Canceled,
}

/** Which batch actions the history page offers for the tasks selected; see selectionMode(). */
enum class DownloadCenterSelectionMode {
    None,
    SucceededLocal,
    Failed,
    Canceled,
    MixedDeleteOnly,
}

/**
 * A finished download as the store keeps it: enums by name and the failure message as literal
 * text, so a record survives a restart and a renamed constant only drops its records.
 */
data class DownloadTaskRecord(
    val taskId: String,
    val sourceType: String,
    val deviceId: String,
    val deviceDisplayName: String,
    val displayName: String,
    val status: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val localPath: String?,
    val failureMessage: String?,
    val createdAt: Long,
    val updatedAt: Long,
)

/** One tip when a batch of downloads has finished; the single-file fields are set for a batch of one. */
data class DownloadCompletionTipEvent(
    val successCount: Int,
    val failedCount: Int,
    val canceledCount: Int,
    val singleFileName: String?,
    val singleTaskStatus: DownloadTaskStatus?,
)

/**
 * The active downloads of one device and source, for the summary bar above a list. currentTask is
 * the running one (else the oldest queued); batchHistoryCount counts the finished tasks of its batch.
 */
data class DownloadSummaryUi(
    val deviceId: String,
    val sourceType: DownloadSourceType,
    val activeCount: Int,
    val runningCount: Int,
    val queuedCount: Int,
    val batchHistoryCount: Int,
    val currentTask: DownloadTaskUi?,
) {
    val hasRunning: Boolean get() = runningCount > 0
    val hasQueued: Boolean get() = queuedCount > 0
    val primaryTask: DownloadTaskUi? get() = currentTask
    val primaryBatchCompletedCount: Int get() = batchHistoryCount
}

/**
 * A video on a camera's SD card to download. lastModifiedMs becomes the local file's modification
 * time; totalBytes (0 when unknown) tells a complete file from a partial one.
 */
data class SdDownloadRequest(
    val taskId: String,
    val deviceId: String,
    val deviceDisplayName: String,
    val password: String,
    val remotePath: String,
    val fileName: String,
    val totalBytes: Long,
    val lastModifiedMs: Long?,
)

/**
 * A cloud recording to download. A failure that looks transient is retried up to autoRetryCount
 * times before the task fails.
 */
data class CloudDownloadRequest(
    val taskId: String,
    val deviceId: String,
    val deviceDisplayName: String,
    val fileId: Int,
    val displayName: String,
    val lastModifiedMs: Long?,
    val autoRetryCount: Int = 0,
)

/** Keeps the download history between runs of the app. */
interface DownloadCenterStore {
    fun loadHistory(): List<DownloadTaskRecord>

    fun saveHistory(records: List<DownloadTaskRecord>)
}
