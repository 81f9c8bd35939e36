package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.log.Logger
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Enqueue, cancel and background-cancel operations for download tasks; the task map and the
// queues are only changed while holding tasksMutex.
class DownloadCenterRepository(
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val nowProvider: () -> Long
) {
    private val tasksMutex = Mutex()
    private val tasks = linkedMapOf<String, DownloadTask>()
    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val queuedSdTaskIds = ArrayDeque<String>()
    private var runningSdTaskId: String? = null
    private val cancelFlags = linkedMapOf<String, AtomicBoolean>()
    private val cancelRequestedTaskIds = linkedSetOf<String>()

    /**
     * Returns one task id per request, in request order; a duplicate request yields the id of the
     * existing active task.
     */
    suspend fun enqueueSdDownloads(requests: List<SdDownloadRequest>): List<String> {
        if (requests.isEmpty()) return emptyList()
        val createdTaskIds = mutableListOf<String>()
        tasksMutex.withLock {
            val queued = mutableListOf<SdDownloadRequest>()
            requests.forEach { request ->
                // An active task for the same remote file is reused instead of queuing a new one.
                val duplicate = tasks.values.firstOrNull {
                    it.sourceType == DownloadSourceType.Sd &&
                        it.sdRequest?.deviceId == request.deviceId &&
                        it.sdRequest?.remotePath == request.remotePath &&
                        it.isActive()
                }
                if (duplicate != null) {
                    createdTaskIds += duplicate.taskId
                } else {
                    queued += request
                }
            }

            // A batch id is created only when two or more new tasks are queued. For example, 3
            // requests with 1 duplicate queue 2 tasks that share one batch id, with batchIndex 1
            // and 2 and batchTotal 2.
            val batchId = queued.takeIf { it.size > 1 }?.let { UUID.randomUUID().toString() }
            val batchTotal = queued.size.coerceAtLeast(1)
            queued.forEachIndexed { index, request ->
                val now = nowProvider()
                val task = DownloadTask(
                    taskId = request.taskId,
                    sourceType = DownloadSourceType.Sd,
                    deviceId = request.deviceId,
                    deviceDisplayName = request.deviceDisplayName,
                    fileName = request.fileName,
                    status = DownloadTaskStatus.Queued,
                    progressBytes = 0L,
                    totalBytes = request.totalBytes.coerceAtLeast(0L),
                    createdAtMs = now,
                    updatedAtMs = now,
                    batchId = batchId,
                    batchIndex = index + 1,
                    batchTotal = batchTotal,
                    sdRequest = request
                )
                tasks[request.taskId] = task
                queuedSdTaskIds.addLast(request.taskId)
                createdTaskIds += request.taskId
                logger.i(TAG, "enqueue.sd task=${request.taskId} device=${request.deviceId} path=${request.remotePath}")
            }
            publishStateLocked()
        }
        // Runs after the lock is released.
        pumpQueues()
        return createdTaskIds
    }

    fun cancelTask(taskId: String) {
        // Fire-and-forget: the call returns before the cancellation is applied.
        scope.launch {
            var shouldPump = false
            tasksMutex.withLock {
                // The id leaves both queues even when it has no task entry.
                queuedCloudTaskIds.remove(taskId)
                queuedSdTaskIds.remove(taskId)
                val current = tasks[taskId] ?: return@withLock
                when (current.status) {
                    DownloadTaskStatus.Queued -> {
                        tasks[taskId] = current.copy(
                            status = DownloadTaskStatus.Canceled,
                            updatedAtMs = nowProvider()
                        )
                        publishStateLocked()
                        persistHistoryLocked()
                    }
                    // A running task keeps its Running status here; it is only recorded in
                    // cancelRequestedTaskIds and has its cancel flag set, if one exists.
                    DownloadTaskStatus.Running -> {
                        cancelRequestedTaskIds += taskId
                        cancelFlags[taskId]?.set(true)
                        shouldPump = true
                    }
                    else -> Unit
                }
            }
            if (shouldPump) {
                pumpQueues()
            }
        }
    }

    /**
     * No filters, so every active task is targeted.
     */
    fun cancelAllActiveTasks() {
        cancelActiveTasks()
    }

    fun cancelActiveTasks(
        sourceType: DownloadSourceType? = null,
        deviceId: String? = null
    ) {
        scope.launch {
            var shouldPump = false
            tasksMutex.withLock {
                // A null or blank device id disables device filtering; other ids are trimmed
                // before comparing.
                val normalizedDeviceId = deviceId?.trim().orEmpty()
                val targetTaskIds = tasks.values
                    .filter { it.isActive() }
                    .filter { sourceType == null || it.sourceType == sourceType }
                    .filter { normalizedDeviceId.isBlank() || it.deviceId == normalizedDeviceId }
                    .map { it.taskId }
                // With no targets, nothing is published or persisted.
                if (targetTaskIds.isEmpty()) return@withLock

                // One timestamp is shared by every task canceled in this pass.
                val now = nowProvider()
                targetTaskIds.forEach { taskId ->
                    queuedCloudTaskIds.remove(taskId)
                    queuedSdTaskIds.remove(taskId)
                    val current = tasks[taskId] ?: return@forEach
                    when (current.status) {
                        DownloadTaskStatus.Queued -> {
                            // Clears any earlier cancel request, since the task is finished as
                            // Canceled right away.
                            cancelRequestedTaskIds.remove(taskId)
                            tasks[taskId] = current.copy(
                                status = DownloadTaskStatus.Canceled,
                                errorMessage = null,
                                updatedAtMs = now
                            )
                        }
                        DownloadTaskStatus.Running -> {
                            cancelRequestedTaskIds += taskId
                            cancelFlags[taskId]?.set(true)
                            shouldPump = true
                        }
                        else -> Unit
                    }
                }
                publishStateLocked()
                persistHistoryLocked()
            }
            if (shouldPump) {
                pumpQueues()
            }
        }
    }

    fun cancelSdDownloadsForAppBackground() {
        scope.launch {
            tasksMutex.withLock {
                val now = nowProvider()
                var removedQueued = 0
                // The whole SD queue is emptied, so ids whose task is missing or not Queued are
                // dropped without a status change.
                val queuedIds = queuedSdTaskIds.toList()
                queuedSdTaskIds.clear()
                queuedIds.forEach { taskId ->
                    val current = tasks[taskId]
                    if (current?.sourceType != DownloadSourceType.Sd ||
                        current.status != DownloadTaskStatus.Queued
                    ) {
                        return@forEach
                    }
                    cancelRequestedTaskIds.remove(taskId)
                    tasks[taskId] = current.copy(
                        status = DownloadTaskStatus.Canceled,
                        errorMessage = null,
                        updatedAtMs = now
                    )
                    removedQueued += 1
                }

                var cancelledRunning = false
                // Unlike cancelTask, the running SD task is marked Canceled immediately as well as
                // flagged, and no pumpQueues call follows.
                runningSdTaskId?.let { taskId ->
                    val current = tasks[taskId]
                    if (current?.sourceType == DownloadSourceType.Sd &&
                        current.status == DownloadTaskStatus.Running
                    ) {
                        cancelRequestedTaskIds += taskId
                        cancelFlags[taskId]?.set(true)
                        tasks[taskId] = current.copy(
                            status = DownloadTaskStatus.Canceled,
                            errorMessage = null,
                            updatedAtMs = now
                        )
                        cancelledRunning = true
                    }
                }
                // State is published and history persisted only when at least one task changed.
                if (removedQueued > 0 || cancelledRunning) {
                    logger.i(TAG, "cancel.sd.background queued=$removedQueued running=$cancelledRunning")
                    publishStateLocked()
                    persistHistoryLocked()
                }
            }
        }
    }

    companion object {
        private const val TAG = "DownloadCenterRepo"
    }
}
