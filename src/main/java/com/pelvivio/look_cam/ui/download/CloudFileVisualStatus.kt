/*
 * Maps a cloud file's status onto the shared download-row look; a file that is not yet downloaded
 * shows as Idle.
 */
package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.ui.cloud.files.CloudFileStatus

fun CloudFileStatus.toVisualStatus(): DownloadVisualStatus = when (this) {
    CloudFileStatus.ReadyToDownload -> DownloadVisualStatus.Idle
    CloudFileStatus.Queued -> DownloadVisualStatus.Queued
    CloudFileStatus.Downloading -> DownloadVisualStatus.Running
    CloudFileStatus.Downloaded -> DownloadVisualStatus.Succeeded
}
