package com.pelvivio.look_cam.ui.cloud.player

import android.content.res.Resources
import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun showPlaybackEndedDialog(
    guard: CloudVideoPlayerRouteRunGuard,
    scope: CoroutineScope,
    playbackEndedDialogShown: MutableState<Boolean>,
    playbackEndedDialogJob: MutableState<Job?>,
    startPlayback: Ref.ObjectRef<((Boolean) -> Unit)?>,
    onNavigateUp: () -> Unit,
    resources: Resources,
    encryptedMode: Boolean,
    encryptedSourceSeeds: List<String>,
    sourceUris: List<Uri>,
    resumeWatchdogJob: MutableState<Job?>,
    prepared: MutableState<Boolean>,
    currentSourceIndex: MutableIntState,
    resumePositionMs: MutableIntState,
    encryptedIsPlaying: MutableState<Boolean>,
    backgroundResumeInFlight: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    encryptedFirstFrameGeneration: MutableIntState,
    encryptedProgressGeneration: MutableIntState,
    inferredEncryptedSourceDurationsMs: List<Long>,
    route: CloudVideoPlayerRoute,
    sourceDurationsMs: MutableState<List<Long>>,
    playbackTimePlaceholder: String,
    screenState: MutableState<CloudVideoPlayerUiState>,
) {
    // Returns early while a dialog is already up, so repeated end events never stack dialogs.
    if (!guard.isActive || isPlaybackEndedDialogShown(playbackEndedDialogShown)) return
    // The flag is set before launching, so a second call made before the coroutine starts is still
    // rejected.
    setPlaybackEndedDialogShown(playbackEndedDialogShown, true)
    jobOf(playbackEndedDialogJob)?.cancel()
    setJob(
        playbackEndedDialogJob,
        scope.launch {
            try {
                val result = ServiceLocator.dialogs.alert(
                    AlertSpec {
                        title = resources.getString(R.string.playback_end_dialog_title).asUiText()
                        message = resources.getString(R.string.playback_end_dialog_message).asUiText()
                        confirm(
                            "replay",
                            resources.getString(R.string.playback_end_action_replay),
                        )
                        cancel(
                            "back",
                            resources.getString(R.string.playback_end_action_back),
                        )
                        cancelPolicy = CancelPolicy.BlockAll
                    },
                )
                when (result) {
                    AlertResult.Confirmed -> {
                        // State is reset before startPlayback runs, so replay starts from a
                        // cleared index, position and duration state.
                        resetPlaybackState(
                            encryptedMode = encryptedMode,
                            encryptedSourceSeeds = encryptedSourceSeeds,
                            sourceUris = sourceUris,
                            resumeWatchdogJob = resumeWatchdogJob,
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
                            screenState = screenState,
                        )
                        (
                            startPlayback.element
                                ?: throw UninitializedPropertyAccessException(
                                    "lateinit property startPlayback has not been initialized",
                                )
                            ).invoke(false)
                    }

                    AlertResult.Cancelled -> {
                        onNavigateUp()
                    }

                    else -> Unit
                }
            } finally {
                // Runs on every result and on cancellation, so the flag and job are always cleared
                // when the dialog coroutine ends.
                setPlaybackEndedDialogShown(playbackEndedDialogShown, false)
                setJob(playbackEndedDialogJob, null)
            }
        },
    )
}

/**
 * Does nothing if the guard is inactive, no view exists, or index is outside sourceUris.
 */
private fun startSourceAt(
    guard: CloudVideoPlayerRouteRunGuard,
    sourceUris: List<Uri>,
    videoViewState: MutableState<VideoView?>,
    prepared: MutableState<Boolean>,
    currentSourceIndex: MutableIntState,
    encryptedIsPlaying: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    controlsVisible: MutableState<Boolean>,
    encryptedMode: Boolean,
    autoHideJob: MutableState<Job?>,
    index: Int,
    pageLoading: Boolean,
) {
    if (!guard.isActive) return
    val view = videoView(videoViewState) ?: return
    val uri = sourceUris.getOrNull(index) ?: return
    // The source state is reset before the new URI is set, so prepared stays false until the new
    // source reports ready.
    setPrepared(prepared, false)
    setCurrentSourceIndex(currentSourceIndex, index)
    setEncryptedIsPlaying(encryptedIsPlaying, false)
    setBufferingVisible(screenState, true)
    setControlsVisible(controlsVisible, screenState, true)
    renderPlayState(encryptedMode, prepared, screenState, false)
    // Controls are shown and auto-hide cancelled so they stay visible while the new source
    // buffers.
    cancelAutoHideControls(autoHideJob)
    setPageLoading(screenState, pageLoading)
    view.setVideoURI(uri)
    view.requestFocus()
    view.start()
}

/**
 * Returns false when the guard is inactive, no view exists, or the current source is the last, so
 * the caller can treat that as the end of playback.
 */
private fun playNextSource(
    guard: CloudVideoPlayerRouteRunGuard,
    sourceUris: List<Uri>,
    videoViewState: MutableState<VideoView?>,
    currentSourceIndex: MutableIntState,
    sourceDurationsState: MutableState<List<Long>>,
    resumePositionMs: MutableIntState,
    prepared: MutableState<Boolean>,
    encryptedIsPlaying: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    controlsVisible: MutableState<Boolean>,
    encryptedMode: Boolean,
    autoHideJob: MutableState<Job?>,
): Boolean {
    if (!guard.isActive) return false
    val view = videoView(videoViewState) ?: return false
    val nextIndex = currentSourceIndex(currentSourceIndex) + 1
    if (nextIndex >= sourceUris.size) return false
    // A negative duration means unknown; it becomes 0 and is not recorded.
    val currentDurationMs = view.duration.coerceAtLeast(0).toLong()
    if (currentDurationMs > 0L) {
        // Remember the now known duration of the source that just finished.
        val sourceIndex = currentSourceIndex(currentSourceIndex)
        if (sourceIndex >= 0 && sourceIndex < sourceDurationsMs(sourceDurationsState).size) {
            val updatedDurations = sourceDurationsMs(sourceDurationsState).toMutableList()
            updatedDurations[currentSourceIndex(currentSourceIndex)] = currentDurationMs
            setSourceDurationsMs(sourceDurationsState, updatedDurations)
        }
    }
    // The next source starts from its beginning.
    setResumePositionMs(resumePositionMs, 0)
    startSourceAt(
        guard = guard,
        index = nextIndex,
        sourceUris = sourceUris,
        videoViewState = videoViewState,
        prepared = prepared,
        currentSourceIndex = currentSourceIndex,
        encryptedIsPlaying = encryptedIsPlaying,
        screenState = screenState,
        controlsVisible = controlsVisible,
        encryptedMode = encryptedMode,
        autoHideJob = autoHideJob,
        pageLoading = false,
    )
    return true
}

/**
 * Maps a position on the combined timeline of all sources to one source and an offset inside it,
 * switching sources when needed.
 */
private fun seekToGlobalPosition(
    guard: CloudVideoPlayerRouteRunGuard,
    sourceUris: List<Uri>,
    videoViewState: MutableState<VideoView?>,
    resumePositionMs: MutableIntState,
    sourceDurationsState: MutableState<List<Long>>,
    currentSourceIndexState: MutableIntState,
    prepared: MutableState<Boolean>,
    encryptedIsPlaying: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    controlsVisible: MutableState<Boolean>,
    encryptedMode: Boolean,
    autoHideJob: MutableState<Job?>,
    positionMs: Long,
) {
    if (!guard.isActive) return
    val view = videoView(videoViewState) ?: return
    // With one source the position is only clamped to [0, view.duration] and sought directly.
    if (sourceUris.size <= 1) {
        setResumePositionMs(
            resumePositionMs,
            positionMs.coerceAtLeast(0L).coerceAtMost(view.duration.coerceAtLeast(0).toLong()).toInt(),
        )
        view.seekTo(resumePositionMs(resumePositionMs))
        return
    }
    val durations = sourceDurationsMs(sourceDurationsState)
    val totalDurationMs = buildCloudVideoPlayerTotalDurationMs(
        sourceUris = sourceUris,
        sourceDurationsMs = durations,
        currentSourceIndex = currentSourceIndex(currentSourceIndexState),
        currentDurationMs = view.duration.coerceAtLeast(0).toLong(),
    )
    // If durations is empty, the loop below never runs and nothing is sought.
    val targetPositionMs = positionMs.coerceAtLeast(0L).coerceAtMost(totalDurationMs)
    var accumulatedMs = 0L
    // Walk the sources until the one that contains the target position; the last source takes any remainder.
    durations.forEachIndexed { index, sourceDurationMs ->
        val safeDurationMs = when {
            sourceDurationMs > 0L -> sourceDurationMs
            // A source with no recorded duration counts as 0 ms, except the current one, which
            // uses the view's duration.
            index == currentSourceIndex(currentSourceIndexState) -> view.duration.coerceAtLeast(0).toLong()
            else -> 0L
        }
        val sourceEndMs = accumulatedMs + safeDurationMs
        // The last source takes any remainder past the summed durations, but its offset is still
        // capped by its own duration, so a zero-length last source lands at 0.
        if (index == durations.lastIndex || targetPositionMs < sourceEndMs) {
            val offsetMs = (targetPositionMs - accumulatedMs).coerceAtLeast(0L)
            setResumePositionMs(resumePositionMs, offsetMs.coerceAtMost(safeDurationMs).toInt())
            // Within the current source a plain seek is enough; any other source is loaded anew,
            // with the offset already stored in resumePositionMs.
            if (index == currentSourceIndex(currentSourceIndexState)) {
                view.seekTo(resumePositionMs(resumePositionMs))
            } else {
                startSourceAt(
                    guard = guard,
                    index = index,
                    sourceUris = sourceUris,
                    videoViewState = videoViewState,
                    prepared = prepared,
                    currentSourceIndex = currentSourceIndexState,
                    encryptedIsPlaying = encryptedIsPlaying,
                    screenState = screenState,
                    controlsVisible = controlsVisible,
                    encryptedMode = encryptedMode,
                    autoHideJob = autoHideJob,
                    pageLoading = false,
                )
            }
            return
        }
        accumulatedMs = sourceEndMs
    }
}
