/*
 * Passes a playback controller's callback events to the view model and to shared Compose state
 * owned by the hosting screen. Each callback instance is bound to one start generation. The
 * thumbnail capture compares that generation with the shared counter, so work from a superseded
 * start is dropped. When a session fails or ends, the resume watchdog, the awaiting-frame flag and
 * the pause guard deadline are cleared. Errors first go to an initial-start retry helper before
 * they reach the view model. A finished stream releases the controller before the ended dialog is
 * shown.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope

import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceFilePlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewError
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewFailureReason
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.ppcs.media.preview.Yuv420pBitmapConverter
import com.pelvivio.look_cam.ui.device.toUiError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the screen's state holders by reference, so writes made here are seen by the screen and by
 * the shared helpers that receive them. startGeneration is fixed at construction, while
 * playbackStartGeneration keeps changing as new starts begin.
 */
internal class PlaybackStartCallback(
    private val vm: DeviceFilePlaybackViewModel,
    private val logger: Logger,
    private val startGeneration: Int,
    private val thumbnailCandidate: AtomicReference<ViewedThumbnailFrame?>,
    private val route: DeviceFilePlaybackRoute,
    private val activity: MainActivity,
    private val playbackResumeWatchdogJob: MutableState<Job?>,
    private val awaitingResumeFrame: MutableState<Boolean>,
    private val backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    private val currentStartAllowsAutoRetry: MutableState<Boolean>,
    private val initialPlaybackAutoRetryEligible: MutableState<Boolean>,
    private val playbackStartGeneration: AtomicInteger,
    private val playbackControllerStarted: AtomicBoolean,
    private val context: Context,
    private val startPlayback: (PlaybackFileConfig, Boolean) -> Unit,
    private val initialPlaybackAutoRetryConsumed: MutableState<Boolean>,
    private val lastPlaybackPositionMs: MutableLongState,
    private val forceFreshSessionOnNextStart: MutableState<Boolean>,
    private val backgroundReleaseJob: MutableState<Job?>,
    private val releaseJob: MutableState<Job?>,
    private val startJob: MutableState<Job?>,
    private val backgroundPauseJob: MutableState<Job?>,
    private val startedConfig: MutableState<PlaybackFileConfig?>,
    private val backgroundPauseRunning: MutableState<Boolean>,
    private val showPlaybackEndedDialog: () -> Unit,
) : LivePreviewController.Callback {
    override fun onConnecting() {
        vm.onPlaybackConnecting()
    }

    /**
     * A first frame shows this start worked, so both the per-start and the initial-playback
     * auto-retry flags are cleared before the view model is told.
     */
    override fun onFirstFrame() {
        logger.d("DeviceFilePlaybackRouteEntry", "playback.firstFrame generation=$startGeneration")
        cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
        awaitingResumeFrame.value = false
        backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
        currentStartAllowsAutoRetry.value = false
        initialPlaybackAutoRetryEligible.value = false
        vm.onPlaybackFirstFrame()
        // getAndSet(null) hands the candidate frame out at most once, so a repeated first-frame
        // callback cannot save it twice. A blank thumbnail key drops the frame without saving
        // anything.
        thumbnailCandidate.getAndSet(null)?.let { frame ->
            if (route.viewedThumbnailKey.isBlank()) return@let
            activity.lifecycleScope.launch(Dispatchers.IO) {
                // A newer playback start supersedes this thumbnail capture.
                if (playbackStartGeneration.get() != startGeneration) return@launch
                // If conversion throws, the failure is logged and the job ends with no bitmap to
                // save or recycle.
                val bitmap =
                    runCatching {
                        Yuv420pBitmapConverter.convert(
                            yuv420p = frame.yuv420p,
                            width = frame.width,
                            height = frame.height,
                        )
                    }.onFailure { error ->
                        logger.w("DeviceFilePlaybackRouteEntry", "thumbnail.convert.failed", error)
                    }.getOrNull() ?: return@launch
                try {
                    // The generation is checked again after the conversion, because a new start
                    // may have begun while it ran. The finally block still recycles the bitmap on
                    // this early return and when saveBitmap throws.
                    if (playbackStartGeneration.get() != startGeneration) return@launch
                    ServiceLocator.viewedMediaThumbnailStore.saveBitmap(
                        key = route.viewedThumbnailKey,
                        bitmap = bitmap,
                    )
                } finally {
                    bitmap.recycle()
                }
            }
        }
    }

    /**
     * Wraps the bare reason in an error with a null second argument, so both error callbacks share
     * one handling path.
     */
    override fun onError(reason: LivePreviewFailureReason) {
        onError(LivePreviewError(reason, null))
    }

    override fun onError(error: LivePreviewError) {
        // Marks the controller as not started before the watchdog and resume state are reset and
        // before the helpers below are called with that flag.
        playbackControllerStarted.set(false)
        cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
        awaitingResumeFrame.value = false
        backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
        val uiError = error.toUiError()
        // When the helper returns true, the error is neither logged nor reported to the view
        // model.
        if (retryInitialPlaybackStartIfNeeded(
                logger = logger,
                startPlayback = startPlayback,
                currentStartAllowsAutoRetry = currentStartAllowsAutoRetry,
                initialPlaybackAutoRetryEligible = initialPlaybackAutoRetryEligible,
                initialPlaybackAutoRetryConsumed = initialPlaybackAutoRetryConsumed,
                lastPlaybackPositionMs = lastPlaybackPositionMs,
                vm = vm,
                forceFreshSessionOnNextStart = forceFreshSessionOnNextStart,
                playbackStartGeneration = playbackStartGeneration,
                playbackControllerStarted = playbackControllerStarted,
                activity = activity,
                backgroundReleaseJob = backgroundReleaseJob,
                playbackResumeWatchdogJob = playbackResumeWatchdogJob,
                awaitingResumeFrame = awaitingResumeFrame,
                backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
                releaseJob = releaseJob,
                startJob = startJob,
                backgroundPauseJob = backgroundPauseJob,
                startedConfig = startedConfig,
                backgroundPauseRunning = backgroundPauseRunning,
                uiError = uiError,
            )
        ) {
            return
        }
        // The UI message is resolved against the context only for logging. The view model receives
        // the unresolved message together with the observed status.
        logger.w("DeviceFilePlaybackRouteEntry", "playback.error generation=$startGeneration message=${uiError.message.asString(context)}")
        vm.onPlaybackError(uiError.message, uiError.observedStatus)
    }

    override fun onPlaybackProgress(
        positionMs: Long,
        durationMs: Long,
    ) {
        // Progress counts as resume activity only if position or duration is above zero. For
        // example, a report of positionMs 0 and durationMs 0 reaches the view model without
        // marking resume active.
        if (positionMs > 0L || durationMs > 0L) {
            markBackgroundResumeActive(
                vm = vm,
                logger = logger,
                awaitingResumeFrame = awaitingResumeFrame,
                playbackResumeWatchdogJob = playbackResumeWatchdogJob,
                backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
                stage = "progress",
            )
        }
        vm.onPlaybackProgress(positionMs, durationMs)
    }

    /**
     * Uses the same reset as the error path. The controller is then released with reason
     * "playback.ended" before the view model and the dialog are notified, so the dialog appears
     * after the release call returns.
     */
    override fun onPlaybackEnded() {
        playbackControllerStarted.set(false)
        cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
        awaitingResumeFrame.value = false
        backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
        logger.d("DeviceFilePlaybackRouteEntry", "playback.ended generation=$startGeneration")
        releasePlaybackController(
            playbackStartGeneration = playbackStartGeneration,
            playbackControllerStarted = playbackControllerStarted,
            activity = activity,
            backgroundReleaseJob = backgroundReleaseJob,
            playbackResumeWatchdogJob = playbackResumeWatchdogJob,
            awaitingResumeFrame = awaitingResumeFrame,
            backgroundResumePauseGuardUntilElapsedMs = backgroundResumePauseGuardUntilElapsedMs,
            releaseJob = releaseJob,
            startJob = startJob,
            backgroundPauseJob = backgroundPauseJob,
            startedConfig = startedConfig,
            backgroundPauseRunning = backgroundPauseRunning,
            vm = vm,
            reason = "playback.ended",
        )
        vm.onPlaybackEnded()
        showPlaybackEndedDialog()
    }
}
