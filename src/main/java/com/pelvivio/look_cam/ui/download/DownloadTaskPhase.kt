/*
 * The two stages of a download task; Downloading is DownloadTask's default.
 */
package com.pelvivio.look_cam.ui.download

enum class DownloadTaskPhase {
    Downloading,
    Processing,
}
