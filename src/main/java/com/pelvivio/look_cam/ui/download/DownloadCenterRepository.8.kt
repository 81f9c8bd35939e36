package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadCenterRepository {
    private var runningSdTaskId: String? = null
    private val logger: Logger
    private val tasksMutex: Mutex
    private val jobs: LinkedHashMap<String, Job>
    private val cancelFlags: LinkedHashMap<String, AtomicBoolean>
    private val cancelRequestedTaskIds: LinkedHashSet<String>
    private val tasks: LinkedHashMap<String, DownloadTask>

    // Runs one SD-card download task: claims it, runs the download, reports the outcome,
    // then clears the task's bookkeeping and moves the queues on.
    private suspend fun runSdTask(taskId: String) {
        val pair = tasksMutex.withLock {
            // A missing task or one without an SD request returns before the try, so no cleanup
            // below runs.
            val task = tasks[taskId] ?: return
            val request = task.sdRequest ?: return
            // Seeding the flag from cancelRequestedTaskIds lets a cancel requested before this
            // task started stop it at once.
            val cancelFlag = AtomicBoolean(cancelRequestedTaskIds.contains(taskId))
            cancelFlags[taskId] = cancelFlag
            request to cancelFlag
        }
        val (request, cancelFlag) = pair
        try {
            when (val result = downloadSdTaskWithOrderedProgress(taskId, request, cancelFlag)) {
                is AppResult.Success -> onSdTaskSucceeded(taskId, result.data)
                is AppResult.Error -> {
                    // A cancel comes back as an error carrying the canceled message, so it is
                    // matched here and reported as a cancel, not a failure.
                    if (result.message == UiText.Resource(R.string.cloudsd_download_canceled)) {
                        onTaskCanceled(taskId)
                    } else {
                        onTaskFailed(taskId, result.message)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a failed
            // task.
            throw e
        } catch (t: Throwable) {
            logger.w("DownloadCenterRepo", "run.sd.failed task=$taskId", t)
            onTaskFailed(taskId, NetworkErrorMapper.messageFor(t))
        } finally {
            tasksMutex.withLock {
                cancelFlags.remove(taskId)
                cancelRequestedTaskIds.remove(taskId)
                jobs.remove(taskId)
                // Cleared only if this task still holds the slot.
                if (runningSdTaskId == taskId) {
                    runningSdTaskId = null
                }
            }
            // Runs on every outcome, after the lock is released.
            pumpQueues()
        }
    }
}
