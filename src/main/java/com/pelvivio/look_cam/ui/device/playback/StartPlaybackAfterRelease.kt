/*
 * Starts a playback session for one start generation once any previous release has finished. It
 * suspends on the release job and checks a shared generation counter that newer starts are
 * compared against, so a request that became outdated while waiting does nothing. If the request
 * is still current, it hands the controller a callback that shares this route's state holders. It
 * checks the generation again after the controller call returns, and may pause at once depending
 * on whether the view has started.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.navigation.DeviceFilePlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ui.device.toAppResult

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job

/**
 * 等待上一次播放会话释放完成后再启动新回放会话；
 * 若启动代次已过期，则跳过本次启动。
 */
internal suspend fun startPlaybackAfterRelease(
    pendingRelease: Job?,
    playbackStartGeneration: AtomicInteger,
    startGeneration: Int,
    logger: Logger,
    playbackControllerStarted: AtomicBoolean,
    vm: DeviceFilePlaybackViewModel,
    config: PlaybackFileConfig,
    playbackTarget: YuvRenderTarget,
    effectiveAllowWarmSessionReuse: Boolean,
    viewStartedFlag: AtomicBoolean,
    thumbnailCandidate: AtomicReference<ViewedThumbnailFrame?>,
    route: DeviceFilePlaybackRoute,
    activity: MainActivity,
    playbackResumeWatchdogJob: MutableState<Job?>,
    awaitingResumeFrame: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    initialPlaybackAutoRetryEligible: MutableState<Boolean>,
    context: Context,
    startPlayback: (PlaybackFileConfig, Boolean) -> Unit,
    initialPlaybackAutoRetryConsumed: MutableState<Boolean>,
    lastPlaybackPositionMs: MutableLongState,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    backgroundReleaseJob: MutableState<Job?>,
    releaseJob: MutableState<Job?>,
    startJob: MutableState<Job?>,
    backgroundPauseJob: MutableState<Job?>,
    startedConfig: MutableState<PlaybackFileConfig?>,
    backgroundPauseRunning: MutableState<Boolean>,
    showPlaybackEndedDialog: () -> Unit,
) {
    // A null job means there is nothing to wait for. join returns once the job finishes or is
    // cancelled, and it suspends the caller instead of blocking the thread.
    pendingRelease?.join()
    // Checked after the suspension because a newer start may have changed the counter while this
    // call waited. For example, startGeneration 3 with the counter now at 4 is skipped, and
    // playbackControllerStarted is left untouched.
    if (playbackStartGeneration.get() != startGeneration) {
        logger.d(
            "DeviceFilePlaybackRouteEntry",
            "playback.start.skip generation=$startGeneration reason=stale",
        )
        return
    }
    // Set only for a current generation and before the controller call; the same AtomicBoolean is
    // handed to the callback below, so both see one flag.
    playbackControllerStarted.set(true)
    logger.d(
        "DeviceFilePlaybackRouteEntry",
        "playback.start.begin generation=$startGeneration thread=${Thread.currentThread().name}",
    )
    // The state holders are passed by reference, so writes the callback makes to them are seen by
    // every other holder of the same MutableState, Job or atomic objects.
    vm.playbackController.startPlayback(
        config,
        playbackTarget,
        effectiveAllowWarmSessionReuse,
        PlaybackStartCallback(
            vm = vm,
            logger = logger,
            startGeneration = startGeneration,
            thumbnailCandidate = thumbnailCandidate,
            route = route,
            activity = activity,
            playbackResumeWatchdogJob = playbackResumeWatchdogJob,
            awaitingResumeFrame = awaitingResumeFrame,
            backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
            currentStartAllowsAutoRetry = currentStartAllowsAutoRetry,
            initialPlaybackAutoRetryEligible = initialPlaybackAutoRetryEligible,
            playbackStartGeneration = playbackStartGeneration,
            playbackControllerStarted = playbackControllerStarted,
            context = context,
            startPlayback = startPlayback,
            initialPlaybackAutoRetryConsumed = initialPlaybackAutoRetryConsumed,
            lastPlaybackPositionMs = lastPlaybackPositionMs,
            forceFreshSessionOnNextStart = forceFreshSessionOnNextStart,
            backgroundReleaseJob = backgroundReleaseJob,
            releaseJob = releaseJob,
            startJob = startJob,
            backgroundPauseJob = backgroundPauseJob,
            startedConfig = startedConfig,
            backgroundPauseRunning = backgroundPauseRunning,
            showPlaybackEndedDialog = showPlaybackEndedDialog,
        ),
    )
    logger.d("DeviceFilePlaybackRouteEntry", "playback.start.invoke.complete generation=$startGeneration")
    // Re-checked because the generation can change during startPlayback. If it still matches,
    // playback pauses when the view has not started (flag false) or when shouldResumeOnStart is
    // true; with the flag true and shouldResumeOnStart false, playback keeps running.
    if (
        playbackStartGeneration.get() == startGeneration &&
        (
            !viewStartedFlag.get() ||
                vm.uiState.value.shouldResumeOnStart
            )
    ) {
        logger.d(
            "DeviceFilePlaybackRouteEntry",
            "playback.start.pauseImmediately generation=$startGeneration flag=${viewStartedFlag.get()} shouldResume=${vm.uiState.value.shouldResumeOnStart}",
        )
        // The converted result is discarded, so a failed pause is not acted on here.
        vm.playbackController.pausePlayback().toAppResult()
    }
}
