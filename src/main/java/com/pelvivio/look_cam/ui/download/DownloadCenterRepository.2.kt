package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.log.Logger
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadCenterRepository(
    private val logger: Logger,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    // Guards tasks and queuedCloudTaskIds; every read and write goes through it.
    private val tasksMutex = Mutex()

    private val tasks = linkedMapOf<String, DownloadTask>()
    private val queuedCloudTaskIds = ArrayDeque<String>()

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

    // Unlike findSdTask, this skips canceled tasks, so a canceled download is not reported as an
    // existing id.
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

    // Maps each remote path to its most recently updated task, whatever its status.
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

    suspend fun enqueueCloudDownloads(requests: List<CloudDownloadRequest>): List<String> {
        if (requests.isEmpty()) return emptyList()
        val result = mutableListOf<String>()
        // Each request yields exactly one id, but ids reused from active tasks or earlier batch
        // duplicates are added in the first pass and new ids only afterwards, so the result is not
        // in input order.
        tasksMutex.withLock {
            val deduplicatedRequests = mutableListOf<CloudDownloadRequest>()
            val fileKeyToTaskId = mutableMapOf<Pair<String, Int>, String>()
            requests.forEach { request ->
                val fileKey = request.deviceId to request.fileId
                val existed = tasks.values.firstOrNull {
                    it.sourceType == DownloadSourceType.Cloud &&
                        it.cloudRequest?.deviceId == request.deviceId &&
                        it.cloudRequest.fileId == request.fileId &&
                        isActive(it)
                }
                if (existed != null) {
                    result += existed.taskId
                } else {
                    val exist = fileKeyToTaskId[fileKey]
                    if (exist != null) {
                        result += exist
                        return@forEach
                    }
                    deduplicatedRequests += request
                    fileKeyToTaskId[fileKey] = request.taskId
                }
            }
            // A shared group id is assigned only when at least two new tasks are created. For
            // example, three new files get index 1, 2 and 3, each with total 3.
            val groupId = if (deduplicatedRequests.size > 1) UUID.randomUUID().toString() else null
            val total = deduplicatedRequests.size.coerceAtLeast(1)
            deduplicatedRequests.forEachIndexed { index, request ->
                val now = nowProvider()
                val item = DownloadTask(
                    taskId = request.taskId,
                    sourceType = DownloadSourceType.Cloud,
                    deviceId = request.deviceId,
                    deviceName = request.deviceDisplayName,
                    fileName = request.displayName,
                    status = DownloadTaskStatus.Queued,
                    createdAt = now,
                    updatedAt = now,
                    groupId = groupId,
                    index = index + 1,
                    total = total,
                    cloudRequest = request
                )
                tasks[item.taskId] = item
                queuedCloudTaskIds += item.taskId
                result += item.taskId
                logger.i("DownloadCenterRepo", "enqueue.cloud task=${item.taskId} device=${request.deviceId} fileId=${request.fileId}")
            }
            // Called while the lock is still held.
            publishStateLocked()
        }
        // Runs after the lock is released; the kotlinx Mutex is not reentrant.
        pumpQueues()
        return result
    }

    suspend fun enqueueSdDownload(request: SdDownloadRequest): String {
        val taskIds = enqueueSdDownloads(listOf(request))
        // Falls back to the request's own id if the batch call returns nothing.
        return taskIds.firstOrNull() ?: request.taskId
    }

}
