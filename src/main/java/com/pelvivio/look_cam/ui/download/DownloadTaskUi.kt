/*
 * Immutable snapshot of one download task for display, holding its status, byte progress,
 * timestamps, batch position and selection state.
 */
package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.ui.UiText

/**
 * Defaults describe a task with no batchId, in the Downloading phase, counted as 1 of 1, with no
 * failure message and not shown or marked for selection.
 */
data class DownloadTaskUi(
    val taskId: String,
    val sourceType: DownloadSourceType,
    val deviceId: String,
    val deviceDisplayName: String,
    val displayName: String,
    val status: DownloadTaskStatus,
    val phase: DownloadTaskPhase = DownloadTaskPhase.Downloading,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val localPath: String?,
    val failureMessage: UiText? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val batchId: String? = null,
    val batchSequence: Int = 1,
    val batchTotal: Int = 1,
    val showSelection: Boolean = false,
    val selected: Boolean = false,
)
