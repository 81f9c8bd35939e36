package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.R as CommonR
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadCenterRepository(
    private val store: DownloadCenterStore,
    private val logger: Logger,
    private val notificationController: DownloadNotificationController,
    private val scope: CoroutineScope,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    private val tasksMutex = Mutex()
    private val cancelRequestedTaskIds = LinkedHashSet<String>()
    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val _uiState = MutableStateFlow(DownloadCenterUiState())
    private val _completionTips = MutableSharedFlow<DownloadCompletionTipEvent>(extraBufferCapacity = 1)
    private val tasks = LinkedHashMap<String, DownloadTask>()

    // Task ids seen as active since the last completion tip; drives the batch summary.
    private var activeBatchTaskIdsForTip: Set<String> = emptySet()

    private companion object

    private suspend fun onTaskCanceled(taskId: String) {
        tasksMutex.withLock {
            logger.i("DownloadCenterRepo", "finish.canceled task=$taskId")
            val task = tasks[taskId]
            if (task != null) {
                tasks[taskId] = task.copy(
                    status = DownloadTaskStatus.Canceled,
                    errorMessage = null,
                    updatedAt = nowProvider(),
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    // Requeues unless the task was canceled or a cancel was requested, in which case it ends as
    // Canceled.
    private suspend fun onCloudTaskPreempted(taskId: String) {
        tasksMutex.withLock {
            val task = tasks[taskId] ?: return
            if (task.status != DownloadTaskStatus.Canceled && taskId !in cancelRequestedTaskIds) {
                logger.i("DownloadCenterRepo", "finish.cloud.preempted.requeue task=$taskId")
                // Put the preempted task back at the head of the cloud queue.
                if (taskId !in queuedCloudTaskIds) {
                    // Head of the queue so it runs before tasks queued after it; the check keeps
                    // ids unique.
                    queuedCloudTaskIds.addFirst(taskId)
                }
                val current = tasks[taskId]
                if (current != null) {
                    tasks[taskId] = current.copy(
                        status = DownloadTaskStatus.Queued,
                        phase = DownloadTaskPhase.Downloading,
                        downloadedBytes = 0L,
                        totalBytes = 0L,
                        errorMessage = null,
                        updatedAt = nowProvider(),
                    )
                }
            } else {
                logger.i("DownloadCenterRepo", "finish.cloud.preempted.canceled task=$taskId")
                val current = tasks[taskId]
                if (current != null) {
                    tasks[taskId] = current.copy(
                        status = DownloadTaskStatus.Canceled,
                        errorMessage = null,
                        updatedAt = nowProvider(),
                    )
                }
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    private suspend fun shouldAutoRetryCloud(
        error: AppResult.Error,
        request: CloudDownloadRequest,
        taskId: String,
    ): Boolean {
        // A count of zero or less disables auto retry. With a count of 2, attempts 0 and 1 retry
        // and attempt 2 stops.
        if (request.autoRetryCount <= 0) {
            return false
        }
        val attempt = tasksMutex.withLock {
            tasks[taskId]?.autoRetryAttempt ?: 0
        }
        if (attempt >= request.autoRetryCount) {
            return false
        }
        // Only transient network failures are retried automatically.
        val resource = error.message as? UiText.Resource ?: return false
        val resId = resource.resId
        return resId == CommonR.string.common_error_request_timeout ||
            resId == CommonR.string.common_error_connect_failed ||
            resId == CommonR.string.common_error_network ||
            resId == R.string.cloudsd_download_timeout
    }

    // Caller must hold tasksMutex. The tip is computed before _uiState changes so the batch
    // tracking sees this transition exactly once.
    private fun publishStateLocked() {
        val nextState = buildUiStateLocked()
        val completionTip = buildCompletionTipLocked(nextState)
        _uiState.value = nextState
        if (completionTip != null) {
            // tryEmit never suspends while the lock is held; with one buffer slot a tip can be
            // dropped if a collector has not taken the previous one.
            _completionTips.tryEmit(completionTip)
        }
        // A failing notification must not stop the caller from persisting history after
        // publishing.
        try {
            notificationController.onDownloadStateChanged(nextState)
        } catch (error: Throwable) {
            logger.w(
                "DownloadCenterRepo",
                "notification.publish.failed message=${error.message}",
                error,
            )
        }
    }

    private fun buildUiStateLocked(): DownloadCenterUiState {
        val active = tasks.values
            .filter(DownloadTask::isActive)
            .sortedByDescending(DownloadTask::updatedAt)
            .map(DownloadTask::toUi)
        val history = tasks.values
            .filter(DownloadTask::isHistory)
            .sortedByDescending(DownloadTask::updatedAt)
            .map(DownloadTask::toUi)
        // Copies the current state so fields other than the two task lists are kept.
        return _uiState.value.copy(
            activeTasks = active,
            historyTasks = history,
        )
    }

    // Accumulates the ids of every task seen active while any task is active, and only when the
    // active list becomes empty emits one summary for those ids found in history. For example, A
    // and B active, then A succeeded and B failed, gives success 1, failed 1, and no single file
    // name.
    private fun buildCompletionTipLocked(
        nextState: DownloadCenterUiState,
    ): DownloadCompletionTipEvent? {
        val activeTasks = nextState.activeTasks
        val batchTaskIds = activeBatchTaskIdsForTip
        if (activeTasks.isEmpty()) {
            if (batchTaskIds.isEmpty()) {
                return null
            }
            // Reset before the early returns, so a batch whose tasks all left the map never
            // produces a tip later.
            activeBatchTaskIdsForTip = emptySet()
            val batchHistoryTasks = nextState.historyTasks.filter { item -> item.taskId in batchTaskIds }
            if (batchHistoryTasks.isEmpty()) {
                return null
            }
            val successCount = batchHistoryTasks.count { item -> item.status == DownloadTaskStatus.Succeeded }
            val failedCount = batchHistoryTasks.count { item -> item.status == DownloadTaskStatus.Failed }
            val canceledCount = batchHistoryTasks.count { item -> item.status == DownloadTaskStatus.Canceled }
            if (successCount + failedCount + canceledCount == 0) {
                return null
            }
            val singleTask = batchHistoryTasks.singleOrNull()
            return DownloadCompletionTipEvent(
                successCount = successCount,
                failedCount = failedCount,
                canceledCount = canceledCount,
                singleFileName = singleTask?.rawDisplayNameOrFallback(),
                singleTaskStatus = singleTask?.status,
            )
        }
        activeBatchTaskIdsForTip = batchTaskIds + activeTasks.map(DownloadTaskUi::taskId)
        return null
    }

    // Launched separately because the Mutex is not reentrant and this may be called without the
    // lock.
    private fun persistHistory() {
        scope.launch {
            tasksMutex.withLock {
                persistHistoryLocked()
            }
        }
    }

    // Caller must hold tasksMutex; records are saved newest first.
    private fun persistHistoryLocked() {
        val records = tasks.values
            .filter(DownloadTask::isHistory)
            .sortedByDescending(DownloadTask::updatedAt)
            .map(DownloadTask::toRecord)
        store.saveHistory(records)
    }

    private fun updateTaskLocked(taskId: String, reducer: (DownloadTask) -> DownloadTask) {
        // Unknown ids are ignored.
        val current = tasks[taskId] ?: return
        tasks[taskId] = reducer(current)
    }
}
