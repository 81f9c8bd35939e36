package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideo
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideoAudioExportStatus
import com.pelvivio.look_cam.repository.media.LocalMediaFile
import com.pelvivio.look_cam.repository.media.MediaRepository
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadCenterRepository(
    private val cloudRepository: CloudRepository,
    private val mediaRepository: MediaRepository,
    private val logger: Logger,
    private val nowProvider: () -> Long = System::currentTimeMillis,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val tasksMutex = Mutex()
    private val jobs = linkedMapOf<String, Job>()
    private val tasks = linkedMapOf<String, DownloadTask>()
    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val queuedSdTaskIds = ArrayDeque<String>()
    private val runningCloudTaskIds = linkedSetOf<String>()
    private var runningSdTaskId: String? = null

    companion object {
        private const val MAX_CLOUD_CONCURRENCY = 3
    }

    // Drops succeeded tasks whose files are no longer present and adds or replaces tasks
    // for the local video files that were found.
    private suspend fun syncDownloadedLocalVideos(localVideos: List<LocalMediaFile>) {
        val downloadedCloudVideosByPath = buildDownloadedCloudVideosByPath(localVideos)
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

            // Only succeeded tasks whose file was not found again are dropped; queued, running and
            // failed tasks stay even if their path is absent.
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

            // Taken after the removals above. Despite its name, it holds the path of every
            // remaining task that has one, whatever its status.
            val existingSucceededPathKeys = tasks.values
                .mapNotNull { task -> task.localPath?.let(::normalizePathKey) }
                .toSet()

            importedTasks.forEach { task ->
                val pathKey = task.localPath?.let(::normalizePathKey) ?: return@forEach
                val sameTaskIdExists = tasks.containsKey(task.taskId)
                val existed = tasks.entries.firstOrNull { (_, existing) ->
                    existing.localPath?.let(::normalizePathKey) == pathKey
                }

                // A task already at this path is replaced only if it succeeded and differs from
                // the imported one, so a queued or running task keeps its entry.
                if (existed != null) {
                    val previous = existed.value
                    if (previous.status == DownloadTaskStatus.Succeeded && previous != task) {
                        // The imported task may carry a different id for the same path, so the old
                        // key is removed to keep one entry per path.
                        if (existed.key != task.taskId) {
                            tasks.remove(existed.key)
                        }
                        tasks[task.taskId] = task
                        changed = true
                    }
                } else if (pathKey !in existingSucceededPathKeys && !sameTaskIdExists) {
                    tasks[task.taskId] = task
                    changed = true
                }
            }

            // Publishing and persisting happen only when the map actually changed, so a rescan
            // that finds nothing new emits nothing.
            if (changed) {
                publishStateLocked()
                persistHistoryLocked()
            }
        }
    }

    private fun buildDownloadedCloudVideosByPath(localVideos: List<LocalMediaFile>): Map<String, DownloadedCloudVideo> {
        // Only files resolved as cloud downloads contribute device ids. Each distinct device is
        // queried once.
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
        // A missing or non-positive timestamp falls back to now and is used for both the created
        // and updated times.
        val modifiedAt = localMediaFile.lastModified?.takeIf { it > 0L } ?: now
        val localPath = localMediaFile.path.trim().takeIf { it.isNotBlank() } ?: return null
        val taskId = buildImportedTaskId(sourceType, localPath)
        val displayName = resolveImportedDisplayName(
            fileName = localMediaFile.name,
            sourceType = sourceType,
            deviceId = deviceId,
            downloadedCloudDisplayName = downloadedCloudVideo?.displayName,
        )
        // An error message is attached only when audio export fell back to silence and a non-blank
        // failure message exists.
        val errorMessage = downloadedCloudVideo
            ?.takeIf { it.audioExportStatus == DownloadedCloudVideoAudioExportStatus.FallbackSilent }
            ?.audioExportFailureMessage
            ?.takeIf { it.isNotBlank() }
            ?.let(UiText::Dynamic)
        // A negative size is clamped to 0. Expected and downloaded sizes are equal, so the task
        // shows as complete.
        val sizeBytes = localMediaFile.sizeBytes.coerceAtLeast(0L)
        return DownloadTask(
            taskId = taskId,
            sourceType = sourceType,
            sourceKey = deviceId,
            deviceId = deviceId,
            displayName = displayName,
            status = DownloadTaskStatus.Succeeded,
            expectedSizeBytes = sizeBytes,
            downloadedSizeBytes = sizeBytes,
            localPath = localPath,
            errorMessage = errorMessage,
            createdAtEpochMs = modifiedAt,
            updatedAtEpochMs = modifiedAt,
        )
    }

    private suspend fun deleteLocalFileForTask(task: DownloadTask): AppResult<Unit> {
        val localPath = task.localPath?.trim().orEmpty()
        // With no path there is nothing to delete, so this counts as success.
        if (localPath.isBlank()) {
            return AppResult.Success(Unit)
        }
        return mediaRepository.deleteLocalMedia(localPath)
    }

    // Moves queued tasks to running (up to MAX_CLOUD_CONCURRENCY cloud tasks and one SD task)
    // and launches their jobs after the lock is released.
    private suspend fun pumpQueues() {
        val startedCloudTaskIds = mutableListOf<String>()
        var startedSdTaskId: String? = null

        tasksMutex.withLock {
            // Fills only the free cloud slots. With 2 running and 5 queued, exactly one task
            // starts.
            while (runningCloudTaskIds.size < MAX_CLOUD_CONCURRENCY && queuedCloudTaskIds.isNotEmpty()) {
                val taskId = queuedCloudTaskIds.removeFirstOrNull() ?: break
                startedCloudTaskIds.add(taskId)
                runningCloudTaskIds.add(taskId)
                val task = tasks[taskId] ?: continue
                tasks[taskId] = task.copy(
                    status = DownloadTaskStatus.Running,
                    phase = DownloadTaskPhase.Downloading,
                    updatedAtEpochMs = nowProvider(),
                )
            }

            // SD tasks run one at a time and start only when no SD task is running.
            if (runningSdTaskId == null && queuedSdTaskIds.isNotEmpty()) {
                val taskId = queuedSdTaskIds.removeFirstOrNull()
                if (taskId != null) {
                    runningSdTaskId = taskId
                    startedSdTaskId = taskId
                    tasks[taskId]?.let { task ->
                        tasks[taskId] = task.copy(
                            status = DownloadTaskStatus.Running,
                            updatedAtEpochMs = nowProvider(),
                        )
                    }
                }
            }

            // State is published only if at least one task started.
            if (startedCloudTaskIds.isNotEmpty() || startedSdTaskId != null) {
                publishStateLocked()
            }
        }

        // Jobs are launched after the lock is released. Each launched id was already marked
        // running under the lock.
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
