/*
 * Immutable record of one download: source and device, status and phase, byte progress, local path
 * or error, retry count, timestamps, and optional cloud or SD request details.
 */
package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.ui.UiText

/**
 * Without batch values, a task has no batchId and is sequence 1 of 1.
 */
data class DownloadTask(
    val taskId: String,
    val sourceType: DownloadSourceType,
    val deviceId: String,
    val deviceDisplayName: String,
    val displayName: String,
    val status: DownloadTaskStatus,
    val phase: DownloadTaskPhase = DownloadTaskPhase.Downloading,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val localPath: String? = null,
    val errorMessage: UiText? = null,
    val autoRetryAttempt: Int = 0,
    val createdAt: Long,
    val updatedAt: Long,
    val batchId: String? = null,
    val batchSequence: Int = 1,
    val batchTotal: Int = 1,
    val cloudRequest: CloudDownloadRequest? = null,
    val sdRequest: SdDownloadRequest? = null,
)
