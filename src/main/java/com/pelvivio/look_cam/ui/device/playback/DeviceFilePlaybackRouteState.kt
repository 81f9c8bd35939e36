/*
 * Holds the helpers the playback route's split files share. These are one-line readers and writers
 * over Compose state holders, cancellation of the chrome and play/pause feedback jobs, wrappers
 * that pause and resume the preview surface, and three controller lifecycle steps.
 * releasePlaybackController is the core: it clears the resume bookkeeping, cancels the pending
 * start, advances the start generation and queues the controller stop on the activity's scope
 * behind the earlier start, pause and release jobs. reloadPlayback resets the position and retry
 * flags before releasing and asking the view model to reload. scheduleBackgroundRelease waits five
 * minutes, then releases and tries to drop an idle session.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceFilePlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The route entry's state readers and writers its split files call on each other, and the release,
// reload and background-release steps they share.

private const val TAG = "DeviceFilePlaybackRouteEntry"

/** Five minutes in the background before the controller is released. */
private const val BACKGROUND_RELEASE_DELAY_MS = 5 * 60 * 1_000L

/**
 * Each accessor below only reads or writes the holder it is given. Its name gives the role the
 * caller uses that holder for, so several names can have the same body.
 */
internal fun currentConfig(state: MutableState<PlaybackFileConfig?>): PlaybackFileConfig? = state.value
internal fun startedConfig(state: MutableState<PlaybackFileConfig?>): PlaybackFileConfig? = state.value
internal fun setCurrentConfig(state: MutableState<PlaybackFileConfig?>, config: PlaybackFileConfig?) {
    state.value = config
}

internal fun currentDialogHandle(state: MutableState<AppDialogHandle?>): AppDialogHandle? = state.value
internal fun currentEndDialog(state: MutableState<AppDialogHandle?>): AppDialogHandle? = state.value
internal fun setCurrentEndDialog(state: MutableState<AppDialogHandle?>, handle: AppDialogHandle?) {
    state.value = handle
}

internal fun currentPendingStart(state: MutableState<Job?>): Job? = state.value
internal fun currentReleaseJob(state: MutableState<Job?>): Job? = state.value
internal fun pendingStartJob(startJob: MutableState<Job?>): Job? = startJob.value
internal fun pauseJob(state: MutableState<Job?>): Job? = state.value
/**
 * Setting a Job slot does not cancel the job it replaces; callers cancel first when that matters.
 */
internal fun setPendingStart(state: MutableState<Job?>, job: Job?) {
    state.value = job
}
internal fun setPauseJob(pauseJob: MutableState<Job?>, value: Job?) {
    pauseJob.value = value
}
/**
 * Both watchdog setters store the job in the same way, and neither cancels the previous one.
 */
internal fun setPlaybackResumeWatchdog(state: MutableState<Job?>, job: Job?) {
    state.value = job
}
internal fun setPlaybackResumeWatchdogJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

internal fun currentPreviewView(state: MutableState<DisplayManagerView?>): DisplayManagerView? = state.value
internal fun previewViewOf(state: MutableState<DisplayManagerView?>): DisplayManagerView? = state.value
internal fun currentRenderTarget(state: MutableState<YuvRenderTarget?>): YuvRenderTarget? = state.value
internal fun setYuvTarget(state: MutableState<YuvRenderTarget?>, target: YuvRenderTarget?) {
    state.value = target
}

/**
 * The preview host generation is a plain int holder; nothing here increments it.
 */
internal fun previewHostGeneration(state: MutableIntState): Int = state.intValue
internal fun setPreviewHostGeneration(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Long holders for guards, deadlines and positions in milliseconds. The release steps write 0 to
 * clear the pause guard, and reloadPlayback writes 0 to clear the saved position.
 */
internal fun pauseGuardUntil(state: MutableLongState): Long = state.longValue
internal fun pendingPositionMs(state: MutableLongState): Long = state.longValue
internal fun playbackPosition(state: MutableLongState): Long = state.longValue
internal fun playbackPositionMs(state: MutableLongState): Long = state.longValue
internal fun setBackgroundResumePauseGuard(state: MutableLongState, value: Long) {
    state.longValue = value
}
internal fun setResumeDeadline(state: MutableLongState, value: Long) {
    state.longValue = value
}
internal fun setResumeWatchdogStartMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Boolean readers; each returns the holder's current value.
 */
internal fun isAwaitingResumeFrame(state: MutableState<Boolean>): Boolean = state.value
internal fun isBackgroundPauseRunning(state: MutableState<Boolean>): Boolean = state.value
internal fun isGlViewResumed(state: MutableState<Boolean>): Boolean = state.value
internal fun isPendingRenderReset(state: MutableState<Boolean>): Boolean = state.value
internal fun isRecreatePending(state: MutableState<Boolean>): Boolean = state.value
internal fun isRestartPending(state: MutableState<Boolean>): Boolean = state.value
internal fun isRestarting(state: MutableState<Boolean>): Boolean = state.value
internal fun isRetryEnabled(state: MutableState<Boolean>): Boolean = state.value
internal fun isAutoRetryScheduled(state: MutableState<Boolean>): Boolean = state.value
internal fun isInitialStartPending(state: MutableState<Boolean>): Boolean = state.value
internal fun isEndDialogShown(state: MutableState<Boolean>): Boolean = state.value
internal fun isFullscreen(state: MutableState<Boolean>): Boolean = state.value
internal fun isSurfaceReady(state: MutableState<Boolean>): Boolean = state.value
internal fun isViewStarted(state: MutableState<Boolean>): Boolean = state.value
internal fun isWindowFocused(state: MutableState<Boolean>): Boolean = state.value
internal fun hasStarted(state: MutableState<Boolean>): Boolean = state.value

/**
 * Boolean writers; each writes the value unconditionally.
 */
internal fun setAutoRetryScheduled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setAwaitingResumeFrame(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setBackgroundPauseRunning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setEndDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setFreshRestartRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setFreshStartPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setGlViewResumed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setInitialStartPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setPendingRenderReset(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setPlaybackActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setPreviewResumePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setRecreatePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setRestartPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setResumePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setRouteHasFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setSurfaceReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setViewStarted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun cancelChromeAutoHide(hideChromeJob: MutableState<Job?>) {
    // Cancels first, then clears the slot, so a later check sees no pending hide; an empty slot is
    // left empty.
    hideChromeJob.value?.cancel()
    hideChromeJob.value = null
}

/** Drops the pending hide of the play/pause feedback and hides it now. */
internal fun cancelPlayPauseFeedback(feedbackJob: MutableState<Job?>, feedbackVisible: MutableState<Boolean>) {
    // Feedback is hidden even when no hide job was pending.
    feedbackJob.value?.cancel()
    feedbackJob.value = null
    feedbackVisible.value = false
}

internal fun showPlaybackMessage(context: Context, message: String) {
    // The message goes through the app-wide toaster from ServiceLocator.
    ServiceLocator.toaster.show(message)
}

/**
 * The resume wrapper takes surfaceReady before glViewResumed, and the pause wrapper takes them the
 * other way round. Both are MutableState<Boolean>, so a swapped argument still compiles.
 */
internal fun resumePlaybackPreviewHost(
    logger: Logger,
    previewView: MutableState<DisplayManagerView?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    reason: String,
) = previewView.resumeSurfaceGl(logger, surfaceReady, glViewResumed, reason)

internal fun pausePlaybackPreviewHost(
    logger: Logger,
    glViewResumed: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    surfaceReady: MutableState<Boolean>,
    reason: String,
) = previewView.pauseSurfaceGl(logger, glViewResumed, surfaceReady, reason)

/**
 * Wraps the orientation controller, activity and chrome job in PlaybackOrientationDisposable,
 * which does the work when the effect is disposed.
 */
internal fun releaseFullscreenOrientation(
    orientationController: PlaybackFullscreenOrientationController,
    activity: MainActivity,
    hideChromeJob: MutableState<Job?>,
): DisposableEffectResult = PlaybackOrientationDisposable(orientationController, activity, hideChromeJob)

/** A failure with one of these statuses comes back on a retry too. */
internal fun DeviceStatus?.isLiveSessionStateUnavailable(): Boolean =
    this == DeviceStatus.PasswordError || this == DeviceStatus.InvalidId || this == DeviceStatus.Denied

/**
 * Stops the controller after any pending start, pause and release work has finished. Every
 * release advances the start generation, so work of an earlier start sees it is stale.
 * startedConfig is cleared only when asked, so a replay after the end can start the same file.
 */
internal fun releasePlaybackController(
    playbackStartGeneration: AtomicInteger,
    playbackControllerStarted: AtomicBoolean,
    activity: MainActivity,
    backgroundReleaseJob: MutableState<Job?>,
    playbackResumeWatchdogJob: MutableState<Job?>,
    awaitingResumeFrame: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    releaseJob: MutableState<Job?>,
    startJob: MutableState<Job?>,
    backgroundPauseJob: MutableState<Job?>,
    startedConfig: MutableState<PlaybackFileConfig?>,
    backgroundPauseRunning: MutableState<Boolean>,
    vm: DeviceFilePlaybackViewModel,
    reason: String,
    clearStartedConfig: Boolean = false,
) {
    ServiceLocator.logger.d(TAG, "playback.release reason=$reason clearConfig=$clearStartedConfig")
    // The background release timer and the resume watchdog are cancelled first, so neither fires
    // after this release.
    cancelBackgroundReleaseJob(backgroundReleaseJob)
    cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
    awaitingResumeFrame.value = false
    // 0 clears the pause guard.
    backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
    // The earlier jobs are captured before their slots are cleared, so the queued stop can wait
    // for them.
    val previousReleaseJob = releaseJob.value
    val previousStartJob = startJob.value
    val previousPauseJob = backgroundPauseJob.value
    if (clearStartedConfig) startedConfig.value = null
    startJob.value = null
    backgroundPauseJob.value = null
    backgroundPauseRunning.value = false
    // Cancellation is cooperative, so the cancelled start is still joined below before the stop
    // runs.
    previousStartJob?.cancel()
    // A start launched at generation 4 now sees 5, which is how its remaining work finds out it is
    // stale.
    playbackStartGeneration.incrementAndGet()
    // Cleared at once, before the stop runs, so callers see the controller as not started
    // immediately.
    playbackControllerStarted.set(false)
    // The activity's scope, not the composition's, so the stop still runs after the entry leaves.
    releaseJob.value = activity.lifecycleScope.launch(Dispatchers.IO) {
        // Joining start, then pause, then the earlier release chains back-to-back releases. The
        // second stop runs only after the first has finished.
        previousStartJob?.join()
        previousPauseJob?.join()
        previousReleaseJob?.join()
        // The stop runs on Dispatchers.IO, inside the activity-scoped job.
        vm.playbackController.stop()
    }
}

/** Starts the same file again from the beginning on a fresh session. */
internal fun reloadPlayback(
    vm: DeviceFilePlaybackViewModel,
    lastPlaybackPositionMs: MutableLongState,
    initialPlaybackAutoRetryEligible: MutableState<Boolean>,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    playbackStartGeneration: AtomicInteger,
    playbackControllerStarted: AtomicBoolean,
    activity: MainActivity,
    backgroundReleaseJob: MutableState<Job?>,
    playbackResumeWatchdogJob: MutableState<Job?>,
    awaitingResumeFrame: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    releaseJob: MutableState<Job?>,
    startJob: MutableState<Job?>,
    backgroundPauseJob: MutableState<Job?>,
    startedConfig: MutableState<PlaybackFileConfig?>,
    backgroundPauseRunning: MutableState<Boolean>,
) {
    // Position 0 makes the restart begin at the start of the file, not at the saved position.
    lastPlaybackPositionMs.longValue = 0L
    // Re-arms the automatic retry used for the first start.
    initialPlaybackAutoRetryEligible.value = true
    // Makes the next start open a fresh session instead of reusing a warm one.
    forceFreshSessionOnNextStart.value = true
    // clearStartedConfig is true, so the same file counts as a new start.
    releasePlaybackController(
        playbackStartGeneration, playbackControllerStarted, activity, backgroundReleaseJob,
        playbackResumeWatchdogJob, awaitingResumeFrame, backgroundResumePauseGuardUntilElapsedMs, releaseJob,
        startJob, backgroundPauseJob, startedConfig, backgroundPauseRunning, vm, "action.reload", true,
    )
    // This runs right after the stop is queued, not after the stop completes.
    vm.reload()
}

/**
 * After a while in the background the controller is released and an idle session dropped; a
 * return before then keeps playback. The return after a release restarts from the saved position.
 */
internal fun scheduleBackgroundRelease(
    activity: MainActivity,
    backgroundReleaseJob: MutableState<Job?>,
    logger: Logger,
    viewStartedFlag: AtomicBoolean,
    showMessage: (Context, String) -> Unit,
    route: DeviceFilePlaybackRoute,
    lastPlaybackPositionMs: MutableLongState,
    playbackStartGeneration: AtomicInteger,
    playbackControllerStarted: AtomicBoolean,
    playbackResumeWatchdogJob: MutableState<Job?>,
    awaitingResumeFrame: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    releaseJob: MutableState<Job?>,
    startJob: MutableState<Job?>,
    backgroundPauseJob: MutableState<Job?>,
    startedConfig: MutableState<PlaybackFileConfig?>,
    backgroundPauseRunning: MutableState<Boolean>,
    vm: DeviceFilePlaybackViewModel,
) {
    // Replaces any pending timer, so only the latest move to the background counts.
    cancelBackgroundReleaseJob(backgroundReleaseJob)
    // Runs on the activity's scope, so the timer survives the route leaving composition.
    backgroundReleaseJob.value = activity.lifecycleScope.launch(Dispatchers.IO) {
        logger.i(TAG, "background.release.schedule delayMs=$BACKGROUND_RELEASE_DELAY_MS positionMs=${lastPlaybackPositionMs.longValue}")
        // Waits 5 × 60 × 1,000 = 300,000 ms.
        delay(BACKGROUND_RELEASE_DELAY_MS)
        // If the view has started again meanwhile, nothing is released and playback continues.
        if (viewStartedFlag.get()) {
            logger.d(TAG, "background.release.skip reason=viewResumed")
            return@launch
        }
        // This job is the one in the slot; it is dropped from the slot first, so the release does
        // not cancel the coroutine it runs in.
        backgroundReleaseJob.value = null
        releasePlaybackController(
            playbackStartGeneration, playbackControllerStarted, activity, backgroundReleaseJob,
            playbackResumeWatchdogJob, awaitingResumeFrame, backgroundResumePauseGuardUntilElapsedMs, releaseJob,
            startJob, backgroundPauseJob, startedConfig, backgroundPauseRunning, vm, "background.timeout", true,
        )
        // Waits for the queued stop, so the session is not disconnected while the stop is still
        // running.
        releaseJob.value?.join()
        // Any exception from the disconnect counts as false; the result is only logged.
        val disconnected = runCatching { disconnectPpcsSessionIfIdleWithRetryInternal(route.deviceId) }.getOrDefault(false)
        logger.i(TAG, "background.release.complete deviceId=${route.deviceId} disconnected=$disconnected")
    }
}
