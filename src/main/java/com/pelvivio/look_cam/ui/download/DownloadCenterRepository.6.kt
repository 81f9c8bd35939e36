package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque

class DownloadCenterRepository(
    private val logger: Logger,
    private val nowProvider: () -> Long,
) {
    private val tasksMutex = Mutex()
    private val tasks = linkedMapOf<String, DownloadTask>()
    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val runningCloudTaskIds = linkedSetOf<String>()
    private val cancelRequestedTaskIds = linkedSetOf<String>()
    private val jobs = linkedMapOf<String, Job>()
    private val cancelFlags = linkedMapOf<String, AtomicBoolean>()
    private var nextCloudAttemptToken: Long = 0L
    private val cloudAttemptTokens = linkedMapOf<String, Long>()

    /**
     * Registers a cancel flag and a fresh attempt token for the task, runs one
     * cloud download attempt and dispatches its result. Once the attempt has
     * started, the task's bookkeeping is always cleared and the queues pumped.
     */
    private suspend fun runCloudTask(taskId: String) {
        val prepared = tasksMutex.withLock {
            // Returns from runCloudTask before anything is registered, so the cleanup in finally
            // does not run.
            val task = tasks[taskId] ?: return
            val request = task.cloudRequest ?: return
            val canceled = cancelRequestedTaskIds.contains(taskId)
            // A cancel requested before the attempt starts is carried into the flag, so the
            // attempt sees it at once.
            val cancelFlag = AtomicBoolean(canceled)
            cancelFlags[taskId] = cancelFlag
            // Tokens only grow and are never reused, so the first attempt gets 1 and the next gets
            // 2. The cleanup below can then tell whether its own attempt is still the latest.
            val token = nextCloudAttemptToken + 1
            nextCloudAttemptToken = token
            cloudAttemptTokens[taskId] = token
            Triple(request, cancelFlag, token)
        } ?: return
        val (request, cancelFlag, attemptToken) = prepared

        try {
            when (val result = runCloudTaskOnce(taskId, request, cancelFlag, attemptToken)) {
                is AppResult.Success -> onCloudTaskSucceeded(taskId, result.data)
                else -> {
                    val error = result as AppResult.Error
                    // Preemption is checked before the cancel message, so a preempted attempt is
                    // never treated as canceled.
                    if (error.code == ERROR_CLOUD_PREEMPTED) {
                        onCloudTaskPreempted(taskId)
                    } else if (error.message == UiText.Resource(R.string.cloudsd_download_canceled)) {
                        onTaskCanceled(taskId)
                    } else if (shouldAutoRetryCloud(error, request, taskId)) {
                        // Put the task back at the front of the queue for another attempt.
                        tasksMutex.withLock {
                            // Prevents a second queue entry if the task was already requeued.
                            if (!queuedCloudTaskIds.contains(taskId)) {
                                queuedCloudTaskIds.addFirst(taskId)
                            }
                            val current = tasks[taskId]
                            if (current != null) {
                                // Progress restarts from zero, and the last error stays visible
                                // while the task waits.
                                tasks[taskId] = current.copy(
                                    status = DownloadTaskStatus.Queued,
                                    phase = DownloadTaskPhase.Downloading,
                                    downloadedBytes = 0L,
                                    errorMessage = error.message,
                                    autoRetryAttempt = current.autoRetryAttempt + 1,
                                    updatedAtMs = nowProvider(),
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
            // Coroutine cancellation is rethrown rather than reported as a failure; finally still
            // clears the bookkeeping.
            throw cancelled
        } catch (throwable: Throwable) {
            logger.w(TAG, "run.cloud.failed task=$taskId", throwable)
            // Any other throwable fails the task with a mapped message instead of escaping.
            onTaskFailed(taskId, NetworkErrorMapper.messageFor(throwable))
        } finally {
            tasksMutex.withLock {
                cancelFlags.remove(taskId)
                cancelRequestedTaskIds.remove(taskId)
                jobs.remove(taskId)
                runningCloudTaskIds.remove(taskId)
                // Only drop the token if no newer attempt has replaced it.
                if (cloudAttemptTokens[taskId] == attemptToken) {
                    cloudAttemptTokens.remove(taskId)
                }
            }
            pumpQueues()
        }
    }

    private companion object {
        private const val TAG = "DownloadCenterRepo"
        private const val ERROR_CLOUD_PREEMPTED = -32001
    }
}
