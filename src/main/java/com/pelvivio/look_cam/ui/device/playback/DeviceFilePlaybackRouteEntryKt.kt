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

private fun onPreviewCreated(
    view: DisplayManagerView,
    previewView: MutableState<DisplayManagerView?>,
    yuvTarget: MutableState<YuvRenderTarget?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    restartPending: MutableState<Boolean>,
    frameCount: AtomicLong,
    model: DeviceFilePlaybackViewModel,
    logger: Logger,
    playbackControllerStarted: AtomicBoolean,
    resumePreviewHost: (String) -> Unit,
    backgroundResumeActive: MutableState<Boolean>,
    backgroundResumeJob: MutableState<Job?>,
    playbackPositionMs: MutableLongState,
) {
    // The new view starts without a ready surface or resumed GL view; the surface callback sets
    // these once it is ready.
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
    // Frames that arrive after the preview view is cleared are dropped. Each delivered frame
    // counts toward frameCount and marks the background resume as active.
    setYuvTarget(yuvTarget) { yuv, w, h ->
        val live = previewViewOf(previewView) ?: return@setYuvTarget
        frameCount.incrementAndGet()
        markBackgroundResumeActive(
            model = model,
            logger = logger,
            backgroundResumeActive = backgroundResumeActive,
            backgroundResumeJob = backgroundResumeJob,
            playbackPositionMs = playbackPositionMs,
            reason = "frame",
        )
        live.currentDisplay().displayVideo(yuv, w, h, 0)
        live.requestFrameRender()
    }
    // While a restart is pending, the surface-ready path resumes the host, so it is not resumed
    // here as well.
    if (playbackControllerStarted.get() && !isRestartPending(restartPending)) {
        resumePreviewHost("preview.createdWhileStarted")
    }
}

private fun onPreviewReleased(
    view: DisplayManagerView,
    previewView: MutableState<DisplayManagerView?>,
    yuvTarget: MutableState<YuvRenderTarget?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
) {
    // Only the view that is current is cleared. A late release from an older view leaves the state
    // of its replacement alone.
    if (previewViewOf(previewView) === view) {
        setPreviewView(previewView, null)
        setYuvTarget(yuvTarget, null)
        setSurfaceReady(surfaceReady, false)
        setGlViewResumed(glViewResumed, false)
    }
}

private fun recreatePreviewHost(
    logger: Logger,
    previewHostGeneration: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    yuvTarget: MutableState<YuvRenderTarget?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    reason: String,
) {
    // The generation is bumped before the view state is cleared, and the log shows the new value.
    setPreviewHostGeneration(previewHostGeneration, previewHostGeneration(previewHostGeneration) + 1)
    setPreviewView(previewView, null)
    setYuvTarget(yuvTarget, null)
    setSurfaceReady(surfaceReady, false)
    setGlViewResumed(glViewResumed, false)
    logger.d(TAG, "surface.host.recreate reason=$reason generation=${previewHostGeneration(previewHostGeneration)}")
}

private fun onPreviewSurfaceReadyChanged(
    surfaceReady: MutableState<Boolean>,
    model: DeviceFilePlaybackViewModel,
    logger: Logger,
    playbackControllerStarted: AtomicBoolean,
    viewStarted: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    startedConfig: MutableState<PlaybackFileConfig?>,
    restartPending: MutableState<Boolean>,
    resumeRequested: AtomicBoolean,
    resumePreviewHost: (String) -> Unit,
    maybeRestartAfterBackground: (DeviceFilePlaybackUiState) -> Unit,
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
    // Losing the surface also means the GL view is no longer resumed. Nothing else runs until the
    // surface is ready again.
    if (!ready) {
        setGlViewResumed(glViewResumed, false)
        return
    }
    if (!resumeRequested.get()) {
        return
    }
    resumePreviewHost("preview.surfaceReady")
    // The flag is cleared before the restart is called, so a restart pending from the background
    // runs only once per surface-ready change.
    if (isRestartPending(restartPending)) {
        setRestartPending(restartPending, false)
        maybeRestartAfterBackground(model.uiState.value)
    }
    startPlaybackIfReady(
        model = model,
        logger = logger,
        playbackControllerStarted = playbackControllerStarted,
        startPlayback = startPlayback,
        viewStarted = viewStarted,
        autoRetryEnabled = autoRetryEnabled,
        previewView = previewView,
        previewHostGeneration = previewHostGeneration,
        yuvTarget = yuvTarget,
        surfaceReady = surfaceReady,
        glViewResumed = glViewResumed,
        pauseJob = pauseJob,
        playbackPositionMs = playbackPositionMs,
        startJob = startJob,
        requiresStopped = false,
        reason = "preview.surfaceReady",
    )
}

private fun pausePlaybackControllerForBackground(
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
    // A background pause ends any pending resume, so the watchdog and its start time are reset
    // first.
    cancelPlaybackResumeWatchdog(
        playbackResumeWatchdogJob = playbackResumeWatchdogJob,
    )
    setResumePending(resumePending, false)
    setResumeWatchdogStartMs(resumeWatchdogStartMs, 0L)
    // Both jobs are read before pauseJob is replaced, so the new pause can wait for them.
    val previousPauseJob = pauseJob(pauseJob)
    val pendingStartJob = pendingStartJob(
        startJob = startJob,
    )
    setBackgroundPauseRunning(backgroundPauseRunning, true)
    logger.d(
        TAG,
        "background.pause.schedule pendingStartActive=${pendingStartJob?.isActive == true} previousPauseActive=${previousPauseJob?.isActive == true} controllerStarted=${playbackControllerStarted.get()}",
    )
    setPauseJob(
        pauseJob = pauseJob,
        value =
            activity.lifecycleScope.launch {
                // Joining the earlier pause and any pending start keeps pauses in order and stops
                // a pause from racing a start that is still running.
                try {
                    previousPauseJob?.join()
                    pendingStartJob?.join()
                    // The started flag is read only after the joins, because the start just
                    // awaited can change it.
                    val started = playbackControllerStarted.get()
                if (started) {
                    logger.d(TAG, "background.pause.begin")
                    // A failed pause is only logged. The coroutine does not retry it and does not
                    // change the controller flag.
                    when (val result = toAppResult(model.playbackController.pausePlayback())) {
                        is AppResult.Success -> Unit
                        is AppResult.Error ->
                            logger.w(TAG, "background.pause.failed message=${result.message.asString(context)}")
                    }
                } else {
                    logger.d(TAG, "background.pause.skip reason=controllerNotStarted")
                }
            } finally {
                    // This runs on failure and on cancellation too, so backgroundPauseRunning
                    // never stays true after the job ends.
                    setBackgroundPauseRunning(backgroundPauseRunning, false)
                }
            },
    )
}

private fun schedulePlaybackResumeFreshRestart(
    logger: Logger,
    model: DeviceFilePlaybackViewModel,
    playbackPositionMs: MutableLongState,
    playbackResumeWatchdogJob: MutableState<Job?>,
    resumePending: MutableState<Boolean>,
    resumeWatchdogStartMs: MutableLongState,
    freshRestartRequested: MutableState<Boolean>,
    startPlayback: (PlaybackFileConfig, Boolean) -> Unit,
    reason: String,
) {
    logger.w(TAG, "foreground.resume.restartFresh reason=$reason positionMs=${playbackPositionMs(playbackPositionMs)}")
    cancelPlaybackResumeWatchdog(
        playbackResumeWatchdogJob = playbackResumeWatchdogJob,
    )
    setResumePending(resumePending, false)
    setResumeWatchdogStartMs(resumeWatchdogStartMs, 0L)
    // The fresh-restart flag stays set even when no config is available and playback is not
    // started.
    setFreshRestartRequested(freshRestartRequested, true)
    val config = playbackConfigAt(model, playbackPositionMs(playbackPositionMs))
    if (config == null) {
        logger.w(TAG, "foreground.restart.skip reason=noConfig")
        return
    }
    startPlayback(config, true)
}

private fun retryInitialPlaybackStartIfNeeded(
    logger: Logger,
    model: DeviceFilePlaybackViewModel,
    playbackSession: AtomicInteger,
    playbackControllerStarted: AtomicBoolean,
    activity: MainActivity,
    playbackResumeWatchdogJob: MutableState<Job?>,
    pauseJob: MutableState<Job?>,
    resumePending: MutableState<Boolean>,
    resumeWatchdogStartMs: MutableLongState,
    startJob: MutableState<Job?>,
    restartJob: MutableState<Job?>,
    resumeJob: MutableState<Job?>,
    startedConfig: MutableState<PlaybackFileConfig?>,
    surfaceReady: MutableState<Boolean>,
    playbackPositionMs: MutableLongState,
    autoRetryScheduled: MutableState<Boolean>,
    freshRestartRequested: MutableState<Boolean>,
    initialStartPending: MutableState<Boolean>,
    autoRetryEnabled: MutableState<Boolean>,
    startPlayback: (PlaybackFileConfig, Boolean) -> Unit,
    uiError: LivePreviewUiError,
): Boolean {
    // This returns true only when a retry was launched. Every guard that fails returns false, and
    // nothing is changed.
    if (!isInitialStartPending(initialStartPending)) return false
    if (!isRetryEnabled(autoRetryEnabled) || isAutoRetryScheduled(autoRetryScheduled)) return false
    if (uiError.observedStatus.isLiveSessionStateUnavailable()) return false
    // A retry cannot help when the PPCS layer or the decoder is unavailable.
    val message = uiError.message
    if (message is UiText.Resource &&
        (message.resId == R.string.live_view_error_ppcs_unavailable ||
            message.resId == R.string.live_view_error_decoder_unavailable)
    ) return false
    val config = playbackConfigAt(model, playbackPositionMs(playbackPositionMs)) ?: return false
    // These flags are set before the release and start, so the retry happens once. A second
    // failure finds initialStartPending false and does not retry again.
    setAutoRetryScheduled(autoRetryScheduled, true)
    setInitialStartPending(initialStartPending, false)
    setFreshRestartRequested(freshRestartRequested, true)
    logger.w(TAG, "playback.start.autoRetry positionMs=${playbackPositionMs(playbackPositionMs)}")
    // The old controller is released first, so the retry starts from a clean session at the last
    // known position.
    releasePlaybackController(
        playbackSession,
        playbackControllerStarted,
        activity,
        playbackResumeWatchdogJob,
        pauseJob,
        resumePending,
        resumeWatchdogStartMs,
        startJob,
        restartJob,
        resumeJob,
        startedConfig,
        surfaceReady,
        model,
        "initial.start.failure.autoRetry",
        true,
    )
    startPlayback(config, true)
    return true
}
