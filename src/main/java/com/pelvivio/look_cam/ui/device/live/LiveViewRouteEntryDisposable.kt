/*
 * Tears down a live-view route entry when its Compose effect is disposed, working only through
 * state holders and helpers handed in by the caller. The order runs from local UI state (resume
 * flag, orientation, timers, preview host pause) to the session lease, the preview stop and the
 * retained controller, and ends by clearing dialogs, single-flight actions and surface/render
 * state. Because every MutableState is shared with the owning composable, what dispose writes is
 * what any later reader of those holders sees.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import kotlinx.coroutines.Job

internal class LiveViewRouteEntryDisposable(
    private val orientationController: PlaybackFullscreenOrientationController,
    private val activity: MainActivity,
    private val route: LiveViewRoute,
    private val qualityDialogAction: SingleFlightAction,
    private val qualitySwitchAction: SingleFlightAction,
    private val passwordErrorDialogAction: SingleFlightAction,
    private val lockConfirmAction: SingleFlightAction,
    private val routeResumed: MutableState<Boolean>,
    private val hideChromeJob: MutableState<Job?>,
    private val previewStartWatchdogJob: MutableState<Job?>,
    private val previewResumeWatchdogJob: MutableState<Job?>,
    private val previewView: MutableState<DisplayManagerView?>,
    private val glViewResumed: MutableState<Boolean>,
    private val preparedSessionLease: MutableState<PpcsSessionLease?>,
    private val vm: LiveViewViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private val currentStartAllowsAutoRetry: MutableState<Boolean>,
    private val previewPausedForBackground: MutableState<Boolean>,
    private val pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    private val hasPreviewFrame: MutableState<Boolean>,
    private val startedConfig: MutableState<LivePreviewConfig?>,
    private val previewLifecycleJob: MutableState<Job?>,
    private val qualityDialog: MutableState<AppDialogHandle?>,
    private val surfaceReady: MutableState<Boolean>,
    private val renderTarget: MutableState<YuvRenderTarget?>,
) : DisposableEffectResult {

    override fun dispose() {
        routeResumed.value = false
        orientationController.resetForDispose()
        cancelChromeAutoHide(hideChromeJob)
        cancelPreviewStartWatchdog(previewStartWatchdogJob)
        cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
        // pausePreviewHost receives the previewView holder while it still holds the view, because
        // previewView is nulled only at the very end of dispose.
        pausePreviewHost(previewView, glViewResumed, "dispose")
        activity.syncOrientationPolicyWithCurrentRoute()

        // The lease is released off the main thread.
        preparedSessionLease.value?.let { lease ->
            preparedSessionLease.value = null
            // A plain new thread runs the release, so it may still be in progress while the
            // preview stop and the remaining steps below execute.
            java.lang.Thread {
                kotlinx.coroutines.runBlocking { lease.close() }
            }.start()
        }

        // The stop receives the same watchdog, flag and config holders as the rest of the route,
        // tagged with its own reason string.
        schedulePreviewStop(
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
            reason = "lifecycle.dispose",
        )

        // The retained controller is looked up by this route's deviceId, so only that device's
        // controller is released.
        ServiceLocator.releaseRetainedLivePreviewController(route.deviceId, "liveView.dispose")

        // The safe call skips dismissal when no quality dialog is open; the slot is cleared either
        // way.
        qualityDialog.value?.dismiss()
        qualityDialog.value = null
        qualityDialogAction.release()
        qualitySwitchAction.release()
        passwordErrorDialogAction.release()
        lockConfirmAction.release()
        // These resets leave the surface flags false and the render target and view null, so no
        // stale surface or view reference outlives the route entry.
        surfaceReady.value = false
        glViewResumed.value = false
        pendingResumeAfterSurfaceReady.value = false
        renderTarget.value = null
        previewView.value = null
    }
}
