/*
 * Manages the preview view and playback-controller restarts for device file playback. It keeps no
 * state of its own: every flag, job and view reference is a Compose state holder or atomic value
 * supplied by the caller. The preview callbacks install or clear the view, its YUV frame sink and
 * the surface and GL readiness flags. A surface that becomes ready then resumes the host, runs any
 * pending background restart and attempts a start. The background pause waits for earlier pause
 * and start jobs before it pauses the controller. The restart helpers build a config at the last
 * known position and set the fresh-restart flag before they call startPlayback.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.device.LivePreviewUiError
import com.pelvivio.look_cam.ui.device.toAppResult
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val TAG = "DeviceFilePlaybackRouteEntry"

internal fun onPreviewCreated(
    playbackControllerStarted: AtomicBoolean,
    resumePreviewHost: (String) -> Unit,
    previewView: MutableState<DisplayManagerView?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    frameCount: AtomicLong,
    model: DeviceFilePlaybackViewModel,
    logger: Logger,
    backgroundResumeActive: MutableState<Boolean>,
    backgroundResumeJob: MutableState<Job?>,
    playbackPositionMs: MutableLongState,
    yuvTarget: MutableState<YuvRenderTarget?>,
    restartPending: MutableState<Boolean>,
    view: DisplayManagerView,
) {
    // The new view has not yet reported a surface or a GL resume, so both flags start false until
    // the later callbacks set them.
    setPreviewView(previewView, view)
    setSurfaceReady(surfaceReady, false)
    setGlViewResumed(glViewResumed, false)
    view.keepScreenOn = true
    view.setDisplayNum(1)
    view.setLayout(1)
    view.setExclusive(true)
    view.setVideoGestureEnabled(true)
    view.setTouchHandlingEnabled(true)
    view.isFocusable = false
    view.isFocusableInTouchMode = false
    // The sink looks up the current preview view on every frame, so frames that arrive after
    // onPreviewReleased cleared it are dropped without being counted. Each displayed frame
    // increments frameCount and marks the background resume as active with the reason "frame".
    setYuvTarget(yuvTarget) { yuv, w, h ->
        val live = previewViewOf(previewView) ?: return@setYuvTarget
        frameCount.incrementAndGet()
        markBackgroundResumeActive(model, logger, backgroundResumeActive, backgroundResumeJob, playbackPositionMs, "frame")
        live.currentDisplay().displayVideo(yuv, w, h, 0)
        live.requestFrameRender()
    }
    // The host is resumed here only when the controller is already running and no restart is
    // waiting. While a restart is pending, it is handled on the surface-ready path.
    if (playbackControllerStarted.get() && !isRestartPending(restartPending)) {
        resumePreviewHost("preview.createdWhileStarted")
    }
}

internal fun onPreviewReleased(
    previewView: MutableState<DisplayManagerView?>,
    yuvTarget: MutableState<YuvRenderTarget?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    view: DisplayManagerView,
) {
    // This identity check stops the release of an older view, arriving after a newer view was
    // created, from clearing the newer view's state.
    if (previewViewOf(previewView) === view) {
        setPreviewView(previewView, null)
        setYuvTarget(yuvTarget, null)
        setSurfaceReady(surfaceReady, false)
        setGlViewResumed(glViewResumed, false)
    }
}

internal fun recreatePreviewHost(
    logger: Logger,
    previewHostGeneration: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    yuvTarget: MutableState<YuvRenderTarget?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    reason: String,
) {
    // Unlike onPreviewReleased, this clears the view state without checking which view is current.
    // The log line reads the generation after the increment, so a generation of 3 is logged as 4.
    setPreviewHostGeneration(previewHostGeneration, previewHostGeneration(previewHostGeneration) + 1)
    setPreviewView(previewView, null)
    setYuvTarget(yuvTarget, null)
    setSurfaceReady(surfaceReady, false)
    setGlViewResumed(glViewResumed, false)
    logger.d(TAG, "surface.host.recreate reason=$reason generation=${previewHostGeneration(previewHostGeneration)}")
}

internal fun onPreviewSurfaceReadyChanged(
    logger: Logger,
    playbackControllerStarted: AtomicBoolean,
    resumeRequested: AtomicBoolean,
    resumePreviewHost: (String) -> Unit,
    maybeRestartAfterBackground: (DeviceFilePlaybackUiState) -> Unit,
    model: DeviceFilePlaybackViewModel,
    surfaceReady: MutableState<Boolean>,
    viewStarted: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    startedConfig: MutableState<PlaybackFileConfig?>,
    restartPending: MutableState<Boolean>,
    startPlayback: (PlaybackFileConfig, Boolean) -> Unit,
    autoRetryEnabled: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    previewHostGeneration: MutableIntState,
    yuvTarget: MutableState<YuvRenderTarget?>,
    pauseJob: MutableState<Job?>,
    playbackPositionMs: MutableLongState,
    startJob: MutableState<Job?>,
    ready: Boolean,
) {
    setSurfaceReady(surfaceReady, ready)
    logger.d(
        TAG,
        "preview.surfaceReady changed=$ready viewStarted=${isViewStarted(viewStarted)} glViewResumed=${isGlViewResumed(glViewResumed)} controllerStarted=${playbackControllerStarted.get()} startedConfig=${startedConfig(startedConfig) != null}",
    )
    // A lost surface also invalidates the GL resume, and no start is attempted without a surface.
    if (!ready) {
        setGlViewResumed(glViewResumed, false)
        return
    }
    // If no resume has been requested, the surface state is recorded but nothing is resumed or
    // started.
    if (!resumeRequested.get()) {
        return
    }
    resumePreviewHost("preview.surfaceReady")
    // The pending flag is cleared before the restart runs, so a later surface-ready event does not
    // repeat the same restart. startPlaybackIfReady is still called afterwards in either case.
    if (isRestartPending(restartPending)) {
        setRestartPending(restartPending, false)
        maybeRestartAfterBackground(model.uiState.value)
    }
    startPlaybackIfReady(
        model,
        logger,
        playbackControllerStarted,
        startPlayback,
        viewStarted,
        autoRetryEnabled,
        previewView,
        previewHostGeneration,
        yuvTarget,
        surfaceReady,
        glViewResumed,
        pauseJob,
        playbackPositionMs,
        startJob,
        false,
        "preview.surfaceReady",
    )
}

internal fun pausePlaybackControllerForBackground(
    logger: Logger,
    model: DeviceFilePlaybackViewModel,
    playbackControllerStarted: AtomicBoolean,
    activity: MainActivity,
    playbackResumeWatchdogJob: MutableState<Job?>,
    resumePending: MutableState<Boolean>,
    resumeWatchdogStartMs: MutableLongState,
    pauseJob: MutableState<Job?>,
    startJob: MutableState<Job?>,
    backgroundPauseRunning: MutableState<Boolean>,
    context: Context,
) {
    cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
    setResumePending(resumePending, false)
    setResumeWatchdogStartMs(resumeWatchdogStartMs, 0L)
    // The previous pause job and the pending start job are captured before pauseJob is replaced,
    // so the new job can wait for both. Pauses therefore run one after another, and never ahead of
    // an unfinished start.
    val previousPauseJob = pauseJob(pauseJob)
    val pendingStartJob = pendingStartJob(
        startJob = startJob,
    )
    // This is set before the launch and cleared in the finally block. It stays true while the job
    // waits on the joins, and it is reset even if the job is cancelled or the pause fails.
    setBackgroundPauseRunning(backgroundPauseRunning, true)
    logger.d(
        TAG,
        "background.pause.schedule pendingStartActive=${pendingStartJob?.isActive == true} previousPauseActive=${previousPauseJob?.isActive == true} controllerStarted=${playbackControllerStarted.get()}",
    )
    setPauseJob(
        pauseJob = pauseJob,
        value =
            activity.lifecycleScope.launch {
                try {
                    previousPauseJob?.join()
                    pendingStartJob?.join()
                    // The started flag is read only after the joins, so a start that completed
                    // while this job was waiting is seen as started.
                    val started = playbackControllerStarted.get()
                if (started) {
                    logger.d(TAG, "background.pause.begin")
                    // A failed pause is only logged; it is not rethrown and does not retry.
                    when (val result = model.playbackController.pausePlayback().toAppResult()) {
                        is AppResult.Success -> Unit
                        is AppResult.Error ->
                            logger.w(TAG, "background.pause.failed message=${result.message.asString(context)}")
                    }
                } else {
                    logger.d(TAG, "background.pause.skip reason=controllerNotStarted")
                }
            } finally {
                    setBackgroundPauseRunning(backgroundPauseRunning, false)
                }
            },
    )
}

internal fun schedulePlaybackResumeFreshRestart(
    logger: Logger,
    model: DeviceFilePlaybackViewModel,
    lastPlaybackPositionMs: MutableLongState,
    playbackResumeWatchdogJob: MutableState<Job?>,
    awaitingResumeFrame: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    startPlayback: (PlaybackFileConfig, Boolean) -> Unit,
    reason: String,
) {
    // The watchdog is cancelled and its state reset before the restart, so a stale watchdog cannot
    // fire against the new session.
    logger.w(TAG, "foreground.resume.restartFresh reason=$reason positionMs=${playbackPositionMs(lastPlaybackPositionMs)}")
    cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
    setResumePending(awaitingResumeFrame, false)
    setResumeWatchdogStartMs(backgroundResumePauseGuardUntilElapsedMs, 0L)
    // The fresh-restart flag is set before the config check. If no config exists, the method
    // returns and the flag stays set for the next start.
    setFreshRestartRequested(forceFreshSessionOnNextStart, true)
    val config = playbackConfigAt(model, playbackPositionMs(lastPlaybackPositionMs))
    if (config == null) {
        logger.w(TAG, "foreground.restart.skip reason=noConfig")
        return
    }
    startPlayback(config, true)
}

internal fun retryInitialPlaybackStartIfNeeded(
    logger: Logger,
    vm: DeviceFilePlaybackViewModel,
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
    lastPlaybackPositionMs: MutableLongState,
    initialPlaybackAutoRetryConsumed: MutableState<Boolean>,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    initialPlaybackAutoRetryEligible: MutableState<Boolean>,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    startPlayback: (PlaybackFileConfig, Boolean) -> Unit,
    uiError: LivePreviewUiError,
): Boolean {
    // Returns true only when a retry was actually launched. Every early exit returns false and
    // leaves all flags untouched.
    if (!isInitialStartPending(initialPlaybackAutoRetryEligible)) return false
    // The retry is skipped when the current start does not allow auto-retry, or when the one
    // allowed retry has already been used.
    if (!isRetryEnabled(currentStartAllowsAutoRetry) || isAutoRetryScheduled(initialPlaybackAutoRetryConsumed)) return false
    // A status reporting that the live session state is unavailable also rules out a retry.
    if (uiError.observedStatus.isLiveSessionStateUnavailable()) return false
    // A retry cannot help when the PPCS layer or the decoder is unavailable.
    val message = uiError.message
    if (message is UiText.Resource &&
        (message.resId == R.string.live_view_error_ppcs_unavailable ||
            message.resId == R.string.live_view_error_decoder_unavailable)
    ) return false
    // A missing config returns false before any flag changes, so a later failure can still use the
    // retry.
    val config = playbackConfigAt(vm, playbackPositionMs(lastPlaybackPositionMs)) ?: return false
    // These flags are set before the release and start, so the retry happens once. A second
    // failure finds initialPlaybackAutoRetryEligible false and does not retry again.
    setAutoRetryScheduled(initialPlaybackAutoRetryConsumed, true)
    setInitialStartPending(initialPlaybackAutoRetryEligible, false)
    setFreshRestartRequested(forceFreshSessionOnNextStart, true)
    logger.w(TAG, "playback.start.autoRetry positionMs=${playbackPositionMs(lastPlaybackPositionMs)}")
    // The controller is released before startPlayback is called, with the reason
    // "initial.start.failure.autoRetry" and true, so the new start does not run alongside the
    // failed session.
    releasePlaybackController(
        playbackStartGeneration,
        playbackControllerStarted,
        activity,
        backgroundReleaseJob,
        playbackResumeWatchdogJob,
        awaitingResumeFrame,
        backgroundResumePauseGuardUntilElapsedMs,
        releaseJob,
        startJob,
        backgroundPauseJob,
        startedConfig,
        backgroundPauseRunning,
        vm,
        "initial.start.failure.autoRetry",
        true,
    )
    startPlayback(config, true)
    return true
}
