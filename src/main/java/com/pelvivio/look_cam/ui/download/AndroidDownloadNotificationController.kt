/*
 * The controller receives every DownloadCenterUiState and keeps one notification, under a fixed
 * id, in step with it. An empty active list cancels the notification. Otherwise it posts an
 * ongoing, low-importance progress notification naming the running task, with the active count and
 * the combined progress. The channel is created lazily, once per instance, on Android O and later.
 * Disabled notifications or a SecurityException from notify only skip the update. clear() removes
 * the notification whatever the state.
 */
package com.pelvivio.look_cam.ui.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger

/**
 * One ongoing notification while downloads are active: how many there are, the file that is
 * running and the progress of them all; it goes away when the last one finishes. Without the
 * notification permission nothing is shown and nothing fails.
 */
class AndroidDownloadNotificationController(
    context: Context,
    private val logger: Logger,
) : DownloadNotificationController {

    private val appContext = context.applicationContext
    private val manager = NotificationManagerCompat.from(appContext)
    private var channelCreated = false

    override fun onDownloadStateChanged(state: DownloadCenterUiState) {
        val active = state.activeTasks
        // The cancel runs before the permission check, so finished downloads remove the
        // notification even when posting is no longer allowed.
        if (active.isEmpty()) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        if (!manager.areNotificationsEnabled()) return
        ensureChannel()
        // A Running task is named first. When every task is Queued, the first one in list order is
        // named.
        val running = active.firstOrNull { it.status == DownloadTaskStatus.Running } ?: active.first()
        // setProgress below uses a max of 100, so percent is read on a 0–100 scale. When
        // indeterminate is true, the bar ignores it.
        val progress = active.aggregateProgress()
        // setOnlyAlertOnce keeps the frequent progress updates from alerting again. setOngoing
        // stops the user from swiping the notification away.
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(appContext.getString(R.string.download_center_title))
            .setContentText(running.rawDisplayNameOrFallback())
            .setSubText(appContext.getString(R.string.download_center_tab_active) + " " + active.size)
            .setProgress(100, progress.percent, progress.indeterminate)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // notify can throw SecurityException when posting is not allowed. The update is then
        // dropped and only logged.
        try {
            manager.notify(NOTIFICATION_ID, notification)
        } catch (error: SecurityException) {
            logger.w(TAG, "notify.denied message=${error.message}")
        }
    }

    override fun clear() {
        manager.cancel(NOTIFICATION_ID)
    }

    private fun ensureChannel() {
        // Channels exist only from Android O; earlier versions post without one.
        if (channelCreated || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            appContext.getString(R.string.download_center_title),
            NotificationManager.IMPORTANCE_LOW,
        )
        appContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        // The flag is set even if getSystemService returned null, so this instance never tries
        // again.
        channelCreated = true
    }

    private companion object {
        private const val TAG = "DownloadNotification"
        private const val CHANNEL_ID = "downloads"
        /**
         * One fixed id shared by notify and both cancel calls, so there is at most one download
         * notification.
         */
        private const val NOTIFICATION_ID = 0x0d0c
    }
}
