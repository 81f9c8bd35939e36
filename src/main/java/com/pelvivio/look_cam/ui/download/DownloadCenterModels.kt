/*
 * Converts download tasks between the domain model, the UI model and the stored record, and
 * derives what the download center shows from a task: labels, allowed actions, batch selection
 * mode and progress. Enums are stored by name and parsed back on load, and records with names that
 * no longer parse are dropped. Only dynamic error text is written to storage. toRecord writes no
 * phase or batch fields, and toTask sets none of them.
 */
package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import java.util.Locale

/**
 * Copies every field one to one, renaming errorMessage to failureMessage; unlike the record, the
 * UI model keeps phase and batch data.
 */
internal fun DownloadTask.toUi(): DownloadTaskUi {
    return DownloadTaskUi(
        taskId = taskId,
        sourceType = sourceType,
        deviceId = deviceId,
        deviceDisplayName = deviceDisplayName,
        displayName = displayName,
        status = status,
        phase = phase,
        downloadedBytes = downloadedBytes,
        totalBytes = totalBytes,
        localPath = localPath,
        failureMessage = errorMessage,
        createdAt = createdAt,
        updatedAt = updatedAt,
        batchId = batchId,
        batchSequence = batchSequence,
        batchTotal = batchTotal
    )
}

/**
 * Status and source are saved as enum names, so renaming a constant makes old records unreadable
 * by toTask.
 */
internal fun DownloadTask.toRecord(): DownloadTaskRecord {
    return DownloadTaskRecord(
        taskId = taskId,
        sourceType = sourceType.name,
        deviceId = deviceId,
        deviceDisplayName = deviceDisplayName,
        displayName = displayName,
        status = status.name,
        downloadedBytes = downloadedBytes,
        totalBytes = totalBytes,
        localPath = localPath,
        failureMessage = errorMessage.toPersistedMessage(),
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}

/**
 * valueOf throws for an unknown name; runCatching turns that into null, and the whole record
 * yields null instead of crashing the load.
 */
internal fun DownloadTaskRecord.toTask(): DownloadTask? {
    val parsedSource = runCatching {
        DownloadSourceType.valueOf(sourceType)
    }.getOrNull() ?: return null
    val parsedStatus = runCatching {
        DownloadTaskStatus.valueOf(status)
    }.getOrNull() ?: return null
    // A null or blank stored message comes back as no error; any other text is wrapped as
    // UiText.Dynamic.
    return DownloadTask(
        taskId = taskId,
        sourceType = parsedSource,
        deviceId = deviceId,
        deviceDisplayName = deviceDisplayName,
        displayName = displayName,
        status = parsedStatus,
        downloadedBytes = downloadedBytes,
        totalBytes = totalBytes,
        localPath = localPath,
        errorMessage = failureMessage
            ?.takeIf { it.isNotBlank() }
            ?.let { UiText.Dynamic(it) },
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}

/**
 * Resource texts map to null, so a task whose error was a resource string loses that error after a
 * save and reload.
 */
fun UiText?.toPersistedMessage(): String? {
    return when (this) {
        null -> null
        is UiText.Dynamic -> value
        is UiText.Resource -> null
    }
}

/**
 * Terminal statuses; this is the same set supportsDelete accepts, and together with isActive it
 * covers all five statuses.
 */
internal fun DownloadTask.isHistory(): Boolean {
    return status == DownloadTaskStatus.Succeeded ||
        status == DownloadTaskStatus.Failed ||
        status == DownloadTaskStatus.Canceled
}

internal fun DownloadTask.isActive(): Boolean {
    return status == DownloadTaskStatus.Queued || status == DownloadTaskStatus.Running
}

internal fun DownloadSourceType.labelRes(): Int {
    return when (this) {
        DownloadSourceType.Cloud -> R.string.media_source_badge_cloud_download
        DownloadSourceType.Sd -> R.string.media_source_badge_sd_download
    }
}

internal fun DownloadTaskStatus.labelRes(): Int {
    return when (this) {
        DownloadTaskStatus.Queued -> R.string.download_center_status_queued
        DownloadTaskStatus.Running -> R.string.cloudsd_status_downloading
        DownloadTaskStatus.Succeeded -> R.string.cloudsd_status_downloaded
        DownloadTaskStatus.Failed -> R.string.download_center_status_failed
        DownloadTaskStatus.Canceled -> R.string.download_center_status_canceled
    }
}

internal fun DownloadTaskStatus.supportsRetry(): Boolean {
    return this == DownloadTaskStatus.Failed
}

/**
 * Only failed cloud tasks can be retried; a failed SD task gives false here.
 */
internal fun DownloadTaskUi.supportsRetryAction(): Boolean {
    return sourceType == DownloadSourceType.Cloud && status.supportsRetry()
}

internal fun DownloadTask.supportsRetryAction(): Boolean {
    return sourceType == DownloadSourceType.Cloud && status.supportsRetry()
}

internal fun DownloadTaskStatus.supportsCancel(): Boolean {
    return this == DownloadTaskStatus.Queued || this == DownloadTaskStatus.Running
}

internal fun DownloadTaskStatus.supportsDelete(): Boolean {
    return this == DownloadTaskStatus.Succeeded ||
        this == DownloadTaskStatus.Failed ||
        this == DownloadTaskStatus.Canceled
}

internal fun DownloadCenterHistoryFilter.labelRes(): Int {
    return when (this) {
        DownloadCenterHistoryFilter.All -> R.string.download_center_filter_all
        DownloadCenterHistoryFilter.Completed -> R.string.download_center_filter_completed
        DownloadCenterHistoryFilter.Failed -> R.string.download_center_filter_failed
        DownloadCenterHistoryFilter.Canceled -> R.string.download_center_filter_canceled
    }
}

/**
 * 依据当前选中任务推导历史记录页的批量面板模式。
 *
 * 语义：空集合 -> [DownloadCenterSelectionMode.None]；
 * 全部为已完成且带本地路径的任务 -> [DownloadCenterSelectionMode.SucceededLocal]；
 * 全部为可重试失败任务 -> [DownloadCenterSelectionMode.Failed]；
 * 全部为已取消任务 -> [DownloadCenterSelectionMode.Canceled]；
 * 混选（含不可重试的失败、未产出本地文件的成功等） -> [DownloadCenterSelectionMode.MixedDeleteOnly]，
 * 仅保留删除入口。
 */
internal fun List<DownloadTaskUi>.selectionMode(): DownloadCenterSelectionMode {
    if (isEmpty()) return DownloadCenterSelectionMode.None
    if (all { it.status == DownloadTaskStatus.Succeeded && !it.localPath.isNullOrBlank() }) {
        return DownloadCenterSelectionMode.SucceededLocal
    }
    // A single failed SD task makes this false, so an all-failed selection that includes one falls
    // through to MixedDeleteOnly.
    if (all { it.supportsRetryAction() }) {
        return DownloadCenterSelectionMode.Failed
    }
    if (all { it.status == DownloadTaskStatus.Canceled }) {
        return DownloadCenterSelectionMode.Canceled
    }
    return DownloadCenterSelectionMode.MixedDeleteOnly
}

/**
 * Tries the trimmed name, then the last path segment, then taskId; "/a/b/clip.mp4" gives
 * "clip.mp4", while a path ending in '/' gives a blank segment and falls back to taskId.
 */
internal fun DownloadTaskUi.rawDisplayNameOrFallback(): String {
    return displayName.trim().ifBlank {
        localPath?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: taskId
    }
}

/**
 * Non-zero only while Running, downloading (not Processing) with a known total; 512 of 1024 gives
 * 0.5, and 150 of 100 is clamped to 1.0.
 */
internal fun DownloadTaskUi.progressFraction(): Float {
    if (status != DownloadTaskStatus.Running) return 0f
    if (phase == DownloadTaskPhase.Processing) return 0f
    if (totalBytes <= 0L) return 0f
    return (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
}

/** 是否使用不定长动画：排队中始终、本地处理中或总字节未知时为 true。 */
internal fun DownloadTaskUi.progressIndeterminate(): Boolean {
    return when (status) {
        DownloadTaskStatus.Queued -> true
        DownloadTaskStatus.Running -> {
            phase == DownloadTaskPhase.Processing || totalBytes <= 0L
        }
        else -> false
    }
}

/**
 * Matches progressIndeterminate: empty while queued or processing, and only the downloaded amount
 * when the total is unknown.
 */
internal fun DownloadTaskUi.progressText(): String {
    return when (status) {
        DownloadTaskStatus.Queued -> ""
        DownloadTaskStatus.Running -> when {
            phase == DownloadTaskPhase.Processing -> ""
            totalBytes > 0L -> "${formatDownloadBytes(downloadedBytes)} / ${formatDownloadBytes(totalBytes)}"
            else -> formatDownloadBytes(downloadedBytes)
        }
        else -> ""
    }
}

/**
 * Uses the largest unit that reaches 1: 1536 gives "1.5 KB", 500 gives "500 B", and zero or
 * negative gives "0B". The default locale may print a comma as the decimal separator.
 */
internal fun formatDownloadBytes(bytes: Long): String {
    if (bytes <= 0L) return "0B"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    val gb = mb / 1024.0
    return when {
        gb >= 1.0 -> String.format(Locale.getDefault(), "%.1f GB", gb)
        mb >= 1.0 -> String.format(Locale.getDefault(), "%.1f MB", mb)
        kb >= 1.0 -> String.format(Locale.getDefault(), "%.1f KB", kb)
        else -> "$bytes B"
    }
}
