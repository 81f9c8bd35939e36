/*
 * Acts as a quality-switch watchdog: it suspends for ten seconds, then restarts the preview only
 * if it is still frameless and nothing else has taken over. After the wait it clears the
 * start-watchdog slot, then runs a chain of early returns. If all of them pass, it clears pending
 * resume state, raises forceFreshSessionOnNextStart, tells the view model, fully stops the preview
 * and recreates the host. The guards compare live holder values only after the delay, so they see
 * the state as it stands when the timer fires.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Waits after a quality switch and, if no frame arrived for the accepted config,
 * stops the preview and recreates the preview host with a fresh session.
 */
internal suspend fun awaitQualitySwitchTimeout(
    vm: LiveViewViewModel,
    acceptedConfig: LivePreviewConfig,
    previewStartWatchdogJob: MutableState<Job?>,
    hasPreviewFrame: MutableState<Boolean>,
    previewPausedForBackground: MutableState<Boolean>,
    recreatePreviewHostOnResume: MutableState<Boolean>,
    startedConfig: MutableState<LivePreviewConfig?>,
    previewResumeWatchdogJob: MutableState<Job?>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    activity: MainActivity,
    lifecycleOwner: LifecycleOwner,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    previewLifecycleJob: MutableState<Job?>,
    surfaceHostGeneration: MutableIntState,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
) {
    // Waits 10_000 ms, i.e. ten seconds; if the calling coroutine is cancelled during the wait,
    // delay throws CancellationException and nothing below runs.
    delay(10_000L)
    // The slot is cleared before any guard, so it is null on every path out of this function once
    // the wait completes.
    previewStartWatchdogJob.value = null
    if (hasPreviewFrame.value) {
        return
    }
    // Each guard abandons the restart: an error is already shown, the preview is paused for
    // background, or host recreation is already pending.
    if (vm.uiState.value.isError) {
        return
    }
    if (previewPausedForBackground.value) {
        return
    }
    if (recreatePreviewHostOnResume.value) {
        return
    }
    // Compared with !=, i.e. equals. Example: accepted config A, then another switch sets
    // startedConfig to B, so this timer for A returns and does nothing.
    if (startedConfig.value != acceptedConfig) {
        return
    }

    // Pending resume work is cancelled and cleared first, so the stop and recreate below start
    // with no resume waiting.
    cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
    recreatePreviewHostOnResume.value = false
    pendingResumeAfterSurfaceReady.value = false
    // Raised before the stop, so the flag is already set when the recreated host leads to the next
    // start.
    forceFreshSessionOnNextStart.value = true

    vm.onPreviewRestarting()
    fullyStopPreview(
        activity = activity,
        vm = vm,
        lifecycleOwner = lifecycleOwner,
        previewStartWatchdogJob = previewStartWatchdogJob,
        previewResumeWatchdogJob = previewResumeWatchdogJob,
        currentStartAllowsAutoRetry = currentStartAllowsAutoRetry,
        previewPausedForBackground = previewPausedForBackground,
        pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
        hasPreviewFrame = hasPreviewFrame,
        startedConfig = startedConfig,
        previewLifecycleJob = previewLifecycleJob,
    )
    // Runs only after fullyStopPreview returns, and passes its own reason tag.
    recreatePreviewHost(
        reason = "quality.switch.timeout",
        surfaceHostGeneration = surfaceHostGeneration,
        previewStartWatchdogJob = previewStartWatchdogJob,
        surfaceReady = surfaceReady,
        glViewResumed = glViewResumed,
        previewView = previewView,
        renderTarget = renderTarget,
        hasPreviewFrame = hasPreviewFrame,
    )
}
