/*
 * Keeps an in-memory table of cloud and SD-card download tasks, queues them, runs them in
 * coroutines and publishes the result as one UI state flow plus one-shot completion tips. Enqueue
 * calls add Queued tasks, then pumpQueues moves them to Running (up to three cloud tasks and one
 * SD task at a time) and launches runCloudTask or runSdTask for each. Each runner streams progress
 * through a conflated channel into the table, hands its result to a success, failure, cancel or
 * preempt handler, then clears its bookkeeping and pumps again. Outside construction, changes to
 * the table, queues and running sets happen under tasksMutex, and most end in publishStateLocked,
 * which also feeds the notification controller. Finished tasks are saved to the store and restored
 * at construction, and scanned local video files are merged in as imported history.
 */
package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.R as CommonR
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudDownloadUpdate
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideo
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideoAudioExportStatus
import com.pelvivio.look_cam.repository.devfile.DeviceFileRepository
import com.pelvivio.look_cam.repository.media.LocalMediaFile
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The default scope pairs a SupervisorJob with Dispatchers.IO, so a failing task coroutine does
 * not cancel its siblings. nowProvider supplies the current time for every new stamp and can be
 * replaced with a fixed clock. Any of the three invalidation stores may be null, and its markDirty
 * step is then skipped.
 */
class DownloadCenterRepository(
    private val cloudRepository: CloudRepository,
    private val deviceFileRepository: DeviceFileRepository,
    private val mediaRepository: MediaRepository,
    private val cloudRefreshInvalidationStore: RefreshInvalidationStore?,
    private val sdRefreshInvalidationStore: RefreshInvalidationStore?,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore?,
    private val store: DownloadCenterStore,
    private val logger: Logger,
    private val notificationController: DownloadNotificationController = NoopDownloadNotificationController,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    // Guards tasks, the queues and the running/cancel bookkeeping; every read and write goes
    // through it.
    private val tasksMutex = Mutex()
    // Job of each launched runner, keyed by task id. Entries are written by pumpQueues and removed
    // when that run's cleanup clears them.
    private val jobs = LinkedHashMap<String, Job>()
    // Cancel flag of each running attempt, which the download polls through its isCanceled lambda.
    // The AtomicBoolean lets that poll read the flag without taking the mutex, while writes happen
    // under the lock.
    private val cancelFlags = LinkedHashMap<String, AtomicBoolean>()
    // Ids whose cancel was requested while Running. A runner that creates its flag later starts it
    // already set. onCloudTaskPreempted checks this set to choose cancel over requeue.
    private val cancelRequestedTaskIds = linkedSetOf<String>()
    // FIFO of cloud task ids waiting for a slot. Automatic retries and preempted tasks are pushed
    // to the front with addFirst, and user retries go to the back.
    private val queuedCloudTaskIds = ArrayDeque<String>()
    // FIFO of SD task ids. Only one SD task runs at a time, and it is tracked in runningSdTaskId.
    private val queuedSdTaskIds = ArrayDeque<String>()
    // Cloud ids holding one of the MAX_CLOUD_CONCURRENCY slots. pumpQueues compares this set's
    // size against the limit, so an id left here keeps its slot occupied.
    private val runningCloudTaskIds = linkedSetOf<String>()
    // Token of the current attempt for each cloud task. Progress and cleanup from an attempt whose
    // token no longer matches are ignored, so a stale attempt cannot touch a requeued task.
    private val cloudAttemptTokens = LinkedHashMap<String, Long>()
    // Counter behind the tokens. The first attempt gets 1 and each new attempt the next value, so
    // tokens only increase for the lifetime of this instance.
    private var nextCloudAttemptToken = 0L
    // Id of the single running SD task, or null when the SD slot is free.
    private var runningSdTaskId: String? = null

    // Single source of the screen state. Task lists are rebuilt from tasks, while tab, filter and
    // selection are changed by the selection methods and carried across rebuilds.
    private val _uiState = MutableStateFlow(DownloadCenterUiState())
    val uiState: StateFlow<DownloadCenterUiState> = _uiState.asStateFlow()

    // No replay and room for 8 buffered tips. A collector that subscribes after a tip was emitted
    // does not receive it.
    private val _completionTips = MutableSharedFlow<DownloadCompletionTipEvent>(extraBufferCapacity = 8)
    val completionTips: SharedFlow<DownloadCompletionTipEvent> = _completionTips.asSharedFlow()

    // All known tasks, active and history alike, keyed by task id. Insertion order matters
    // wherever a lookup uses firstOrNull, such as the duplicate checks in the enqueue methods.
    private val tasks = LinkedHashMap<String, DownloadTask>()

    // Task ids seen as active since the last completion tip; drives the batch summary.
    private var activeBatchTaskIdsForTip: Set<String> = emptySet()

    // History is loaded synchronously on the constructing thread, before any public method can
    // run.
    init {
        restoreHistory()
    }

    // Refreshes the local video list and merges it into history. On error only a warning is
    // logged, and the task table is left as it is.
    suspend fun syncDownloadedLocalVideos() {
        when (val result = mediaRepository.refreshLocalVideos()) {
            is AppResult.Success -> {
                syncDownloadedLocalVideos(result.data)
            }
            is AppResult.Error -> {
                logger.w(TAG, "sync.localVideos.failed message=${result.message}")
            }
        }
    }

    // Among cloud tasks for the same device and file id, canceled ones are skipped and the one
    // with the largest updatedAt wins. Returns null when none match.
    suspend fun findCloudTaskId(deviceId: String, fileId: Int): String? {
        return tasksMutex.withLock {
            tasks.values
                .asSequence()
                .filter {
                    it.sourceType == DownloadSourceType.Cloud &&
                        it.cloudRequest?.deviceId == deviceId &&
                        it.cloudRequest.fileId == fileId &&
                        it.status != DownloadTaskStatus.Canceled
                }
                .maxByOrNull { task -> task.updatedAt }
                ?.taskId
        }
    }

    // Uses the same match as findCloudTaskId but keeps canceled tasks, so the returned UI item may
    // show a canceled state.
    suspend fun findCloudTask(deviceId: String, fileId: Int): DownloadTaskUi? {
        return tasksMutex.withLock {
            tasks.values
                .asSequence()
                .filter {
                    it.sourceType == DownloadSourceType.Cloud &&
                        it.cloudRequest?.deviceId == deviceId &&
                        it.cloudRequest.fileId == fileId
                }
                .maxByOrNull { task -> task.updatedAt }
                ?.toUi()
        }
    }

    // Maps each file id to the UI of its most recently updated cloud task on this device, whatever
    // its status. Matching uses task.deviceId rather than the request's device id. Tasks without a
    // cloudRequest are filtered out first, which makes the !! in groupBy hold; maxByOrNull cannot
    // be null because every group has at least one task.
    suspend fun cloudTaskMap(deviceId: String): Map<Int, DownloadTaskUi> {
        return tasksMutex.withLock {
            tasks.values
                .asSequence()
                .filter {
                    it.sourceType == DownloadSourceType.Cloud &&
                        it.deviceId == deviceId &&
                        it.cloudRequest != null
                }
                .groupBy { task -> task.cloudRequest!!.fileId }
                .mapValues { entry ->
                    entry.value.maxByOrNull { task -> task.updatedAt }!!.toUi()
                }
        }
    }

    // The download center's tab, history filter and edit selection live in uiState next to the
    // task lists (buildUiStateLocked keeps them), so the screen and its entry share one owner.

    fun selectTab(tab: DownloadCenterTab) {
        // Only history tasks can be selected, so a tab change ends edit mode.
        _uiState.update { it.copy(selectedTab = tab, isEditMode = false, selectedTaskIds = emptySet()) }
    }

    // Clears the selection but leaves edit mode as it is.
    fun selectHistoryFilter(filter: DownloadCenterHistoryFilter) {
        _uiState.update { it.copy(historyFilter = filter, selectedTaskIds = emptySet()) }
    }

    // Entering and leaving edit mode both start from an empty selection.
    fun setEditMode(enabled: Boolean) {
        _uiState.update { it.copy(isEditMode = enabled, selectedTaskIds = emptySet()) }
    }

    /** A long press on a history task starts edit mode with that task selected. */
    fun startSelection(taskId: String) {
        // Ignored outside the History tab. Any earlier selection is replaced by this single id.
        _uiState.update { state ->
            if (state.selectedTab != DownloadCenterTab.History) return@update state
            state.copy(isEditMode = true, selectedTaskIds = setOf(taskId))
        }
    }

    fun toggleTaskSelection(taskId: String) {
        // Does nothing outside edit mode; inside it, flips whether the id is selected.
        _uiState.update { state ->
            if (!state.isEditMode) return@update state
            val ids = if (taskId in state.selectedTaskIds) state.selectedTaskIds - taskId else state.selectedTaskIds + taskId
            state.copy(selectedTaskIds = ids)
        }
    }

    /** Selects every task the current filter shows, or clears the selection when all are selected. */
    fun toggleSelectAllVisible() {
        _uiState.update { state ->
            if (!state.isEditMode) return@update state
            // Only tasks with showSelection set count. If allSelectableVisibleSelected is already
            // true the selection is emptied; otherwise it becomes exactly these ids, dropping any
            // selected id that is not visible.
            val visibleIds = state.visibleTasks.filter { it.showSelection }.map { it.taskId }.toSet()
            state.copy(selectedTaskIds = if (state.allSelectableVisibleSelected) emptySet() else visibleIds)
        }
    }

    // Latest SD task for the device and remote path by updatedAt, canceled tasks included.
    // findSdTaskId below excludes them.
    suspend fun findSdTask(deviceId: String, remotePath: String): DownloadTaskUi? {
        return tasksMutex.withLock {
            tasks.values
                .filter {
                    it.sourceType == DownloadSourceType.Sd &&
                        it.sdRequest?.deviceId == deviceId &&
                        it.sdRequest.remotePath == remotePath
                }
                .maxByOrNull { it.updatedAt }
                ?.toUi()
        }
    }

    // Returns only the id and skips canceled tasks, so a canceled download does not count as a
    // match.
    suspend fun findSdTaskId(deviceId: String, remotePath: String): String? {
        return tasksMutex.withLock {
            tasks.values
                .filter {
                    it.sourceType == DownloadSourceType.Sd &&
                        it.sdRequest?.deviceId == deviceId &&
                        it.sdRequest.remotePath == remotePath &&
                        it.status != DownloadTaskStatus.Canceled
                }
                .maxByOrNull { it.updatedAt }
                ?.taskId
        }
    }

    // Keyed by remote path. As in cloudTaskMap, each value is the most recently updated task for
    // that path regardless of status.
    suspend fun sdTaskMap(deviceId: String): Map<String, DownloadTaskUi> {
        return tasksMutex.withLock {
            tasks.values
                .filter { it.sourceType == DownloadSourceType.Sd && it.deviceId == deviceId && it.sdRequest != null }
                .groupBy { it.sdRequest!!.remotePath }
                .mapValues { (_, taskList) ->
                    taskList.maxByOrNull { it.updatedAt }!!.toUi()
                }
        }
    }

    // Returns one id per request, reused or new. Reused ids are appended in the first pass and new
    // ids in the second, so the list is not in request order, and a file requested twice yields
    // its new id twice. Example: requests A (file 1), B (file 1) and C (file 2), with task X
    // already active for file 2, return A, X, A.
    suspend fun enqueueCloudDownloads(requests: List<CloudDownloadRequest>): List<String> {
        if (requests.isEmpty()) return emptyList()
        val result = mutableListOf<String>()
        tasksMutex.withLock {
            val deduplicatedRequests = mutableListOf<CloudDownloadRequest>()
            val fileKeyToTaskId = mutableMapOf<Pair<String, Int>, String>()
            requests.forEach { request ->
                val fileKey = request.deviceId to request.fileId
                // Only a task for which isActive is true is reused. Any other task for the same
                // file does not stop a new one.
                val existed = tasks.values.firstOrNull {
                    it.sourceType == DownloadSourceType.Cloud &&
                        it.cloudRequest?.deviceId == request.deviceId &&
                        it.cloudRequest.fileId == request.fileId &&
                        it.isActive()
                }
                if (existed != null) {
                    result += existed.taskId
                } else {
                    // Catches repeats within this same request list. The lookup above cannot see
                    // them because new tasks are only stored in the second pass.
                    val exist = fileKeyToTaskId[fileKey]
                    if (exist != null) {
                        result += exist
                        return@forEach
                    }
                    deduplicatedRequests += request
                    fileKeyToTaskId[fileKey] = request.taskId
                }
            }
            // A batch id is shared only when two or more new tasks are created; a single new task
            // gets none.
            val groupId = if (deduplicatedRequests.size > 1) UUID.randomUUID().toString() else null
            // Gives each new task its 1-based position and the batch size, for example
            // batchSequence 2 of batchTotal 3. The floor of 1 only applies when nothing is
            // created, and then the loop does not run.
            val total = deduplicatedRequests.size.coerceAtLeast(1)
            deduplicatedRequests.forEachIndexed { index, request ->
                val now = nowProvider()
                val item = DownloadTask(
                    taskId = request.taskId,
                    sourceType = DownloadSourceType.Cloud,
                    deviceId = request.deviceId,
                    deviceDisplayName = request.deviceDisplayName,
                    displayName = request.displayName,
                    status = DownloadTaskStatus.Queued,
                    createdAt = now,
                    updatedAt = now,
                    batchId = groupId,
                    batchSequence = index + 1,
                    batchTotal = total,
                    cloudRequest = request
                )
                tasks[item.taskId] = item
                queuedCloudTaskIds += item.taskId
                result += item.taskId
                logger.i("DownloadCenterRepo", "enqueue.cloud task=${item.taskId} device=${request.deviceId} fileId=${request.fileId}")
            }
            publishStateLocked()
        }
        // Called after the lock is released. pumpQueues takes tasksMutex itself, and a kotlinx
        // Mutex is not reentrant, so calling it inside withLock would suspend forever.
        pumpQueues()
        return result
    }

    // One-request form of enqueueSdDownloads. The fallback to the request's own id only applies if
    // that call returns an empty list.
    suspend fun enqueueSdDownload(request: SdDownloadRequest): String {
        val taskIds = enqueueSdDownloads(listOf(request))
        return taskIds.firstOrNull() ?: request.taskId
    }

    // Duplicates are matched only against tasks already stored, so two requests for the same path
    // within one list both become tasks. Reused ids come first in the result, then new ids.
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
            // requests with 1 duplicate queue 2 tasks that share one batch id, with batchSequence 1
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
                    displayName = request.fileName,
                    status = DownloadTaskStatus.Queued,
                    downloadedBytes = 0L,
                    totalBytes = request.totalBytes.coerceAtLeast(0L),
                    createdAt = now,
                    updatedAt = now,
                    batchId = batchId,
                    batchSequence = index + 1,
                    batchTotal = batchTotal,
                    sdRequest = request
                )
                tasks[request.taskId] = task
                // addLast keeps arrival order, and pumpQueues takes ids from the front.
                queuedSdTaskIds.addLast(request.taskId)
                createdTaskIds += request.taskId
                logger.i(TAG, "enqueue.sd task=${request.taskId} device=${request.deviceId} path=${request.remotePath}")
            }
            publishStateLocked()
        }
        pumpQueues()
        return createdTaskIds
    }

    // Returns at once and does its work in scope under the lock. The id is removed from both
    // queues first, so a queued task is never started afterwards, whatever its status turns out to
    // be.
    fun cancelTask(taskId: String) {
        scope.launch {
            var shouldPump = false
            tasksMutex.withLock {
                queuedCloudTaskIds.remove(taskId)
                queuedSdTaskIds.remove(taskId)
                val current = tasks[taskId] ?: return@withLock
                when (current.status) {
                    // A queued task has no runner yet, so it is marked Canceled here and saved
                    // directly.
                    DownloadTaskStatus.Queued -> {
                        tasks[taskId] = current.copy(
                            status = DownloadTaskStatus.Canceled,
                            updatedAt = nowProvider()
                        )
                        publishStateLocked()
                        persistHistoryLocked()
                    }
                    // A running task keeps its Running status. Its runner sees the flag through
                    // the download's cancel check, and the outcome handler then records the final
                    // status. If the runner has not created its flag yet, cancelRequestedTaskIds
                    // makes the new flag start as set.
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

    // Same as cancelActiveTasks with no source or device filter.
    fun cancelAllActiveTasks() {
        cancelActiveTasks()
    }

    // Cancels every active task that matches the optional filters, handling each status the same
    // way as cancelTask. It publishes and saves once for the whole set.
    fun cancelActiveTasks(
        sourceType: DownloadSourceType? = null,
        deviceId: String? = null
    ) {
        scope.launch {
            var shouldPump = false
            tasksMutex.withLock {
                // A null, empty or blank device id means any device. A given id is trimmed before
                // comparing, so " cam1 " matches tasks of device cam1.
                val normalizedDeviceId = deviceId?.trim().orEmpty()
                val targetTaskIds = tasks.values
                    .filter { it.isActive() }
                    .filter { sourceType == null || it.sourceType == sourceType }
                    .filter { normalizedDeviceId.isBlank() || it.deviceId == normalizedDeviceId }
                    .map { it.taskId }
                if (targetTaskIds.isEmpty()) return@withLock

                val now = nowProvider()
                targetTaskIds.forEach { taskId ->
                    queuedCloudTaskIds.remove(taskId)
                    queuedSdTaskIds.remove(taskId)
                    val current = tasks[taskId] ?: return@forEach
                    when (current.status) {
                        DownloadTaskStatus.Queued -> {
                            // A queued task has no runner to read a pending cancel request, so any
                            // stale request is dropped.
                            cancelRequestedTaskIds.remove(taskId)
                            tasks[taskId] = current.copy(
                                status = DownloadTaskStatus.Canceled,
                                errorMessage = null,
                                updatedAt = now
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
                // Publishes and saves even when every target was running and no status changed
                // here.
                publishStateLocked()
                persistHistoryLocked()
            }
            if (shouldPump) {
                pumpQueues()
            }
        }
    }

    // Every queued SD task and the running one become Canceled at once. Unlike cancelTask, the
    // running task is not left Running, so the success and failure handlers later see Canceled and
    // ignore the runner's result. No pump follows here; runSdTask's cleanup pumps when the runner
    // ends.
    fun cancelSdDownloadsForAppBackground() {
        scope.launch {
            tasksMutex.withLock {
                val now = nowProvider()
                var removedQueued = 0
                val queuedIds = queuedSdTaskIds.toList()
                // Empties the SD queue in one step. Ids that are no longer Queued SD tasks are
                // simply dropped from it.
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
                        updatedAt = now
                    )
                    removedQueued += 1
                }

                var cancelledRunning = false
                runningSdTaskId?.let { taskId ->
                    val current = tasks[taskId]
                    if (current?.sourceType == DownloadSourceType.Sd &&
                        current.status == DownloadTaskStatus.Running
                    ) {
                        cancelRequestedTaskIds += taskId
                        cancelFlags[taskId]?.set(true)
                        // The task is marked Canceled right away as well as flagged, so the screen
                        // shows the cancel before the runner notices it.
                        tasks[taskId] = current.copy(
                            status = DownloadTaskStatus.Canceled,
                            errorMessage = null,
                            updatedAt = now
                        )
                        cancelledRunning = true
                    }
                }
                // Nothing is published or saved when there was nothing to cancel.
                if (removedQueued > 0 || cancelledRunning) {
                    logger.i(TAG, "cancel.sd.background queued=$removedQueued running=$cancelledRunning")
                    publishStateLocked()
                    persistHistoryLocked()
                }
            }
        }
    }

    // Deletes the task's local file first and only then its entry. If deleting the file fails, a
    // warning is logged and the task stays.
    fun deleteTask(taskId: String) {
        scope.launch {
            // The snapshot is taken under the lock, but the file is deleted outside it, so media
            // I/O does not hold up other task updates.
            val targetTask = tasksMutex.withLock { tasks[taskId]?.takeIf { it.status.supportsDelete() } } ?: return@launch
            when (val deleteFileResult = deleteLocalFileForTask(targetTask)) {
                is AppResult.Success -> Unit
                is AppResult.Error -> {
                    logger.w(
                        "DownloadCenterRepo",
                        "delete.history.file.failed task=$taskId message=${deleteFileResult.message}"
                    )
                    return@launch
                }
            }

            // Re-check under the lock: the task may have changed while the file was being deleted.
            tasksMutex.withLock {
                val currentTask = tasks[taskId]
                if (currentTask != null && currentTask.status.supportsDelete()) {
                    // Removing the entry also marks local media and the source page as changed,
                    // since a file on disk went away.
                    tasks.remove(taskId)
                    markDownloadMutationDirtyLocked(currentTask)
                    publishStateLocked()
                    persistHistoryLocked()
                }
            }
        }
    }

    // Only tasks for which supportsRetryAction is true are reset and queued again. The task keeps
    // its id and batch id.
    fun retryTask(taskId: String) {
        scope.launch {
            tasksMutex.withLock {
                val targetTask = tasks[taskId] ?: return@withLock
                if (!targetTask.supportsRetryAction()) return@withLock
                // Progress, error and local path are cleared, and the task is counted as a batch
                // of one. totalBytes keeps the last known size.
                val resetTask = targetTask.copy(
                    status = DownloadTaskStatus.Queued,
                    phase = DownloadTaskPhase.Downloading,
                    downloadedBytes = 0L,
                    totalBytes = targetTask.totalBytes,
                    errorMessage = null,
                    localPath = null,
                    batchSequence = 1,
                    batchTotal = 1,
                    updatedAt = nowProvider()
                )
                tasks[taskId] = resetTask
                // User retries go to the back of their queue, unlike automatic retries and
                // preemptions, which go to the front.
                when (resetTask.sourceType) {
                    DownloadSourceType.Cloud -> queuedCloudTaskIds.add(taskId)
                    DownloadSourceType.Sd -> queuedSdTaskIds.add(taskId)
                }
                publishStateLocked()
            }
            pumpQueues()
        }
    }

    // Summarises active tasks of one source and device. Returns null when the device id is blank
    // or nothing is active.
    suspend fun buildActiveSummary(sourceType: DownloadSourceType, deviceId: String): DownloadSummaryUi? {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return null
        return tasksMutex.withLock {
            val relatedTasks = tasks.values
                .asSequence()
                .filter { task -> task.sourceType == sourceType && task.deviceId == normalizedDeviceId && task.isActive() }
                .sortedBy { it.createdAt }
                .map { it.toUi() }
                .toList()
            if (relatedTasks.isEmpty()) return@withLock null
            val activeTasks = relatedTasks.filter { it.status == DownloadTaskStatus.Running }
            val queuedTasks = relatedTasks.filter { it.status == DownloadTaskStatus.Queued }
            // A running task wins over a queued one; in each group the oldest by createdAt comes
            // first.
            val currentTask = activeTasks.firstOrNull() ?: queuedTasks.firstOrNull()
            // Reads the batch id from the UI items, which carry it. A null current task gives a
            // null batch id.
            val currentBatchId = relatedTasks.firstOrNull { it.taskId == currentTask?.taskId }?.batchId
            // Counts tasks of the same batch that have already reached history. Example: in a
            // batch of 5 with 3 still active, this is 2.
            val batchHistoryCount = if (currentBatchId.isNullOrBlank()) {
                0
            } else {
                tasks.values.count { task ->
                    task.sourceType == sourceType &&
                        task.deviceId == normalizedDeviceId &&
                        task.batchId == currentBatchId &&
                        task.isHistory()
                }
            }
            // activeCount includes both running and queued tasks. For one running and two queued
            // tasks, activeCount is 3, runningCount 1 and queuedCount 2.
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
        // Records that toTask cannot turn into a task are dropped.
        val records = store.loadHistory()
        if (records.isEmpty()) return
        val restoredTasks = records
            .mapNotNull { it.toTask() }
            .map { task ->
                if (task.isActive()) {
                    task.copy(
                        status = DownloadTaskStatus.Failed,
                        errorMessage = UiText.Resource(R.string.download_center_interrupted),
                        updatedAt = nowProvider()
                    )
                } else {
                    task
                }
            }
        // Inserts the newest-created task first, which sets the map's iteration order for later
        // firstOrNull lookups.
        restoredTasks.sortedByDescending { it.createdAt }.forEach { task ->
            tasks[task.taskId] = task
        }
        // Called without the mutex because it runs during construction, before any coroutine of
        // this instance has been launched.
        publishStateLocked()
        // Saves asynchronously so the store also holds the interrupted tasks as failed. This
        // launch waits for the lock like any other writer.
        persistHistory()
    }

    // Drops succeeded tasks whose files are no longer present and adds or replaces tasks
    // for the local video files that were found.
    private suspend fun syncDownloadedLocalVideos(localVideos: List<LocalMediaFile>) {
        // File-system work and the per-device cloud lookups happen before taking the lock; only
        // the merge runs under it.
        val downloadedCloudVideosByPath = buildDownloadedCloudVideosByPath(localVideos)
        // Files whose names are rejected or whose path is blank produce no task. Among duplicates
        // by trimmed path, the first one is kept.
        val importedTasks = localVideos
            .mapNotNull { file ->
                toImportedDownloadedTask(
                    localMediaFile = file,
                    downloadedCloudVideo = downloadedCloudVideosByPath[normalizePathKey(file.path)],
                )
            }
            .distinctBy { task -> task.localPath?.let(::normalizePathKey) ?: task.taskId }

        tasksMutex.withLock {
            var changed = false
            val importedPathKeys = importedTasks
                .mapNotNull { task -> task.localPath?.let(::normalizePathKey) }
                .toSet()

            // Any succeeded task, downloaded or imported, whose file was not found in this scan is
            // removed from history.
            val missingTaskIds = tasks.values
                .filter { task ->
                    task.status == DownloadTaskStatus.Succeeded &&
                        task.localPath != null &&
                        normalizePathKey(task.localPath).let { key -> key !in importedPathKeys }
                }
                .map { task -> task.taskId }

            missingTaskIds.forEach { taskId ->
                tasks.remove(taskId)
                changed = true
            }

            // Snapshot taken after the removals. It holds the path key of every remaining task
            // that has a localPath, whatever its status.
            val existingSucceededPathKeys = tasks.values
                .mapNotNull { task -> task.localPath?.let(::normalizePathKey) }
                .toSet()

            importedTasks.forEach { task ->
                val pathKey = task.localPath?.let(::normalizePathKey) ?: return@forEach
                // Guards against an imported id that a task at another path already uses.
                val sameTaskIdExists = tasks.containsKey(task.taskId)
                val existed = tasks.entries.firstOrNull { (_, existing) ->
                    existing.localPath?.let(::normalizePathKey) == pathKey
                }

                // A task already at this path is replaced only if it is an earlier import that
                // succeeded and differs from the imported one, so a real download task keeps its entry.
                if (existed != null) {
                    val previous = existed.value
                    if (previous.cloudRequest == null && previous.sdRequest == null &&
                        previous.status == DownloadTaskStatus.Succeeded && previous != task
                    ) {
                        if (existed.key != task.taskId) {
                            tasks.remove(existed.key)
                        }
                        tasks[task.taskId] = task
                        changed = true
                    }
                } else if (pathKey !in existingSucceededPathKeys && !sameTaskIdExists) {
                    // A new import is added only when no task held this path at the snapshot and
                    // no task already uses this id.
                    tasks[task.taskId] = task
                    changed = true
                }
            }

            // Publishing and saving happen only when something was removed, replaced or added.
            if (changed) {
                publishStateLocked()
                persistHistoryLocked()
            }
        }
    }

    // Only names classified as cloud downloads with a device id contribute. Each distinct device
    // id is looked up once, and results are keyed by trimmed absolute path; a later entry replaces
    // an earlier one with the same key.
    private fun buildDownloadedCloudVideosByPath(localVideos: List<LocalMediaFile>): Map<String, DownloadedCloudVideo> {
        val deviceIds = localVideos.mapNotNull { file ->
            resolveImportedDownloadSource(file.name)?.let { sourceType ->
                if (sourceType != DownloadSourceType.Cloud) {
                    return@mapNotNull null
                }
                resolveImportedDeviceId(file.name)
                    ?.takeIf { it.isNotBlank() }
            }
        }.distinct()
        if (deviceIds.isEmpty()) {
            return emptyMap()
        }

        val result = mutableMapOf<String, DownloadedCloudVideo>()
        deviceIds.forEach { deviceId ->
            cloudRepository.listDownloadedCloudVideos(deviceId).forEach { video ->
                result[normalizePathKey(video.absolutePath)] = video
            }
        }
        return result
    }

    private fun toImportedDownloadedTask(
        localMediaFile: LocalMediaFile,
        downloadedCloudVideo: DownloadedCloudVideo?,
    ): DownloadTask? {
        val sourceType = resolveImportedDownloadSource(localMediaFile.name) ?: return null
        val deviceId = resolveImportedDeviceId(localMediaFile.name).orEmpty()
        val now = nowProvider()
        // A missing or non-positive modified time falls back to now. That time becomes both
        // createdAt and updatedAt.
        val modifiedAt = localMediaFile.lastModified?.takeIf { it > 0L } ?: now
        val localPath = localMediaFile.path.trim().takeIf { it.isNotBlank() } ?: return null
        // The id depends only on source type and path, so rescanning the same file yields the same
        // id.
        val taskId = buildImportedTaskId(sourceType, localPath)
        val displayName = resolveImportedDisplayName(
            fileName = localMediaFile.name,
            sourceType = sourceType,
            deviceId = deviceId,
            downloadedCloudDisplayName = downloadedCloudVideo?.displayName,
        )
        // If audio export fell back to silent and a non-blank failure message exists, that message
        // becomes the error text of an otherwise succeeded task. Any other export status leaves it
        // null.
        val errorMessage = downloadedCloudVideo
            ?.takeIf { it.audioExportStatus == DownloadedCloudVideoAudioExportStatus.FallbackSilent }
            ?.audioExportFailureMessage
            ?.takeIf { it.isNotBlank() }
            ?.let(UiText::Dynamic)
        val sizeBytes = localMediaFile.sizeBytes.coerceAtLeast(0L)
        // Imported tasks start Succeeded, with downloaded and total bytes both set to the file
        // size. They carry neither a cloudRequest nor an sdRequest, which is how the sync tells
        // them apart from real downloads.
        return DownloadTask(
            taskId = taskId,
            sourceType = sourceType,
            deviceDisplayName = "",
            deviceId = deviceId,
            displayName = displayName,
            status = DownloadTaskStatus.Succeeded,
            totalBytes = sizeBytes,
            downloadedBytes = sizeBytes,
            localPath = localPath,
            errorMessage = errorMessage,
            createdAt = modifiedAt,
            updatedAt = modifiedAt,
        )
    }

    // A task with no path, or a blank one, counts as deleted without touching storage.
    private suspend fun deleteLocalFileForTask(task: DownloadTask): AppResult<Unit> {
        val localPath = task.localPath?.trim().orEmpty()
        if (localPath.isBlank()) {
            return AppResult.Success(Unit)
        }
        return mediaRepository.deleteLocalMedia(localPath)
    }

    // Moves queued tasks to running (up to MAX_CLOUD_CONCURRENCY cloud tasks and one SD task)
    // and launches their jobs.
    private suspend fun pumpQueues() {
        // Collects the ids started in this pass so their jobs can be launched after the new state
        // has been published.
        val startedCloudTaskIds = mutableListOf<String>()
        var startedSdTaskId: String? = null

        tasksMutex.withLock {
            // Example: with 1 cloud task running and 4 queued, two are started and two stay
            // queued.
            while (runningCloudTaskIds.size < MAX_CLOUD_CONCURRENCY && queuedCloudTaskIds.isNotEmpty()) {
                val taskId = queuedCloudTaskIds.removeFirstOrNull() ?: break
                startedCloudTaskIds.add(taskId)
                runningCloudTaskIds.add(taskId)
                val task = tasks[taskId] ?: continue
                // Phase is reset to Downloading, so a task requeued from Processing starts clean.
                tasks[taskId] = task.copy(
                    status = DownloadTaskStatus.Running,
                    phase = DownloadTaskPhase.Downloading,
                    updatedAt = nowProvider(),
                )
            }

            // The SD slot is filled only when free, with one task per pass.
            if (runningSdTaskId == null && queuedSdTaskIds.isNotEmpty()) {
                val taskId = queuedSdTaskIds.removeFirstOrNull()
                if (taskId != null) {
                    runningSdTaskId = taskId
                    startedSdTaskId = taskId
                    tasks[taskId]?.let { task ->
                        tasks[taskId] = task.copy(
                            status = DownloadTaskStatus.Running,
                            updatedAt = nowProvider(),
                        )
                    }
                }
            }

            // State is published only when something started.
            if (startedCloudTaskIds.isNotEmpty() || startedSdTaskId != null) {
                publishStateLocked()
            }
        }

        // Jobs are launched and recorded under the lock; each job waits for the lock before it
        // runs. Each launched id was already marked running under the lock.
        tasksMutex.withLock {
            startedCloudTaskIds.forEach { taskId ->
                logger.i("DownloadCenterRepo", "start.cloud task=$taskId")
                jobs[taskId] = scope.launch { runCloudTask(taskId) }
            }
            startedSdTaskId?.let { taskId ->
                logger.i("DownloadCenterRepo", "start.sd task=$taskId")
                jobs[taskId] = scope.launch { runSdTask(taskId) }
            }
        }
    }

    /**
     * Registers a cancel flag and a fresh attempt token for the task, runs one
     * cloud download attempt and dispatches its result. Once the attempt has
     * started, its bookkeeping is cleared unless a newer attempt has taken it over, and the
     * queues are pumped.
     */
    private suspend fun runCloudTask(taskId: String) {
        // Reads the request and sets up the attempt under the lock. If the task is gone or has no
        // cloud request, the runner returns at once.
        val prepared = tasksMutex.withLock {
            val task = tasks[taskId] ?: return
            val request = task.cloudRequest ?: return
            // A cancel requested before this point makes the flag start as set, so the download
            // stops at its first check.
            val canceled = cancelRequestedTaskIds.contains(taskId)
            val cancelFlag = AtomicBoolean(canceled)
            cancelFlags[taskId] = cancelFlag
            // Each attempt gets a fresh, larger token that replaces the previous one for this
            // task.
            val token = nextCloudAttemptToken + 1
            nextCloudAttemptToken = token
            cloudAttemptTokens[taskId] = token
            Triple(request, cancelFlag, token)
        } ?: return
        val (request, cancelFlag, attemptToken) = prepared
        // Set only when this coroutine itself is cancelled, so the cleanup below still runs for it
        // even though the status may still read Running.
        var attemptCancelled = false

        try {
            when (val result = runCloudTaskOnce(taskId, request, cancelFlag, attemptToken)) {
                is AppResult.Success -> onCloudTaskSucceeded(taskId, result.data)
                else -> {
                    val error = result as AppResult.Error
                    // The preemption code sends the task back to the queue instead of failing it.
                    if (error.code == ERROR_CLOUD_PREEMPTED) {
                        onCloudTaskPreempted(taskId)
                    } else if (error.message == UiText.Resource(R.string.cloudsd_download_canceled)) {
                        onTaskCanceled(taskId)
                    } else if (shouldAutoRetryCloud(error, request, taskId)) {
                        // Put the task back at the front of the queue for another attempt.
                        tasksMutex.withLock {
                            // The id is not added twice if it is already waiting. addFirst lets it
                            // run before tasks queued later.
                            if (!queuedCloudTaskIds.contains(taskId)) {
                                queuedCloudTaskIds.addFirst(taskId)
                            }
                            val current = tasks[taskId]
                            if (current != null) {
                                // Keeps the error visible as a hint while the task is queued, and
                                // counts the attempt; shouldAutoRetryCloud compares that count
                                // against the allowed retries.
                                tasks[taskId] = current.copy(
                                    status = DownloadTaskStatus.Queued,
                                    phase = DownloadTaskPhase.Downloading,
                                    downloadedBytes = 0L,
                                    errorMessage = error.message,
                                    autoRetryAttempt = current.autoRetryAttempt + 1,
                                    updatedAt = nowProvider(),
                                )
                            }
                            publishStateLocked()
                            persistHistoryLocked()
                        }
                    } else {
                        onTaskFailed(taskId, error.message)
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation propagates; the finally block still runs.
            attemptCancelled = true
            throw cancelled
        } catch (throwable: Throwable) {
            // Any other exception ends the task as a failure with a mapped network message.
            logger.w(TAG, "run.cloud.failed task=$taskId", throwable)
            onTaskFailed(taskId, NetworkErrorMapper.messageFor(throwable))
        } finally {
            tasksMutex.withLock {
                // A newer attempt started after a requeue keeps its own bookkeeping.
                val superseded = cloudAttemptTokens[taskId] != attemptToken ||
                    (!attemptCancelled && tasks[taskId]?.status == DownloadTaskStatus.Running)
                // Example: a retry is queued, and another runner's pump restarts it before this
                // cleanup runs. The status reads Running again, so this attempt leaves the slot,
                // flag and job to the new one. If the new runner has already taken a token, the
                // token mismatch gives the same result.
                if (!superseded) {
                    cancelFlags.remove(taskId)
                    cancelRequestedTaskIds.remove(taskId)
                    jobs.remove(taskId)
                    runningCloudTaskIds.remove(taskId)
                    cloudAttemptTokens.remove(taskId)
                }
            }
            // Pumps in every case, so a freed slot is refilled.
            pumpQueues()
        }
    }

    // Runs the cloud download for one attempt and returns its result only after all of its
    // progress has been published.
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
        // current, total and phase are shared with the download callback and are only touched
        // inside synchronized on this object.
        val stateLock = Any()
        var current = 0L
        var total = 0L
        var phase: DownloadTaskPhase = DownloadTaskPhase.Downloading
        // Consumer side of the channel. It skips updates once the task is no longer Running under
        // this attempt's token, and otherwise applies them through publishCloudProgress, which
        // checks again under its own lock.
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
                // Stale updates are skipped without ending the loop, so the channel keeps draining
                // until it is closed.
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
                                        // Once processing has begun, late byte counts are ignored,
                                        // so the phase never goes back to Downloading.
                                        if (phase ==
                                            DownloadTaskPhase.Processing
                                        ) {
                                            return@synchronized null
                                        }
                                        // Both counters only grow. Example: a snapshot of 500 of 0
                                        // bytes gives current 500 and total 500; a later 400 of
                                        // 1000 keeps current at 500 and raises total to 1000.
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
                                // trySend on a conflated channel replaces any unread update
                                // instead of suspending the callback.
                                if (sent != null) {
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
                                        // The phase switch is recorded before sending, so later
                                        // Downloading snapshots are dropped by the check above.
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
            // Closing ends the consumer loop once the buffered update has been taken, whether the
            // download returned or threw.
            progressChannel.close()
        }
        // Waiting here makes the final progress land before the caller applies the success or
        // failure status.
        spoolReportJob.join()
        result
    }

    // Applies one cloud progress update only if the task is still Running for this exact attempt.
    // Byte counts never decrease, and the Processing phase is never left.
    internal suspend fun publishCloudProgress(
        taskId: String,
        attemptToken: Long,
        update: CloudDownloadProgressUpdate
    ) {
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
            // A Downloading update that arrives after Processing is dropped as a whole, byte
            // counts included.
            if (task.phase ==
                DownloadTaskPhase.Processing &&
                update.phase ==
                DownloadTaskPhase.Downloading
            ) {
                return
            }

            // Example: the task holds 300 of 1000 and the update says 200 of 900. The result is
            // still 300 of 1000 in the same phase, so it counts as no change.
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
            // When nothing changes, the task is left untouched, so updatedAt only moves on real
            // progress.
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
                updatedAt = nowProvider()
            )
            publishStateLocked()
        }
    }

    // Runs one SD-card download task: claims it, runs the download, reports the outcome,
    // then clears the task's bookkeeping and moves the queues on.
    private suspend fun runSdTask(taskId: String) {
        // Sets up the cancel flag under the lock. A missing task, or one without an SD request,
        // makes the runner return at once.
        val pair = tasksMutex.withLock {
            val task = tasks[taskId] ?: return
            val request = task.sdRequest ?: return
            // Starts as set if a cancel was requested before this runner got the lock.
            val cancelFlag = AtomicBoolean(cancelRequestedTaskIds.contains(taskId))
            cancelFlags[taskId] = cancelFlag
            request to cancelFlag
        }
        val (request, cancelFlag) = pair
        try {
            when (val result = downloadSdTaskWithOrderedProgress(taskId, request, cancelFlag)) {
                is AppResult.Success -> onSdTaskSucceeded(taskId, result.data)
                is AppResult.Error -> {
                    // Cancellation is recognised by message, as in the cloud runner. SD tasks have
                    // no preemption or automatic retry.
                    if (result.message == UiText.Resource(R.string.cloudsd_download_canceled)) {
                        onTaskCanceled(taskId)
                    } else {
                        onTaskFailed(taskId, result.message)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is passed on; the finally block still clears the SD slot.
            throw e
        } catch (t: Throwable) {
            logger.w("DownloadCenterRepo", "run.sd.failed task=$taskId", t)
            onTaskFailed(taskId, NetworkErrorMapper.messageFor(t))
        } finally {
            tasksMutex.withLock {
                cancelFlags.remove(taskId)
                cancelRequestedTaskIds.remove(taskId)
                jobs.remove(taskId)
                // The slot is freed only if it still belongs to this task.
                if (runningSdTaskId == taskId) {
                    runningSdTaskId = null
                }
            }
            // Pumping after the slot is freed lets the next queued SD task start.
            pumpQueues()
        }
    }

    // Uses the same channel pattern as runCloudTaskOnce, without a phase or attempt token. Each
    // update is applied by publishSdProgress.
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
            // The download polls cancelFlag through isCanceled and reports raw byte counts, which
            // publishSdProgress clamps.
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
            progressChannel.close()
        }
        // Let every queued progress update land before reporting the result.
        progressJob.join()
        result
    }

    // Applies an SD progress update only while the task is Running. Downloaded bytes and total
    // never shrink, and the total is at least the downloaded count.
    internal suspend fun publishSdProgress(
        taskId: String,
        update: DownloadProgressUpdate
    ) {
        tasksMutex.withLock {
            val current = tasks[taskId] ?: return
            if (current.status != DownloadTaskStatus.Running) {
                return
            }

            // Example: from 0 of 0, an update of 250 with total 0 gives 250 of 250; a following
            // 200 of 1000 gives 250 of 1000.
            val nextDownloadedBytes = maxOf(
                current.downloadedBytes,
                update.downloadedBytes.coerceAtLeast(0L)
            )
            val nextTotalBytes = maxOf(
                current.totalBytes,
                update.totalBytes.coerceAtLeast(0L),
                nextDownloadedBytes
            )
            // An update that changes nothing leaves updatedAt alone and publishes nothing.
            if (
                nextDownloadedBytes == current.downloadedBytes &&
                nextTotalBytes == current.totalBytes
            ) {
                return
            }

            tasks[taskId] = current.copy(
                downloadedBytes = nextDownloadedBytes,
                totalBytes = nextTotalBytes,
                updatedAt = nowProvider()
            )
            publishStateLocked()
        }
    }

    // Marks local media and the cloud page dirty, then records success with the file path.
    // Downloaded bytes are raised to the total when the total is larger.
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
                    updatedAt = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    // Works like the cloud success handler, except that a task already Canceled, for example by
    // cancelSdDownloadsForAppBackground, keeps that status.
    private suspend fun onSdTaskSucceeded(taskId: String, localPath: String) {
        tasksMutex.withLock {
            val current = tasks[taskId] ?: return
            if (current.status == DownloadTaskStatus.Canceled) {
                logger.i("DownloadCenterRepo", "finish.sd.success.ignored reason=canceled task=$taskId path=$localPath")
                return
            }
            logger.i("DownloadCenterRepo", "finish.sd.success task=$taskId path=$localPath")
            markDownloadMutationDirtyLocked(current)
            tasks[taskId]?.let { latest ->
                tasks[taskId] = latest.copy(
                    status = DownloadTaskStatus.Succeeded,
                    downloadedBytes = latest.totalBytes.coerceAtLeast(latest.downloadedBytes),
                    localPath = localPath,
                    errorMessage = null,
                    updatedAt = nowProvider()
                )
            }
            // Saved before it is shown, so a success on screen is already in the kept history.
            persistHistoryLocked()
            publishStateLocked()
        }
    }

    // Records a failure with its message, unless the task is already Canceled; in that case the
    // canceled status wins.
    private suspend fun onTaskFailed(taskId: String, message: UiText) {
        tasksMutex.withLock {
            val current = tasks[taskId] ?: return
            if (current.status == DownloadTaskStatus.Canceled) {
                logger.w("DownloadCenterRepo", "finish.failed.ignored reason=canceled task=$taskId message=$message")
                return
            }
            logger.w("DownloadCenterRepo", "finish.failed task=$taskId message=$message")
            tasks[taskId]?.let { latest ->
                tasks[taskId] = latest.copy(
                    status = DownloadTaskStatus.Failed,
                    errorMessage = message,
                    updatedAt = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    // Sets Canceled and clears the error. The state is published and saved even if the task is no
    // longer in the table.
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

    // Decides between requeue and cancel for a preempted cloud attempt.
    private suspend fun onCloudTaskPreempted(taskId: String) {
        tasksMutex.withLock {
            val task = tasks[taskId] ?: return
            // The task is requeued only when the user has neither canceled it nor asked to;
            // otherwise it ends Canceled.
            if (task.status != DownloadTaskStatus.Canceled && taskId !in cancelRequestedTaskIds) {
                logger.i("DownloadCenterRepo", "finish.cloud.preempted.requeue task=$taskId")
                // Put the preempted task back at the head of the cloud queue.
                if (taskId !in queuedCloudTaskIds) {
                    queuedCloudTaskIds.addFirst(taskId)
                }
                val current = tasks[taskId]
                if (current != null) {
                    // Progress and size start again from zero for the next attempt.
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

    // Decides whether a failed cloud attempt is queued again automatically.
    private suspend fun shouldAutoRetryCloud(
        error: AppResult.Error,
        request: CloudDownloadRequest,
        taskId: String,
    ): Boolean {
        // An autoRetryCount of zero or less turns automatic retry off.
        if (request.autoRetryCount <= 0) {
            return false
        }
        // Takes the lock itself, so it must be called while the mutex is not held, as runCloudTask
        // does.
        val attempt = tasksMutex.withLock {
            tasks[taskId]?.autoRetryAttempt ?: 0
        }
        // Example: with autoRetryCount 2 and a count starting at 0, failures at counts 0 and 1 are
        // retried, and the failure at count 2 is final, for three attempts in all.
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

    // The caller must hold tasksMutex, except during construction. Rebuilds the state, works out a
    // completion tip against it, then emits both and informs the notification controller.
    private fun publishStateLocked() {
        val nextState = buildUiStateLocked()
        // The tip is computed from the same snapshot that is about to be published, before the new
        // value is set.
        val completionTip = buildCompletionTipLocked(nextState)
        _uiState.value = nextState
        if (completionTip != null) {
            // tryEmit never suspends while the lock is held; with the buffer full a tip can be
            // dropped if a collector has not taken the previous one.
            _completionTips.tryEmit(completionTip)
        }
        // A failure in the notification controller is logged and swallowed, so it does not break
        // the task update that triggered it.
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

    // Active and history lists are each sorted with the newest update first. Every other field of
    // the current state is carried over unchanged.
    private fun buildUiStateLocked(): DownloadCenterUiState {
        val active = tasks.values
            .filter(DownloadTask::isActive)
            .sortedByDescending(DownloadTask::updatedAt)
            .map(DownloadTask::toUi)
        val history = tasks.values
            .filter(DownloadTask::isHistory)
            .sortedByDescending(DownloadTask::updatedAt)
            .map(DownloadTask::toUi)
        return _uiState.value.copy(
            activeTasks = active,
            historyTasks = history,
        )
    }

    // Tracks every task seen active since the last tip and, once no task is active, reports how
    // that set ended. Example: tasks a, b and c are active; a succeeds, b fails and c is canceled.
    // The publish that empties the active list then yields one tip with counts 1, 1 and 1 and no
    // single file name.
    private fun buildCompletionTipLocked(
        nextState: DownloadCenterUiState,
    ): DownloadCompletionTipEvent? {
        val activeTasks = nextState.activeTasks
        val batchTaskIds = activeBatchTaskIdsForTip
        if (activeTasks.isEmpty()) {
            if (batchTaskIds.isEmpty()) {
                return null
            }
            // The tracked set is reset before the checks below, so each batch produces at most one
            // tip.
            activeBatchTaskIdsForTip = emptySet()
            val batchHistoryTasks = nextState.historyTasks.filter { item -> item.taskId in batchTaskIds }
            // Tracked ids that are missing from history, such as deleted tasks, are not counted.
            // If none remain, there is no tip.
            if (batchHistoryTasks.isEmpty()) {
                return null
            }
            val successCount = batchHistoryTasks.count { item -> item.status == DownloadTaskStatus.Succeeded }
            val failedCount = batchHistoryTasks.count { item -> item.status == DownloadTaskStatus.Failed }
            val canceledCount = batchHistoryTasks.count { item -> item.status == DownloadTaskStatus.Canceled }
            // History statuses other than these three do not count toward the tip.
            if (successCount + failedCount + canceledCount == 0) {
                return null
            }
            // The name and status of the task are filled in only when the batch has exactly one
            // task still in history.
            val singleTask = batchHistoryTasks.singleOrNull()
            return DownloadCompletionTipEvent(
                successCount = successCount,
                failedCount = failedCount,
                canceledCount = canceledCount,
                singleFileName = singleTask?.rawDisplayNameOrFallback(),
                singleTaskStatus = singleTask?.status,
            )
        }
        // While anything is active, its ids are added to the tracked set and no tip is emitted.
        activeBatchTaskIdsForTip = batchTaskIds + activeTasks.map(DownloadTaskUi::taskId)
        return null
    }

    // Saves from outside the lock by launching a coroutine that takes it.
    private fun persistHistory() {
        scope.launch {
            tasksMutex.withLock {
                persistHistoryLocked()
            }
        }
    }

    // The caller must hold tasksMutex. Writes the whole history on the calling thread each time,
    // newest update first; only tasks for which isHistory is true are saved.
    private fun persistHistoryLocked() {
        val records = tasks.values
            .filter(DownloadTask::isHistory)
            .sortedByDescending(DownloadTask::updatedAt)
            .map(DownloadTask::toRecord)
        store.saveHistory(records)
    }

    // Replaces a task with the reducer's result under the caller's lock. A missing id is left
    // alone.
    private fun updateTaskLocked(taskId: String, reducer: (DownloadTask) -> DownloadTask) {
        val current = tasks[taskId] ?: return
        tasks[taskId] = reducer(current)
    }

    // Invalidates the local media cache and marks both the page for the task's source and the
    // local media page dirty. A blank device id is passed as null.
    private fun markDownloadMutationDirtyLocked(task: DownloadTask) {
        val deviceId = task.deviceId.trim().ifBlank { null }
        mediaRepository.invalidateLocalMediaCache()
        when (task.sourceType) {
            DownloadSourceType.Cloud -> cloudRefreshInvalidationStore?.markDirty(
                deviceId = deviceId,
                reason = PageRefreshReason.MutationSucceeded
            )
            DownloadSourceType.Sd -> sdRefreshInvalidationStore?.markDirty(
                deviceId = deviceId,
                reason = PageRefreshReason.MutationSucceeded
            )
        }
        localMediaRefreshInvalidationStore?.markDirty(
            deviceId = deviceId,
            reason = PageRefreshReason.MutationSucceeded
        )
    }

    // Returns null when the name ends in a record marker followed only by digits.
    private fun resolveImportedDownloadSource(fileName: String): DownloadSourceType? {
        // Classifies a downloaded file name as Cloud or Sd. Example: cam1-cloud-123.mp4 has the
        // digits 123 after -cloud- and is Cloud; cam1-record-42.mp4 ends in record digits and is
        // rejected. A blank name counts as Sd.
        val normalizedName = fileName.trim()
        if (normalizedName.isBlank()) {
            return DownloadSourceType.Sd
        }
        // The extension is cut at the last dot; a name without a dot keeps its whole text.
        val stem = normalizedName.substringBeforeLast('.', normalizedName)
        if (stem.contains("-cloud-", ignoreCase = true)) {
            val suffix = stem.substringAfterLast("-cloud-")
            // The suffix must parse as an Int, so a digit run too long for Int falls through to
            // the checks below.
            if (suffix.toIntOrNull() != null) {
                return DownloadSourceType.Cloud
            }
        }
        // An empty suffix also passes the all-digits test, so a name that ends in the marker
        // itself is rejected too.
        val recordMarker = when {
            stem.contains("-cloud-record-", ignoreCase = true) -> "-cloud-record-"
            stem.contains("-record-", ignoreCase = true) -> "-record-"
            else -> null
        }
        if (recordMarker != null) {
            val suffix = stem.substringAfterLast(recordMarker)
            if (suffix.all { it.isDigit() }) {
                return null
            }
        }
        return DownloadSourceType.Sd
    }

    private fun resolveImportedDeviceId(fileName: String): String? =
        extractStrongDeviceIdFromFileName(fileName)

    // The device id is the text before the first record or cloud marker. Without a marker, it is
    // the text before a last dash followed by at least ten digits. Example: cam1-cloud-123.mp4 and
    // cam1-1234567890.mp4 both give cam1, while cam1-12345.mp4 gives null.
    private fun extractStrongDeviceIdFromFileName(fileName: String): String? {
        val normalizedName = fileName.trim()
        if (normalizedName.isBlank()) {
            return null
        }
        val stem = normalizedName.substringBeforeLast('.', normalizedName)
        val marker = when {
            stem.contains("-cloud-record-", ignoreCase = true) -> "-cloud-record-"
            stem.contains("-record-", ignoreCase = true) -> "-record-"
            stem.contains("-cloud-", ignoreCase = true) -> "-cloud-"
            else -> null
        }
        if (marker != null) {
            val markerIndex = stem.indexOf(marker, ignoreCase = true)
            // A marker at the very start leaves no id, and the lookup falls through to the dash
            // rule.
            if (markerIndex > 0) {
                return stem.substring(0, markerIndex).trim().ifBlank { null }
            }
        }
        val lastDash = stem.lastIndexOf('-')
        if (lastDash <= 0) {
            return null
        }
        val maybeTimestamp = stem.substring(lastDash + 1)
        return if (
            maybeTimestamp.length >= 10 &&
            maybeTimestamp.all { character -> character.isDigit() }
        ) {
            stem.substring(0, lastDash).trim().ifBlank { null }
        } else {
            null
        }
    }

    // Cloud files prefer the name recorded for the downloaded cloud video; SD files drop a leading
    // device id and dash. Example: cam1-1234567890.mp4 for device cam1 shows as 1234567890.mp4.
    private fun resolveImportedDisplayName(
        fileName: String,
        sourceType: DownloadSourceType,
        deviceId: String,
        downloadedCloudDisplayName: String? = null
    ): String {
        // A blank file name is shown as download.mp4.
        val normalizedName = fileName.trim().ifBlank { "download.mp4" }
        return when (sourceType) {
            DownloadSourceType.Cloud -> downloadedCloudDisplayName
                ?.trim()
                ?.takeIf { candidate -> candidate.isNotBlank() }
                ?: normalizedName
            DownloadSourceType.Sd -> if (deviceId.isBlank()) {
                normalizedName
            } else {
                // If stripping the prefix leaves nothing, the full name is kept.
                normalizedName.removePrefix("$deviceId-").ifBlank { normalizedName }
            }
        }
    }

    // Builds ids such as imported-sd- followed by the hex hash of the trimmed path. The hash may
    // be negative, which gives a leading minus sign.
    private fun buildImportedTaskId(
        sourceType: DownloadSourceType,
        localPath: String
    ): String {
        val sourceToken = sourceType.name.lowercase()
        val hash = normalizePathKey(localPath).hashCode().toString(16)
        return "imported-$sourceToken-$hash"
    }

    // Only surrounding whitespace is removed; case and separators are compared as they are.
    private fun normalizePathKey(path: String): String = path.trim()

    // Raw SD progress as the download reports it; clamping happens in publishSdProgress.
    internal data class DownloadProgressUpdate(
        val downloadedBytes: Long,
        val totalBytes: Long
    )

    // Cloud progress that the callback has already made monotonic, plus the phase it was sent in.
    internal data class CloudDownloadProgressUpdate(
        val phase: DownloadTaskPhase,
        val downloadedBytes: Long,
        val totalBytes: Long
    )

    private companion object {
        // At most this many cloud downloads run at once. SD downloads are limited to one by
        // runningSdTaskId.
        private const val MAX_CLOUD_CONCURRENCY = 3
        private const val TAG = "DownloadCenterRepo"
        // Error code from the cloud download that sends the task back to the front of the queue
        // instead of failing it.
        private const val ERROR_CLOUD_PREEMPTED = -32001
    }
}
