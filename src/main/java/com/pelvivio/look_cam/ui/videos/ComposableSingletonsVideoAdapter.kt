/*
 * Renders one VideoAdapterItem from a hand-built sample with empty callbacks, for viewing the
 * item's layout.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.Composable

/**
 * The sample is Downloading with an active task at 36 progress, so the item receives in-progress
 * data.
 */
val videoAdapterItemLambda: @Composable () -> Unit =  {
    val ui = VideoItemUi(
        videoPath = "/tf/20260508.mp4",
        videoName = "2026-05-08_10-30-00.mp4",
        takeTime = 1778200000000L,
        fileSize = 8_820_000L,
        status = VideoFileStatus.Downloading,
        hasDownloadTask = true,
        progress = 36,
        shouldRestoreCard = true,
    )
    VideoAdapterItem(
        data = ui,
        onToggle = { },
        onDownload = { },
        onCancel = { },
    )
}
