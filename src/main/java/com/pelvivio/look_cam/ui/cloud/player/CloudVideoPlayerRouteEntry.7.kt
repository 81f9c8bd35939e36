package com.pelvivio.look_cam.ui.cloud.player

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Starts playback: encrypted routes go through the encrypted controller, plain routes start the
// current source, and an empty source list only updates the screen state.
internal fun launchPlayback(
    encryptedRoute: Boolean,
    sources: List<CloudVideoPlaybackSource>,
    runGuard: CloudVideoPlayerRouteRunGuard,
    route: CloudVideoPlayerRoute,
    previewFrameLocalUris: List<Uri>,
    pendingEncryptedSource: AtomicReference<CloudVideoPlaybackSource?>,
    encryptedPlaybackLaunchGuard: AtomicBoolean,
    encryptedPlaybackController: CloudEncryptedPlaybackController,
    isPreparing: MutableState<Boolean>,
    hasStarted: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    isSeeking: MutableState<Boolean>,
    playWhenReady: MutableState<Boolean>,
    encryptedPlaybackRenderStarted: MutableState<Boolean>,
    encryptedResumeInFlight: MutableState<Boolean>,
    effectiveVodPlaybackMs: MutableLongState,
    isBackgrounded: MutableState<Boolean>,
    savedPosition: MutableIntState,
    sourcePlaybackOffsetMs: MutableIntState,
    progressJob: MutableState<Job?>,
    isInFullscreen: MutableState<Boolean>,
    resolutionOptions: List<CloudVideoResolutionOption>,
    scope: CoroutineScope,
    encryptedPreviewHost: MutableState<DisplayManagerView?>,
    playbackPreviewReady: MutableState<Boolean>,
    encryptedRenderSurfaceReady: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    context: Context,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    startPlaybackAction: Ref.ObjectRef<(Boolean) -> Unit>,
    requestFullscreenUiSync: () -> Unit,
    resources: Resources,
    previewFrameUris: List<String>,
    currentSourceIndex: MutableIntState,
    previewFrameHeadStartRetryCount: MutableIntState,
    encryptedPlaybackDebugTag: String,
    autoStart: Boolean,
) {
    // The encrypted route is chosen before the empty check, so it starts even with no sources and
    // gets the list as it is.
    if (encryptedRoute) {
        startEncryptedPlayback(
            runGuard,
            route,
            previewFrameLocalUris,
            pendingEncryptedSource,
            encryptedPlaybackLaunchGuard,
            encryptedPlaybackController,
            isPreparing,
            hasStarted,
            screenState,
            isSeeking,
            playWhenReady,
            encryptedPlaybackRenderStarted,
            encryptedResumeInFlight,
            effectiveVodPlaybackMs,
            isBackgrounded,
            savedPosition,
            sourcePlaybackOffsetMs,
            progressJob,
            encryptedRoute,
            isInFullscreen,
            resolutionOptions,
            scope,
            encryptedPreviewHost,
            playbackPreviewReady,
            encryptedRenderSurfaceReady,
            videoView,
            context,
            yuvRenderTarget,
            startPlaybackAction,
            requestFullscreenUiSync,
            resources,
            previewFrameUris,
            sources,
            currentSourceIndex,
            previewFrameHeadStartRetryCount,
            encryptedPlaybackDebugTag,
            autoStart,
        )
    } else if (sources.isEmpty()) {
        // A plain route with no sources can't play. It shows an error but keeps the play button
        // enabled so the user can try again.
        updateScreenState(screenState) {
            it.copy(isError = true, hasMediaPlaybackStarted = false, isPlayButtonEnabled = true)
        }
    } else {
        // Plain playback resumes from the index held in currentSourceIndex, not from the first
        // source.
        startSourceAt(
            runGuard,
            sources,
            videoView,
            playWhenReady,
            currentSourceIndex,
            isBackgrounded,
            screenState,
            progressJob,
            encryptedRoute,
            isInFullscreen,
            sourceIndex(currentSourceIndex),
            autoStart,
        )
    }
}

// Starts a deferred playback once the render target (encrypted) or the video view (plain) is available.
private fun maybeStartPendingPlayback(
    runGuard: CloudVideoPlayerRouteRunGuard,
    encryptedRoute: Boolean,
    startPlaybackAction: Ref.ObjectRef<(Boolean) -> Unit>,
    startPending: MutableState<Boolean>,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    playbackPreviewReady: MutableState<Boolean>,
    encryptedRenderSurfaceReady: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
) {
    if (!runGuard.isActive) return
    // Runs only when reloadPlayback left a start pending. Without this check, a readiness change
    // would start playback that nobody asked for.
    if (!isStartPending(startPending)) return
    // The encrypted route needs a YUV target, a ready preview and a ready surface, all three. The
    // plain route needs only a VideoView. Each check is always true on the other route.
    val encryptedReady = !encryptedRoute || (
        yuvTarget(yuvRenderTarget) != null &&
            isPreviewReady(playbackPreviewReady) &&
            isSurfaceReady(encryptedRenderSurfaceReady)
        )
    val plainReady = encryptedRoute || videoView(videoView) != null
    if (!encryptedReady || !plainReady) return
    // The flag is cleared before the action runs. A call made while it runs then returns at the
    // pending check instead of starting a second time.
    setStartPending(startPending, false)
    startPlaybackAction.element(true)
}

// Resets the playback state and starts again, or marks the start as pending while the output isn't ready.
private fun reloadPlayback(
    runGuard: CloudVideoPlayerRouteRunGuard,
    encryptedRoute: Boolean,
    startPlaybackAction: Ref.ObjectRef<(Boolean) -> Unit>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    autoHideControlsJob: MutableState<Job?>,
    previewFrameUris: List<String>,
    previewFrameLocalUris: List<Uri>,
    hasStarted: MutableState<Boolean>,
    currentFrame: MutableIntState,
    totalFrame: MutableIntState,
    showFrameLabel: MutableState<Boolean>,
    platformFullscreenActive: MutableState<Boolean>,
    effectiveVodPlaybackMs: MutableLongState,
    isSeeking: MutableState<Boolean>,
    isPreparing: MutableState<Boolean>,
    progressJob: MutableState<Job?>,
    controlsToolbarHeight: MutableIntState,
    timelineToolbarPaddingHorizontal: MutableIntState,
    resolutionTickMs: List<Long>,
    route: CloudVideoPlayerRoute,
    previewFrameHeadStartByFrameStartMs: MutableState<List<Long>>,
    fileName: String,
    screenState: MutableState<CloudVideoPlayerUiState>,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    playbackPreviewReady: MutableState<Boolean>,
    encryptedRenderSurfaceReady: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    startPending: MutableState<Boolean>,
) {
    if (!runGuard.isActive) return
    // Both jobs are cancelled before the reset, so neither acts on state that resetPlaybackState
    // is about to clear.
    cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
    cancelAutoHideControls(autoHideControlsJob)
    resetPlaybackState(
        encryptedRoute,
        previewFrameUris,
        previewFrameLocalUris,
        encryptedResumeWatchdogJob,
        hasStarted,
        currentFrame,
        totalFrame,
        showFrameLabel,
        platformFullscreenActive,
        effectiveVodPlaybackMs,
        isSeeking,
        isPreparing,
        progressJob,
        controlsToolbarHeight,
        timelineToolbarPaddingHorizontal,
        resolutionTickMs,
        route,
        previewFrameHeadStartByFrameStartMs,
        fileName,
        screenState,
    )
    val encryptedReady = !encryptedRoute ||
        (yuvTarget(yuvRenderTarget) != null && isPreviewReady(playbackPreviewReady) && isSurfaceReady(encryptedRenderSurfaceReady))
    val plainReady = encryptedRoute || videoView(videoView) != null
    // If the output isn't ready yet, the start is recorded as pending. maybeStartPendingPlayback
    // starts it once the output becomes ready.
    if (!encryptedReady || !plainReady) {
        setStartPending(startPending, true)
        maybeStartPendingPlayback(
            runGuard = runGuard,
            encryptedRoute = encryptedRoute,
            startPlaybackAction = startPlaybackAction,
            startPending = startPending,
            yuvRenderTarget = yuvRenderTarget,
            playbackPreviewReady = playbackPreviewReady,
            encryptedRenderSurfaceReady = encryptedRenderSurfaceReady,
            videoView = videoView,
        )
        return
    }
    startPlaybackAction.element(true)
}
private fun isPreparedWrapper(state: MutableState<Boolean>) = isPrepared(state)
private fun applyFullscreenUi(
    isInFullscreen: MutableState<Boolean>,
    platformFullscreenActive: MutableState<Boolean>,
    fullscreenSource: MutableState<FullscreenEntrySource>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    fullscreen: Boolean,
    fromUser: Boolean,
) = setFullscreenUi(isInFullscreen, platformFullscreenActive, fullscreenSource, screenState, fullscreen, fromUser)
private fun isInFullscreenWrapper(state: MutableState<Boolean>) = isInFullscreen(state)
private fun setInFullscreenFlag(state: MutableState<Boolean>, value: Boolean) = setInFullscreen(state, value)
private fun fullscreenSourceWrapper(state: MutableState<FullscreenEntrySource>) = fullscreenSource(state)
private fun setFullscreenSourceFlag(
    state: MutableState<FullscreenEntrySource>,
    source: FullscreenEntrySource,
) = setFullscreenSource(state, source)
private fun isControlsShownWrapper(state: MutableState<Boolean>) = isControlsShown(state)
private fun setControlsShownFlag(state: MutableState<Boolean>, value: Boolean) = setControlsShown(state, value)
private fun readRequestedOrientation(activity: MainActivity): Int = activity.requestedOrientation
private fun writeRequestedOrientation(activity: MainActivity, orientation: Int) {
    activity.requestedOrientation = orientation
}

private fun requestEnterFullscreen(playbackFullscreenController: PlaybackFullscreenOrientationController) {
    playbackFullscreenController.requestEnterFullscreen()
}

private fun requestExitFullscreen(playbackFullscreenController: PlaybackFullscreenOrientationController) {
    playbackFullscreenController.requestExitFullscreen()
}

private fun syncFullscreenOrientation(
    playbackFullscreenController: PlaybackFullscreenOrientationController,
    orientation: Int,
) {
    playbackFullscreenController.syncFullscreenForOrientation(orientation)
}

// Restores playback when the screen returns from the background; the encrypted route waits until the preview host is ready.
private fun resumePlaybackAfterBackground(
    runGuard: CloudVideoPlayerRouteRunGuard,
    syncFullscreenForOrientation: Ref.ObjectRef<(Int) -> Unit>,
    configuration: Configuration,
    encryptedRoute: Boolean,
    encryptedPlaybackController: CloudEncryptedPlaybackController,
    reloadPlaybackAction: Ref.ObjectRef<() -> Unit>,
    isBackgrounded: MutableState<Boolean>,
    playbackPreviewReady: MutableState<Boolean>,
    encryptedPreviewHost: MutableState<DisplayManagerView?>,
    playbackResumeAfterBackground: MutableState<Boolean>,
    isPreparing: MutableState<Boolean>,
    playWhenReady: MutableState<Boolean>,
    resumePending: MutableState<Boolean>,
    encryptedPlaybackRenderStarted: MutableState<Boolean>,
    encryptedResumeInFlight: MutableState<Boolean>,
    effectiveVodPlaybackMs: MutableLongState,
    screenState: MutableState<CloudVideoPlayerUiState>,
    controlsVisible: MutableState<Boolean>,
    autoHideControlsJob: MutableState<Job?>,
    scope: CoroutineScope,
    droppingSeekUntilMs: MutableIntState,
    sourcePlaybackOffsetMs: MutableIntState,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    videoView: MutableState<VideoView?>,
    savedPosition: MutableIntState,
    progressJob: MutableState<Job?>,
    previewFrameLocalUris: List<Uri>,
    isSeeking: MutableState<Boolean>,
    previewFrameHeadStartByFrameStartMs: MutableState<List<Long>>,
    previewFrameCurrentSec: MutableIntState,
    loadingResumeAfterBackground: MutableState<Boolean>,
) {
    if (!runGuard.isActive) return
    // Orientation is synced before the backgrounded check, so it runs on every call, including
    // ones that don't follow a background pause.
    syncFullscreenForOrientation.element(configuration.orientation)
    // isBackgrounded is true only when pausePlaybackForBackground decided playback must come back.
    // Otherwise there is nothing to restore.
    if (!isBackgrounded(isBackgrounded)) return
    // The encrypted branch always returns, so the progress ticker and auto-hide below run only for
    // plain playback.
    if (encryptedRoute) {
        // The preview host isn't usable yet. isBackgrounded stays true and the resume is marked
        // pending, so a later call can finish it.
        if (!isPreviewReady(playbackPreviewReady) || previewHost(encryptedPreviewHost) == null) {
            setPlaybackPending(playbackResumeAfterBackground, true)
            return
        }
        setBackgrounded(isBackgrounded, false)
        setPlaybackPending(playbackResumeAfterBackground, false)
        resumePreviewHost(encryptedPreviewHost, playbackPreviewReady, isPreparing, "background.resume")
        // Resumes only if the user wanted playback, no other resume is pending, and the
        // render-started flag is false. The background pause clears that flag when it pauses the
        // controller.
        val canResumeEncryptedPlayback = isPlayWanted(playWhenReady) &&
            !isResumePending(resumePending) &&
            !isEncryptedStarting(encryptedPlaybackRenderStarted)
        if (canResumeEncryptedPlayback) {
            setResumeInFlight(encryptedResumeInFlight, true)
            setResumeOffset(effectiveVodPlaybackMs, 0L)
            // Buffering and controls stay visible while the resume is in flight, which is why
            // auto-hide is cancelled right after.
            setBufferingVisible(screenState, true)
            setControlsVisible(controlsVisible, screenState, true)
            encryptedPlaybackController.resume()
            cancelAutoHideControls(autoHideControlsJob)
            // The watchdog gets the reload action, so a resume that never renders can fall back to
            // a full reload.
            scheduleEncryptedResumeWatchdog(
                encryptedRoute,
                runGuard,
                scope,
                droppingSeekUntilMs,
                sourcePlaybackOffsetMs,
                encryptedResumeWatchdogJob,
                reloadPlaybackAction,
                resumePending,
                screenState,
                "background.resume.timeout",
            )
            return
        }
        // Playback that was paused by the user and isn't in error is rebuilt with a full reload
        // instead of a resume.
        if (!isPlayWanted(playWhenReady) && !playerUiState(screenState).isError) {
            reloadPlaybackAction.element()
            return
        }
        // On an error, or with a resume already pending or rendering, nothing more is done here.
        return
    } else {
        // Cleared even when there is no VideoView, so a later call won't try this resume again.
        setBackgrounded(isBackgrounded, false)
        val playableVideoView = videoView(videoView)
        if (playableVideoView == null) return
        val canResume = isPlayWanted(playWhenReady) &&
            !isResumePending(resumePending) &&
            !playableVideoView.isPlaying
        if (canResume) {
            // A saved position of 0 is treated as "none", so playback starts from wherever the
            // view already is.
            if (resumePosition(savedPosition) > 0) {
                playableVideoView.seekTo(resumePosition(savedPosition))
            }
            playableVideoView.start()
            renderPlayState(encryptedRoute, playWhenReady, screenState, true)
        } else if (!isPlayWanted(playWhenReady) && !playerUiState(screenState).isError) {
            reloadPlaybackAction.element()
            return
        }
    }
    // The background pause cancels the ticker, so it has to be restarted here.
    startProgressTicker(
        scope,
        progressJob,
        previewFrameLocalUris,
        playWhenReady,
        isSeeking,
        videoView,
        previewFrameHeadStartByFrameStartMs,
        previewFrameCurrentSec,
        screenState,
    )
    scheduleAutoHideControls(
        scope,
        autoHideControlsJob,
        loadingResumeAfterBackground,
        playWhenReady,
        isSeeking,
        resumePending,
        encryptedRoute,
        encryptedPlaybackRenderStarted,
        videoView,
        controlsVisible,
        screenState,
    )
}

// Pauses playback when the screen goes to the background and remembers whether it has to resume afterwards.
private fun pausePlaybackForBackground(
    runGuard: CloudVideoPlayerRouteRunGuard,
    encryptedRoute: Boolean,
    encryptedPlaybackController: CloudEncryptedPlaybackController,
    isBackgrounded: MutableState<Boolean>,
    playbackResumeAfterBackground: MutableState<Boolean>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    playWhenReady: MutableState<Boolean>,
    encryptedPlaybackRenderStarted: MutableState<Boolean>,
    encryptedResumeInFlight: MutableState<Boolean>,
    effectiveVodPlaybackMs: MutableLongState,
    encryptedPreviewHost: MutableState<DisplayManagerView?>,
    isInFullscreen: MutableState<Boolean>,
    autoHideControlsJob: MutableState<Job?>,
    controlsVisible: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    savedPosition: MutableIntState,
    progressJob: MutableState<Job?>,
) {
    if (!runGuard.isActive) return
    // isBackgrounded is first cleared, then set again only where a resume is needed: while loading
    // or buffering, or when active playback was paused.
    setBackgrounded(isBackgrounded, false)
    // Any resume still waiting from an earlier background is dropped.
    setPlaybackPending(playbackResumeAfterBackground, false)
    cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
    if (encryptedRoute) {
        // A load or buffer in progress must continue after returning, even if nothing is rendering
        // yet.
        val wasLoading = playerUiState(screenState).isBuffering || playerUiState(screenState).isLoading
        if (wasLoading) setBackgrounded(isBackgrounded, true)
        // The controller is paused only if something is actually playing or resuming. Clearing the
        // render-started flag afterwards lets the next background resume pass its check.
        if (isPlayWanted(playWhenReady) && (isEncryptedStarting(encryptedPlaybackRenderStarted) || isResumeInFlight(encryptedResumeInFlight))) {
            encryptedPlaybackController.pause()
            setResumeInFlight(encryptedResumeInFlight, false)
            setResumeOffset(effectiveVodPlaybackMs, 0L)
            setEncryptedStarting(encryptedPlaybackRenderStarted, false)
            renderPlayState(encryptedRoute, playWhenReady, screenState, false)
            setBackgrounded(isBackgrounded, true)
        } else {
            setResumeInFlight(encryptedResumeInFlight, false)
            setResumeOffset(effectiveVodPlaybackMs, 0L)
        }
        // The preview host is paused on both paths.
        pausePreviewHost(encryptedPreviewHost, isInFullscreen, "background.pause")
        cancelAutoHideControls(autoHideControlsJob)
        setControlsVisible(controlsVisible, screenState, true)
        return
    }
    // Without a VideoView the flag stays false, so returning from the background restores nothing.
    val playableVideoView = videoView(videoView) ?: return
    if (playerUiState(screenState).isBuffering || playerUiState(screenState).isLoading) setBackgrounded(isBackgrounded, true)
    if (isPlayWanted(playWhenReady) && playableVideoView.isPlaying) {
        // The position is captured before the pause, so the resume can seek back to it (see the
        // check for a position above 0).
        setSavedPosition(savedPosition, playableVideoView.currentPosition)
        playableVideoView.pause()
        renderPlayState(encryptedRoute, playWhenReady, screenState, false)
        setBackgrounded(isBackgrounded, true)
    }
    cancelAutoHideControls(autoHideControlsJob)
    setControlsVisible(controlsVisible, screenState, true)
    // The ticker stops here and is restarted by resumePlaybackAfterBackground.
    cancelProgressTicker(progressJob)
}
