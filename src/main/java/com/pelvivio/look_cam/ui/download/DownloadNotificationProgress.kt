/*
 * Notification progress: a percent from 0 to 100, or indeterminate.
 */
package com.pelvivio.look_cam.ui.download

internal data class DownloadNotificationProgress(
    val percent: Int,
    val indeterminate: Boolean
)
