/*
 * Works out each row's download display from one shared download state. Only the item whose path
 * equals the trimmed active path, while downloading, is shown as Downloading, with progress and a
 * cancel action. Every other item keeps its status, but its progress fields are reset.
 */
package com.pelvivio.look_cam.ui.videos

fun applyInlineDownloadState(
    items: List<VideoItemUi>,
    downloadState: VideoInlineDownloadState
): List<VideoItemUi> {
    // A null path becomes empty, and an empty path matches no item.
    val activePath = downloadState.activePath?.trim().orEmpty()
    return items.map { item ->
        val isActive = downloadState.isDownloading &&
            activePath.isNotEmpty() &&
            item.path == activePath
        // Example: 512 of 2048 bytes gives 51200 / 2048 = 25. Integer division rounds down, and
        // the result is kept within 0 to 100.
        val progress = if (isActive && downloadState.totalBytes > 0L) {
            ((downloadState.downloadedBytes * 100L) / downloadState.totalBytes)
                .toInt()
                .coerceIn(0, 100)
        } else {
            0
        }
        item.copy(
            status = if (isActive) VideoFileStatus.Downloading else item.status,
            showInlineProgress = isActive,
            downloadProgressPercent = progress,
            downloadProgressIndeterminate = isActive && downloadState.totalBytes <= 0L,
            showCancelAction = isActive
        )
    }
}

fun canRequestVideoDownload(status: VideoFileStatus): Boolean {
    // Every status except Downloaded is allowed, including Downloading.
    return status != VideoFileStatus.Downloaded
}

fun isTfOnlinePlaybackUnsupported(deviceId: String?): Boolean {
    // Only the first character after trimming is checked, in any case, so " t1" gives true, while
    // null or blank input gives false.
    val first = deviceId?.trim()?.firstOrNull()?.uppercaseChar()
    return first == 'T' || first == 'X'
}
