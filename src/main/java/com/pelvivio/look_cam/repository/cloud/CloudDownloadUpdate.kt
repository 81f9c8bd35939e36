/*
 * Reports a cloud video download as either byte progress while downloading or a processing stage.
 */
package com.pelvivio.look_cam.repository.cloud

sealed interface CloudDownloadUpdate {
    data class Downloading(val downloadedBytes: Long, val totalBytes: Long) : CloudDownloadUpdate

    data object Processing : CloudDownloadUpdate
}
