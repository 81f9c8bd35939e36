/*
 * These helpers drive the playback screen's controls overlay, play/pause feedback, start gating
 * and GL surface pause/resume. They work on Compose state holders passed in by the caller and keep
 * no state of their own. Showing or hiding the controls goes through setControlsVisible, which
 * either schedules or cancels the one auto-hide job kept in chromeAutoHideJob, so each new
 * schedule replaces the last. startPlaybackIfReady checks lifecycle, render and config readiness
 * before calling startPlayback. resumeSurfaceGl and pauseSurfaceGl keep glViewResumed in step with
 * the DisplayManagerView so that repeated calls do nothing.
 */
package com.pelvivio.look_cam.ui.device.playback

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val DEVICE_FILE_PLAYBACK_TAG = "DeviceFilePlaybackRouteEntry"
/**
 * Controls hide 3 seconds after being shown while fullscreen playback runs.
 */
private const val PLAYBACK_CHROME_AUTO_HIDE_MS = 3_000L
/**
 * The play/pause overlay stays up for 500 ms after each toggle.
 */
private const val PLAYBACK_PLAY_PAUSE_FEEDBACK_MS = 500L

internal fun scheduleChromeAutoHide(
    scope: CoroutineScope,
    chromeAutoHideJob: MutableState<Job?>,
    isFullscreen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    uiState: State<DeviceFilePlaybackUiState>,
) {
    // Cancelling first keeps at most one hide job pending, so re-showing the controls restarts the
    // 3 s countdown instead of letting an older job hide them early.
    cancelChromeAutoHide(chromeAutoHideJob)
    // Auto-hide applies only in fullscreen with the controls shown and playback running normally;
    // in any other case the controls stay as they are until changed explicitly.
    if (!isFullscreen.value || !controlsVisible.value || !uiState.value.isPlaying || uiState.value.isError || uiState.value.isLoading || uiState.value.isPlaybackActionRunning) {
        return
    }
    val hideJob = scope.launch {
        delay(PLAYBACK_CHROME_AUTO_HIDE_MS)
        // State is checked again after the delay because it can change during the 3 s; for
        // example, pausing 1 s after the controls appear leaves them visible.
        if (isFullscreen.value && uiState.value.isPlaying && !uiState.value.isError && !uiState.value.isLoading && !uiState.value.isPlaybackActionRunning) {
            controlsVisible.value = false
        }
    }
    chromeAutoHideJob.value = hideJob
}

private fun setControlsVisible(
    controlsVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    chromeAutoHideJob: MutableState<Job?>,
    isFullscreen: MutableState<Boolean>,
    uiState: State<DeviceFilePlaybackUiState>,
    visible: Boolean,
) {
    controlsVisible.value = visible
    // Showing restarts the hide timer, while hiding cancels any pending job so it cannot fire
    // later.
    if (visible) {
        scheduleChromeAutoHide(scope, chromeAutoHideJob, isFullscreen, controlsVisible, uiState)
    } else {
        cancelChromeAutoHide(chromeAutoHideJob)
    }
}

internal fun toggleChrome(
    isFullscreen: MutableState<Boolean>,
    uiState: State<DeviceFilePlaybackUiState>,
    controlsVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    chromeAutoHideJob: MutableState<Job?>,
) {
    // In fullscreen with no error or loading, a tap flips visibility. Otherwise a tap always shows
    // the controls and never hides them.
    if (isFullscreen.value && !uiState.value.isError && !uiState.value.isLoading) {
        setControlsVisible(controlsVisible, scope, chromeAutoHideJob, isFullscreen, uiState, !controlsVisible.value)
    } else {
        setControlsVisible(controlsVisible, scope, chromeAutoHideJob, isFullscreen, uiState, true)
    }
}

internal fun setPlaybackFullscreen(
    isFullscreen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    chromeAutoHideJob: MutableState<Job?>,
    uiState: State<DeviceFilePlaybackUiState>,
    fullscreen: Boolean,
    showControls: Boolean = true,
) {
    // Entering or leaving fullscreen with showControls shows the controls and reschedules the
    // hide. Leaving with showControls false only cancels the timer and leaves visibility
    // untouched. Repeating fullscreen=true with showControls re-shows the controls and restarts
    // the countdown.
    val changed = isFullscreen.value != fullscreen
    if (changed) {
        isFullscreen.value = fullscreen
        if (showControls) {
            setControlsVisible(controlsVisible, scope, chromeAutoHideJob, isFullscreen, uiState, true)
        } else if (!fullscreen) {
            cancelChromeAutoHide(chromeAutoHideJob)
        }
    } else if (fullscreen && showControls) {
        setControlsVisible(controlsVisible, scope, chromeAutoHideJob, isFullscreen, uiState, true)
    }
}

/**
 * The fullscreen request and sync helpers pass straight through to the orientation controller.
 */
internal fun requestEnterFullscreen(controller: PlaybackFullscreenOrientationController) {
    controller.requestEnterFullscreen()
}

internal fun requestExitFullscreen(controller: PlaybackFullscreenOrientationController) {
    controller.requestExitFullscreen()
}

internal fun syncFullscreenForOrientation(controller: PlaybackFullscreenOrientationController, orientation: Int) {
    controller.syncFullscreenForOrientation(orientation)
}

internal fun showPlayPauseFeedback(
    scope: CoroutineScope,
    hidePlayPauseFeedbackJob: MutableState<Job?>,
    playPauseIsPlaying: MutableState<Boolean>,
    playPauseFeedbackVisible: MutableState<Boolean>,
    playing: Boolean,
) {
    // Cancelling the previous hide job means that with rapid toggles the overlay stays for a full
    // 500 ms after the last toggle, instead of being hidden by an earlier toggle's timer.
    hidePlayPauseFeedbackJob.value?.cancel()
    playPauseIsPlaying.value = playing
    playPauseFeedbackVisible.value = true
    hidePlayPauseFeedbackJob.value = scope.launch {
        delay(PLAYBACK_PLAY_PAUSE_FEEDBACK_MS)
        playPauseFeedbackVisible.value = false
        // The job clears its own reference once it finishes, so a later call finds nothing to
        // cancel.
        hidePlayPauseFeedbackJob.value = null
    }
}

internal fun startPlaybackIfReady(
    viewModel: DeviceFilePlaybackViewModel,
    logger: Logger,
    controllerStarted: AtomicBoolean,
    startPlayback: (PlaybackFileConfig, Boolean) -> Unit,
    viewStarted: MutableState<Boolean>,
    windowFocused: MutableState<Boolean>,
    displayView: MutableState<DisplayManagerView?>,
    hostGeneration: MutableIntState,
    renderTarget: MutableState<YuvRenderTarget?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    startJob: MutableState<Job?>,
    positionMs: MutableLongState,
    releaseJob: MutableState<Job?>,
    forceRestart: Boolean,
    reason: String,
    playbackConfig: PlaybackFileConfig? = null,
) {
    // An explicitly passed config takes precedence over the view model's current one.
    val config = playbackConfig ?: viewModel.playbackConfig.value
    val uiState = viewModel.uiState.value
    logger.d(
        DEVICE_FILE_PLAYBACK_TAG,
        "playback.ensureStart reason=$reason forceRestart=$forceRestart viewStarted=${viewStarted.value} " +
                "windowFocused=${windowFocused.value} previewReady=${displayView.value != null} " +
                "hostGeneration=${hostGeneration.intValue} renderReady=${renderTarget.value != null} " +
                "surfaceReady=${surfaceReady.value} glViewResumed=${glViewResumed.value} hasConfig=${config != null} " +
                "controllerStarted=${controllerStarted.get()} startActive=${startJob.value?.isActive == true} positionMs=${positionMs.longValue}",
    )
    // The gates run in order: lifecycle (started and focused), then the render pipeline (view,
    // render target, surface, GL resumed), then config. If any fails, the call returns after only
    // the first log line.
    if (!viewStarted.value || !windowFocused.value) return
    if (displayView.value == null || renderTarget.value == null || !surfaceReady.value || !glViewResumed.value) return
    if (config == null) return
    // Without a forced restart, start only when nothing is pending, running or already started.
    if (forceRestart ||
        (!uiState.shouldResumeOnStart &&
            !uiState.shouldResumeWhenStarted &&
            startJob.value?.isActive != true &&
            releaseJob.value?.isActive != true &&
            !controllerStarted.get())
    ) {
        // A forced start ignores the resume flags, any active start or release job, and
        // controllerStarted. forceRestart is passed on so startPlayback can tell a restart from a
        // first start. A normal call made while releaseJob is active only logs the skip.
        startPlayback(config, forceRestart)
    } else {
        logger.d(
            DEVICE_FILE_PLAYBACK_TAG,
            "playback.ensureStart.skip reason=resumePendingOrRunning shouldResume=${uiState.shouldResumeOnStart} " +
                    "shouldResumeWhenStarted=${uiState.shouldResumeWhenStarted} startActive=${startJob.value?.isActive == true} " +
                    "releaseActive=${releaseJob.value?.isActive == true} controllerStarted=${controllerStarted.get()}",
        )
    }
}

/**
 * Resuming needs a view and a ready surface. The glViewResumed flag makes repeated calls no-ops
 * until a pause clears it.
 */
internal fun MutableState<DisplayManagerView?>.resumeSurfaceGl(
    logger: Logger,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    reason: String,
) {
    val view = value
    if (view == null) {
        logger.d(DEVICE_FILE_PLAYBACK_TAG, "surface.gl.resume.skip reason=$reason noView")
        return
    }
    if (!surfaceReady.value) {
        logger.d(DEVICE_FILE_PLAYBACK_TAG, "surface.gl.resume.skip reason=$reason surfaceNotReady")
        return
    }
    if (glViewResumed.value) {
        logger.d(DEVICE_FILE_PLAYBACK_TAG, "surface.gl.resume.skip reason=$reason alreadyResumed")
        return
    }
    logger.d(
        DEVICE_FILE_PLAYBACK_TAG,
        "surface.gl.resume.begin reason=$reason hash=${System.identityHashCode(view)} surfaceReady=${surfaceReady.value} hasWindowFocus=${view.hasWindowFocus()}",
    )
    // A frame render is requested right after onResume. The flag is set only after both calls have
    // returned.
    view.onResume()
    view.requestFrameRender()
    glViewResumed.value = true
    logger.d(DEVICE_FILE_PLAYBACK_TAG, "surface.gl.resume.complete reason=$reason")
}

internal fun MutableState<DisplayManagerView?>.pauseSurfaceGl(
    logger: Logger,
    glViewResumed: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    reason: String,
) {
    if (!glViewResumed.value) {
        logger.d(DEVICE_FILE_PLAYBACK_TAG, "surface.gl.pause.skip reason=$reason alreadyPaused")
        return
    }
    // The flag is cleared before the view check, so a pause with no view still records the paused
    // state. A later resume on a new view will then call onResume.
    glViewResumed.value = false
    val view = value
    if (view == null) {
        logger.d(DEVICE_FILE_PLAYBACK_TAG, "surface.gl.pause.skip reason=$reason noView")
        return
    }
    logger.d(
        DEVICE_FILE_PLAYBACK_TAG,
        "surface.gl.pause.begin reason=$reason hash=${System.identityHashCode(view)} surfaceReady=${surfaceReady.value} hasWindowFocus=${view.hasWindowFocus()}",
    )
    // surfaceReady is only logged here, not checked, so the view is paused even when its surface
    // is not ready.
    view.onPause()
    logger.d(DEVICE_FILE_PLAYBACK_TAG, "surface.gl.pause.complete reason=$reason")
}
