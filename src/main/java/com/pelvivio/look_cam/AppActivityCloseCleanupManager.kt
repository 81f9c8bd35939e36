/*
 * Tracks activity counts to find app foreground and background changes, and the moment every
 * activity has been destroyed. Start and stop callbacks drive startedActivityCount and
 * appInForeground; create and destroy callbacks drive aliveActivityCount. The foreground callback
 * fires at once on the first start. Both the background and the all-closed transitions post a
 * runnable on the main handler that checks its counter again when it runs. A later start or create
 * removes that runnable, and the posted flags keep at most one of each kind pending.
 */
package com.pelvivio.look_cam

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.pelvivio.look_cam.common.log.Logger

/**
 * 进程级 Activity 生命周期统计与 App 前后台边界判定器。
 *
 * 为避免误判瞬时生命周期波动，前后台和全部 Activity 关闭的清理动作均延迟确认。
 * 如果短时间内任一 Activity 重新创建，则取消本次延迟清理。
 */
class AppActivityCloseCleanupManager(
    private val logger: Logger,
    private val onAppForeground: () -> Unit,
    private val onAppBackground: () -> Unit,
    private val onAllActivitiesClosed: () -> Unit,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Lifecycle callbacks and these runnables all run on the main thread, so the counters are
     * never touched concurrently.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * alive counts created but not destroyed activities; started counts started but not stopped
     * ones.
     */
    private var aliveActivityCount = 0
    private var startedActivityCount = 0
    private var appInForeground = false
    private var cleanupPosted = false
    private var backgroundPosted = false

    private val backgroundRunnable = Runnable {
        backgroundPosted = false
        // Example: A stops at 0 ms, count 0, confirmation posted; B starts at 100 ms, the post is
        // removed and no background callback fires.
        if (startedActivityCount == 0 && appInForeground) {
            appInForeground = false
            logger.i(TAG, "app.background reason=confirmedNoStartedActivity")
            onAppBackground()
        } else {
            logger.d(TAG, "background.skip reason=activityStarted count=$startedActivityCount")
        }
    }

    private val cleanupRunnable = Runnable {
        cleanupPosted = false
        if (aliveActivityCount == 0) {
            logger.i(TAG, "cleanup.execute reason=allActivitiesClosed")
            onAllActivitiesClosed()
        } else {
            logger.d(TAG, "cleanup.skip reason=activitiesRevived count=$aliveActivityCount")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        aliveActivityCount += 1
        // The count rises before the cancel, so the cancel log shows the revived count.
        cancelPendingCleanup(reason = "activityCreated", activity = activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // Switching activities starts B (count 2) before A stops (count 1), so no background
        // confirmation is ever posted.
        cancelPendingBackground(reason = "activityStarted", activity = activity)
        startedActivityCount += 1
        logger.d(
            TAG,
            "activity.started activity=${activity.javaClass.simpleName} started=$startedActivityCount",
        )
        if (!appInForeground) {
            appInForeground = true
            logger.i(TAG, "app.foreground activity=${activity.javaClass.simpleName}")
            onAppForeground()
        }
    }

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so extra stop callbacks cannot drive the count negative.
        startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
        val changingConfigurations = activity.isChangingConfigurations
        logger.i(
            TAG,
            "activity.stopped activity=${activity.javaClass.simpleName} " +
                "started=$startedActivityCount changingConfig=$changingConfigurations",
        )
        // An activity stopping for a configuration change is being recreated, so it does not count
        // as leaving the foreground.
        if (startedActivityCount == 0 && !changingConfigurations) {
            scheduleBackgroundConfirmation(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        aliveActivityCount = (aliveActivityCount - 1).coerceAtLeast(0)
        val changingConfigurations = activity.isChangingConfigurations
        logger.i(
            TAG,
            "activity.destroyed activity=${activity.javaClass.simpleName} " +
                "alive=$aliveActivityCount changingConfig=$changingConfigurations",
        )
        // A destroy during a configuration change is followed by recreation, so it does not
        // trigger cleanup.
        if (aliveActivityCount == 0 && !changingConfigurations) {
            scheduleCleanup()
        }
    }

    private fun cancelPendingCleanup(reason: String, activity: Activity) {
        if (!cleanupPosted) return
        mainHandler.removeCallbacks(cleanupRunnable)
        cleanupPosted = false
        logger.d(
            TAG,
            "cleanup.cancel reason=$reason activity=${activity.javaClass.simpleName} alive=$aliveActivityCount",
        )
    }

    private fun cancelPendingBackground(reason: String, activity: Activity) {
        if (!backgroundPosted) return
        mainHandler.removeCallbacks(backgroundRunnable)
        backgroundPosted = false
        logger.d(
            TAG,
            "background.cancel reason=$reason activity=${activity.javaClass.simpleName} " +
                "started=$startedActivityCount",
        )
    }

    private fun scheduleBackgroundConfirmation(activity: Activity) {
        // Skips when a confirmation is already pending, or when the app was never marked
        // foreground.
        if (backgroundPosted || !appInForeground) return
        backgroundPosted = true
        logger.i(
            TAG,
            "background.schedule activity=${activity.javaClass.simpleName} " +
                "delayMs=$BACKGROUND_CONFIRM_DELAY_MS",
        )
        mainHandler.postDelayed(backgroundRunnable, BACKGROUND_CONFIRM_DELAY_MS)
    }

    private fun scheduleCleanup() {
        if (cleanupPosted) return
        cleanupPosted = true
        logger.i(TAG, "cleanup.schedule reason=allActivitiesClosed delayMs=$CLEANUP_CONFIRM_DELAY_MS")
        mainHandler.postDelayed(cleanupRunnable, CLEANUP_CONFIRM_DELAY_MS)
    }

    private companion object {
        const val TAG = "AppActivityCleanup"
        /**
         * Both confirmation windows are 300 ms; an activity that starts or is created within this
         * window cancels the pending runnable.
         */
        const val CLEANUP_CONFIRM_DELAY_MS = 300L
        const val BACKGROUND_CONFIRM_DELAY_MS = 300L
    }
}
