package com.pelvivio.look_cam.ui.cloud.player

import android.net.Uri
import android.opengl.GLSurfaceView
import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController

import kotlinx.coroutines.Job

/**
 * Teardown for the cloud video player route's DisposableEffect. dispose stops playback, cancels
 * its jobs, drops view references, resets playback state and hands back orientation and the
 * retained encrypted controller.
 */
class CloudVideoPlayerRouteEntryDisposer(
    private val routePlaybackGuard: CloudVideoPlayerRouteRunGuard,
    private val encryptedController: CloudEncryptedPlaybackController,
    private val orientationController: PlaybackFullscreenOrientationController,
    private val activity: MainActivity,
    private val route: CloudVideoPlayerRoute,
    private val routeResumed: MutableState<Boolean>,
    private val encryptedResumeWatchdogJob: MutableState<Job?>,
    private val autoHideJob: MutableState<Job?>,
    private val hidePlayPauseFeedbackJob: MutableState<Job?>,
    private val playPauseFeedbackVisible: MutableState<Boolean>,
    private val progressTickerJob: MutableState<Job?>,
    private val previewView: MutableState<GLSurfaceView?>,
    private val glViewResumed: MutableState<Boolean>,
    private val videoView: MutableState<VideoView?>,
    private val renderTarget: MutableState<Any?>,
    private val surfaceReady: MutableState<Boolean>,
    private val pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    private val encryptedMode: Boolean,
    private val encryptedSourceSeeds: List<CloudVideoSourceSeed>,
    private val sourceUris: List<Uri>,
    private val prepared: MutableState<Boolean>,
    private val currentSourceIndex: MutableIntState,
    private val resumePositionMs: MutableIntState,
    private val encryptedIsPlaying: MutableState<Boolean>,
    private val backgroundResumeInFlight: MutableState<Boolean>,
    private val backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    private val shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    private val playbackEndedDialogShown: MutableState<Boolean>,
    private val playbackEndedDialogJob: MutableState<Job?>,
    private val encryptedFirstFrameGeneration: MutableIntState,
    private val encryptedProgressGeneration: MutableIntState,
    private val inferredEncryptedSourceDurationsMs: MutableList<Int>,
    private val sourceDurationsMs: MutableState<List<Int>>,
    private val playbackTimePlaceholder: String,
    private val screenState: MutableState<CloudVideoPlayerScreenState>,
    private val pendingInitialStart: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Deactivated first so work gated on isActive, such as saveViewedThumbnail, skips its side
        // effects once teardown has begun.
        routePlaybackGuard.deactivate()
        routeResumed.value = false
        cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
        cancelAutoHideControls(autoHideJob)
        cancelPlayPauseFeedback(hidePlayPauseFeedbackJob, playPauseFeedbackVisible)
        cancelProgressTicker(progressTickerJob)
        // The GL preview is paused while its reference is still held; previewView is nulled only
        // further down.
        pausePreviewHost(previewView, glViewResumed, "dispose")
        // Both playback paths are stopped regardless of encryptedMode.
        videoView.value?.stopPlayback()
        encryptedController.stop()
        // Clearing these states drops the references to views and the render target that leave
        // with this composition.
        renderTarget.value = null
        previewView.value = null
        videoView.value = null
        surfaceReady.value = false
        glViewResumed.value = false
        pendingResumeAfterSurfaceReady.value = false
        resetPlaybackState(
            encryptedMode = encryptedMode,
            encryptedSourceSeeds = encryptedSourceSeeds,
            sourceUris = sourceUris,
            encryptedResumeWatchdogJob = encryptedResumeWatchdogJob,
            prepared = prepared,
            currentSourceIndex = currentSourceIndex,
            resumePositionMs = resumePositionMs,
            encryptedIsPlaying = encryptedIsPlaying,
            backgroundResumeInFlight = backgroundResumeInFlight,
            backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
            shouldResumePlaybackAfterBackground = shouldResumePlaybackAfterBackground,
            playbackEndedDialogShown = playbackEndedDialogShown,
            playbackEndedDialogJob = playbackEndedDialogJob,
            encryptedFirstFrameGeneration = encryptedFirstFrameGeneration,
            encryptedProgressGeneration = encryptedProgressGeneration,
            inferredEncryptedSourceDurationsMs = inferredEncryptedSourceDurationsMs,
            route = route,
            sourceDurationsMs = sourceDurationsMs,
            playbackTimePlaceholder = playbackTimePlaceholder,
            screenState = screenState
        )
        // Cleared again after resetPlaybackState, so the ended dialog ends cancelled and hidden
        // whatever that reset left.
        playbackEndedDialogJob.value?.cancel()
        playbackEndedDialogJob.value = null
        playbackEndedDialogShown.value = false
        pendingInitialStart.value = false
        // Orientation is reset before the activity re-syncs, so the policy is recomputed from the
        // route now current rather than from this player's fullscreen state.
        orientationController.resetForDispose()
        activity.syncOrientationPolicyWithCurrentRoute()
        // Released last, after encryptedController.stop(); the tag names this release site.
        ServiceLocator.releaseRetainedCloudEncryptedPlaybackController(
            route.deviceId,
            "cloudVideoPlayer.dispose"
        )
    }
}
