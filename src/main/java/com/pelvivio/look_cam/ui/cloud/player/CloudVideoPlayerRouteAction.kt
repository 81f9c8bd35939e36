package com.pelvivio.look_cam.ui.cloud.player

import android.net.Uri
import android.opengl.GLSurfaceView
import android.widget.VideoView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

/** Builds a no-argument callback that runs [runCloudVideoPlayerRouteAction] with the captured route state. */
internal fun cloudVideoPlayerRouteAction(
    routePlaybackGuard: CloudVideoPlayerRouteRunGuard,
    encryptedMode: Boolean,
    encryptedController: CloudEncryptedPlaybackController,
    playerRef: Ref.ObjectRef<com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackPlayer?>,
    routeResumed: MutableState<Boolean>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    autoHideJob: MutableState<Job?>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    hidePlayPauseFeedbackJob: MutableState<Job?>,
    playPauseFeedbackVisible: MutableState<Boolean>,
    progressTickerJob: MutableState<Job?>,
    previewView: MutableState<GLSurfaceView?>,
    glViewResumed: MutableState<Boolean>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    videoView: MutableState<VideoView?>,
    renderTarget: MutableState<Any?>,
    surfaceReady: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    encryptedSourceSeeds: List<CloudVideoSourceSeed>,
    sourceUris: List<Uri>,
    currentSourceIndex: MutableIntState,
    resumePositionMs: MutableIntState,
    encryptedIsPlaying: MutableState<Boolean>,
    encryptedFirstFrameGeneration: MutableIntState,
    encryptedProgressGeneration: MutableIntState,
    inferredEncryptedSourceDurationsMs: MutableList<Int>,
    route: CloudVideoPlayerRoute,
    shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    playbackTimePlaceholder: String,
    playbackEndedDialogShown: MutableState<Boolean>,
    playbackEndedDialogJob: MutableState<Job?>,
    sourceDurationsMs: MutableState<List<Int>>,
    pendingInitialStartRef: Ref.ObjectRef<(() -> Unit)?>,
    screenState: MutableState<CloudVideoPlayerScreenState>
): Function0<kotlin.Unit> = { com.pelvivio.look_cam.ui.cloud.player.runCloudVideoPlayerRouteAction(routePlaybackGuard, encryptedMode, encryptedController, playerRef, routeResumed, encryptedResumeWatchdogJob, autoHideJob, backgroundResumePauseGuardUntilElapsedMs, hidePlayPauseFeedbackJob, playPauseFeedbackVisible, progressTickerJob, previewView, glViewResumed, coroutineScope, videoView, renderTarget, surfaceReady, pendingResumeAfterSurfaceReady, encryptedSourceSeeds, sourceUris, currentSourceIndex, resumePositionMs, encryptedIsPlaying, encryptedFirstFrameGeneration, encryptedProgressGeneration, inferredEncryptedSourceDurationsMs, route, shouldResumePlaybackAfterBackground, playbackTimePlaceholder, playbackEndedDialogShown, playbackEndedDialogJob, sourceDurationsMs, pendingInitialStartRef, screenState) }
