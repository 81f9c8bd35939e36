package com.pelvivio.look_cam.ui.cloud.player

import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.SystemClock
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/**
 * Toggles play/pause for one of two paths. Encrypted streams go through playbackController and are
 * tracked by isEncryptedPlaying. Plain streams go through the bound VideoView. Nothing happens
 * while the guard is inactive or the player is not ready.
 */
private fun togglePlayback(
    guard: CloudVideoPlayerRouteRunGuard,
    isEncryptedStream: Boolean,
    playbackController: CloudEncryptedPlaybackController,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    isPlayerReady: MutableState<Boolean>,
    isBackgroundResumeInFlight: MutableState<Boolean>,
    isEncryptedPlaying: MutableState<Boolean>,
    resumePauseGuardUntilElapsedRealtime: MutableLongState,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    isTransitioning: MutableState<Boolean>,
    autoHideJob: MutableState<Job?>,
    areControlsVisible: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    scope: CoroutineScope,
    transientFeedbackJob: MutableState<Job?>,
    transientFeedbackPlaying: MutableState<Boolean>,
    transientFeedbackPressed: MutableState<Boolean>,
    isPlaybackCompleted: MutableState<Boolean>,
    sources: List<String>,
    sourceUris: List<Uri>,
    currentIndex: MutableIntState,
    currentStart: MutableIntState,
    sourceLoadJob: MutableState<Job?>,
    encryptedResumeRecoveryAttempts: MutableIntState,
    encryptedResumeRecoveryIndex: MutableIntState,
    durationsMs: List<Long>,
    route: CloudVideoPlayerRoute,
    totalDurationMsState: MutableState<List<Long>>,
    playbackLogTag: String,
    isSeekInProgress: MutableState<Boolean>,
    isCompletionDialogVisible: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    restartEncryptedPlayback: Ref.ObjectRef<() -> Unit>,
    progressJob: MutableState<Job?>,
    showFeedback: Boolean,
) {
    if (!guard.isActive() || !isPlayerReady.value) return
    if (isEncryptedStream) {
        // While a post-background resume is in flight, both pause and play taps are dropped so
        // they cannot race that resume.
        if (isBackgroundResumeInFlight.value) {
            ServiceLocator.logger.d(
                "CloudVideoPlayerRoute",
                "play.toggle.skip reason=background_resume_in_flight",
            )
            return
        }
        // For encrypted streams the playing state comes from isEncryptedPlaying, not from
        // VideoView.isPlaying.
        val shouldPause = isEncryptedPlaying.value
        if (shouldPause) {
            // Pause taps are ignored until the post-background resume guard expires.
            val now = SystemClock.elapsedRealtime()
            val guardUntil = resumePauseGuardUntilElapsedRealtime.longValue
            // elapsedRealtime counts up from boot, so a guard value of 0 never blocks a pause.
            if (now < guardUntil) {
                ServiceLocator.logger.d(
                    "CloudVideoPlayerRoute",
                    "play.toggle.skip reason=background_resume_pause_guard until=$guardUntil",
                )
                return
            }
            // The watchdog was scheduled with restartEncryptedPlayback. It is cancelled first so a
            // pending resume timeout cannot restart playback after the user paused.
            cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
            playbackController.pause()
            // A manual pause ends any background-resume state, so the in-flight flag and the pause
            // guard are both cleared.
            isBackgroundResumeInFlight.value = false
            resumePauseGuardUntilElapsedRealtime.longValue = 0L
            isEncryptedPlaying.value = false
            isTransitioning.value = false
            // Auto-hide is cancelled before showing the controls, so they stay pinned visible
            // while paused.
            cancelAutoHideControls(autoHideJob)
            setControlsVisible(areControlsVisible, screenState, true)
            renderPlayState(isEncryptedStream, isPlayerReady, screenState, false)
            if (showFeedback) {
                showPlayPauseFeedback(scope, transientFeedbackJob, transientFeedbackPlaying, transientFeedbackPressed, false)
            }
        } else {
            // After completion a play tap restarts from a reset state instead of resuming.
            // startPlayback must already be set, or the !! throws.
            if (isPlaybackCompleted.value) {
                resetPlaybackState(
                    isEncryptedStream,
                    sources,
                    sourceUris,
                    encryptedResumeWatchdogJob,
                    isPlayerReady,
                    currentIndex,
                    currentStart,
                    isEncryptedPlaying,
                    isBackgroundResumeInFlight,
                    resumePauseGuardUntilElapsedRealtime,
                    isTransitioning,
                    isPlaybackCompleted,
                    sourceLoadJob,
                    encryptedResumeRecoveryAttempts,
                    encryptedResumeRecoveryIndex,
                    durationsMs,
                    route,
                    totalDurationMsState,
                    playbackLogTag,
                    screenState,
                )
                startPlayback.element!!.invoke(false)
                return
            }
            // Resume clears the background-resume state in the same way as pause, then arms
            // auto-hide and a "manual.resume.timeout" watchdog.
            playbackController.resume()
            isBackgroundResumeInFlight.value = false
            resumePauseGuardUntilElapsedRealtime.longValue = 0L
            isEncryptedPlaying.value = true
            isTransitioning.value = false
            setControlsVisible(areControlsVisible, screenState, true)
            renderPlayState(isEncryptedStream, isPlayerReady, screenState, true)
            scheduleAutoHideControls(
                scope,
                autoHideJob,
                isSeekInProgress,
                isPlayerReady,
                isCompletionDialogVisible,
                isPlaybackCompleted,
                isEncryptedStream,
                isEncryptedPlaying,
                videoView,
                areControlsVisible,
                screenState,
            )
            scheduleEncryptedResumeWatchdog(
                isEncryptedStream,
                guard,
                scope,
                encryptedResumeRecoveryAttempts,
                encryptedResumeRecoveryIndex,
                encryptedResumeWatchdogJob,
                restartEncryptedPlayback,
                isPlaybackCompleted,
                screenState,
                "manual.resume.timeout",
            )
            if (showFeedback) {
                showPlayPauseFeedback(scope, transientFeedbackJob, transientFeedbackPlaying, transientFeedbackPressed, true)
            }
        }
        return
    }
    // With no bound VideoView the plain path does nothing.
    val activeVideoView = videoView.value ?: return
    if (activeVideoView.isPlaying) {
        // The position is saved before pausing. The prepared listener seeks to currentStart when
        // it is above 0, so a re-prepare continues from here.
        currentStart.intValue = activeVideoView.currentPosition
        activeVideoView.pause()
        isTransitioning.value = false
        cancelAutoHideControls(autoHideJob)
        setControlsVisible(areControlsVisible, screenState, true)
        renderPlayState(isEncryptedStream, isPlayerReady, screenState, false)
        // The progress ticker runs only while playing. It is restarted on the play branch below.
        cancelProgressTicker(progressJob)
        if (showFeedback) {
            showPlayPauseFeedback(scope, transientFeedbackJob, transientFeedbackPlaying, transientFeedbackPressed, false)
        }
        return
    }
    // This is checked only when the view is not playing, so a completed plain stream restarts from
    // a reset state instead of calling start().
    if (isPlaybackCompleted.value) {
        resetPlaybackState(
            isEncryptedStream,
            sources,
            sourceUris,
            encryptedResumeWatchdogJob,
            isPlayerReady,
            currentIndex,
            currentStart,
            isEncryptedPlaying,
            isBackgroundResumeInFlight,
            resumePauseGuardUntilElapsedRealtime,
            isTransitioning,
            isPlaybackCompleted,
            sourceLoadJob,
            encryptedResumeRecoveryAttempts,
            encryptedResumeRecoveryIndex,
            durationsMs,
            route,
            totalDurationMsState,
            playbackLogTag,
            screenState,
        )
        startPlayback.element!!.invoke(false)
        return
    }
    activeVideoView.start()
    isTransitioning.value = false
    setControlsVisible(areControlsVisible, screenState, true)
    renderPlayState(isEncryptedStream, isPlayerReady, screenState, true)
    startProgressTicker(scope, progressJob, sourceUris, isPlayerReady, isCompletionDialogVisible, videoView, totalDurationMsState, currentIndex, screenState)
    scheduleAutoHideControls(
        scope,
        autoHideJob,
        isSeekInProgress,
        isPlayerReady,
        isCompletionDialogVisible,
        isPlaybackCompleted,
        isEncryptedStream,
        isEncryptedPlaying,
        videoView,
        areControlsVisible,
        screenState,
    )
    if (showFeedback) {
        showPlayPauseFeedback(scope, transientFeedbackJob, transientFeedbackPlaying, transientFeedbackPressed, true)
    }
}

/**
 * In fullscreen, with no error or loading state shown, a tap flips control visibility. In every
 * other case a tap can only show the controls.
 */
private fun toggleControlsVisibility(
    isPlayerReady: MutableState<Boolean>,
    isFullscreen: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    areControlsVisible: MutableState<Boolean>,
) {
    if (!isPlayerReady.value) return
    if (isFullscreen.value && !screenState.value.isError && !screenState.value.isLoading) {
        setControlsVisible(areControlsVisible, screenState, !areControlsVisible.value)
    } else {
        setControlsVisible(areControlsVisible, screenState, true)
    }
}

/**
 * Handles only ON_RESUME and ON_PAUSE. Other lifecycle events are ignored.
 */
internal fun onLifecycleEvent(
    syncFullscreenForOrientation: Ref.ObjectRef<(Int) -> Unit>,
    configuration: Configuration,
    isEncryptedStream: Boolean,
    isActivityResumed: MutableState<Boolean>,
    pausedForBackground: MutableState<Boolean>,
    isPlayerReady: MutableState<Boolean>,
    isPlaybackCompleted: MutableState<Boolean>,
    resumeAfterPreviewRecreate: MutableState<Boolean>,
    previewHostGeneration: MutableIntState,
    isPreviewHostAttached: MutableState<Boolean>,
    isPreviewSurfaceValid: MutableState<Boolean>,
    isPreviewHostResumed: MutableState<Boolean>,
    isPreviewHostReady: MutableState<Boolean>,
    guard: CloudVideoPlayerRouteRunGuard,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    hasPendingPlaybackStart: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    playbackController: CloudEncryptedPlaybackController,
    restartEncryptedPlayback: Ref.ObjectRef<() -> Unit>,
    isEncryptedPlaying: MutableState<Boolean>,
    isBackgroundResumeInFlight: MutableState<Boolean>,
    resumePauseGuardUntilElapsedRealtime: MutableLongState,
    isTransitioning: MutableState<Boolean>,
    autoHideJob: MutableState<Job?>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    scope: CoroutineScope,
    encryptedResumeRecoveryAttempts: MutableIntState,
    encryptedResumeRecoveryIndex: MutableIntState,
    shouldResumeVideoView: MutableState<Boolean>,
    currentStart: MutableIntState,
    progressJob: MutableState<Job?>,
    sources: List<String>,
    isCompletionDialogVisible: MutableState<Boolean>,
    isSeekInProgress: MutableState<Boolean>,
    currentIndex: MutableIntState,
    screenState: MutableState<CloudVideoPlayerUiState>,
    event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_RESUME -> {
            isActivityResumed.value = true
            // Fullscreen is re-synced to the orientation passed in, because it may have changed
            // while the activity was in the background. syncFullscreenForOrientation must be set,
            // or the !! throws.
            syncFullscreenForOrientation.element!!.invoke(configuration.orientation)
            if (isEncryptedStream) {
                // An encrypted stream that was playing-capable when backgrounded gets a new
                // preview host instead of the old one. Resume is deferred and
                // resumeAfterPreviewRecreate stays set, so a later resumePlaybackAfterBackground
                // call picks it up.
                if (pausedForBackground.value && isPlayerReady.value && !isPlaybackCompleted.value) {
                    resumeAfterPreviewRecreate.value = true
                    recreatePreviewHost(
                        isEncryptedStream,
                        previewHostGeneration,
                        isPreviewHostAttached,
                        isPreviewSurfaceValid,
                        isPreviewHostResumed,
                        isPreviewHostReady,
                        "background.resume",
                    )
                    return
                }
                // Otherwise the existing preview host is resumed, and a start that was waiting for
                // the host or activity is attempted first.
                resumePreviewHost(isPreviewHostResumed, isPreviewHostAttached, isPreviewSurfaceValid, "lifecycle.onResume")
                maybeStartPendingPlayback(
                    guard,
                    isEncryptedStream,
                    startPlayback,
                    hasPendingPlaybackStart,
                    isPreviewHostReady,
                    isPreviewHostAttached,
                    isActivityResumed,
                    videoView,
                )
                // Background resume runs only if ON_PAUSE paused playback or a preview recreate is
                // still pending.
                if (pausedForBackground.value || resumeAfterPreviewRecreate.value) {
                    resumePlaybackAfterBackground(
                        guard,
                        syncFullscreenForOrientation,
                        configuration,
                        isEncryptedStream,
                        playbackController,
                        restartEncryptedPlayback,
                        pausedForBackground,
                        isPreviewHostAttached,
                        isPreviewHostResumed,
                        resumeAfterPreviewRecreate,
                        isPreviewSurfaceValid,
                        isPlayerReady,
                        isPlaybackCompleted,
                        isEncryptedPlaying,
                        isBackgroundResumeInFlight,
                        resumePauseGuardUntilElapsedRealtime,
                        isTransitioning,
                        autoHideJob,
                        encryptedResumeWatchdogJob,
                        scope,
                        encryptedResumeRecoveryAttempts,
                        encryptedResumeRecoveryIndex,
                        shouldResumeVideoView,
                        videoView,
                        currentStart,
                        progressJob,
                        sources,
                        isCompletionDialogVisible,
                        isSeekInProgress,
                        currentIndex,
                        screenState,
                    )
                }
                return
            }
            // The plain path always delegates. pausedForBackground is passed along, so the callee
            // decides whether anything needs resuming.
            resumePlaybackAfterBackground(
                guard,
                syncFullscreenForOrientation,
                configuration,
                isEncryptedStream,
                playbackController,
                restartEncryptedPlayback,
                pausedForBackground,
                isPreviewHostAttached,
                isPreviewHostResumed,
                resumeAfterPreviewRecreate,
                isPreviewSurfaceValid,
                isPlayerReady,
                isPlaybackCompleted,
                isEncryptedPlaying,
                isBackgroundResumeInFlight,
                resumePauseGuardUntilElapsedRealtime,
                isTransitioning,
                autoHideJob,
                encryptedResumeWatchdogJob,
                scope,
                encryptedResumeRecoveryAttempts,
                encryptedResumeRecoveryIndex,
                shouldResumeVideoView,
                videoView,
                currentStart,
                progressJob,
                sources,
                isCompletionDialogVisible,
                isSeekInProgress,
                currentIndex,
                screenState,
            )
        }

        Lifecycle.Event.ON_PAUSE -> {
            // This is cleared before pausing, so any pending start checked from here on sees the
            // activity as not resumed.
            isActivityResumed.value = false
            pausePlaybackForBackground(
                guard,
                isEncryptedStream,
                playbackController,
                pausedForBackground,
                resumeAfterPreviewRecreate,
                shouldResumeVideoView,
                isTransitioning,
                isPlayerReady,
                isEncryptedPlaying,
                isBackgroundResumeInFlight,
                resumePauseGuardUntilElapsedRealtime,
                isPreviewHostResumed,
                isPreviewSurfaceValid,
                encryptedResumeWatchdogJob,
                autoHideJob,
                videoView,
                currentStart,
                progressJob,
            )
        }
        else -> Unit
    }
}

/**
 * An open dialog consumes back first. Then fullscreen is exited. Only after that does back leave
 * the screen.
 */
internal fun onBackPressed(
    activity: MainActivity,
    onBack: () -> Unit,
    isFullscreen: MutableState<Boolean>,
    playerFullscreenOrientationController: PlaybackFullscreenOrientationController,
) {
    if (consumeDialogBackIfNeeded(activity)) return
    if (isFullscreen.value) requestExitFullscreen(playerFullscreenOrientationController) else onBack()
}

/**
 * Same as onBackPressed, without the dialog check.
 */
internal fun onFullscreenBackPressed(
    onBack: () -> Unit,
    isFullscreen: MutableState<Boolean>,
    playerFullscreenOrientationController: PlaybackFullscreenOrientationController,
) {
    if (isFullscreen.value) requestExitFullscreen(playerFullscreenOrientationController) else onBack()
}

/**
 * Binds the VideoView and wires its listeners. The prepared and completion listeners return early
 * once the guard is inactive. The info and error handlers receive the guard.
 */
internal fun bindVideoView(
    videoView: MutableState<VideoView?>,
    guard: CloudVideoPlayerRouteRunGuard,
    isPlayerReady: MutableState<Boolean>,
    isTransitioning: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    currentStart: MutableIntState,
    areControlsVisible: MutableState<Boolean>,
    isEncryptedStream: Boolean,
    scope: CoroutineScope,
    progressJob: MutableState<Job?>,
    sourceUris: List<Uri>,
    isCompletionDialogVisible: MutableState<Boolean>,
    totalDurationMsState: MutableState<List<Long>>,
    currentIndex: MutableIntState,
    autoHideJob: MutableState<Job?>,
    isSeekInProgress: MutableState<Boolean>,
    isPlaybackCompleted: MutableState<Boolean>,
    isEncryptedPlaying: MutableState<Boolean>,
    hasShownPlaybackEndedDialog: MutableState<Boolean>,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    onBack: () -> Unit,
    resources: Resources,
    sources: List<String>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    isBackgroundResumeInFlight: MutableState<Boolean>,
    resumePauseGuardUntilElapsedRealtime: MutableLongState,
    encryptedResumeRecoveryAttempts: MutableIntState,
    encryptedResumeRecoveryIndex: MutableIntState,
    durationsMs: List<Long>,
    route: CloudVideoPlayerRoute,
    playbackLogTag: String,
    firstFrameLogged: AtomicBoolean,
    hasPendingPlaybackStart: MutableState<Boolean>,
    isPreviewHostReady: MutableState<Boolean>,
    isPreviewHostAttached: MutableState<Boolean>,
    isActivityResumed: MutableState<Boolean>,
    nativeVideoControllerHost: VideoView,
) {
    videoView.value = nativeVideoControllerHost
    // Keeps the screen on for as long as this view is shown.
    nativeVideoControllerHost.setKeepScreenOn(true)
    nativeVideoControllerHost.setOnPreparedListener { mediaPlayer ->
        if (!guard.isActive()) return@setOnPreparedListener
        isPlayerReady.value = true
        isTransitioning.value = false
        setBufferingVisible(screenState, false)
        // A saved position of 0 means start from the beginning, so no seek is issued.
        if (currentStart.intValue > 0) nativeVideoControllerHost.seekTo(currentStart.intValue)
        // Looping is off so the completion listener fires and can advance to the next source.
        mediaPlayer.isLooping = false
        nativeVideoControllerHost.start()
        setControlsVisible(areControlsVisible, screenState, true)
        renderPlayState(isEncryptedStream, isPlayerReady, screenState, true)
        startProgressTicker(
            scope,
            progressJob,
            sourceUris,
            isPlayerReady,
            isCompletionDialogVisible,
            videoView,
            totalDurationMsState,
            currentIndex,
            screenState
        )
        scheduleAutoHideControls(
            scope,
            autoHideJob,
            isSeekInProgress,
            isPlayerReady,
            isCompletionDialogVisible,
            isPlaybackCompleted,
            isEncryptedStream,
            isEncryptedPlaying,
            videoView,
            areControlsVisible,
            screenState
        )
        setPageContent(screenState)
    }
    nativeVideoControllerHost.setOnCompletionListener { _ ->
        if (!guard.isActive()) return@setOnCompletionListener
        // When playNextSource returns true, the next source has taken over and end-of-playback
        // handling is skipped.
        if (playNextSource(
                guard,
                sourceUris,
                videoView,
                currentIndex,
                totalDurationMsState,
                currentStart,
                isPlayerReady,
                isTransitioning,
                screenState,
                areControlsVisible,
                isEncryptedStream,
                autoHideJob,
            )
        ) {
            return@setOnCompletionListener
        }
        // isPlayerReady stays true after the last source, so togglePlayback still accepts a tap
        // and restarts via the completed branch.
        isPlayerReady.value = true
        // Reset so a replay starts at 0 instead of the old saved position.
        currentStart.intValue = 0
        isTransitioning.value = false
        // duration can be negative when unknown, so it is clamped to 0. The stored entry is
        // replaced only by a positive value at a valid index. A new list is assigned so state
        // observers see the change.
        val mediaDuration = nativeVideoControllerHost.duration.toLong().coerceAtLeast(0L)
        if (mediaDuration > 0L && currentIndex.intValue in totalDurationMsState.value.indices) {
            totalDurationMsState.value =
                totalDurationMsState.value.toMutableList().also { it[currentIndex.intValue] = mediaDuration }
        }
        // Progress is pinned to the full total, with the seek bar at its end. Values are clamped
        // to Int.MAX_VALUE ms, about 596 hours.
        val completedDuration =
            buildCloudVideoPlayerTotalDurationMs(sourceUris, totalDurationMsState.value, currentIndex.intValue, mediaDuration)
        updateScreenState(screenState) {
            it.copy(
                playedSeekProgress = completedDuration.coerceAtMost(Int.MAX_VALUE.toLong()),
                progressDurationMs = completedDuration.coerceAtMost(Int.MAX_VALUE.toLong()),
                progressDurationText = buildCloudVideoPlayerDurationText(completedDuration, completedDuration),
            )
        }
        // The end state is shown as paused, with no buffering spinner, no ticker, and controls
        // pinned visible before the ended dialog opens.
        renderPlayState(isEncryptedStream, isPlayerReady, screenState, false)
        setBufferingVisible(screenState, false)
        cancelProgressTicker(progressJob)
        cancelAutoHideControls(autoHideJob)
        setControlsVisible(areControlsVisible, screenState, true)
        showPlaybackEndedDialog(
            guard,
            scope,
            isPlaybackCompleted,
            hasShownPlaybackEndedDialog,
            startPlayback,
            onBack,
            resources,
            isEncryptedStream,
            sources,
            sourceUris,
            encryptedResumeWatchdogJob,
            isPlayerReady,
            currentIndex,
            currentStart,
            isEncryptedPlaying,
            isBackgroundResumeInFlight,
            resumePauseGuardUntilElapsedRealtime,
            isTransitioning,
            encryptedResumeRecoveryAttempts,
            encryptedResumeRecoveryIndex,
            durationsMs,
            route,
            totalDurationMsState,
            playbackLogTag,
            screenState,
        )
    }
    nativeVideoControllerHost.setOnInfoListener { mediaPlayer, what, extra ->
        handleInfo(
            guard,
            route,
            firstFrameLogged,
            nativeVideoControllerHost,
            scope,
            screenState,
            autoHideJob,
            areControlsVisible,
            isSeekInProgress,
            isPlayerReady,
            isCompletionDialogVisible,
            isPlaybackCompleted,
            isEncryptedStream,
            isEncryptedPlaying,
            videoView,
            mediaPlayer,
            what,
            extra,
        )
    }
    nativeVideoControllerHost.setOnErrorListener { mediaPlayer, what, extra ->
        handleError(
            guard,
            screenState,
            progressJob,
            encryptedResumeWatchdogJob,
            autoHideJob,
            isTransitioning,
            mediaPlayer,
            what,
            extra,
        )
    }
    // Binding the view may satisfy the last condition of a waiting start, so a pending start is
    // attempted here too.
    maybeStartPendingPlayback(
        guard,
        isEncryptedStream,
        startPlayback,
        hasPendingPlaybackStart,
        isPreviewHostReady,
        isPreviewHostAttached,
        isActivityResumed,
        videoView,
    )
}
