package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadCenterRepository(
    private val store: DownloadCenterStore,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {
    private val tasksMutex = Mutex()
    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val queuedSdTaskIds = ArrayDeque<String>()
    private val tasks = LinkedHashMap<String, DownloadTask>()

    fun deleteTask(taskId: String) {
        scope.launch {
            // Only the lookup holds the lock; the file is deleted outside it, so the task can
            // change in the meantime.
            val targetTask = tasksMutex.withLock { tasks[taskId]?.takeIf { it.status.supportsDelete() } } ?: return@launch
            when (val deleteFileResult = deleteLocalFileForTask(targetTask)) {
                is AppResult.Success -> Unit
                is AppResult.Error -> {
                    logger.w(
                        "DownloadCenterRepo",
                        "delete.history.file.failed task=$taskId message=${deleteFileResult.message}"
                    )
                    // The file could not be deleted, so the task stays in the list and can be
                    // deleted again later.
                    return@launch
                }
            }

            // Re-check under the lock: the task may have changed while the file was being deleted.
            tasksMutex.withLock {
                val currentTask = tasks[taskId]
                if (currentTask != null && currentTask.status.supportsDelete()) {
                    tasks.remove(taskId)
                    markDownloadMutationDirtyLocked(currentTask)
                    publishStateLocked()
                    persistHistoryLocked()
                }
            }
        }
    }

    fun retryTask(taskId: String) {
        scope.launch {
            tasksMutex.withLock {
                val targetTask = tasks[taskId] ?: return@withLock
                if (!targetTask.supportsRetryAction()) return@withLock
                // Progress and batch position start over (batch 1 of 1), but the known totalBytes
                // is kept.
                val resetTask = targetTask.copy(
                    status = DownloadTaskStatus.Queued,
                    phase = DownloadTaskPhase.Downloading,
                    downloadedBytes = 0L,
                    totalBytes = targetTask.totalBytes,
                    progress = 0,
                    errorText = null,
                    resultFilePath = null,
                    batchIndex = 1,
                    batchSize = 1,
                    updatedAtMs = nowProvider()
                )
                tasks[taskId] = resetTask
                when (resetTask.sourceType) {
                    // The retried id goes to the back of its source queue, behind tasks that are
                    // already waiting.
                    DownloadSourceType.Cloud -> queuedCloudTaskIds.add(taskId)
                    DownloadSourceType.Sd -> queuedSdTaskIds.add(taskId)
                }
                publishStateLocked()
            }
            // Called only after withLock has returned, so the queues are pumped without holding
            // tasksMutex.
            pumpQueues()
        }
    }

    suspend fun buildActiveSummary(sourceType: DownloadSourceType, deviceId: String): DownloadSummaryUi? {
        val normalizedDeviceId = deviceId.trim()
        // A blank or whitespace-only device id yields no summary.
        if (normalizedDeviceId.isBlank()) return null
        return tasksMutex.withLock {
            val relatedTasks = tasks.values
                .asSequence()
                .filter { task -> task.sourceType == sourceType && task.deviceId == normalizedDeviceId && task.isActive }
                .sortedBy { it.createdAtMs }
                .map { it.toUi() }
                .toList()
            if (relatedTasks.isEmpty()) return@withLock null
            val activeTasks = relatedTasks.filter { it.status == DownloadTaskStatus.Running }
            val queuedTasks = relatedTasks.filter { it.status == DownloadTaskStatus.Queued }
            // A running task wins over a queued one; in each group the oldest by createdAtMs comes
            // first.
            val currentTask = activeTasks.firstOrNull() ?: queuedTasks.firstOrNull()
            val currentBatchId = relatedTasks.firstOrNull { it.taskId == currentTask?.taskId }?.batchId
            val batchHistoryCount = if (currentBatchId.isNullOrBlank()) {
                0
            } else {
                // Counted over all tasks rather than relatedTasks, which holds only active ones,
                // so finished tasks of the same batch are included.
                tasks.values.count { task ->
                    task.sourceType == sourceType &&
                        task.deviceId == normalizedDeviceId &&
                        task.batchId == currentBatchId &&
                        task.isHistory
                }
            }
            DownloadSummaryUi(
                sourceType = sourceType,
                deviceId = normalizedDeviceId,
                activeCount = relatedTasks.size,
                queuedCount = queuedTasks.size,
                runningCount = activeTasks.size,
                currentTask = currentTask,
                batchHistoryCount = batchHistoryCount
            )
        }
    }

    /**
     * 从存储恢复历史任务；上次未完成的任务标记为失败（已中断）。
     */
    private fun restoreHistory() {
        val records = store.loadHistory()
        if (records.isEmpty()) return
        val restoredTasks = records
            .mapNotNull { it.toTask() }
            .map { task ->
                if (task.isActive) {
                    task.copy(
                        status = DownloadTaskStatus.Failed,
                        errorText = UiText.Resource(R.string.download_center_interrupted),
                        updatedAtMs = nowProvider()
                    )
                } else {
                    task
                }
            }
        // Inserted newest first; the LinkedHashMap keeps this order when iterated.
        restoredTasks.sortedByDescending { it.createdAtMs }.forEach { task ->
            tasks[task.taskId] = task
        }
        publishStateLocked()
        // Saves the interrupted status so the same tasks are not restored as active again.
        persistHistory()
    }
}
