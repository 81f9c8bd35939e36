/*
 * Runs a device-file playback screen's lifecycle and user actions from Compose, with every piece
 * of shared state passed in as a Compose state holder, atomic or job slot rather than kept in a
 * class. A window-focus listener writes route focus into state for the lifetime of a
 * DisposableEffect. Resume and pause events choose between recreating the preview host, resuming
 * it and starting playback, or pausing the controller, saving the position and scheduling a
 * background release. Disposal dismisses the dialog, cancels jobs, releases the controller and
 * then clears the preview and render references. Play/pause from the button and from the center
 * overlay share one guarded toggle path, and back and fullscreen requests go through the
 * orientation controller.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.content.Context
import android.os.SystemClock
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.navigation.DeviceFilePlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Tag used for every log line written from these functions.
 */
private const val TAG = "DeviceFilePlaybackRouteEntry"

/**
 * Meant to be called inside a DisposableEffect: it attaches a focus listener to the activity's
 * decor view and returns the effect result built from that same listener, so focus is tracked only
 * while the effect is active.
 */
internal fun DisposableEffectScope.observeActivityWindowFocus(
    activity: MainActivity,
    logger: Logger,
    controllerStarted: AtomicBoolean,
    routeHasFocus: MutableState<Boolean>,
    viewStarted: MutableState<Boolean>,
): DisposableEffectResult = run {
    // Each window focus change is stored in routeHasFocus and logged together with the current
    // view-started and controller-started flags for diagnosis.
    val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        setRouteHasFocus(routeHasFocus,hasFocus)
        logger.d(
            TAG,
            "window.focus.changed routeHasFocus=$hasFocus viewStarted=${isViewStarted(viewStarted)} controllerStarted=${controllerStarted.get()}",
        )
    }
    // 注册与移除使用同一个 ViewTreeObserver 实例。
    val viewTreeObserver = activity.window.decorView.viewTreeObserver
    viewTreeObserver.addOnWindowFocusChangeListener(listener)
    // As the last expression of run, this becomes the DisposableEffectResult, built from the
    // observer captured above and the listener that was added to it.
    WindowFocusListenerDisposable(viewTreeObserver, listener)
}

/**
 * Only ON_RESUME and ON_PAUSE do anything; every other lifecycle event falls through to Unit.
 */
internal fun handlePlaybackLifecycleEvent(
    routeResumed: AtomicBoolean,
    model: DeviceFilePlaybackViewModel,
    controllerStarted: AtomicBoolean,
    resumePreviewHost: (String) -> Unit,
    logger: Logger,
    pendingStartToken: AtomicInteger,
    pausePreviewHost: (String) -> Unit,
    viewStarted: MutableState<Boolean>,
    backgroundReleaseJob: MutableState<Job?>,
    previewResumePending: MutableState<Boolean>,
    previewGeneration: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    recreatePending: MutableState<Boolean>,
    resumePending: MutableState<Boolean>,
    startPlaybackCallback: (PlaybackFileConfig, Boolean) -> Unit,
    routeVisible: MutableState<Boolean>,
    startJob: MutableState<Job?>,
    positionMs: MutableLongState,
    releaseJob: MutableState<Job?>,
    uiState: State<DeviceFilePlaybackUiState>,
    pendingConfig: MutableState<PlaybackFileConfig?>,
    activity: MainActivity,
    playPauseFeedbackJob: MutableState<Job?>,
    feedbackHideJob: MutableState<Boolean>,
    feedbackTimeoutMs: MutableLongState,
    pauseReleaseJob: MutableState<Job?>,
    pauseFlag: MutableState<Boolean>,
    context: Context,
    showMessage: (Context, String) -> Unit,
    route: DeviceFilePlaybackRoute,
    event: Lifecycle.Event,
){
    when (event) {
        Lifecycle.Event.ON_RESUME -> {
            setViewStarted(viewStarted,true)
            routeResumed.set(true)
            // Cancelling the pending background release first means a quick return to the screen
            // keeps the existing controller instead of having it released after resume.
            cancelBackgroundReleaseJob(backgroundReleaseJob)

            model.markStartedForBackgroundResume()

            // Reads the model's state directly rather than the uiState parameter, so the branch
            // below sees the model's current flags.
            val state = model.uiState.value
            // Branch order matters: a running controller, or a model that asks to resume after a
            // release, both force a fresh preview host with preview resume left pending. Only when
            // neither holds, a recreate is pending and a preview view exists is the host resumed
            // and playback started at once. Otherwise preview resume is just marked pending.
            when {
                controllerStarted.get() -> {
                    setPreviewResumePending(previewResumePending,true)
                    recreatePreviewHost(logger,previewGeneration,previewView,renderTarget,recreatePending,resumePending,"lifecycle.onResume",)
                }
                state.shouldResumeOnStart -> {
                    setPreviewResumePending(previewResumePending,true)
                    recreatePreviewHost(logger,previewGeneration,previewView,renderTarget,recreatePending, resumePending,"lifecycle.onResume.afterRelease",)
                }

                isRecreatePending(recreatePending) && currentPreviewView(previewView) != null -> {
                    // Resume is handled directly here, so the pending flag is cleared before the
                    // host resumes.
                    setPreviewResumePending(previewResumePending,false)
                    resumePreviewHost("lifecycle.onResume")

                    // The false flag here differs from the play-toggle restart, which passes true
                    // for the same parameter.
                    startPlaybackIfReady(model,logger,controllerStarted,startPlaybackCallback,viewStarted,routeVisible,previewView,previewGeneration,renderTarget,recreatePending,resumePending,startJob,positionMs,releaseJob,false,"lifecycle.onResume")
                }

                else -> {
                    setPreviewResumePending(previewResumePending,true)
                }
            }
        }

        // Pause order: mark the view stopped, save the position, cancel starts that have not
        // reached the controller, pause model and controller, pause the preview host, then
        // schedule the delayed release.
        Lifecycle.Event.ON_PAUSE -> {
            setViewStarted(viewStarted,false)
            routeResumed.set(false)
            setPreviewResumePending(previewResumePending,false)
            // 记录暂停时的播放位置，释放后重新播放时从该位置继续。
            setPendingPositionMs(positionMs,playbackUiState(uiState).positionMs.coerceAtLeast(0L))

            // 控制器尚未启动时，作废待执行的启动任务并清除待用配置。
            if (!controllerStarted.get()) {
                logger.d(TAG, "lifecycle.onPause.cancelPendingStart reason=controllerNotStarted")
                // Incrementing the token changes its value, so any check against a value captured
                // before this pause no longer matches.
                pendingStartToken.incrementAndGet()

                startJob.value?.cancel()
                setStartJob(startJob,null)
                setPendingConfig(pendingConfig,null)
            }

            // Pausing the model comes before pausing the controller and the preview host, and the
            // saved position is already set when the background release is scheduled.
            model.pauseForBackground()
            pausePlaybackControllerForBackground(logger,model,controllerStarted,activity,playPauseFeedbackJob,feedbackHideJob,feedbackTimeoutMs,pauseReleaseJob,startJob,pauseFlag,context)
            pausePreviewHost("lifecycle.onPause")

            scheduleBackgroundRelease(activity,backgroundReleaseJob,logger,routeResumed,showMessage,route,positionMs,pendingStartToken,controllerStarted,playPauseFeedbackJob,feedbackHideJob,feedbackTimeoutMs,releaseJob,startJob,pauseReleaseJob,pendingConfig,pauseFlag,model)
        }

        else -> Unit
    }
}

/**
 * Tears the route down: overlays and jobs first, then flags, then the preview host pause and the
 * controller release under the "lifecycle.dispose" reason, and only after that the view and
 * render-target references.
 */
internal fun disposePlaybackRoute(
    routeResumed: AtomicBoolean,
    pausePreviewHost: (String) -> Unit,
    dialogHandle: MutableState<AppDialogHandle?>,
    playPauseFeedbackJob: MutableState<Job?>,
    feedbackHideJob: MutableState<Boolean>,
    backgroundReleaseJob: MutableState<Job?>,
    resumeWatchdogJob: MutableState<Job?>,
    awaitingResumeFrame: MutableState<Boolean>,
    pauseGuardUntilMs: MutableLongState,
    playbackActive: MutableState<Boolean>,
    previewResumePending: MutableState<Boolean>,
    pendingStartToken: AtomicInteger,
    controllerStarted: AtomicBoolean,
    activity: MainActivity,
    startJob: MutableState<Job?>,
    playerOpen: MutableState<Job?>,
    releaseActive: MutableState<Job?>,
    uiState: MutableState<PlaybackFileConfig?>,
    model: DeviceFilePlaybackViewModel,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    recreatePending: MutableState<Boolean>,
    resumePending: MutableState<Boolean>,
) {
    // The dialog is dismissed before its handle is cleared, so a later dispose finds null and does
    // nothing.
    currentDialogHandle(dialogHandle)?.dismiss()
    setDialogHandle(dialogHandle,null)
    cancelPlayPauseFeedback(playPauseFeedbackJob, feedbackHideJob)
    cancelBackgroundReleaseJob(backgroundReleaseJob)

    cancelPlaybackResumeWatchdog(resumeWatchdogJob)
    setAwaitingResumeFrame(awaitingResumeFrame,false)

    // Resetting to 0 turns off the pause guard, because elapsedRealtime is positive after boot.
    // For example, the check "now 4200 < 0" is false, so a later toggle is not skipped.
    setPauseGuardUntilMs(pauseGuardUntilMs,0L)
    routeResumed.set(false)
    setPlaybackActive(playbackActive,false)
    setPreviewResumePending(previewResumePending,false)

    pausePreviewHost("lifecycle.dispose")

    releasePlaybackController(
        pendingStartToken,
        controllerStarted,
        activity,
        backgroundReleaseJob,
        resumeWatchdogJob,
        awaitingResumeFrame,
        pauseGuardUntilMs,
        startJob,
        playerOpen,
        releaseActive,
        uiState,
        playbackActive,
        model,
        "lifecycle.dispose",
        true,
    )
    // The preview view and render target are cleared only after the release call, so that call
    // runs while both references are still set.
    setPreviewView(previewView,null)

    setRenderTarget(renderTarget,null)
    setRecreatePending(recreatePending,false)
    setResumePending(resumePending,false)

}

/**
 * Shared play/pause logic. Guards run in order: loading or an action in flight ignores the tap, a
 * background resume in progress skips it, and a pause guard blocks pausing too soon after resume.
 * Only then does it either restart a released controller or toggle the model.
 */
private fun handlePlayToggle(
    logger: Logger,
    controllerStarted: AtomicBoolean,
    model: DeviceFilePlaybackViewModel,
    uiState: State<DeviceFilePlaybackUiState>,
    releaseJob: MutableState<Job?>,
    awaitingResumeFrame: MutableState<Boolean>,
    pauseGuardUntilMs: MutableLongState,
    positionMs: MutableLongState,
    startPlaybackCallback: (PlaybackFileConfig, Boolean) -> Unit,
    viewStarted: MutableState<Boolean>,
    routeVisible: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    previewGeneration: MutableIntState,
    renderTarget: MutableState<YuvRenderTarget?>,
    recreatePending: MutableState<Boolean>,
    resumePending: MutableState<Boolean>,
    startJob: MutableState<Job?>,
    scope: CoroutineScope,
    feedbackJob: MutableState<Job?>,
    feedbackVisible: MutableState<Boolean>,
    feedbackShowsPlay: MutableState<Boolean>,
    showFeedback: Boolean,
) {
    val playing = playbackUiState(uiState).isPlaying
    val playbackActionRunning = playbackUiState(uiState).isPlaybackActionRunning
    val started = controllerStarted.get()
    val job = currentReleaseJob(releaseJob)
    logger.d(
        TAG,
        "action.play.toggle isPlaying=$playing actionRunning=$playbackActionRunning" +
            " controllerStarted=$started releaseActive=${job != null && job.isActive}" +
            " awaitingResumeFrame=${isAwaitingResumeFrame(awaitingResumeFrame)}" +
            " resumingPlayback=${playbackUiState(uiState).isResumingPlayback}",
    )
    // Returns without logging a skip reason, unlike the guards below.
    if (playbackUiState(uiState).isLoading || playbackUiState(uiState).isPlaybackActionRunning) {
        return
    }
    if (isAwaitingResumeFrame(awaitingResumeFrame) || playbackUiState(uiState).isResumingPlayback) {
        logger.d(TAG, "action.play.toggle.skip reason=background_resume_in_flight")
        return
    }
    // The guard only blocks taps while playing. With pauseGuardUntilMs 5000 and now 4200 the tap
    // is skipped; at 5000 or later it goes through.
    if (playbackUiState(uiState).isPlaying && SystemClock.elapsedRealtime() < pauseGuardUntil(pauseGuardUntilMs)) {
        logger.d(
            TAG,
            "action.play.toggle.skip reason=background_resume_pause_guard until=${pauseGuardUntil(pauseGuardUntilMs)}",
        )
        return
    }
    // Not playing with no started controller means the controller was released, so playback starts
    // again from a config built at the saved position instead of toggling the model.
    if (!playbackUiState(uiState).isPlaying && !controllerStarted.get()) {
        // 控制器已释放时，按保存的位置重新启动播放。
        logger.d(TAG, "action.play.restartAfterRelease positionMs=${pendingPositionMs(positionMs)}")
        startPlaybackIfReady(model,logger,controllerStarted,startPlaybackCallback,viewStarted,routeVisible,previewView,previewGeneration,renderTarget,recreatePending,resumePending,startJob,positionMs,releaseJob,true,"action.play.restartAfterRelease",playbackConfigAt(model, pendingPositionMs(positionMs)))
        if (showFeedback) {
            // After a restart the feedback always shows the play state.
            showPlayPauseFeedback(scope, feedbackJob, feedbackVisible, feedbackShowsPlay, true)
        }
    } else {
        // The feedback icon is chosen from isPlaying read after togglePlayPause returns.
        model.togglePlayPause()
        if (showFeedback) {
            showPlayPauseFeedback(scope, feedbackJob, feedbackVisible, feedbackShowsPlay, !playbackUiState(uiState).isPlaying)
        }
    }
}

/**
 * In fullscreen the up action only leaves fullscreen; onBack runs only when not fullscreen.
 */
internal fun navigateUpOrExitFullscreen(
    onBack: () -> Unit,
    fullscreen: MutableState<Boolean>,
    controller: PlaybackFullscreenOrientationController,
) {
    if (isFullscreen(fullscreen)) {
        requestExitFullscreen(controller)
    } else {
        onBack()
    }
}

/**
 * Play/pause button path: the same toggle as the center tap, but with no on-screen feedback.
 */
internal fun onPlayPauseClicked(
    logger: Logger,
    controllerStarted: AtomicBoolean,
    model: DeviceFilePlaybackViewModel,
    uiState: State<DeviceFilePlaybackUiState>,
    releaseJob: MutableState<Job?>,
    awaitingResumeFrame: MutableState<Boolean>,
    pauseGuardUntilMs: MutableLongState,
    positionMs: MutableLongState,
    startPlaybackCallback: (PlaybackFileConfig, Boolean) -> Unit,
    viewStarted: MutableState<Boolean>,
    routeVisible: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    previewGeneration: MutableIntState,
    renderTarget: MutableState<YuvRenderTarget?>,
    recreatePending: MutableState<Boolean>,
    resumePending: MutableState<Boolean>,
    startJob: MutableState<Job?>,
    scope: CoroutineScope,
    feedbackJob: MutableState<Job?>,
    feedbackVisible: MutableState<Boolean>,
    feedbackShowsPlay: MutableState<Boolean>,
) {
    // Passes false for showFeedback.
    handlePlayToggle(logger,controllerStarted,model,uiState,releaseJob,awaitingResumeFrame,pauseGuardUntilMs,positionMs,startPlaybackCallback,viewStarted,routeVisible,previewView,previewGeneration,renderTarget,recreatePending,resumePending,startJob,scope,feedbackJob,feedbackVisible,feedbackShowsPlay,false)
}

/**
 * Center-overlay tap path: the same toggle, with play/pause feedback shown.
 */
internal fun onCenterPlaybackTapped(
    logger: Logger,
    controllerStarted: AtomicBoolean,
    model: DeviceFilePlaybackViewModel,
    uiState: State<DeviceFilePlaybackUiState>,
    releaseJob: MutableState<Job?>,
    awaitingResumeFrame: MutableState<Boolean>,
    pauseGuardUntilMs: MutableLongState,
    positionMs: MutableLongState,
    startPlaybackCallback: (PlaybackFileConfig, Boolean) -> Unit,
    viewStarted: MutableState<Boolean>,
    routeVisible: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    previewGeneration: MutableIntState,
    renderTarget: MutableState<YuvRenderTarget?>,
    recreatePending: MutableState<Boolean>,
    resumePending: MutableState<Boolean>,
    startJob: MutableState<Job?>,
    scope: CoroutineScope,
    feedbackJob: MutableState<Job?>,
    feedbackVisible: MutableState<Boolean>,
    feedbackShowsPlay: MutableState<Boolean>,
) {
    // Passes true for showFeedback.
    handlePlayToggle(logger,controllerStarted,model,uiState,releaseJob,awaitingResumeFrame,pauseGuardUntilMs,positionMs,startPlaybackCallback,viewStarted,routeVisible,previewView,previewGeneration,renderTarget,recreatePending,resumePending,startJob,scope,feedbackJob,feedbackVisible,feedbackShowsPlay,true)
}

/**
 * Flips fullscreen through the orientation controller; the fullscreen state itself is not written
 * here.
 */
internal fun toggleFullscreen(
    fullscreen: MutableState<Boolean>,
    controller: PlaybackFullscreenOrientationController,
) {
    if (isFullscreen(fullscreen)) {
        requestExitFullscreen(controller)
    } else {
        requestEnterFullscreen(controller)
    }
}

/**
 * System back is consumed in priority order: an open dialog first, then leaving fullscreen, and
 * only then the route's onBack.
 */
internal fun handleSystemBack(
    activity: MainActivity,
    onBack: () -> Unit,
    fullscreen: MutableState<Boolean>,
    controller: PlaybackFullscreenOrientationController,
) {
    // 有对话框时由对话框先处理返回键。
    if (consumeDialogBackIfNeeded(activity)) {
        return
    }
    if (isFullscreen(fullscreen)) {
        requestExitFullscreen(controller)
    } else {
        onBack()
    }
}

/**
 * These small accessors read the holder's current value, so each call sees the latest state rather
 * than a captured snapshot.
 */
private fun playbackUiState(state: State<DeviceFilePlaybackUiState>): DeviceFilePlaybackUiState = state.value

private fun playbackFileConfig(state: State<PlaybackFileConfig?>): PlaybackFileConfig? = state.value

/**
 * These setters write straight into their holders; internal ones are shared across the package,
 * while private ones are used only within this file.
 */
internal fun setPreviewView(state: MutableState<DisplayManagerView?>, view: DisplayManagerView?) {
    state.value = view
}

private fun setRenderTarget(state: MutableState<YuvRenderTarget?>, target: YuvRenderTarget?) {
    state.value = target
}

/**
 * Writes intValue so the primitive int state holder is used without boxing.
 */
private fun setPreviewGeneration(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPendingConfig(state: MutableState<PlaybackFileConfig?>, config: PlaybackFileConfig?) {
    state.value = config
}

private fun setPendingPositionMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setDialogHandle(state: MutableState<AppDialogHandle?>, handle: AppDialogHandle?) {
    state.value = handle
}

private fun setStartJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

internal fun setBackgroundReleaseJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun setResumeWatchdogJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun setFullscreenEntrySource(state: MutableState<FullscreenEntrySource>, source: FullscreenEntrySource) {
    state.value = source
}

private fun setReleaseJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun setPlayPauseFeedbackJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun setFeedbackHideJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

/**
 * Holds an elapsedRealtime deadline; 0 disables the guard in handlePlayToggle.
 */
private fun setPauseGuardUntilMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setProgressJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

/**
 * Registers only a dispose action: if the screen leaves composition while still fullscreen, exit
 * is requested so the orientation controller does not stay in fullscreen.
 */
private fun DisposableEffectScope.fullscreenOrientationEffect(
    controller: PlaybackFullscreenOrientationController,
    fullscreen: MutableState<Boolean>,
): DisposableEffectResult = onDispose {
    if (isFullscreen(fullscreen)) {
        requestExitFullscreen(controller)
    }
}
