package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.devfile.DeviceFileRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadCenterRepository(
    private val deviceFileRepository: DeviceFileRepository,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val nowProvider: () -> Long
) {

    private val tasksMutex = Mutex()

    /**
     * Keeps insertion order. Only read or written while holding tasksMutex.
     */
    private val tasks = linkedMapOf<String, DownloadTask>()

    private suspend fun downloadSdTaskWithOrderedProgress(
        taskId: String,
        request: SdDownloadRequest,
        cancelFlag: AtomicBoolean
    ): AppResult<String> = coroutineScope {
        // Conflated: a slow collector only ever sees the latest progress value.
        val progressChannel = Channel<DownloadProgressUpdate>(Channel.CONFLATED)
        val progressJob = launch {
            for (update in progressChannel) {
                publishSdProgress(taskId, update)
            }
        }

        val result = try {
            deviceFileRepository.downloadTfVideo(
                deviceId = request.deviceId,
                password = request.password,
                remotePath = request.remotePath,
                fileName = request.fileName,
                totalBytes = request.totalBytes,
                lastModifiedMs = request.lastModifiedMs,
                isCanceled = { cancelFlag.get() },
                onProgress = { downloadedBytes, totalBytes ->
                    progressChannel.trySend(
                        DownloadProgressUpdate(
                            downloadedBytes = downloadedBytes,
                            totalBytes = totalBytes
                        )
                    )
                }
            )
        } finally {
            // Closed in finally so the collector loop ends even when the download throws;
            // otherwise progressJob never completes and coroutineScope waits forever.
            progressChannel.close()
        }
        // Let every queued progress update land before reporting the result.
        progressJob.join()
        result
    }

    private suspend fun publishSdProgress(
        taskId: String,
        update: DownloadProgressUpdate
    ) {
        tasksMutex.withLock {
            val current = tasks[taskId] ?: return
            // Late updates after cancel, failure or success are dropped so they cannot change a
            // finished task.
            if (current.status != DownloadTaskStatus.Running) {
                return
            }

            // Progress never moves backwards, and negative values count as zero. With 500 of 1000
            // stored, an update of 400 with total 0 keeps 500 of 1000.
            val nextDownloadedBytes = maxOf(
                current.downloadedBytes,
                update.downloadedBytes.coerceAtLeast(0L)
            )
            // Total is kept at least as large as downloaded, so the reported fraction never
            // exceeds one.
            val nextTotalBytes = maxOf(
                current.totalBytes,
                update.totalBytes.coerceAtLeast(0L),
                nextDownloadedBytes
            )
            // Nothing changed, so no state is published for a stale or repeated update.
            if (
                nextDownloadedBytes == current.downloadedBytes &&
                nextTotalBytes == current.totalBytes
            ) {
                return
            }

            tasks[taskId] = current.copy(
                downloadedBytes = nextDownloadedBytes,
                totalBytes = nextTotalBytes,
                updatedAtMs = nowProvider()
            )
            publishStateLocked()
        }
    }

    private suspend fun onCloudTaskSucceeded(taskId: String, localPath: String) {
        tasksMutex.withLock {
            val current = tasks[taskId] ?: return
            logger.i("DownloadCenterRepo", "finish.cloud.success task=$taskId path=$localPath")
            markDownloadMutationDirtyLocked(current)
            tasks[taskId]?.let { latest ->
                tasks[taskId] = latest.copy(
                    status = DownloadTaskStatus.Succeeded,
                    downloadedBytes = latest.totalBytes.coerceAtLeast(latest.downloadedBytes),
                    localPath = localPath,
                    errorMessage = null,
                    updatedAtMs = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    private suspend fun onSdTaskSucceeded(taskId: String, localPath: String) {
        tasksMutex.withLock {
            val current = tasks[taskId] ?: return
            // Cancel wins over a success that arrives afterwards, and the task stays Canceled.
            if (current.status == DownloadTaskStatus.Canceled) {
                logger.i("DownloadCenterRepo", "finish.sd.success.ignored reason=canceled task=$taskId path=$localPath")
                return
            }
            logger.i("DownloadCenterRepo", "finish.sd.success task=$taskId path=$localPath")
            markDownloadMutationDirtyLocked(current)
            // The entry is read again after the marking call rather than reusing current.
            tasks[taskId]?.let { latest ->
                tasks[taskId] = latest.copy(
                    status = DownloadTaskStatus.Succeeded,
                    downloadedBytes = latest.totalBytes.coerceAtLeast(latest.downloadedBytes),
                    localPath = localPath,
                    errorMessage = null,
                    updatedAtMs = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    private suspend fun onTaskFailed(taskId: String, message: UiText) {
        tasksMutex.withLock {
            val current = tasks[taskId] ?: return
            // A failure reported after cancel does not overwrite the Canceled status.
            if (current.status == DownloadTaskStatus.Canceled) {
                logger.w("DownloadCenterRepo", "finish.failed.ignored reason=canceled task=$taskId message=$message")
                return
            }
            logger.w("DownloadCenterRepo", "finish.failed task=$taskId message=$message")
            // Byte counts are left as they were, so a failed task shows how far it got.
            tasks[taskId]?.let { latest ->
                tasks[taskId] = latest.copy(
                    status = DownloadTaskStatus.Failed,
                    errorMessage = message,
                    updatedAtMs = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

}
