package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.devfile.DeviceFileRepository
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
    private val tasksMutex = Mutex()
    private val jobs = LinkedHashMap<String, Job>()
    private val cancelFlags = LinkedHashMap<String, AtomicBoolean>()
    private val cancelRequestedTaskIds = linkedSetOf<String>()
    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val queuedSdTaskIds = ArrayDeque<String>()
    private val runningCloudTaskIds = linkedSetOf<String>()
    private val cloudAttemptTokens = LinkedHashMap<String, Long>()
    private var nextCloudAttemptToken = 0L
    private var runningSdTaskId: String? = null

    private val _uiState = MutableStateFlow(DownloadCenterUiState())
    val uiState: StateFlow<DownloadCenterUiState> = _uiState.asStateFlow()

    // Eight extra slots let emitters run ahead of a slow collector without suspending; with no
    // collector, events are dropped.
    private val _completionTips = MutableSharedFlow<DownloadCompletionTipEvent>(extraBufferCapacity = 8)
    val completionTips: SharedFlow<DownloadCompletionTipEvent> = _completionTips.asSharedFlow()

    private val tasks = LinkedHashMap<String, DownloadTask>()
    private var activeBatchTaskIdsForTip: Set<String> = emptySet()

    // Runs during construction, so every property it touches must be declared above this block;
    // Kotlin runs initializers in source order.
    init {
        restoreHistory()
    }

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

    suspend fun findCloudTaskId(deviceId: String, fileId: Int): String? {
        return tasksMutex.withLock {
            tasks.values
                .asSequence()
                .filter {
                    // Canceled tasks are skipped here, unlike findCloudTask, which may return a
                    // canceled one.
                    it.sourceType == DownloadSourceType.Cloud &&
                        it.cloudRequest?.deviceId == deviceId &&
                        it.cloudRequest.fileId == fileId &&
                        it.status != DownloadTaskStatus.Canceled
                }
                .maxByOrNull { task -> task.updatedAt }
                ?.taskId
        }
    }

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

    suspend fun cloudTaskMap(deviceId: String): Map<Int, DownloadTaskUi> {
        return tasksMutex.withLock {
            tasks.values
                .asSequence()
                .filter {
                    // Matches on the task's own deviceId, not the one inside cloudRequest.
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

    private companion object {
        private const val MAX_CLOUD_CONCURRENT = 3
        private const val TAG = "DownloadCenterRepo"
    }
}
