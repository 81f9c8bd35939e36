package com.pelvivio.look_cam.ui.cloud.player

import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Polls the player every 300 ms and publishes the progress across all sources.
private fun startProgressTicker(
    scope: CoroutineScope,
    progressJob: MutableState<Job?>,
    sourceUris: List<Uri>,
    prepared: MutableState<Boolean>,
    isTracking: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    sourceDurationsMs: MutableState<List<Long>>,
    currentSourceIndex: MutableIntState,
    screenState: MutableState<CloudVideoPlayerUiState>,
) {
    // Cancels any earlier ticker so only one loop ever publishes progress.
    cancelProgressTicker(progressJob)
    progressJob.value = scope.launch {
        while (true) {
            delay(300)
            // Skips ticks while the user drags the seek bar, so the ticker never overwrites the
            // dragged position.
            if (!prepared.value || isTracking.value) continue
            val player = videoView.value ?: continue
            // A negative duration (not yet known) is clamped to 0 and never stored as a source
            // duration.
            val currentDuration = player.duration.toLong().coerceAtLeast(0L)
            if (currentDuration > 0L) {
                if (currentSourceIndex.intValue in sourceDurationsMs.value.indices) {
                    // Assigns a new list rather than editing in place, so the state holder sees a
                    // changed value and readers recompose.
                    sourceDurationsMs.value = sourceDurationsMs.value
                        .toMutableList()
                        .also { durations ->
                            durations[currentSourceIndex.intValue] = currentDuration
                        }
                }
            }
            val totalDuration = buildCloudVideoPlayerTotalDurationMs(
                sourceUris = sourceUris,
                sourceDurationsMs = sourceDurationsMs.value,
                currentSourceIndex = currentSourceIndex.intValue,
                currentDurationMs = currentDuration,
            )
            val rawPosition = player.currentPosition.toLong()
                .coerceAtLeast(0L)
            // Offsets the in-source position by the durations before the current source, e.g.
            // 60000 before plus 10000 raw gives 70000, capped at the total.
            val position = (
                cloudVideoPlayerDurationBefore(sourceDurationsMs.value, currentSourceIndex.intValue) + rawPosition
                )
                .coerceAtMost(totalDuration)
            updateScreenState(screenState) {
                it.copy(
                    progressMax = totalDuration.coerceAtMost(Int.MAX_VALUE.toLong()),
                    progress = position.coerceAtMost(Int.MAX_VALUE.toLong()),
                    durationText = buildCloudVideoPlayerDurationText(position, totalDuration),
                )
            }
        }
    }
}

private fun cancelAutoHideControls(state: MutableState<Job?>) {
    state.value?.cancel()
    state.value = null
}

private fun cancelEncryptedResumeWatchdog(state: MutableState<Job?>) {
    state.value?.cancel()
    state.value = null
}

private fun cancelPlayPauseFeedback(
    state: MutableState<Job?>,
    visible: MutableState<Boolean>,
) {
    state.value?.cancel()
    state.value = null
    visible.value = false
}

private fun recreatePreviewHost(
    shouldRecreate: Boolean,
    previewGeneration: MutableIntState,
    surfaceReady: MutableState<Boolean>,
    glRunning: MutableState<Boolean>,
    previewHost: MutableState<DisplayManagerView?>,
    yuvTarget: MutableState<YuvRenderTarget?>,
    reason: String,
) {
    if (!shouldRecreate) return
    ServiceLocator.logger.d(
        "CloudVideoPlayerRoute",
        "surface.host.recreate reason=$reason generation=${previewGeneration.intValue + 1}",
    )
    previewGeneration.intValue += 1
    surfaceReady.value = false
    glRunning.value = false
    previewHost.value = null
    yuvTarget.value = null
}

private fun resumePreviewHost(
    previewHost: MutableState<DisplayManagerView?>,
    surfaceReady: MutableState<Boolean>,
    glRunning: MutableState<Boolean>,
    reason: String,
) {
    val view = previewHost.value ?: return
    // Resumes only once the surface exists and GL is stopped, so onResume is never called twice in
    // a row.
    if (!surfaceReady.value || glRunning.value) return
    ServiceLocator.logger.d(
        "CloudVideoPlayerRoute",
        "surface.gl.resume reason=$reason view=${System.identityHashCode(view)}",
    )
    view.onResume()
    view.requestFrameRender()
    glRunning.value = true
}

private fun pausePreviewHost(
    previewHost: MutableState<DisplayManagerView?>,
    glRunning: MutableState<Boolean>,
    reason: String,
) {
    val view = previewHost.value ?: return
    if (!glRunning.value) return
    ServiceLocator.logger.d(
        "CloudVideoPlayerRoute",
        "surface.gl.pause reason=$reason view=${System.identityHashCode(view)}",
    )
    glRunning.value = false
    view.onPause()
}

private fun showPlayPauseFeedback(
    scope: CoroutineScope,
    feedbackJob: MutableState<Job?>,
    feedbackIsPlaying: MutableState<Boolean>,
    feedbackVisible: MutableState<Boolean>,
    isPlaying: Boolean,
) {
    // Cancels the previous timer so an older one cannot hide this new feedback early.
    feedbackJob.value?.cancel()
    feedbackIsPlaying.value = isPlaying
    feedbackVisible.value = true
    feedbackJob.value = scope.launch {
        delay(500)
        feedbackVisible.value = false
        feedbackJob.value = null
    }
}

private fun scheduleAutoHideControls(
    scope: CoroutineScope,
    autoHideJob: MutableState<Job?>,
    isFullscreen: MutableState<Boolean>,
    prepared: MutableState<Boolean>,
    isTracking: MutableState<Boolean>,
    playbackEndedDialogShown: MutableState<Boolean>,
    encryptedMode: Boolean,
    encryptedIsPlaying: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    controlsVisible: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
) {
    cancelAutoHideControls(autoHideJob)
    // Auto-hide applies only in fullscreen while playback is actually running.
    if (!isFullscreen.value || !prepared.value || isTracking.value || playbackEndedDialogShown.value || !isPlaybackRunning(
            encryptedMode = encryptedMode,
            encryptedIsPlaying = encryptedIsPlaying,
            videoView = videoView,
        )
    ) {
        return
    }
    autoHideJob.value = scope.launch {
        delay(2_500)
        // The same checks run again after the delay because any of these states can change during
        // the 2.5 s wait; hiding only when all still hold keeps controls up after a pause, seek or
        // end dialog.
        if (
            !isFullscreen.value ||
            !prepared.value ||
            isTracking.value ||
            playbackEndedDialogShown.value ||
            !isPlaybackRunning(
                encryptedMode = encryptedMode,
                encryptedIsPlaying = encryptedIsPlaying,
                videoView = videoView,
            )
        ) {
            return@launch
        }
        setControlsVisible(controlsVisible, screenState, false)
    }
}
