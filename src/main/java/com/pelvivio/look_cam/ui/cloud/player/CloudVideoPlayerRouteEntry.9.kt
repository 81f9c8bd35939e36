package com.pelvivio.look_cam.ui.cloud.player

import android.content.res.Configuration
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Info listener for the VideoView. It always returns false, so the info is never reported as
 * handled.
 */
internal fun onPlayerInfo(
    guard: CloudVideoPlayerRouteRunGuard,
    route: CloudVideoPlayerRoute,
    thumbnailRequested: AtomicBoolean,
    view: VideoView,
    scope: CoroutineScope,
    screenState: MutableState<CloudVideoPlayerUiState>,
    autoHideControlsJob: MutableState<Job?>,
    controlsVisible: MutableState<Boolean>,
    progressJob: MutableState<Job?>,
    videoPrepared: MutableState<Boolean>,
    scrubbing: MutableState<Boolean>,
    isPlaybackActive: MutableState<Boolean>,
    encrypted: Boolean,
    pendingSeek: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    player: MediaPlayer,
    what: Int,
    extra: Int
): Boolean {
    // A stale route ignores every info event.
    if (!guard.isActive()) return false
    when (what) {
        MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
            // Captures a downscaled first frame when no viewed thumbnail is stored yet.
            if (route.viewedThumbnailKey.isNotBlank() &&
                ServiceLocator.viewedMediaThumbnailStore.thumbnailFile(route.viewedThumbnailKey) == null &&
                thumbnailRequested.compareAndSet(false, true)
            ) {
                // A view that is not laid out yet reports width or height 0. Clamping to 1 avoids
                // a divide by zero below and a zero-sized bitmap, which createBitmap rejects.
                val targetWidth = view.width.coerceAtLeast(1)
                val targetHeight = view.height.coerceAtLeast(1)
                // Keeps the longer side at no more than 320 px and never scales up. For example, a
                // 1920x1080 view gives scale 320/1920 ≈ 0.167 and a 320x180 bitmap, while a
                // 200x100 view keeps scale 1 and stays 200x100.
                val scale = minOf(320f / maxOf(targetWidth, targetHeight), 1f)
                val bitmap = Bitmap.createBitmap(
                    (targetWidth * scale).toInt().coerceAtLeast(1),
                    (targetHeight * scale).toInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888
                )
                // PixelCopy.request can throw, for example when the surface is no longer valid.
                // Exactly one path recycles the bitmap: this failure branch, the else branch of
                // the callback, or the finally block after saving.
                runCatching {
                    PixelCopy.request(
                        view.holder.surface,
                        bitmap,
                        { result ->
                            if (result == PixelCopy.SUCCESS && guard.isActive()) {
                                // The file write runs off the main thread. The guard is checked
                                // again inside because the route can go inactive between the copy
                                // finishing and this coroutine running.
                                scope.launch(Dispatchers.IO) {
                                    try {
                                        if (guard.isActive()) {
                                            ServiceLocator.viewedMediaThumbnailStore.saveBitmap(
                                                route.viewedThumbnailKey,
                                                bitmap
                                            )
                                        }
                                    } finally {
                                        // Recycled whether the save succeeds or throws. The store
                                        // must not keep this bitmap after saveThumbnail returns.
                                        bitmap.recycle()
                                    }
                                }
                            } else {
                                // Covers both a failed copy and a route that went inactive while
                                // the copy was pending.
                                bitmap.recycle()
                            }
                        },
                        Handler(Looper.getMainLooper())
                    )
                }.onFailure { error ->
                    bitmap.recycle()
                    ServiceLocator.logger.w("CloudVideoPlayerRoute", "thumbnail.pixelCopy.failed", error)
                }
            }
        }

        // Controls stay visible and auto-hide is cancelled for as long as playback is stalled.
        MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
            setBufferingVisible(screenState, true)
            cancelAutoHideControls(autoHideControlsJob)
            setControlsVisible(controlsVisible, screenState, true)
        }

        // Auto-hide is rescheduled once buffering ends.
        MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
            setBufferingVisible(screenState, false)
            scheduleAutoHideControls(
                scope,
                autoHideControlsJob,
                progressJob,
                videoPrepared,
                scrubbing,
                isPlaybackActive,
                encrypted,
                pendingSeek,
                videoView,
                controlsVisible,
                screenState
            )
        }
    }

    return false
}

/**
 * Error listener: drops buffering, stops timers and shows the error state with controls visible.
 */
internal fun onPlayerError(
    guard: CloudVideoPlayerRouteRunGuard,
    screenState: MutableState<CloudVideoPlayerUiState>,
    progressJob: MutableState<Job?>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    autoHideControlsJob: MutableState<Job?>,
    playbackResumeQueued: MutableState<Boolean>,
    player: MediaPlayer,
    what: Int,
    extra: Int
): Boolean {
    // Returns true even when inactive, so the error counts as handled. VideoView then shows no
    // default error dialog and does not fall through to its completion listener.
    if (!guard.isActive()) return true

    // The progress ticker, resume watchdog and auto-hide job are cancelled before the error state
    // is written, so none of them can overwrite it. Clearing playbackResumeQueued stops a later
    // return from background from restarting playback that failed.
    setBufferingVisible(screenState, false)
    cancelProgressTicker(progressJob)
    cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
    cancelAutoHideControls(autoHideControlsJob)
    playbackResumeQueued.value = false
    updateScreenState(screenState) { it.copy(controlsVisible = true, loading = false, hasError = true) }
    return true
}

/**
 * Stops playback and releases the VideoView when its composition leaves.
 */
internal fun onVideoViewDisposed(
    videoView: MutableState<VideoView?>,
    progressJob: MutableState<Job?>,
    view: VideoView
) {
    // Only the view currently held may tear down playback. A stale view disposed after its
    // replacement was installed must not stop the new one.
    if (videoView.value != view) return
    cancelProgressTicker(progressJob)
    view.stopPlayback()
    videoView.value = null
}

/**
 * Configures a new preview host, installs the frame render target and starts any playback waiting
 * for it.
 */
internal fun onPreviewHostCreated(
    previewHost: MutableState<DisplayManagerView?>,
    previewViewReady: MutableState<Boolean>,
    previewPlaying: MutableState<Boolean>,
    progressJob: MutableState<Job?>,
    currentPositionMs: MutableLongState,
    progressTickerJob: MutableState<Job?>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    fullscreen: MutableState<Boolean>,
    encrypted: Boolean,
    isPlaybackActive: MutableState<Boolean>,
    scope: CoroutineScope,
    scrubSeekJob: MutableState<Job?>,
    controlsVisible: MutableState<Boolean>,
    autoHideControlsJob: MutableState<Job?>,
    showBuffering: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    initialPlaybackStarted: MutableState<Boolean>,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    hostResumed: MutableState<Boolean>,
    playbackResumeQueued: MutableState<Boolean>,
    encryptedResumePending: MutableState<Boolean>,
    guard: CloudVideoPlayerRouteRunGuard,
    syncFullscreenForOrientation: Ref.ObjectRef<((Int) -> Unit)?>,
    pendingEncryptedPlaybackStart: MutableState<Boolean>,
    view: DisplayManagerView
) {
    previewHost.value = view
    // Readiness and playing restart as false for each new host. Only a surface-ready callback sets
    // them again.
    previewViewReady.value = false
    previewPlaying.value = false
    val displayNum = 1
    view.keepScreenOn = true
    view.setDisplayNum(displayNum)
    view.setLayout(1)
    view.setExclusive(true)
    view.setVideoGestureEnabled(true)
    view.setTouchHandlingEnabled(true)
    view.isFocusable = false
    view.isFocusableInTouchMode = false
    // The callback reads previewHost on every frame instead of capturing this view. Frames that
    // arrive after the host is disposed, when the host is null, are dropped.
    yuvRenderTarget.value = YuvRenderTarget { yuv, width, height ->
        val currentHost = previewHost.value ?: return@YuvRenderTarget
        // Every delivered frame marks encrypted background resume as active before the frame is
        // drawn.
        markEncryptedBackgroundResumeActive(
            progressJob,
            currentPositionMs,
            progressTickerJob,
            encryptedResumeWatchdogJob,
            fullscreen,
            encrypted,
            isPlaybackActive,
            scope,
            scrubSeekJob,
            controlsVisible,
            autoHideControlsJob,
            showBuffering,
            screenState,
            initialPlaybackStarted,
            "frame"
        )
        currentHost.currentDisplay().displayVideo(yuv, width, height, 0)
        currentHost.requestFrameRender()
    }
    // Resumes right away only when the host is already resumed and no background resume is
    // waiting. Otherwise the background resume path restarts the preview.
    if (hostResumed.value && !playbackResumeQueued.value && !encryptedResumePending.value) {
        resumePreviewHost(
            previewHost,
            previewViewReady,
            previewPlaying,
            "preview.createdWhileResumed"
        )
    }
    maybeStartPendingPlayback(
        guard,
        encrypted,
        syncFullscreenForOrientation,
        pendingEncryptedPlaybackStart,
        yuvRenderTarget,
        previewViewReady,
        hostResumed,
        screenState
    )
}

internal fun onPreviewHostDisposed(
    previewHost: MutableState<DisplayManagerView?>,
    previewViewReady: MutableState<Boolean>,
    previewPlaying: MutableState<Boolean>,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    view: DisplayManagerView
) {
    // Same identity rule as for the VideoView: disposal of an older host leaves the current host
    // and its render target alone.
    if (previewHost.value != view) return
    previewViewReady.value = false
    previewPlaying.value = false
    previewHost.value = null
    yuvRenderTarget.value = null
}

/**
 * Reacts to the preview surface appearing or disappearing.
 */
internal fun onSurfaceReadyChanged(
    guard: CloudVideoPlayerRouteRunGuard,
    previewViewReady: MutableState<Boolean>,
    previewPlaying: MutableState<Boolean>,
    hostResumed: MutableState<Boolean>,
    previewHost: MutableState<DisplayManagerView?>,
    encrypted: Boolean,
    syncFullscreenForOrientation: Ref.ObjectRef<((Int) -> Unit)?>,
    pendingEncryptedPlaybackStart: MutableState<Boolean>,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    encryptedResumePending: MutableState<Boolean>,
    playbackResumeQueued: MutableState<Boolean>,
    lastOrientation: Ref.ObjectRef<Int?>,
    configuration: Configuration,
    controller: CloudEncryptedPlaybackController?,
    encryptedPlaybackJob: Ref.ObjectRef<Job?>,
    videoView: MutableState<VideoView?>,
    isPlaybackActive: MutableState<Boolean>,
    showBuffering: MutableState<Boolean>,
    progressJob: MutableState<Job?>,
    currentPositionMs: MutableLongState,
    progressTickerJob: MutableState<Job?>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    fullscreen: MutableState<Boolean>,
    scope: CoroutineScope,
    sourceIndex: MutableIntState,
    durationIndex: MutableIntState,
    pendingSeek: MutableState<Boolean>,
    currentDecoderIndex: MutableIntState,
    initialPlaybackStarted: MutableState<Boolean>,
    sourceUris: List<Uri>,
    sourceDurations: MutableState<List<Long>>,
    seekPending: MutableState<Boolean>,
    decoderIndex: MutableIntState,
    seekTaskQueued: MutableState<Boolean>,
    visible: Boolean
) {
    if (!guard.isActive()) return
    // Readiness mirrors surface visibility. A hidden surface also clears previewPlaying, so
    // nothing is considered on screen.
    previewViewReady.value = visible
    if (!visible) {
        previewPlaying.value = false
        return
    }
    // While the host is paused, a ready surface only records readiness. Pending starts and resumes
    // wait until the host resumes.
    if (!hostResumed.value) return
    resumePreviewHost(previewHost, previewViewReady, previewPlaying, "preview.surfaceReady")
    maybeStartPendingPlayback(
        guard,
        encrypted,
        syncFullscreenForOrientation,
        pendingEncryptedPlaybackStart,
        yuvRenderTarget,
        previewViewReady,
        hostResumed,
        screenState
    )
    // A resume queued while in background runs only here, once both the surface and the host are
    // ready.
    if (encryptedResumePending.value || playbackResumeQueued.value) {
        resumePlaybackAfterBackground(
            guard,
            lastOrientation,
            configuration,
            encrypted,
            controller,
            encryptedPlaybackJob,
            playbackResumeQueued,
            previewViewReady,
            previewHost,
            encryptedResumePending,
            previewPlaying,
            videoView,
            isPlaybackActive,
            showBuffering,
            progressJob,
            currentPositionMs,
            progressTickerJob,
            encryptedResumeWatchdogJob,
            fullscreen,
            scope,
            sourceIndex,
            durationIndex,
            pendingSeek,
            screenState,
            currentDecoderIndex,
            initialPlaybackStarted,
            sourceUris,
            sourceDurations,
            seekPending,
            decoderIndex,
            seekTaskQueued
        )
    }
}

/**
 * Same toggle as pause, with the final flag set to true.
 */
internal fun onPlayClicked(
    guard: CloudVideoPlayerRouteRunGuard,
    encrypted: Boolean,
    controller: CloudEncryptedPlaybackController?,
    encryptedPlaybackJob: Ref.ObjectRef<Job?>,
    videoView: MutableState<VideoView?>,
    progressJob: MutableState<Job?>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    currentPositionMs: MutableLongState,
    showBuffering: MutableState<Boolean>,
    previewViewReady: MutableState<Boolean>,
    previewPlaying: MutableState<Boolean>,
    previewHost: MutableState<DisplayManagerView?>,
    isPlaybackActive: MutableState<Boolean>,
    scope: CoroutineScope,
    scrubSeekJob: MutableState<Job?>,
    controlsVisible: MutableState<Boolean>,
    autoHideControlsJob: MutableState<Job?>,
    loadingVisible: MutableState<Boolean>,
    sourceUris: List<Uri>,
    sourceDurations: List<Long>,
    sourceIndex: MutableIntState,
    durationIndex: MutableIntState,
    initialPlaybackStarted: MutableState<Boolean>,
    decoderIndex: MutableIntState,
    currentDecoderIndex: MutableIntState,
    sourceTitles: List<String>,
    route: CloudVideoPlayerRoute,
    screenState: MutableState<CloudVideoPlayerUiState>,
    manualResume: String,
    pendingSeek: MutableState<Boolean>,
    seekPending: MutableState<Boolean>,
    seekTaskQueued: MutableState<Boolean>,
    encryptedResumeJob: Ref.ObjectRef<Job?>,
    encryptedResumePending: MutableState<Boolean>
) {
    togglePlayback(
        guard,
        encrypted,
        controller,
        encryptedPlaybackJob,
        videoView,
        progressJob,
        encryptedResumeWatchdogJob,
        currentPositionMs,
        showBuffering,
        previewViewReady,
        previewPlaying,
        previewHost,
        isPlaybackActive,
        scope,
        scrubSeekJob,
        controlsVisible,
        autoHideControlsJob,
        loadingVisible,
        sourceUris,
        sourceDurations,
        sourceIndex,
        durationIndex,
        initialPlaybackStarted,
        decoderIndex,
        currentDecoderIndex,
        sourceTitles,
        route,
        screenState,
        manualResume,
        pendingSeek,
        seekPending,
        seekTaskQueued,
        encryptedResumeJob,
        encryptedResumePending,
        true
    )
}

/**
 * Same toggle as play, with the final flag set to false.
 */
internal fun onPauseClicked(
    guard: CloudVideoPlayerRouteRunGuard,
    encrypted: Boolean,
    controller: CloudEncryptedPlaybackController?,
    encryptedPlaybackJob: Ref.ObjectRef<Job?>,
    videoView: MutableState<VideoView?>,
    progressJob: MutableState<Job?>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    currentPositionMs: MutableLongState,
    showBuffering: MutableState<Boolean>,
    previewViewReady: MutableState<Boolean>,
    previewPlaying: MutableState<Boolean>,
    previewHost: MutableState<DisplayManagerView?>,
    isPlaybackActive: MutableState<Boolean>,
    scope: CoroutineScope,
    scrubSeekJob: MutableState<Job?>,
    controlsVisible: MutableState<Boolean>,
    autoHideControlsJob: MutableState<Job?>,
    loadingVisible: MutableState<Boolean>,
    sourceUris: List<Uri>,
    sourceDurations: List<Long>,
    sourceIndex: MutableIntState,
    durationIndex: MutableIntState,
    initialPlaybackStarted: MutableState<Boolean>,
    decoderIndex: MutableIntState,
    currentDecoderIndex: MutableIntState,
    sourceTitles: List<String>,
    route: CloudVideoPlayerRoute,
    screenState: MutableState<CloudVideoPlayerUiState>,
    manualResume: String,
    pendingSeek: MutableState<Boolean>,
    seekPending: MutableState<Boolean>,
    seekTaskQueued: MutableState<Boolean>,
    encryptedResumeJob: Ref.ObjectRef<Job?>,
    encryptedResumePending: MutableState<Boolean>
) {
    togglePlayback(
        guard,
        encrypted,
        controller,
        encryptedPlaybackJob,
        videoView,
        progressJob,
        encryptedResumeWatchdogJob,
        currentPositionMs,
        showBuffering,
        previewViewReady,
        previewPlaying,
        previewHost,
        isPlaybackActive,
        scope,
        scrubSeekJob,
        controlsVisible,
        autoHideControlsJob,
        loadingVisible,
        sourceUris,
        sourceDurations,
        sourceIndex,
        durationIndex,
        initialPlaybackStarted,
        decoderIndex,
        currentDecoderIndex,
        sourceTitles,
        route,
        screenState,
        manualResume,
        pendingSeek,
        seekPending,
        seekTaskQueued,
        encryptedResumeJob,
        encryptedResumePending,
        false
    )
}

internal fun onFullscreenToggle(
    fullscreen: MutableState<Boolean>,
    controller: PlaybackFullscreenOrientationController
) {
    if (fullscreen.value) requestExitFullscreen(controller) else requestEnterFullscreen(controller)
}

internal fun onSeekProgress(
    encrypted: Boolean,
    sourceUris: List<Uri>,
    scrubbing: MutableState<Boolean>,
    autoHideControlsJob: MutableState<Job?>,
    controlsVisible: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    videoView: MutableState<VideoView?>,
    sourceDurations: MutableState<List<Long>>,
    sourceIndex: MutableIntState,
    progress: Long
) {
    // Scrubbing is ignored for encrypted playback.
    if (encrypted) return
    // The first progress event of a drag starts scrubbing. Controls are pinned visible until the
    // drag finishes.
    if (!scrubbing.value) {
        scrubbing.value = true
        cancelAutoHideControls(autoHideControlsJob)
        setControlsVisible(controlsVisible, screenState, true)
    }
    // VideoView reports a negative duration before it is prepared, so this is clamped to 0.
    val currentDuration = videoView.value?.duration?.coerceAtLeast(0)?.toLong() ?: 0L
    val totalDuration = buildCloudVideoPlayerTotalDurationMs(
        sourceUris = sourceUris,
        sourceDurationsMs = sourceDurations.value,
        currentSourceIndex = sourceIndex.intValue,
        currentDurationMs = currentDuration
    )
    // Clamps the drag position into [0, total]. For example, with a total of 90000 ms, a progress
    // of 95000 becomes 90000 and -500 becomes 0.
    val target = progress.coerceAtLeast(0L).coerceAtMost(totalDuration.coerceAtLeast(0L))
    updateScreenState(screenState) {
        it.copy(
            seekPositionMs = target,
            totalDurationMs = totalDuration,
            durationText = buildCloudVideoPlayerDurationText(target, totalDuration)
        )
    }
}

internal fun onSeekFinished(
    encrypted: Boolean,
    videoPrepared: MutableState<Boolean>,
    guard: CloudVideoPlayerRouteRunGuard,
    sourceUris: List<Uri>,
    videoView: MutableState<VideoView?>,
    sourceIndex: MutableIntState,
    sourceDurations: MutableState<List<Long>>,
    pendingSourceIndex: MutableIntState,
    seekPending: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    controlsVisible: MutableState<Boolean>,
    autoHideControlsJob: MutableState<Job?>,
    scrubbing: MutableState<Boolean>,
    scope: CoroutineScope,
    progressJob: MutableState<Job?>,
    isPlaybackActive: MutableState<Boolean>,
    pendingSeek: MutableState<Boolean>,
    progress: Long
) {
    if (encrypted) return
    // A seek released before the video is prepared is dropped. Scrubbing still ends below.
    if (videoPrepared.value) {
        seekToGlobalPosition(
            guard,
            sourceUris,
            videoView,
            sourceIndex,
            sourceDurations,
            pendingSourceIndex,
            videoPrepared,
            seekPending,
            screenState,
            controlsVisible,
            encrypted,
            autoHideControlsJob,
            progress
        )
    }
    // Must be cleared before scheduling auto-hide, because scheduleAutoHideControls receives the
    // scrubbing state.
    scrubbing.value = false
    scheduleAutoHideControls(
        scope,
        autoHideControlsJob,
        progressJob,
        videoPrepared,
        scrubbing,
        isPlaybackActive,
        encrypted,
        pendingSeek,
        videoView,
        controlsVisible,
        screenState
    )
}

internal fun syncOrientation(
    syncFullscreenForOrientation: Ref.ObjectRef<((Int) -> Unit)?>,
    orientation: Int
) {
    // Fails the same way an unset lateinit property would if orientation is synced before the
    // callback is assigned.
    val sync = syncFullscreenForOrientation.element
        ?: throw UninitializedPropertyAccessException(
            "lateinit property syncFullscreenForOrientation has not been initialized"
        )
    sync(orientation)
}

/**
 * Produces "position/total", for example 01:05/10:00.
 */
private fun buildCloudVideoPlayerDurationText(
    positionMs: Long,
    durationMs: Long
): String = "${formatCloudVideoPlayerMs(positionMs)}/${formatCloudVideoPlayerMs(durationMs)}"

/**
 * Whole seconds, truncated, with hours shown only when non-zero. For example, 3725000 ms gives
 * 01:02:05, 65000 gives 01:05, 59999 gives 00:59, and a negative value gives 00:00.
 */
private fun formatCloudVideoPlayerMs(ms: Long): String {
    val totalSec = (ms / 1000).coerceAtLeast(0)
    val hours = totalSec / 3600
    val minutes = (totalSec % 3600) / 60
    val seconds = totalSec % 60
    return if (hours > 0) {
        String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
    }
}
