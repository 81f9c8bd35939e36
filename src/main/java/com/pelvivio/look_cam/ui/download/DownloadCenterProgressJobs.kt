/*
 * Forwards each progress update received on a channel to the repository, one publish per update,
 * for SD and for cloud downloads.
 */
package com.pelvivio.look_cam.ui.download

import kotlinx.coroutines.channels.Channel

internal suspend fun downloadSdProgressUpdates(
    repository: DownloadCenterRepository,
    progressUpdates: Channel<DownloadCenterRepository.DownloadProgressUpdate>,
    taskId: String
) {
    // Iteration suspends until the channel is closed, so the job ends only on close or
    // cancellation.
    for (progress in progressUpdates) {
        repository.publishSdProgress(taskId, progress)
    }
}

internal suspend fun runCloudProgressUpdates(
    repository: DownloadCenterRepository,
    progressUpdates: Channel<DownloadCenterRepository.CloudDownloadProgressUpdate>,
    taskId: String,
    attemptToken: Long
) {
    for (update in progressUpdates) {
        repository.publishCloudProgress(taskId, attemptToken, update)
    }
}
