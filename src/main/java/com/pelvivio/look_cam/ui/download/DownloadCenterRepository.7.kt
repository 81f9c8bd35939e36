/*
 * Keeps download tasks in memory and runs one cloud video download through CloudRepository,
 * folding its byte progress into the task record. The task maps are read under tasksMutex.
 * runCloudTaskOnce passes callbacks to downloadCloudVideo; they push snapshots into a conflated
 * channel, and a child coroutine drains the channel into publishCloudProgress.
 * publishCloudProgress applies an update only while the task is Running and its current attempt
 * token still matches, so progress from an older attempt is dropped. nextCloudAttemptToken must be
 * called before an attempt starts so that its token is the current one.
 */
package com.pelvivio.look_cam.ui.download

import android.content.Context
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.cloud.CloudDownloadUpdate
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadCenterRepository(
    private val cloudRepository: CloudRepository,
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val nowProvider: () -> Long = System::currentTimeMillis,
    private val ioDispatcher: kotlinx.coroutines.CoroutineDispatcher =
        Dispatchers.IO
) {
    /**
     * Pairs an attempt token with a cancel flag that starts false; a flag of this type is what
     * runCloudTaskOnce polls to stop a download.
     */
    private data class CloudAttemptLease(
        val token: Long,
        val cancelFlag: AtomicBoolean = AtomicBoolean(false)
    )

    sealed interface EnqueueResult {
        data class Enqueued(val task: DownloadTask) :
            EnqueueResult

        data class DuplicateRunning(val task: DownloadTask) :
            EnqueueResult
    }

    /**
     * Snapshot carried through the progress channel; byte counts are already clamped and monotonic
     * when it is built.
     */
    private data class CloudDownloadProgressUpdate(
        val phase: DownloadTaskPhase,
        val downloadedBytes: Long,
        val totalBytes: Long
    )

    /**
     * Guards tasks and cloudAttemptTokens for the checks in this file; nextCloudAttemptToken takes
     * no lock itself, so its write relies on the caller's locking.
     */
    private val tasksMutex = Mutex()
    private val tasks = linkedMapOf<String, DownloadTask>()
    private val workerJobs = linkedMapOf<String, Job>()
    /**
     * Latest attempt token per task id; any progress carrying a different token is ignored.
     */
    private val cloudAttemptTokens = linkedMapOf<String, Long>()
    private val supervisorJobs =
        linkedMapOf<String, CompletableJob>()
    private val cloudLeases =
        linkedMapOf<String, CloudAttemptLease>()
    private val cloudAttemptSeq = AtomicLong(0L)

    private fun nextCloudAttemptToken(
        taskId: String
    ): Long {
        /**
         * Combines the clock with a sequence wrapped at 10,000, so two calls in the same
         * millisecond still differ; for example now=1,000 and seq=3 give
         * 10,000,000+3+1=10,000,004, and the +1 keeps the token above zero even when both are
         * zero.
         */
        val token = nowProvider() * 10_000L +
            (cloudAttemptSeq.getAndIncrement() % 10_000L) +
            1L
        cloudAttemptTokens[taskId] = token
        return token
    }

    /**
     * Builds a fresh Pending copy for a retry. It keeps id, file, source and totalBytes, resets
     * progress, error, bytes and phase to WaitingDevice, and stamps updatedAtMs with nowMs.
     */
    private fun copyForRetry(
        source: DownloadTask,
        nowMs: Long
    ): DownloadTask {
        return DownloadTask(
            id = source.id,
            title = source.title,
            filePath = source.filePath,
            sourceRecordingId = source.sourceRecordingId,
            status = DownloadTaskStatus.Pending,
            tone = DownloadTone.INFO,
            durationMs = source.durationMs,
            fileSizeBytes = source.fileSizeBytes,
            addedAt = source.addedAt,
            downloadProgress = 0f,
            errorMessage = "",
            downloadKind = source.downloadKind,
            source = source.source,
            remoteDeviceId =
                source.remoteDeviceId,
            remoteFileId = source.remoteFileId,
            sizeText = source.sizeText,
            phase = DownloadTaskPhase.WaitingDevice,
            downloadedBytes = 0L,
            totalBytes = source.totalBytes,
            updatedAtMs = nowMs
        )
    }

    /**
     * coroutineScope makes this call wait for the reporter coroutine, so every queued update has
     * been handled before the download result is returned.
     */
    private suspend fun runCloudTaskOnce(
        taskId: String,
        request: CloudDownloadRequest,
        cancelFlag: AtomicBoolean,
        attemptToken: Long
    ): AppResult<String> = coroutineScope {
        // Download callbacks feed a conflated channel; a separate coroutine publishes the latest state.
        val progressChannel =
            Channel<
                CloudDownloadProgressUpdate
                >(Channel.CONFLATED)
        // The download callbacks can run on another thread, so current, total and phase are only
        // read and changed inside this lock.
        val stateLock = Any()
        var current = 0L
        var total = 0L
        var phase: DownloadTaskPhase = DownloadTaskPhase.Downloading
        // Reporter loop; it ends only when the channel is closed.
        val spoolReportJob = launch {
            for (update in progressChannel) {
                val stillRunning =
                    tasksMutex.withLock {
                        val task = tasks[taskId]
                        task?.status == DownloadTaskStatus.Running &&
                            cloudAttemptTokens[
                                taskId
                            ] == attemptToken
                    }
                // Skipping instead of breaking keeps draining the channel, so the callbacks never
                // fill it and the loop still ends on close.
                if (!stillRunning) {
                    continue
                }
                publishCloudProgress(
                    taskId = taskId,
                    attemptToken = attemptToken,
                    update = update
                )
            }
        }
        // The cancel lambda reads cancelFlag on each check, so setting the flag stops this attempt
        // from outside.
        val result = try {
            cloudRepository
                .downloadCloudVideo(
                    request.deviceId,
                    request.fileId,
                    request.displayName,
                    request.lastModifiedMs,
                    { cancelFlag.get() },
                    { snapshot ->
                        when (snapshot) {
                            is
                            CloudDownloadUpdate.Downloading -> {
                                val sent =
                                    synchronized(
                                        stateLock
                                    ) {
                                        // After Processing has been seen, late Downloading
                                        // callbacks are dropped so the phase cannot go back.
                                        if (phase ==
                                            DownloadTaskPhase.Processing
                                        ) {
                                            return@synchronized null
                                        }
                                        // Bytes never decrease and negatives count as zero. For
                                        // example, with current=500, a snapshot of 400 bytes and
                                        // total -1, current stays 500 and total becomes max(0,
                                        // max(0, 500)) = 500.
                                        current = maxOf(
                                            current,
                                            snapshot.downloadedBytes
                                                .coerceAtLeast(0L)
                                        )
                                        total = maxOf(
                                            total,
                                            maxOf(
                                                snapshot.totalBytes
                                                    .coerceAtLeast(0L),
                                                current
                                            )
                                        )
                                        CloudDownloadProgressUpdate(
                                            phase =
                                                DownloadTaskPhase.Downloading,
                                            downloadedBytes = current,
                                            totalBytes = total
                                        )
                                    }
                                if (sent != null) {
                                    // On a conflated channel trySend never suspends; it replaces
                                    // any unread update, so only the newest progress is reported.
                                    progressChannel.trySend(
                                        sent
                                    )
                                }
                            }

                            CloudDownloadUpdate.Processing -> {
                                val sent =
                                    synchronized(
                                        stateLock
                                    ) {
                                        // The Processing update carries the last known byte counts
                                        // so the bar does not reset.
                                        phase = DownloadTaskPhase.Processing
                                        CloudDownloadProgressUpdate(
                                            phase =
                                                DownloadTaskPhase.Processing,
                                            downloadedBytes = current,
                                            totalBytes = total
                                        )
                                    }
                                progressChannel.trySend(
                                    sent
                                )
                            }
                        }
                    }
                )
        } finally {
            // Closing in finally ends the reporter loop even when the download throws; without it
            // the join below would wait forever.
            progressChannel.close()
        }
        spoolReportJob.join()
        result
    }

    private fun publishStateLocked() {
    }

    private suspend fun publishCloudProgress(
        taskId: String,
        attemptToken: Long,
        update: CloudDownloadProgressUpdate
    ) {
        // Each check is repeated under the lock because the task or its token may have changed
        // since the reporter's first check.
        tasksMutex.withLock {
            val task =
                tasks[taskId] ?: return
            if (task.status != DownloadTaskStatus.Running) {
                return
            }
            val activeToken =
                cloudAttemptTokens[taskId]
            if (
                activeToken == null ||
                activeToken != attemptToken
            ) {
                return
            }
            // A Downloading update that reaches a task already in Processing is discarded, so the
            // phase cannot go back.
            if (task.phase ==
                DownloadTaskPhase.Processing &&
                update.phase ==
                DownloadTaskPhase.Downloading
            ) {
                return
            }

            // Merges against the stored task rather than trusting the update. For example, a
            // stored 800 and an update of 600 keep 800, and the total is raised to at least the
            // downloaded count.
            val nextDownloaded = maxOf(
                task.downloadedBytes,
                update.downloadedBytes
                    .coerceAtLeast(0L)
            )
            val nextTotal = maxOf(
                task.totalBytes,
                update.totalBytes.coerceAtLeast(0L),
                nextDownloaded
            )
            // Processing wins if either side has it, so the phase can only move forward.
            val nextPhase =
                if (task.phase ==
                    DownloadTaskPhase.Processing
                ) {
                    DownloadTaskPhase.Processing
                } else if (
                    update.phase ==
                    DownloadTaskPhase.Processing
                ) {
                    DownloadTaskPhase.Processing
                } else {
                    DownloadTaskPhase.Downloading
                }
            // Identical values skip the write, so updatedAtMs only changes when progress really
            // moves.
            val noChange =
                nextDownloaded == task.downloadedBytes &&
                    nextTotal == task.totalBytes &&
                    nextPhase == task.phase
            if (noChange) {
                return
            }

            tasks[taskId] = task.copy(
                phase = nextPhase,
                downloadedBytes = nextDownloaded,
                totalBytes = nextTotal,
                updatedAtMs = nowProvider()
            )
            publishStateLocked()
        }
    }

}

/**
 * Plain value holder; it has no behaviour of its own in this file.
 */
data class EnqueueCloudDownloadResult(
    val taskId: String,
    val created: Boolean,
    val fileName: String,
    val exportPath: String
)
