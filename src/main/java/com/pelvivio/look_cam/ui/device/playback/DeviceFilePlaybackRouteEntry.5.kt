/*
 * Starts, resumes and recovers playback of one device file, working on shared Compose state
 * holders and atomic flags that the calling screen owns. startPlaybackSession records the
 * requested config, increments the generation counter and launches an IO coroutine that waits on
 * any prior release before starting. On return to the foreground, restartAfterBackgroundIfNeeded
 * either resumes the existing session or restarts from the saved position. When it resumes, it
 * arms a 2.5 s watchdog that compares frame counts and asks for a fresh restart if no new frame
 * arrived. handlePlaybackStartFailure shows a single non-cancelable replay/back dialog whose
 * replay starts the last config again from position 0.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceFilePlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import com.pelvivio.look_cam.ui.dialog.MessageDialogRequest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun armPlaybackResumeWatchdog(
    scope: CoroutineScope,
    playbackResumeWatchdogJob: MutableState<Job?>,
    renderedFrameCount: AtomicLong,
    backgroundPauseRunning: MutableState<Boolean>,
    viewStarted: MutableState<Boolean>,
    windowFocused: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    awaitingResumeFrame: MutableState<Boolean>,
    logger: Logger,
    startPlayback: (PlaybackFileConfig, Boolean) -> Unit,
    lastPlaybackPositionMs: MutableLongState,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    model: DeviceFilePlaybackViewModel,
    expectedRenderedCount: Long,
) {
    // Cancels any earlier watchdog first, so at most one timeout per resume is pending in the
    // shared job slot.
    cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
    setPlaybackResumeWatchdogJob(
        playbackResumeWatchdogJob,
        scope.launch {
            // 等待恢复后的新帧；仍在前台且超时未收到新帧时，安排一次全新重启。
            delay(2_500)
            // Clears the slot once the delay ends, so the job slot no longer refers to this job
            // while the checks below run.
            setPlaybackResumeWatchdogJob(playbackResumeWatchdogJob, null)
            // A background pause that began during the wait takes priority, so the watchdog gives
            // up instead of restarting.
            if (isBackgroundPauseRunning(backgroundPauseRunning)) return@launch
            if (!isViewStarted(viewStarted) ||
                !isWindowFocused(windowFocused) ||
                !isSurfaceReady(surfaceReady) ||
                !isGlViewResumed(glViewResumed)
                ) {
                return@launch
            }
            // Anything that sets awaitingResumeFrame back to false during the 2.5 s disarms the
            // restart here.
            if (!isAwaitingResumeFrame(awaitingResumeFrame)) return@launch
            // The counter was read before the resume. For example, with 120 frames expected, a
            // count of 121 means a new frame arrived and nothing happens, while a count still at
            // 120 falls through to a fresh restart tagged background.resume.timeout.
            if (renderedFrameCount.get() > expectedRenderedCount) return@launch
            schedulePlaybackResumeFreshRestart(
                logger = logger,
                startPlayback = startPlayback,
                lastPlaybackPositionMs = lastPlaybackPositionMs,
                playbackResumeWatchdogJob = playbackResumeWatchdogJob,
                awaitingResumeFrame = awaitingResumeFrame,
                backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
                forceFreshSessionOnNextStart = forceFreshSessionOnNextStart,
                model = model,
                reason = "background.resume.timeout",
            )
        },
    )
}

/**
 * 回到前台时检查是否需要恢复现有会话或从最后位置重新启动播放。
 */
internal fun restartAfterBackgroundIfNeeded(
    logger: Logger,
    renderedFrameCount: AtomicLong,
    started: AtomicBoolean,
    model: DeviceFilePlaybackViewModel,
    startPlayback: (PlaybackFileConfig, Boolean) -> Unit,
    viewStarted: MutableState<Boolean>,
    windowFocused: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    backgroundPauseRunning: MutableState<Boolean>,
    lastPlaybackPositionMs: MutableLongState,
    awaitingResumeFrame: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    scope: CoroutineScope,
    playbackResumeWatchdogJob: MutableState<Job?>,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    uiState: DeviceFilePlaybackUiState,
) {
    // Logs every gate input before any decision, so a skipped restart can be explained from the
    // log alone.
    logger.d(
        tag = "DeviceFilePlaybackRouteEntry",
        message = "foreground.restart.check viewStarted=${isViewStarted(viewStarted)} " +
            "windowFocused=${isWindowFocused(windowFocused)} " +
            "surfaceReady=${isSurfaceReady(surfaceReady)} glViewResumed=${isGlViewResumed(glViewResumed)} " +
            "shouldResume=${uiState.shouldResumeOnStart} shouldResumeWhenStarted=${uiState.shouldResumeWhenStarted} " +
            "backgroundPauseRunning=${isBackgroundPauseRunning(backgroundPauseRunning)} " +
            "actionRunning=${uiState.isPlaybackActionRunning} isPlaying=${uiState.isPlaying} " +
            "isLoading=${uiState.isLoading} isError=${uiState.isError} positionMs=${playbackPosition(lastPlaybackPositionMs)}",
    )
    // Resumes only when the view is visible, focused and has a ready, resumed GL surface, and the
    // UI state asks to resume while nothing is playing, loading, failed or already running an
    // action.
    if (!isViewStarted(viewStarted) ||
        !isWindowFocused(windowFocused) ||
        !isSurfaceReady(surfaceReady) ||
        !isGlViewResumed(glViewResumed) ||
        !uiState.shouldResumeOnStart ||
        !uiState.shouldResumeWhenStarted ||
        uiState.isPlaybackActionRunning ||
        uiState.isPlaying ||
        uiState.isLoading ||
        uiState.isError
    ) {
        return
    }
    // Deferred rather than run while a background pause is still in progress, so a resume never
    // overlaps that pause.
    if (isBackgroundPauseRunning(backgroundPauseRunning)) {
        logger.d(
            tag = "DeviceFilePlaybackRouteEntry",
            message = "foreground.restart.defer reason=backgroundPauseRunning",
        )
        return
    }
    // Snapshot taken before resuming, so that only frames rendered after this point count as proof
    // that the resume worked.
    val expectedRenderedCount = renderedFrameCount.get()
    if (started.get()) {
        // 恢复现有会话，并由 watchdog 检查之后是否有新帧到达。
        logger.d(tag = "DeviceFilePlaybackRouteEntry", message = "foreground.resumeExisting.invoke")
        // Marks that a post-resume frame is expected, which the watchdog checks before restarting.
        setAwaitingResumeFrame(awaitingResumeFrame, true)
        // Resets the pause-guard deadline to 0L before asking the model to resume.
        setBackgroundResumePauseGuard(backgroundResumePauseGuardUntilElapsedMs, 0L)
        model.resumeAfterBackground()
        armPlaybackResumeWatchdog(
            scope = scope,
            playbackResumeWatchdogJob = playbackResumeWatchdogJob,
            renderedFrameCount = renderedFrameCount,
            backgroundPauseRunning = backgroundPauseRunning,
            viewStarted = viewStarted,
            windowFocused = windowFocused,
            surfaceReady = surfaceReady,
            glViewResumed = glViewResumed,
            awaitingResumeFrame = awaitingResumeFrame,
            logger = logger,
            startPlayback = startPlayback,
            lastPlaybackPositionMs = lastPlaybackPositionMs,
            backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
            forceFreshSessionOnNextStart = forceFreshSessionOnNextStart,
            model = model,
            expectedRenderedCount = expectedRenderedCount,
        )
    } else {
        // 没有可复用的会话时，用保存的最后位置重新启动播放。
        val config = playbackConfigAt(model, playbackPosition(lastPlaybackPositionMs))
            ?: run {
                // Without a config for the saved position there is nothing to start, so the
                // foreground check ends here with a warning.
                logger.w(tag = "DeviceFilePlaybackRouteEntry", message = "foreground.restart.skip reason=noConfig")
                return
            }
        // The true argument forces a restart even if the config equals the last one.
        logger.d(
            tag = "DeviceFilePlaybackRouteEntry",
            message = "foreground.restart.invoke positionMs=${playbackPosition(lastPlaybackPositionMs)}",
        )
        startPlayback(config, true)
    }
}

/** 文件播放结束时弹出 replay / back 二选一对话框 */
internal fun handlePlaybackStartFailure(
    resources: Resources,
    onDismiss: () -> Unit,
    endDialogShown: MutableState<Boolean>,
    endDialogHandle: MutableState<AppDialogHandle?>,
    lastConfig: MutableState<PlaybackFileConfig?>,
    startPlayback: (PlaybackFileConfig, Boolean) -> Unit,
) {
    // The shown flag keeps repeated calls from stacking dialogs. In this code the flag is cleared
    // only by the replay action or by a new session start.
    if (isEndDialogShown(endDialogShown)) return
    setEndDialogShown(endDialogShown, true)
    // Any handle still held is dismissed before the new dialog's handle replaces it.
    currentEndDialog(endDialogHandle)?.dismiss()
    setCurrentEndDialog(
        endDialogHandle,
        ServiceLocator.dialogService.showMessage(
            MessageDialogRequest(
                title = resources.getString(R.string.playback_end_dialog_title),
                message = resources.getString(R.string.playback_end_dialog_message),
                confirmText = resources.getString(R.string.playback_end_action_replay),
                cancelText = resources.getString(R.string.playback_end_action_back),
                onConfirm = {
                    setEndDialogShown(endDialogShown, false)
                    currentConfig(lastConfig)?.let { config ->
                        startPlayback(config.copy(startPos = 0L), true)
                    }
                },
                onDismiss = onDismiss,
                cancelable = false,
            ),
        ),
    )
}

/**
 * 启动（或强制重启）文件播放会话。
 */
internal fun startPlaybackSession(
    started: AtomicBoolean,
    logger: Logger,
    generation: AtomicInteger,
    pendingStartRequest: AtomicReference<PlaybackFileConfig?>,
    startInFlight: AtomicBoolean,
    model: DeviceFilePlaybackViewModel,
    activity: MainActivity,
    lastConfig: MutableState<PlaybackFileConfig?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    pendingRenderReset: MutableState<Boolean>,
    startedBefore: MutableState<Boolean>,
    restartFlag: MutableState<Boolean>,
    freshStartPending: MutableState<Boolean>,
    pendingStartJob: MutableState<Job?>,
    releaseJob: MutableState<Job?>,
    endDialogShown: MutableState<Boolean>,
    endDialogHandle: MutableState<AppDialogHandle?>,
    route: DeviceFilePlaybackRoute,
    thumbnailSaved: AtomicBoolean,
    streamJob: MutableState<Job?>,
    awaitingFirstFrame: MutableState<Boolean>,
    startPositionMs: MutableLongState,
    context: Context,
    startPlayback: (PlaybackFileConfig, Boolean) -> Unit,
    positionMs: MutableLongState,
    pendingResumeJob: MutableState<Job?>,
    scheduledJob: MutableState<Job?>,
    pauseFlag: MutableState<Boolean>,
    showPlaybackEndedDialog: () -> Unit,
    config: PlaybackFileConfig,
    forceRestart: Boolean,
) {
    // Does nothing until the started flag is set.
    if (!started.get()) {
        logger.d(tag = "DeviceFilePlaybackRouteEntry", message = "playback.start.skip reason=notStarted")
        return
    }
    // 配置未变且非强制重启时，忽略重复 start。
    if (!forceRestart && currentConfig(lastConfig) == config) {
        logger.d(
            tag = "DeviceFilePlaybackRouteEntry",
            message = "playback.start.skip reason=sameConfig forceRestart=$forceRestart",
        )
        return
    }
    // Bails out before any state changes, so a call made without a render target leaves lastConfig
    // untouched and can be retried.
    if (currentRenderTarget(renderTarget) == null) {
        logger.d(tag = "DeviceFilePlaybackRouteEntry", message = "playback.start.skip reason=noRenderTarget")
        return
    }
    // 记录本次播放配置。
    setCurrentConfig(lastConfig, config)
    // Warm session reuse is allowed unless the fresh-session flag was set, and clearing that flag
    // here makes it apply to one start only.
    val requestedRenderReset = isPendingRenderReset(pendingRenderReset).not()
    setPendingRenderReset(pendingRenderReset, false)
    // 非强制重启、之前已启动且当前不在重启中时置位。
    setFreshStartPending(
        freshStartPending,
        !forceRestart && hasStarted(startedBefore) && isRestarting(restartFlag).not(),
    )
    // 每次 start 都自增 generation，用于区分当前播放与已作废的播放。
    val playbackGeneration = generation.incrementAndGet()
    // Each generation captures its own first frame as the thumbnail candidate.
    val viewedFrame = AtomicReference<ViewedThumbnailFrame?>(null)
    // Ensures at most one frame per generation is copied as the thumbnail candidate.
    val frameSaved = AtomicBoolean(false)
    // Used only for the log line below, to show whether this start overlaps an earlier start or a
    // release.
    val hasPendingStart = currentPendingStart(pendingStartJob)?.let { it.isActive } == true || startInFlight.get()
    val hasReleaseJob = currentReleaseJob(releaseJob)?.let { it.isActive } == true
    logger.d(
        tag = "DeviceFilePlaybackRouteEntry",
        message = "playback.start.schedule generation=$playbackGeneration forceRestart=$forceRestart pendingStartActive=$hasPendingStart releaseActive=$hasReleaseJob",
    )
    // The previous start job is cancelled, so its finally block still resets startInFlight and
    // clears its pending request.
    currentPendingStart(pendingStartJob)?.cancel()
    setEndDialogShown(endDialogShown, false)
    currentEndDialog(endDialogHandle)?.dismiss()
    setCurrentEndDialog(endDialogHandle, null)
    // The model is told a connection is starting before the background work is launched.
    model.onPlaybackConnecting()
    ServiceLocator.logger.d(
        tag = "DeviceFilePlaybackRouteEntry",
        message = "startPlayback: id=${config.virtualDeviceId} remotePathLen=${config.remotePath.length} forceRestart=$forceRestart",
    )
    // Captured before launching, so the new start can wait on the release that was active when
    // this call was made.
    val previousRelease = currentReleaseJob(releaseJob)
    // Local non-null copy that the frame lambda below renders into.
    val target = currentRenderTarget(renderTarget) ?: return
    // The newest request is the one a start still running hands over to.
    pendingStartRequest.set(config)
    // Runs on the IO dispatcher inside the activity's lifecycle scope, so it is cancelled along
    // with that scope.
    setPendingStart(pendingStartJob, activity.lifecycleScope.launch(Dispatchers.IO) {
        startInFlight.set(true)
        try {
            // Every frame of this start passes through the wrapping target below, which may record
            // a thumbnail and then always renders it.
            startPlaybackAfterRelease(
                pendingRelease = previousRelease,
                playbackStartGeneration = generation,
                startGeneration = playbackGeneration,
                logger = logger,
                playbackControllerStarted = thumbnailSaved,
                vm = model,
                config = config,
                playbackTarget = YuvRenderTarget { yuv, width, height ->
                    // 当前播放的第一帧缓存为已看缩略图（尚无缩略图时）。
                    if (
                        generation.get() == playbackGeneration &&
                        route.viewedThumbnailKey.isNotBlank() &&
                        frameSaved.compareAndSet(false, true) &&
                        ServiceLocator.viewedMediaThumbnailStore.thumbnailFile(route.viewedThumbnailKey) == null
                    ) {
                        // The frame qualifies only if it belongs to the current generation, the
                        // route has a thumbnail key and the store holds no thumbnail for that key
                        // yet. copyOf keeps a private copy of the bytes instead of holding the
                        // caller's array.
                        viewedFrame.set(
                            ViewedThumbnailFrame(
                                yuv420p = yuv.copyOf(),
                                width = width,
                                height = height,
                            ),
                        )
                    }
                    // Rendering happens for every frame, whether or not it was kept as the
                    // thumbnail.
                    target.renderYuv420p(yuv, width, height)
                },
                effectiveAllowWarmSessionReuse = requestedRenderReset,
                viewStartedFlag = started,
                thumbnailCandidate = viewedFrame,
                route = route,
                activity = activity,
                playbackResumeWatchdogJob = streamJob,
                awaitingResumeFrame = awaitingFirstFrame,
                backgroundResumePauseGuardUntilElapsedMs = startPositionMs,
                currentStartAllowsAutoRetry = freshStartPending,
                initialPlaybackAutoRetryEligible = startedBefore,
                context = context,
                startPlayback = startPlayback,
                initialPlaybackAutoRetryConsumed = restartFlag,
                lastPlaybackPositionMs = positionMs,
                forceFreshSessionOnNextStart = pendingRenderReset,
                backgroundReleaseJob = pendingResumeJob,
                releaseJob = releaseJob,
                startJob = pendingStartJob,
                backgroundPauseJob = scheduledJob,
                startedConfig = lastConfig,
                backgroundPauseRunning = pauseFlag,
                showPlaybackEndedDialog = showPlaybackEndedDialog,
            )
        } finally {
            // Runs on success, failure or cancellation, so the in-flight flag cannot stay true
            // after this job ends.
            startInFlight.set(false)
            // AtomicReference compares by identity, so this clears the slot only if it still holds
            // this call's config object. A newer request stored by a later call stays in place.
            pendingStartRequest.compareAndSet(config, null)
        }
    })
}
