/*
 * Hosts playback of one recorded device file in Compose: it gets a view model keyed to the route,
 * holds playback bookkeeping in remembered atomics and state holders, and defines local helpers
 * that cancel UI timers, release the playback controller, schedule a delayed background release
 * and reload. Each release launches a coroutine on the activity's lifecycle scope that first joins
 * the previous start, background pause and release jobs and then stops the controller, so stops
 * run in order. A scheduled background release waits, checks whether the view has started again,
 * releases, waits for the stop and then tries to disconnect the device session.
 */
package com.pelvivio.look_cam.ui.device.playback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.navigation.DeviceFilePlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * 5 × 60 × 1000 = 300000 ms, so a backgrounded view keeps its controller for five minutes before
 * the scheduled release runs.
 */
private const val FILE_PLAYBACK_BACKGROUND_RELEASE_DELAY_MS = 5 * 60 * 1000L

@Composable
fun DeviceFilePlaybackRouteEntry(
    route: DeviceFilePlaybackRoute,
    onBack: () -> Unit
) {
    val logger = koinInject<Logger>()
    val context = LocalContext.current
    // The cast requires the composable to sit inside MainActivity; any other context throws
    // ClassCastException here.
    val activity = context as MainActivity
    val viewStartedFlag = remember { AtomicBoolean(false) }
    // Incremented once by every call to releasePlaybackController.
    val playbackStartGeneration = remember { AtomicInteger(0) }
    val playbackControllerStarted = remember { AtomicBoolean(false) }
    // The key joins deviceId, fileCode, sourceType value and the token's hash code, so changing
    // any of them gives a separate view model instance rather than reusing the one for another
    // file.
    val model = koinViewModel<DeviceFilePlaybackViewModel>(
        key = route.deviceId + "_" + route.fileCode + "_" + route.sourceType.value + "_" + route.authToken.hashCode(),
        parameters = {
            parametersOf(
                route.deviceId,
                route.fileCode,
                route.remoteFileName,
                route.sourceType,
                route.authToken,
                route.nickname,
                route.durationText,
                route.recordedAtText,
                route.fileSizeText
            )
        }
    )
    // Saveable, so whether playback has started survives configuration changes; the plainly
    // remembered holders below reset when the composable leaves and re-enters composition.
    val playbackStarted = rememberSaveable { mutableStateOf(false) }
    val startedConfig = remember { mutableStateOf<PlaybackFileConfig?>(null) }
    val playPauseFeedbackVisible = remember { mutableStateOf(false) }
    val playPauseFeedbackJob = remember { mutableStateOf<Job?>(null) }
    val awaitingFirstFrame = rememberSaveable { mutableStateOf(true) }
    val awaitingResumeFrame = remember { mutableStateOf(false) }
    val chromeAutoHideJob = remember { androidx.compose.runtime.mutableStateOf<Job?>(null) }
    val startJob = remember { androidx.compose.runtime.mutableStateOf<Job?>(null) }
    val backgroundPauseJob = remember { androidx.compose.runtime.mutableStateOf<Job?>(null) }
    val backgroundPauseRunningState = remember { androidx.compose.runtime.mutableStateOf(false) }
    val backgroundReleaseJob = remember { androidx.compose.runtime.mutableStateOf<Job?>(null) }
    val playbackResumeWatchdogJob = remember { androidx.compose.runtime.mutableStateOf<Job?>(null) }
    val backgroundResumePauseGuardUntilElapsedMs = remember { androidx.compose.runtime.mutableLongStateOf(0L) }
    val lastPlaybackPositionMs = remember { androidx.compose.runtime.mutableLongStateOf(0L) }
    val releaseJob = remember { androidx.compose.runtime.mutableStateOf<Job?>(null) }
    // The disconnect step of a scheduled background release.
    val disconnectPpcsSessionIfIdleWithRetry: suspend (String) -> Boolean = ::disconnectPpcsSessionIfIdleWithRetryInternal

    // Clears the indicator as well as the timer, so a cancelled feedback job never leaves the
    // indicator showing.
    fun cancelPlayPauseFeedback() {
        val currentJob = playPauseFeedbackJob.value
        currentJob?.cancel()
        playPauseFeedbackJob.value = null
        playPauseFeedbackVisible.value = false
    }

    fun cancelChromeAutoHide() {
        val currentJob = chromeAutoHideJob.value
        currentJob?.cancel()
        chromeAutoHideJob.value = null
    }

    // Stops the controller only after any pending start, pause and release work has finished.
    fun releasePlaybackController(reason: String, clearStartedConfig: Boolean, cancelBackgroundRelease: Boolean = true) {
        // The scheduled background release passes false because it is itself the background
        // release job, and cancelling it here would cancel the coroutine making the call.
        if (cancelBackgroundRelease) {
            cancelBackgroundReleaseJob(backgroundReleaseJob)
        }
        cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
        setAwaitingResumeFrame(awaitingResumeFrame, false)
        setBackgroundResumePauseGuardUntilElapsedMs(backgroundResumePauseGuardUntilElapsedMs, 0L)
        // The old jobs are read before their holders are cleared below, so the new release
        // coroutine can still join them.
        val previousReleaseJob = getReleaseJob(releaseJob)
        val previousStartJob = getStartJob(startJob)
        val previousPauseJob = getBackgroundPauseJob(backgroundPauseJob)
        if (clearStartedConfig) {
            setStartedConfig(startedConfig, null)
        }
        setStartJob(startJob, null)
        setBackgroundPauseJob(backgroundPauseJob, null)
        setBackgroundPauseRunning(backgroundPauseRunningState, false)
        // Cancelled first and joined later inside the release coroutine, so stop waits until the
        // start job has actually finished cancelling.
        previousStartJob?.cancel()
        playbackStartGeneration.incrementAndGet()
        playbackControllerStarted.set(false)
        // Runs on the activity's lifecycle scope on the IO dispatcher, so it outlives this
        // composable but is cancelled when the activity is destroyed.
        val newReleaseJob = activity.lifecycleScope.launch(Dispatchers.IO) {
            previousStartJob?.join()
            previousPauseJob?.join()
            previousReleaseJob?.join()
            model.playbackController.stop()
        }
        // Stored so the next release can join this one, and so the background release can wait for
        // the stop before disconnecting.
        setReleaseJob(releaseJob, newReleaseJob)
    }

    // After the delay, releases playback unless the view was resumed, then tries to drop an idle PPCS session.
    fun scheduleBackgroundRelease() {
        // Cancelling the earlier job first keeps at most one scheduled release tracked in
        // backgroundReleaseJob.
        cancelBackgroundReleaseJob(backgroundReleaseJob)
        val newBackgroundReleaseJob = activity.lifecycleScope.launch(Dispatchers.IO) {
            logger.i("DeviceFilePlaybackRouteEntry", "background.release.schedule delayMs=" + FILE_PLAYBACK_BACKGROUND_RELEASE_DELAY_MS + " positionMs=" + getLastPlaybackPositionMs(lastPlaybackPositionMs))
            kotlinx.coroutines.delay(FILE_PLAYBACK_BACKGROUND_RELEASE_DELAY_MS)
            // The flag is read only after the full delay, so a view that starts again within five
            // minutes keeps its controller.
            if (viewStartedFlag.get()) {
                logger.d("DeviceFilePlaybackRouteEntry", "background.release.skip reason=viewResumed")
                return@launch
            }
            logger.w("DeviceFilePlaybackRouteEntry", "background.release.execute positionMs=" + getLastPlaybackPositionMs(lastPlaybackPositionMs))
            releasePlaybackController(
                reason = "background.timeout",
                clearStartedConfig = true,
                cancelBackgroundRelease = false
            )
            // Waits for the stop launched just above before disconnecting, so the session is not
            // dropped while the controller is still stopping.
            getReleaseJob(releaseJob)?.join()
            // A thrown error is logged and counted as not disconnected, so the completion logs
            // below still run.
            val disconnected = try {
                disconnectPpcsSessionIfIdleWithRetry(route.deviceId)
            } catch (error: Throwable) {
                logger.w("DeviceFilePlaybackRouteEntry", "background.release.disconnectIfIdle.failed deviceId=" + route.deviceId, error)
                false
            }
            logger.i("DeviceFilePlaybackRouteEntry", "background.release.disconnectIfIdle deviceId=" + route.deviceId + " disconnected=" + disconnected)
            logger.i("DeviceFilePlaybackRouteEntry", "background.release.complete deviceId=" + route.deviceId)
        }
        setBackgroundReleaseJob(backgroundReleaseJob, newBackgroundReleaseJob)
    }

    // Resets position, started state and first-frame waiting, then releases with the started
    // config cleared, before asking the view model to reload.
    fun reloadPlayback() {
        setLastPlaybackPositionMs(lastPlaybackPositionMs, 0L)
        setPlaybackStarted(playbackStarted, false)
        setAwaitingFirstFrame(awaitingFirstFrame, true)
        releasePlaybackController(
            reason = "action.reload",
            clearStartedConfig = true
        )
        model.reload()
    }

}
