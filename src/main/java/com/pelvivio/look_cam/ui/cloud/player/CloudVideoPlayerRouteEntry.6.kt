package com.pelvivio.look_cam.ui.cloud.player

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackConfig
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.cloud.CloudPlaybackCallback
import com.pelvivio.look_cam.ppcs.media.cloud.CloudPlaybackFailureReason
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ui.cloud.playback.toUiText
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun startEncryptedPlayback(
    guard: CloudVideoPlayerRouteRunGuard,
    route: CloudVideoPlayerRoute,
    encryptedSegmentIds: List<String>,
    thumbnailCandidate: AtomicReference<CloudViewedThumbnailFrame?>,
    thumbnailCaptureAttempted: AtomicBoolean,
    encryptedCloudPlaybackController: CloudEncryptedPlaybackController,
    encryptedCloudRenderTarget: MutableState<YuvRenderTarget?>,
    sourceDurationsMs: MutableState<List<Long>>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    prepared: MutableState<Boolean>,
    encryptedIsPlaying: MutableState<Boolean>,
    backgroundResumeInFlight: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    encryptedFirstFrameGeneration: MutableIntState,
    encryptedProgressGeneration: MutableIntState,
    controlsVisible: MutableState<Boolean>,
    encryptedMode: Boolean,
    autoHideJob: MutableState<Job?>,
    inferredEncryptedSourceDurationsMs: List<Long>,
    scope: CoroutineScope,
    isFullscreen: MutableState<Boolean>,
    isTracking: MutableState<Boolean>,
    playbackEndedDialogShown: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    context: Context,
    playbackEndedDialogJob: MutableState<Job?>,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    onNavigateUp: () -> Unit,
    resources: Resources,
    encryptedSourceSeeds: List<String>,
    sourceUris: List<Uri>,
    currentSourceIndex: MutableIntState,
    resumePositionMs: MutableIntState,
    playbackTimePlaceholder: String,
    showPageLoading: Boolean,
) {
    // An inactive guard leaves all state untouched.
    if (!guard.isActive) return
    // Without a render target nothing starts and no error is shown; only an empty source list
    // below sets the error state.
    val playbackSurface = encryptedCloudRenderTarget.value ?: return
    val sources = buildCloudEncryptedPlaybackSources(
        mergedVideoFilePath = route.localPath,
        segmentIds = encryptedSegmentIds,
        sourceDurationsMs = sourceDurationsMs.value,
    )
    // An empty source list ends here before beginRun, so callbacks of any earlier run still count
    // as current.
    if (sources.isEmpty()) {
        if (guard.isActive) {
            updateScreenState(screenState) { current ->
                current.copy(isLoading = false, hasError = true, isControlsVisible = true)
            }
        }
        return
    }
    // Taken before stop() and the resets below, so late callbacks from the previous run, which
    // hold an older generation, fail their isCurrentRun checks and change nothing.
    val runGeneration = guard.beginRun()
    // Cleared per run, so each run may capture one new candidate frame.
    thumbnailCandidate.set(null)
    thumbnailCaptureAttempted.set(false)
    cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
    encryptedCloudPlaybackController.stop()
    prepared.value = false
    encryptedIsPlaying.value = false
    backgroundResumeInFlight.value = false
    // Zero turns the background-resume pause guard off until a resume sets it again.
    backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
    shouldResumePlaybackAfterBackground.value = false
    // Both counters restart at zero for the run and are incremented on each first frame and each
    // progress update.
    encryptedFirstFrameGeneration.intValue = 0
    encryptedProgressGeneration.intValue = 0
    setBufferingVisible(screenState, true)
    setControlsVisible(controlsVisible, screenState, true)
    renderPlayState(encryptedMode, prepared, screenState, false)
    cancelAutoHideControls(autoHideJob)
    setPageLoading(screenState, showPageLoading)
    // Shows position 0 with a total built from inferred and known segment durations before any
    // progress arrives.
    updateEncryptedProgress(
        inferredEncryptedSourceDurationsMs,
        sourceDurationsMs,
        screenState,
        0L,
        buildEncryptedTotalDurationMs(inferredEncryptedSourceDurationsMs, sourceDurationsMs),
    )
    // Keeps a copy of one early frame as the viewed-thumbnail candidate when no thumbnail exists yet.
    val playbackTarget = YuvRenderTarget { yuv, width, height ->
        if (guard.isCurrentRun(runGeneration) &&
            route.viewedThumbnailKey.isNotBlank() &&
            thumbnailCaptureAttempted.compareAndSet(false, true) &&
            ServiceLocator.viewedMediaThumbnailStore.thumbnailFile(route.viewedThumbnailKey) == null
        ) {
            // Copied so the stored candidate does not share the array handed to the render call.
            thumbnailCandidate.set(
                CloudViewedThumbnailFrame(
                    yuv420p = yuv.copyOf(),
                    width = width,
                    height = height,
                ),
            )
        }
        // Every frame is rendered whether or not it was captured.
        playbackSurface.renderYuv420p(yuv, width, height)
    }
    encryptedCloudPlaybackController.start(
        config = CloudEncryptedPlaybackConfig(
            deviceId = route.deviceId,
            sources = sources,
        ),
        renderTarget = playbackTarget,
        callback = object : CloudPlaybackCallback {
            override fun onConnecting() {
                if (!guard.isCurrentRun(runGeneration)) return
                setBufferingVisible(screenState, true)
            }

            override fun onFirstFrame() {
                if (!guard.isCurrentRun(runGeneration)) return
                // A first frame means playback resumed, so the resume watchdog is no longer
                // needed.
                cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
                prepared.value = true
                encryptedIsPlaying.value = true
                backgroundResumeInFlight.value = false
                backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
                // The increment marks a fresh first frame even when the counter value was seen
                // before.
                encryptedFirstFrameGeneration.intValue++
                setBufferingVisible(screenState, false)
                setControlsVisible(controlsVisible, screenState, true)
                renderPlayState(encryptedMode, prepared, screenState, true)
                scheduleAutoHideControls(
                    scope,
                    autoHideJob,
                    isFullscreen,
                    prepared,
                    isTracking,
                    playbackEndedDialogShown,
                    encryptedMode,
                    encryptedIsPlaying,
                    videoView,
                    controlsVisible,
                    screenState,
                )
                setPageContent(screenState)
                // getAndSet clears the candidate, so one frame is saved at most once per run even
                // if onFirstFrame fires again.
                thumbnailCandidate.getAndSet(null)?.let { frame ->
                    if (route.viewedThumbnailKey.isNotBlank()) {
                        scope.launch(Dispatchers.IO) {
                            // The save runs on IO and can outlast this run, so the generation is
                            // checked before and after it; a stale run neither marks the list nor
                            // consumes the probe, though a save already started still completes.
                            if (!guard.isCurrentRun(runGeneration)) return@launch
                            val saved = ServiceLocator.viewedMediaThumbnailStore.saveThumbnailFrame(
                                thumbnailKey = route.viewedThumbnailKey,
                                frame = frame,
                            )
                            if (!guard.isCurrentRun(runGeneration)) return@launch
                            if (saved) {
                                ServiceLocator.cloudVideoListRepository.markViewedThumbnailAvailable(
                                    thumbnailKey = route.viewedThumbnailKey,
                                )
                            } else {
                                // When the frame could not be saved it is offered as a PTS probe
                                // for the same key.
                                ServiceLocator.viewedMediaThumbnailStore.consumePtsProbeFromFrame(
                                    thumbnailKey = route.viewedThumbnailKey,
                                    frame = frame,
                                )
                            }
                        }
                    }
                }
            }

            override fun onError(reason: CloudPlaybackFailureReason) {
                if (!guard.isCurrentRun(runGeneration)) return
                // After an error, playback and background-resume state are cleared so no watchdog
                // or pause guard acts on the failed run.
                cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
                prepared.value = false
                encryptedIsPlaying.value = false
                backgroundResumeInFlight.value = false
                backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
                setBufferingVisible(screenState, false)
                cancelAutoHideControls(autoHideJob)
                updateScreenState(screenState) { current ->
                    current.copy(isLoading = false, hasError = true, isControlsVisible = true)
                }
                // The failure reason is shown as a toast on top of the error state.
                ServiceLocator.toaster.show(reason.toUiText().asString(context))
            }

            // Only the default behaviour runs; no screen state changes on display timestamps.
            override fun onPlaybackDisplayTimestamp(timestampMs: Long) {
                super.onPlaybackDisplayTimestamp(timestampMs)
            }

            override fun onPlaybackProgress(positionMs: Long, durationMs: Long) {
                if (!guard.isCurrentRun(runGeneration)) return
                // Counts every progress update, so a change in the counter shows playback is
                // advancing.
                encryptedProgressGeneration.intValue++
                markEncryptedBackgroundResumeActive(
                    backgroundResumeInFlight,
                    backgroundResumePauseGuardUntilElapsedMs,
                    encryptedResumeWatchdogJob,
                    encryptedIsPlaying,
                    screenState,
                    encryptedMode,
                    prepared,
                    scope,
                    autoHideJob,
                    isFullscreen,
                    isTracking,
                    playbackEndedDialogShown,
                    videoView,
                    controlsVisible,
                    "progress",
                )
                updateEncryptedProgress(
                    inferredEncryptedSourceDurationsMs,
                    sourceDurationsMs,
                    screenState,
                    positionMs,
                    durationMs,
                )
            }

            override fun onPlaybackEnded() {
                if (!guard.isCurrentRun(runGeneration)) return
                // The ended state stops the watchdog, pauses, and keeps controls up for the end
                // dialog.
                cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
                prepared.value = true
                encryptedIsPlaying.value = false
                backgroundResumeInFlight.value = false
                backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
                setBufferingVisible(screenState, false)
                // With ended set, progress is drawn as finished without a position from the
                // controller.
                updateEncryptedProgress(
                    inferredEncryptedSourceDurationsMs,
                    sourceDurationsMs,
                    screenState,
                    ended = true,
                )
                renderPlayState(encryptedMode, prepared, screenState, false)
                cancelAutoHideControls(autoHideJob)
                setControlsVisible(controlsVisible, screenState, true)
                showPlaybackEndedDialog(
                    guard,
                    scope,
                    playbackEndedDialogShown,
                    playbackEndedDialogJob,
                    startPlayback,
                    onNavigateUp,
                    resources,
                    encryptedMode,
                    encryptedSourceSeeds,
                    sourceUris,
                    encryptedResumeWatchdogJob,
                    prepared,
                    currentSourceIndex,
                    resumePositionMs,
                    encryptedIsPlaying,
                    backgroundResumeInFlight,
                    backgroundResumePauseGuardUntilElapsedMs,
                    shouldResumePlaybackAfterBackground,
                    encryptedFirstFrameGeneration,
                    encryptedProgressGeneration,
                    inferredEncryptedSourceDurationsMs,
                    route,
                    sourceDurationsMs,
                    playbackTimePlaceholder,
                    screenState,
                )
            }
        },
    )
}
