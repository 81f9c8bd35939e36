/*
 * Runs the live preview route. It builds the LiveViewViewModel for this entry and keeps the
 * preview's lifecycle in remembered flags and jobs, which top-level helpers use to start, pause,
 * resume, restart and stop the stream. A start waits until the route is resumed, the surface is
 * ready and the device record gives a config; the surface callback, the device-record effect and
 * ON_RESUME each try it again. Watchdogs restart a start or a background resume that shows no
 * picture. Going to the background pauses the session and schedules a stop. The file also handles
 * full screen, chrome auto-hide, talk, lock and quality.
 */
package com.pelvivio.look_cam.ui.device.live

import android.content.res.Resources
import android.text.InputType
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.input
import com.pelvivio.dialog.api.result.InputResult
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.darkPreviewFullscreenSystemBarProfile
import com.pelvivio.look_cam.darkPreviewSystemBarProfile
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewError
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewFailureReason
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.ApplySystemBarProfile
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.device.isPasswordError
import com.pelvivio.look_cam.ui.dialog.ActionMenuDialogRequest
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import com.pelvivio.look_cam.ui.dialog.DialogActionItem
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tag for this file's debug and warning log lines.
 */
private const val TAG = "LiveViewRouteEntry"

/** Chrome hides this long after it was shown in full screen. */
private const val LIVE_VIEW_CHROME_AUTO_HIDE_MS = 3_000L

/** A start that shows no picture within this time is restarted once on a fresh session. */
private const val PREVIEW_START_WATCHDOG_MS = 15_000L

/** A background resume that shows no picture within this time restarts the preview. */
private const val PREVIEW_RESUME_WATCHDOG_MS = 5_000L

/** In the background the session is kept this long for a quick return, then the preview stops. */
private const val PREVIEW_BACKGROUND_STOP_DELAY_MS = 60_000L

/**
 * Every preview flag and job is remembered per entry token. The values that must survive a
 * configuration change use rememberSaveable: auto-retry eligibility, the surface generation and
 * the full-screen state. This way a rotation neither grants the first-start retry again nor drops
 * full screen.
 */
@Composable
fun LiveViewRouteEntry(
    route: LiveViewRoute,
    state: LookCamNavigationState,
    onBack: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    // Resources are read here and passed to the dialog and quality helpers, which build their text
    // outside composition.
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val entryToken = route.entryToken
    val logger = ServiceLocator.logger

    // The view model lives in the route's own ViewModelStore under the entry token. Recomposition
    // reuses it, and a different entry token gets a separate instance.
    val vm = remember(state, entryToken) {
        ViewModelProvider.create(
            state.routeViewModelStore(route),
            LiveViewViewModel.Factory(
                deviceId = route.deviceId,
                repository = ServiceLocator.deviceRepository,
                cloudRepository = ServiceLocator.cloudRepository,
                controller = ServiceLocator.livePreviewController(route.deviceId),
                logger = logger,
            ),
        )[entryToken, LiveViewViewModel::class]
    }
    // uiState stays a State object rather than a delegated value, so lambdas and effects that read
    // uiState.value see the latest state when they run.
    val uiState = vm.uiState.collectAsStateWithLifecycle()

    // Seeded from the lifecycle's current state, so a route composed while already resumed can
    // start without waiting for a resume event. Every start path checks this flag.
    val routeResumed = remember(entryToken) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Each job slot holds at most one job. The cancel helpers below cancel the job and set the
    // slot back to null.
    val hideChromeJob = remember(entryToken) { mutableStateOf<Job?>(null) }
    val previewStartWatchdogJob = remember(entryToken) { mutableStateOf<Job?>(null) }
    val previewResumeWatchdogJob = remember(entryToken) { mutableStateOf<Job?>(null) }
    // Holds the delayed background stop from schedulePreviewStop. ON_RESUME and fullyStopPreview
    // cancel it.
    val previewLifecycleJob = remember(entryToken) { mutableStateOf<Job?>(null) }
    // The view and its render target are set when the screen creates the preview and cleared when
    // it releases the view or when the host is recreated. startPreview waits while either is null.
    val previewView = remember(entryToken) { mutableStateOf<DisplayManagerView?>(null) }
    val renderTarget = remember(entryToken) { mutableStateOf<YuvRenderTarget?>(null) }
    // surfaceReady follows the surface callback. glViewResumed records whether view.onResume was
    // called, so resumePreviewHost and pausePreviewHost run in pairs and neither is called twice
    // in a row.
    val surfaceReady = remember(entryToken) { mutableStateOf(false) }
    val glViewResumed = remember(entryToken) { mutableStateOf(false) }
    // A session the device list opened for this preview is handed over once.
    val preparedSessionLease = remember(entryToken) {
        mutableStateOf(ServiceLocator.livePreviewSessionHandoffStore.take(route.deviceId))
    }
    // Worked out again at each start from the two saved flags below, and read by that start's
    // error callback and watchdog.
    val currentStartAllowsAutoRetry = remember(entryToken) { mutableStateOf(false) }
    // Eligible stays true until the route shows its first frame. Consumed turns true once the
    // retry is used. Both are saved, so a rotation in the middle of a failing first start does not
    // give it a second retry.
    val initialPreviewAutoRetryEligible = rememberSaveable(entryToken) { mutableStateOf(true) }
    val initialPreviewAutoRetryConsumed = rememberSaveable(entryToken) { mutableStateOf(false) }
    // Set on ON_PAUSE while a preview is running, and cleared when it resumes or stops.
    val previewPausedForBackground = remember(entryToken) { mutableStateOf(false) }
    val pendingResumeAfterSurfaceReady = remember(entryToken) { mutableStateOf(false) }
    val hasPreviewFrame = remember(entryToken) { mutableStateOf(false) }
    // The config of the running or starting preview; null means no preview. Start paths test it
    // for null, and the start watchdog compares it to its own config to notice that it is stale.
    val startedConfig = remember(entryToken) { mutableStateOf<LivePreviewConfig?>(null) }
    // When set, ON_RESUME rebuilds the preview surface instead of resuming the old one.
    val recreatePreviewHostOnResume = remember(entryToken) { mutableStateOf(false) }
    val forceFreshSessionOnNextStart = remember(entryToken) { mutableStateOf(false) }
    // Passed to the screen; recreatePreviewHost increments it to ask for a new surface host.
    val surfaceHostGeneration = rememberSaveable(entryToken) { mutableIntStateOf(0) }
    val qualityDialog = remember(entryToken) { mutableStateOf<AppDialogHandle?>(null) }
    // Tracks whether the talk button is still held, because the microphone permission result may
    // arrive after the user has let go.
    val talkButtonHeld = remember(entryToken) { mutableStateOf(false) }
    // Counts surface callbacks for the log lines only.
    val surfaceEventCount = remember(entryToken) { AtomicLong(0L) }
    val isFullscreen = rememberSaveable(entryToken) { mutableStateOf(false) }
    val chromeVisible = rememberSaveable(entryToken) { mutableStateOf(true) }
    val fullscreenOrientationLocked = rememberSaveable(entryToken) { mutableStateOf(false) }
    val fullscreenEntrySource = rememberSaveable(entryToken) { mutableStateOf<FullscreenEntrySource?>(null) }
    val pendingFullscreenExit = rememberSaveable(entryToken) { mutableStateOf(false) }

    // Each SingleFlightAction lets only one of its action run at a time: a second tap while one
    // holds it is ignored.
    val qualityDialogAction = remember(entryToken) { SingleFlightAction() }
    val qualitySwitchAction = remember(entryToken) { SingleFlightAction() }
    val passwordErrorDialogAction = remember(entryToken) { SingleFlightAction() }
    val lockConfirmAction = remember(entryToken) { SingleFlightAction() }
    // Assigned below; startPreview hands it on so a password error can ask for the password.
    val showPasswordErrorDialog = remember(entryToken) { Ref.ObjectRef<() -> Unit>() }

    // The full-screen system bar profile is used only while the chrome is hidden and the page is
    // neither loading nor showing an error. Those two states keep the normal bars.
    val isChromeHidden = isFullscreen.value && !chromeVisible.value &&
        !uiState.value.isError && !uiState.value.isLoading
    ApplySystemBarProfile(
        route.entryToken,
        if (isChromeHidden) darkPreviewFullscreenSystemBarProfile else darkPreviewSystemBarProfile,
    )

    // Built again at each recomposition with lambdas that read the states when called, so it
    // always acts on current values. Entering or leaving full screen shows the chrome; in full
    // screen that also starts the auto-hide timer.
    val orientationController = PlaybackFullscreenOrientationController(
        isFullscreen = { isFullscreen.value },
        setFullscreen = { fullscreen, _ ->
            isFullscreen.value = fullscreen
            showChrome(scope, hideChromeJob, chromeVisible, isFullscreen)
        },
        isOrientationLocked = { fullscreenOrientationLocked.value },
        setOrientationLocked = { fullscreenOrientationLocked.value = it },
        entrySource = { fullscreenEntrySource.value },
        setEntrySource = { fullscreenEntrySource.value = it },
        isExitPending = { pendingFullscreenExit.value },
        setExitPending = { pendingFullscreenExit.value = it },
        requestedOrientation = { activity.requestedOrientation },
        setRequestedOrientation = { activity.requestedOrientation = it },
    )

    // Restarts with every remembered state. The argument only chooses a fresh session;
    // showPasswordUpdateDialog is fixed to true here.
    val restartPreview: (Boolean) -> Unit = { forceFreshSession ->
        startPreview(
            vm = vm,
            scope = scope,
            startedConfig = startedConfig,
            routeResumed = routeResumed,
            previewView = previewView,
            renderTarget = renderTarget,
            surfaceReady = surfaceReady,
            glViewResumed = glViewResumed,
            forceFreshSessionOnNextStart = forceFreshSessionOnNextStart,
            hasPreviewFrame = hasPreviewFrame,
            previewPausedForBackground = previewPausedForBackground,
            initialPreviewAutoRetryEligible = initialPreviewAutoRetryEligible,
            initialPreviewAutoRetryConsumed = initialPreviewAutoRetryConsumed,
            currentStartAllowsAutoRetry = currentStartAllowsAutoRetry,
            preparedSessionLease = preparedSessionLease,
            previewStartWatchdogJob = previewStartWatchdogJob,
            previewResumeWatchdogJob = previewResumeWatchdogJob,
            route = route,
            showPasswordErrorDialog = showPasswordErrorDialog,
            surfaceHostGeneration = surfaceHostGeneration,
            recreatePreviewHostOnResume = recreatePreviewHostOnResume,
            pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
            activity = activity,
            lifecycleOwner = lifecycleOwner,
            previewLifecycleJob = previewLifecycleJob,
            showPasswordUpdateDialog = true,
            forceFreshSession = forceFreshSession,
        )
    }

    // Assigned at every composition. startPreview keeps the Ref rather than the lambda, so an
    // error reads whatever lambda is current at that moment. The single-flight gate keeps a burst
    // of password errors to one dialog.
    showPasswordErrorDialog.element = {
        if (passwordErrorDialogAction.tryAcquire()) {
            scope.launch {
                try {
                    PasswordUpdateLambda(
                        route = route,
                        vm = vm,
                        context = context,
                        resources = resources,
                        dialogMaskColor = Color.Black.copy(alpha = 0.5f).toArgb(),
                        scope = scope,
                        startedConfig = startedConfig,
                        routeResumed = routeResumed,
                        previewView = previewView,
                        renderTarget = renderTarget,
                        surfaceReady = surfaceReady,
                        glViewResumed = glViewResumed,
                        forceFreshSessionOnNextStart = forceFreshSessionOnNextStart,
                        hasPreviewFrame = hasPreviewFrame,
                        previewPausedForBackground = previewPausedForBackground,
                        initialPreviewAutoRetryEligible = initialPreviewAutoRetryEligible,
                        initialPreviewAutoRetryConsumed = initialPreviewAutoRetryConsumed,
                        currentStartAllowsAutoRetry = currentStartAllowsAutoRetry,
                        preparedSessionLease = preparedSessionLease,
                        previewStartWatchdogJob = previewStartWatchdogJob,
                        previewResumeWatchdogJob = previewResumeWatchdogJob,
                        showPasswordErrorDialog = showPasswordErrorDialog,
                        surfaceHostGeneration = surfaceHostGeneration,
                        recreatePreviewHostOnResume = recreatePreviewHostOnResume,
                        pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
                        activity = activity,
                        lifecycleOwner = lifecycleOwner,
                        previewLifecycleJob = previewLifecycleJob,
                    ).invoke(this)
                } finally {
                    // Released in finally, so a cancelled or failing dialog still lets the next
                    // password error open one.
                    passwordErrorDialogAction.release()
                }
            }
        }
    }

    CollectUiEventsWithLifecycle(vm.uiEvent, onUiEvent)

    // The device record loads after the surface may already be ready; a start waiting for it runs
    // once it is there.
    LaunchedEffect(uiState.value.deviceRecordVersion) {
        // Starts only when nothing runs yet, the surface is ready, the route is resumed, no
        // background pause is pending and no error is shown. A record that changes while a preview
        // runs does not restart it.
        if (startedConfig.value == null && surfaceReady.value && routeResumed.value &&
            !previewPausedForBackground.value && !uiState.value.isError
        ) {
            restartPreview(false)
        }
    }

    // Keyed on all four inputs, so the timer starts again after loading or an error clears in full
    // screen, and stops while either is showing or when the chrome was hidden.
    LaunchedEffect(isFullscreen.value, chromeVisible.value, uiState.value.isLoading, uiState.value.isError) {
        if (isFullscreen.value && chromeVisible.value && !uiState.value.isLoading && !uiState.value.isError) {
            showChrome(scope, hideChromeJob, chromeVisible, isFullscreen)
        } else {
            cancelChromeAutoHide(hideChromeJob)
        }
    }

    LegacyViewLifecycleEffect(
        onEvent = { event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // A return to the foreground cancels the delayed background stop, so a return
                    // within the delay keeps the paused session.
                    routeResumed.value = true
                    // A stop scheduled for the background is no longer wanted.
                    previewLifecycleJob.value?.cancel()
                    previewLifecycleJob.value = null
                    if (recreatePreviewHostOnResume.value) {
                        recreatePreviewHostOnResume.value = false
                        // The paused flag is copied before the surface is thrown away. The new
                        // surface's ready callback then resumes the paused preview or starts one.
                        pendingResumeAfterSurfaceReady.value = previewPausedForBackground.value
                        recreatePreviewHost(
                            reason = "lifecycle.onResume",
                            surfaceHostGeneration = surfaceHostGeneration,
                            previewStartWatchdogJob = previewStartWatchdogJob,
                            surfaceReady = surfaceReady,
                            glViewResumed = glViewResumed,
                            previewView = previewView,
                            renderTarget = renderTarget,
                            hasPreviewFrame = hasPreviewFrame,
                        )
                    } else if (surfaceReady.value) {
                        // The surface survived the pause. The host draws again first, then the
                        // paused preview resumes on its kept session; otherwise a preview starts
                        // if none is running.
                        resumePreviewHost(previewView, surfaceReady, glViewResumed, "lifecycle.onResume")
                        if (previewPausedForBackground.value) {
                            resumePreviewFromBackground(
                                vm = vm,
                                scope = scope,
                                previewPausedForBackground = previewPausedForBackground,
                                pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
                                hasPreviewFrame = hasPreviewFrame,
                                previewResumeWatchdogJob = previewResumeWatchdogJob,
                                restartPreview = restartPreview,
                                stopPreview = {
                                    fullyStopPreview(
                                        activity, vm, lifecycleOwner, previewStartWatchdogJob,
                                        previewResumeWatchdogJob, currentStartAllowsAutoRetry,
                                        previewPausedForBackground, pendingResumeAfterSurfaceReady,
                                        hasPreviewFrame, startedConfig, previewLifecycleJob,
                                    )
                                },
                            )
                        } else if (startedConfig.value == null) {
                            restartPreview(false)
                        }
                    } else {
                        // The surface comes back later; its ready callback resumes or starts.
                        pendingResumeAfterSurfaceReady.value = previewPausedForBackground.value
                    }
                }
                // Leaving the foreground: the watchdogs are cancelled so they cannot fire and
                // restart in the background, drawing pauses, and any running talk stops.
                Lifecycle.Event.ON_PAUSE -> {
                    routeResumed.value = false
                    cancelPreviewStartWatchdog(previewStartWatchdogJob)
                    cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
                    pausePreviewHost(previewView, glViewResumed, "lifecycle.onPause")
                    vm.stopTalking()
                    // Only a running preview that is not already paused is paused. Its session is
                    // kept until schedulePreviewStop ends it after
                    // PREVIEW_BACKGROUND_STOP_DELAY_MS.
                    if (startedConfig.value != null && !previewPausedForBackground.value) {
                        previewPausedForBackground.value = true
                        // Launched because pausing is a suspend call on the view model, and the
                        // lifecycle callback cannot suspend.
                        scope.launch { vm.pausePreviewForBackground() }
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
                            reason = "lifecycle.background",
                        )
                    }
                }
                else -> Unit
            }
        },
        onDispose = {},
    )

    // Keyed on the entry token. It receives every handle the teardown of this entry needs.
    DisposableEffect(entryToken) {
        LiveViewRouteEntryDisposable(
            orientationController = orientationController,
            activity = activity,
            route = route,
            qualityDialogAction = qualityDialogAction,
            qualitySwitchAction = qualitySwitchAction,
            passwordErrorDialogAction = passwordErrorDialogAction,
            lockConfirmAction = lockConfirmAction,
            routeResumed = routeResumed,
            hideChromeJob = hideChromeJob,
            previewStartWatchdogJob = previewStartWatchdogJob,
            previewResumeWatchdogJob = previewResumeWatchdogJob,
            previewView = previewView,
            glViewResumed = glViewResumed,
            preparedSessionLease = preparedSessionLease,
            vm = vm,
            lifecycleOwner = lifecycleOwner,
            currentStartAllowsAutoRetry = currentStartAllowsAutoRetry,
            previewPausedForBackground = previewPausedForBackground,
            pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
            hasPreviewFrame = hasPreviewFrame,
            startedConfig = startedConfig,
            previewLifecycleJob = previewLifecycleJob,
            qualityDialog = qualityDialog,
            surfaceReady = surfaceReady,
            renderTarget = renderTarget,
        )
    }

    // Back closes an open dialog first, then leaves full screen, and only then leaves the route.
    BackHandler {
        if (consumeDialogBackIfNeeded(activity)) return@BackHandler
        if (isFullscreen.value) orientationController.requestExitFullscreen() else onBack()
    }

    LiveViewScreen(
        state = uiState.value,
        logger = logger,
        surfaceHostGeneration = surfaceHostGeneration.intValue,
        chromeVisible = chromeVisible.value,
        isFullscreen = isFullscreen.value,
        onNavigateUp = {
            if (isFullscreen.value) orientationController.requestExitFullscreen() else onBack()
        },
        onRetryClick = {
            vm.reload()
            vm.onPreviewRestarting()
            fullyStopPreview(
                activity, vm, lifecycleOwner, previewStartWatchdogJob, previewResumeWatchdogJob,
                currentStartAllowsAutoRetry, previewPausedForBackground, pendingResumeAfterSurfaceReady,
                hasPreviewFrame, startedConfig, previewLifecycleJob,
            )
            restartPreview(true)
        },
        onPreviewCreated = { view ->
            view.keepScreenOn = true
            view.setDisplayNum(1)
            view.setLayout(1)
            view.setExclusive(true)
            view.setVideoGestureEnabled(true)
            view.setTouchHandlingEnabled(true)
            previewView.value = view
            renderTarget.value = YuvRenderTarget { yuv, width, height ->
                // Frames after the view was released are dropped.
                val current = previewView.value ?: return@YuvRenderTarget
                // This draws on the view current at frame time, not the view current when the
                // target was built, so after a surface swap frames go to the new view.
                current.currentDisplay().displayVideo(yuv, width, height, 0)
                current.requestFrameRender()
                // The outer check keeps every later frame from posting to the UI thread. The inner
                // check, run on the UI thread, lets only one posted task mark the first frame and
                // settle a quality switch.
                if (!hasPreviewFrame.value) {
                    activity.runOnUiThread {
                        if (!hasPreviewFrame.value) {
                            hasPreviewFrame.value = true
                            vm.onQualitySwitchSettled()
                        }
                    }
                }
            }
        },
        onPreviewReleased = { view ->
            // A late release of an older view leaves its replacement alone.
            if (previewView.value === view) {
                // Drawing pauses before the references are cleared, so pausePreviewHost still has
                // the view to call onPause on.
                pausePreviewHost(previewView, glViewResumed, "preview.release")
                previewView.value = null
                renderTarget.value = null
            }
        },
        onPreviewSurfaceReadyChanged = LiveViewRouteEntryFlagCallback(
            surfaceReady,
            glViewResumed,
            routeResumed,
            previewPausedForBackground,
            pendingResumeAfterSurfaceReady,
            startedConfig,
            activity,
            vm,
            surfaceEventCount,
            previewView,
            renderTarget,
            surfaceHostGeneration,
            forceFreshSessionOnNextStart,
            hasPreviewFrame,
            initialPreviewAutoRetryEligible,
            scope,
            initialPreviewAutoRetryConsumed,
            lifecycleOwner,
            currentStartAllowsAutoRetry,
            preparedSessionLease,
            previewStartWatchdogJob,
            previewResumeWatchdogJob,
            recreatePreviewHostOnResume,
            previewLifecycleJob,
            route,
            showPasswordErrorDialog,
        ),
        onPreviewTapped = {
            if (isFullscreen.value) {
                // A tap in full screen hides visible chrome at once and cancels its timer, or
                // shows hidden chrome and starts the timer again. Taps outside full screen do
                // nothing here.
                if (chromeVisible.value) {
                    cancelChromeAutoHide(hideChromeJob)
                    chromeVisible.value = false
                } else {
                    showChrome(scope, hideChromeJob, chromeVisible, isFullscreen)
                }
            }
        },
        onToggleFullscreen = {
            if (isFullscreen.value) orientationController.requestExitFullscreen() else orientationController.requestEnterFullscreen()
        },
        onMuteClick = vm::toggleListening,
        onTalkDown = {
            talkButtonHeld.value = true
            ServiceLocator.permissionRequester.request(activity, listOf(AppPermission.RecordAudio)) { result ->
                when (result) {
                    // Granted permission starts talking only if the button is still held. A
                    // release before the grant arrived has already called stopTalking.
                    PermissionResult.Granted -> if (talkButtonHeld.value) vm.startTalking()
                    is PermissionResult.Denied ->
                        ServiceLocator.toaster.show(resources.getString(R.string.live_view_mic_permission_denied))
                }
            }
        },
        onTalkUp = {
            talkButtonHeld.value = false
            vm.stopTalking()
        },
        onCaptureClick = vm::captureSnapshot,
        onRecordClick = vm::toggleRecording,
        onFlipHClick = vm::levelFlip,
        onFlipVClick = vm::verticalFlip,
        onBrightnessClick = vm::toggleBrightnessSeekbar,
        onSaturationClick = vm::toggleSaturationSeekbar,
        onBrightnessSeekStop = vm::setBrightness,
        onSaturationSeekStop = vm::setSaturation,
        onLedClick = vm::toggleLed,
        onLightClick = vm::toggleLight,
        onLockClick = {
            // The lock has its own password, which the app does not keep: it is asked for at each unlock.
            launchSingleFlight(scope, lockConfirmAction) {
                // The single-flight gate allows one lock dialog at a time. The entered password
                // goes only to openLock and is not stored.
                val result = ServiceLocator.dialogs.input(
                    InputSpec {
                        title = resources.getString(R.string.live_view_lock).asUiText()
                        message = resources.getString(R.string.live_view_unlock_confirm).asUiText()
                        maskColor = Color.Black.copy(alpha = 0.5f).toArgb()
                        field {
                            hint = resources.getString(R.string.live_view_lock_password_hint).asUiText()
                            // Text input with the password variation, so the field hides the typed
                            // characters.
                            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            // An empty value is rejected with a validation message, which
                            // onFieldValidationError shows as a toast. Any non-empty text passes.
                            validator = { value ->
                                if (value.isEmpty()) {
                                    ValidationMessage(resources.getString(R.string.password_error_length).asUiText())
                                } else {
                                    null
                                }
                            }
                        }
                        confirm(id = "ok", label = resources.getString(R.string.live_view_dialog_ok))
                        cancel(id = "cancel", label = resources.getString(R.string.live_view_dialog_cancel))
                    },
                    onFieldValidationError = { message ->
                        ServiceLocator.toaster.show(resolveLiveViewDialogUiText(resources, message))
                    },
                )
                // Cancelling or dismissing the dialog leaves the lock untouched.
                if (result is InputResult.Confirmed) vm.openLock(lockPassword = result.value)
            }
        },
        onQualityClick = {
            showQualityDialog(
                vm = vm,
                scope = scope,
                resources = resources,
                qualityDialog = qualityDialog,
                qualityDialogAction = qualityDialogAction,
                qualitySwitchAction = qualitySwitchAction,
                onSwitched = { acceptedConfig ->
                    startedConfig.value = acceptedConfig
                    hasPreviewFrame.value = false
                    cancelPreviewStartWatchdog(previewStartWatchdogJob)
                    previewStartWatchdogJob.value = scope.launch {
                        // The accepted config becomes startedConfig and hasPreviewFrame is cleared
                        // first, so the next frame counts as the switched stream's first. The job
                        // uses the start-watchdog slot, so ON_PAUSE, a new start, a first frame or
                        // a full stop cancels it.
                        awaitQualitySwitchTimeout(
                            vm = vm,
                            acceptedConfig = acceptedConfig,
                            previewStartWatchdogJob = previewStartWatchdogJob,
                            hasPreviewFrame = hasPreviewFrame,
                            previewPausedForBackground = previewPausedForBackground,
                            recreatePreviewHostOnResume = recreatePreviewHostOnResume,
                            startedConfig = startedConfig,
                            previewResumeWatchdogJob = previewResumeWatchdogJob,
                            pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
                            forceFreshSessionOnNextStart = forceFreshSessionOnNextStart,
                            activity = activity,
                            lifecycleOwner = lifecycleOwner,
                            currentStartAllowsAutoRetry = currentStartAllowsAutoRetry,
                            previewLifecycleJob = previewLifecycleJob,
                            surfaceHostGeneration = surfaceHostGeneration,
                            surfaceReady = surfaceReady,
                            glViewResumed = glViewResumed,
                            previewView = previewView,
                            renderTarget = renderTarget,
                        )
                    }
                },
            )
        },
        onCloudTipClick = {
            onUiEvent(UiEvent.OpenCloudStorage(deviceId = route.deviceId, entrySource = "liveView"))
        },
        onOrientationChanged = orientationController::syncFullscreenForOrientation,
    )
}

/** Shows the chrome and, in full screen, hides it again after a while. */
private fun showChrome(
    scope: CoroutineScope,
    hideChromeJob: MutableState<Job?>,
    chromeVisible: MutableState<Boolean>,
    isFullscreen: MutableState<Boolean>,
) {
    // Any pending hide is cancelled first, so only one timer is ever pending and each showing gets
    // the full LIVE_VIEW_CHROME_AUTO_HIDE_MS.
    cancelChromeAutoHide(hideChromeJob)
    chromeVisible.value = true
    // Outside full screen the chrome stays visible and no timer starts.
    if (!isFullscreen.value) return
    hideChromeJob.value = scope.launch {
        delay(LIVE_VIEW_CHROME_AUTO_HIDE_MS)
        // Full screen is checked again after the delay: if it was left meanwhile, the chrome stays
        // visible.
        if (isFullscreen.value) chromeVisible.value = false
        hideChromeJob.value = null
    }
}

/**
 * Clearing the slot after cancelling lets callers tell "no job pending" from a finished or
 * cancelled job.
 */
internal fun cancelChromeAutoHide(hideChromeJob: MutableState<Job?>) {
    hideChromeJob.value?.cancel()
    hideChromeJob.value = null
}

internal fun cancelPreviewStartWatchdog(previewStartWatchdogJob: MutableState<Job?>) {
    previewStartWatchdogJob.value?.cancel()
    previewStartWatchdogJob.value = null
}

internal fun cancelPreviewResumeWatchdog(previewResumeWatchdogJob: MutableState<Job?>) {
    previewResumeWatchdogJob.value?.cancel()
    previewResumeWatchdogJob.value = null
}

/** Draws on the preview surface again; needs the view and its surface. */
private fun resumePreviewHost(
    previewView: MutableState<DisplayManagerView?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    reason: String,
) {
    // Does nothing without a view, before the surface is ready, or when the host is already
    // resumed. Because of this, every caller can call it without tracking whether onResume already
    // ran.
    val view = previewView.value ?: return
    if (!surfaceReady.value || glViewResumed.value) return
    ServiceLocator.logger.d(TAG, "preview.host.resume reason=$reason")
    view.onResume()
    view.requestFrameRender()
    glViewResumed.value = true
}

internal fun pausePreviewHost(
    previewView: MutableState<DisplayManagerView?>,
    glViewResumed: MutableState<Boolean>,
    reason: String,
) {
    // Pausing a host that is not resumed does nothing, which keeps onPause paired with an earlier
    // onResume.
    if (!glViewResumed.value) return
    // The flag clears even without a view, so a later resume on a new view proceeds.
    glViewResumed.value = false
    val view = previewView.value ?: return
    ServiceLocator.logger.d(TAG, "preview.host.pause reason=$reason")
    view.onPause()
}

/**
 * Throws the preview surface away; the new one's ready callback starts the preview again.
 */
internal fun recreatePreviewHost(
    reason: String,
    surfaceHostGeneration: MutableIntState,
    previewStartWatchdogJob: MutableState<Job?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    hasPreviewFrame: MutableState<Boolean>,
) {
    // The start watchdog is cancelled because the preview it watches loses its surface here.
    // surfaceReady turns false and the view and target go null, so start paths wait for the new
    // surface's ready callback.
    cancelPreviewStartWatchdog(previewStartWatchdogJob)
    surfaceHostGeneration.intValue += 1
    surfaceReady.value = false
    glViewResumed.value = false
    previewView.value = null
    renderTarget.value = null
    hasPreviewFrame.value = false
    ServiceLocator.logger.d(TAG, "preview.host.recreate reason=$reason generation=${surfaceHostGeneration.intValue}")
}

/**
 * Stops the preview and clears every start and resume state, so the next start begins afresh.
 */
internal fun fullyStopPreview(
    activity: MainActivity,
    vm: LiveViewViewModel,
    lifecycleOwner: LifecycleOwner,
    previewStartWatchdogJob: MutableState<Job?>,
    previewResumeWatchdogJob: MutableState<Job?>,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    previewPausedForBackground: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    hasPreviewFrame: MutableState<Boolean>,
    startedConfig: MutableState<LivePreviewConfig?>,
    previewLifecycleJob: MutableState<Job?>,
) {
    // Logs the activity and lifecycle state at the moment of the stop, then clears the state
    // before the view model stops the stream.
    ServiceLocator.logger.d(
        TAG,
        "preview.stop activity=${activity.localClassName} lifecycle=${lifecycleOwner.lifecycle.currentState}",
    )
    cancelPreviewStartWatchdog(previewStartWatchdogJob)
    cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
    // A pending background stop is cancelled too, so it cannot stop a preview started after this
    // one.
    previewLifecycleJob.value?.cancel()
    previewLifecycleJob.value = null
    currentStartAllowsAutoRetry.value = false
    previewPausedForBackground.value = false
    pendingResumeAfterSurfaceReady.value = false
    hasPreviewFrame.value = false
    // startedConfig goes null, and null is what the start paths and the device-record effect test
    // for to start again.
    startedConfig.value = null
    vm.stopPreview()
}

/**
 * Stops the preview at once when the route is being disposed, else after a while in the
 * background (a return before then resumes the paused session instead).
 */
internal fun schedulePreviewStop(
    activity: MainActivity,
    vm: LiveViewViewModel,
    lifecycleOwner: LifecycleOwner,
    previewStartWatchdogJob: MutableState<Job?>,
    previewResumeWatchdogJob: MutableState<Job?>,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    previewPausedForBackground: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    hasPreviewFrame: MutableState<Boolean>,
    startedConfig: MutableState<LivePreviewConfig?>,
    previewLifecycleJob: MutableState<Job?>,
    reason: String,
) {
    ServiceLocator.logger.d(TAG, "preview.stop.schedule reason=$reason")
    // A stop scheduled earlier is cancelled, so at most one delayed stop is pending.
    previewLifecycleJob.value?.cancel()
    val stop = {
        fullyStopPreview(
            activity, vm, lifecycleOwner, previewStartWatchdogJob, previewResumeWatchdogJob,
            currentStartAllowsAutoRetry, previewPausedForBackground, pendingResumeAfterSurfaceReady,
            hasPreviewFrame, startedConfig, previewLifecycleJob,
        )
    }
    // A lifecycle already below CREATED, or the dispose reason, stops at once: there is no later
    // return to keep the session for.
    if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) || reason == "lifecycle.dispose") {
        stop()
        return
    }
    // Runs in the activity's lifecycle scope rather than the composition's scope, so the timer
    // keeps running if this route leaves composition. After the delay the preview stops only if
    // the lifecycle is still below RESUMED.
    previewLifecycleJob.value = activity.lifecycleScope.launch {
        delay(PREVIEW_BACKGROUND_STOP_DELAY_MS)
        previewLifecycleJob.value = null
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) stop()
    }
}

/**
 * Starts the live preview once the route is resumed and the surface and device record are there;
 * otherwise it waits for the surface callback. A password error asks for the password again when
 * showPasswordUpdateDialog is set; the first start of the route gets one automatic retry on a
 * fresh session for any other failure.
 */
internal fun startPreview(
    vm: LiveViewViewModel,
    scope: CoroutineScope,
    startedConfig: MutableState<LivePreviewConfig?>,
    routeResumed: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    hasPreviewFrame: MutableState<Boolean>,
    previewPausedForBackground: MutableState<Boolean>,
    initialPreviewAutoRetryEligible: MutableState<Boolean>,
    initialPreviewAutoRetryConsumed: MutableState<Boolean>,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    preparedSessionLease: MutableState<PpcsSessionLease?>,
    previewStartWatchdogJob: MutableState<Job?>,
    previewResumeWatchdogJob: MutableState<Job?>,
    route: LiveViewRoute,
    showPasswordErrorDialog: Ref.ObjectRef<() -> Unit>,
    surfaceHostGeneration: MutableIntState,
    recreatePreviewHostOnResume: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    activity: MainActivity,
    lifecycleOwner: LifecycleOwner,
    previewLifecycleJob: MutableState<Job?>,
    showPasswordUpdateDialog: Boolean,
    forceFreshSession: Boolean,
) {
    val logger = ServiceLocator.logger
    val target = renderTarget.value
    val config = vm.previewConfig()
    // Any missing piece makes the start a no-op after a log line. The surface callback, the
    // device-record effect or ON_RESUME calls it again once the piece arrives.
    if (!routeResumed.value || !surfaceReady.value || previewView.value == null || target == null || config == null) {
        logger.d(
            TAG,
            "preview.start.wait device=${route.deviceId} resumed=${routeResumed.value} surface=${surfaceReady.value} " +
                "target=${target != null} config=${config != null}",
        )
        return
    }
    // Drawing resumes before the stream starts, so the first frames land on a running host.
    resumePreviewHost(previewView, surfaceReady, glViewResumed, "preview.start")
    cancelPreviewStartWatchdog(previewStartWatchdogJob)
    cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
    // The lease handed over by the device list is used by this first start only. Retries and
    // restarts open or reuse their own session.
    val lease = preparedSessionLease.value
    preparedSessionLease.value = null
    // A fresh session is used when the caller asks for one or an earlier step set the flag, for
    // example after a quality switch timed out. The flag is cleared so it applies to one start.
    val fresh = forceFreshSession || forceFreshSessionOnNextStart.value
    forceFreshSessionOnNextStart.value = false
    // For example, on the route's first start eligible is true and consumed is false, so this
    // start may retry. The retry sets consumed, so the restarted start gets false. After any first
    // frame, eligible is false for good.
    currentStartAllowsAutoRetry.value = initialPreviewAutoRetryEligible.value && !initialPreviewAutoRetryConsumed.value
    hasPreviewFrame.value = false
    previewPausedForBackground.value = false
    pendingResumeAfterSurfaceReady.value = false
    // The config is recorded before the start. The watchdog below compares against it to tell
    // whether this start is still current.
    startedConfig.value = config

    // Restarts go through startPreview again with the same states, so a restart also waits for a
    // missing surface or config.
    val restart: (Boolean) -> Unit = { freshSession ->
        startPreview(
            vm, scope, startedConfig, routeResumed, previewView, renderTarget, surfaceReady, glViewResumed,
            forceFreshSessionOnNextStart, hasPreviewFrame, previewPausedForBackground,
            initialPreviewAutoRetryEligible, initialPreviewAutoRetryConsumed, currentStartAllowsAutoRetry,
            preparedSessionLease, previewStartWatchdogJob, previewResumeWatchdogJob, route, showPasswordErrorDialog,
            surfaceHostGeneration, recreatePreviewHostOnResume, pendingResumeAfterSurfaceReady, activity,
            lifecycleOwner, previewLifecycleJob, showPasswordUpdateDialog, freshSession,
        )
    }
    val stop = {
        fullyStopPreview(
            activity, vm, lifecycleOwner, previewStartWatchdogJob, previewResumeWatchdogJob,
            currentStartAllowsAutoRetry, previewPausedForBackground, pendingResumeAfterSurfaceReady,
            hasPreviewFrame, startedConfig, previewLifecycleJob,
        )
    }

    // allowWarmSessionReuse is false for a fresh start, so a retry does not fall back onto the
    // session that just failed.
    vm.startPreview(
        config = config,
        renderTarget = target,
        preparedSessionLease = lease,
        allowWarmSessionReuse = !fresh,
        callback = object : LivePreviewController.Callback {
            override fun onConnecting() {
                vm.onPreviewConnecting()
            }

            // A first frame ends both watchdogs and the route's auto-retry for good, because
            // eligible turns false.
            override fun onFirstFrame() {
                cancelPreviewStartWatchdog(previewStartWatchdogJob)
                cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
                hasPreviewFrame.value = true
                initialPreviewAutoRetryEligible.value = false
                currentStartAllowsAutoRetry.value = false
                vm.onPreviewFirstFrame()
            }

            override fun onError(reason: LivePreviewFailureReason) {
                onError(LivePreviewError(reason, null))
            }

            override fun onError(error: LivePreviewError) {
                cancelPreviewStartWatchdog(previewStartWatchdogJob)
                logger.w(TAG, "preview.error device=${route.deviceId} reason=${error.reason}")
                // A password error is reported and stopped without a retry, since a new session
                // would fail the same way. The dialog is shown only when the caller asked for it.
                if (error.reason.isPasswordError()) {
                    vm.onPreviewError(error)
                    stop()
                    if (showPasswordUpdateDialog) showPasswordErrorDialog.element?.invoke()
                    return
                }
                // Any other error on a start that may retry marks the retry used, shows the
                // restarting state, stops, and starts again on a fresh session.
                if (currentStartAllowsAutoRetry.value) {
                    // The route's first start gets one more try on a fresh session.
                    initialPreviewAutoRetryConsumed.value = true
                    vm.onPreviewRestarting()
                    stop()
                    restart(true)
                    return
                }
                // With no retry left, the error is shown and the preview stops.
                vm.onPreviewError(error)
                stop()
            }

            override fun onPlaybackProgress(positionMs: Long, durationMs: Long) = Unit

            override fun onPlaybackEnded() = Unit

            override fun onBatteryTypeChanged(batteryType: Int) {
                vm.onBatteryTypeChanged(batteryType)
            }
        },
    )

    previewStartWatchdogJob.value = scope.launch {
        delay(PREVIEW_START_WATCHDOG_MS)
        previewStartWatchdogJob.value = null
        // The watchdog stands down if a frame arrived, an error is already shown, or startedConfig
        // differs from this start's config. Differs means a stop cleared it or a later start or
        // quality switch replaced it.
        if (hasPreviewFrame.value || vm.uiState.value.isError || startedConfig.value != config) return@launch
        logger.w(TAG, "preview.start.timeout device=${route.deviceId}")
        if (currentStartAllowsAutoRetry.value) {
            initialPreviewAutoRetryConsumed.value = true
            vm.onPreviewRestarting()
            stop()
            restart(true)
        } else {
            // A start that timed out with no retry left is reported as NotConnected.
            vm.onPreviewError(LivePreviewError(LivePreviewFailureReason.NotConnected, null))
            stop()
        }
    }
}

/**
 * The preview surface appeared (flag true) or went away. A ready surface resumes drawing and
 * then resumes a preview paused for the background, or starts one when none runs.
 */
@Suppress("UNCHECKED_CAST")
internal fun onLiveViewRouteEntryFlagChanged(
    surfaceReadyState: MutableState<*>,
    glViewResumedState: MutableState<*>,
    routeResumedState: MutableState<*>,
    previewPausedForBackgroundState: MutableState<*>,
    pendingResumeAfterSurfaceReadyState: MutableState<*>,
    startedConfigState: MutableState<*>,
    activity: MainActivity,
    vm: LiveViewViewModel,
    surfaceEventCount: AtomicLong,
    previewViewState: MutableState<*>,
    renderTargetState: MutableState<*>,
    surfaceHostGeneration: androidx.compose.runtime.MutableIntState,
    forceFreshSessionOnNextStartState: MutableState<*>,
    hasPreviewFrameState: MutableState<*>,
    initialPreviewAutoRetryEligibleState: MutableState<*>,
    scope: CoroutineScope,
    initialPreviewAutoRetryConsumedState: MutableState<*>,
    lifecycleOwner: LifecycleOwner,
    currentStartAllowsAutoRetryState: MutableState<*>,
    preparedSessionLeaseState: MutableState<*>,
    previewStartWatchdogJobState: MutableState<*>,
    previewResumeWatchdogJobState: MutableState<*>,
    recreatePreviewHostOnResumeState: MutableState<*>,
    previewLifecycleJobState: MutableState<*>,
    route: LiveViewRoute,
    showPasswordErrorDialogRef: Ref.ObjectRef<*>,
    ready: Boolean,
) {
    // The states come in as MutableState<*> and are cast back here. These casts are unchecked:
    // generics are erased, so a wrongly typed state would fail only where its value is used.
    val surfaceReady = surfaceReadyState as MutableState<Boolean>
    val glViewResumed = glViewResumedState as MutableState<Boolean>
    val routeResumed = routeResumedState as MutableState<Boolean>
    val previewPausedForBackground = previewPausedForBackgroundState as MutableState<Boolean>
    val pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReadyState as MutableState<Boolean>
    val startedConfig = startedConfigState as MutableState<LivePreviewConfig?>
    val previewView = previewViewState as MutableState<DisplayManagerView?>
    val renderTarget = renderTargetState as MutableState<YuvRenderTarget?>
    val forceFreshSessionOnNextStart = forceFreshSessionOnNextStartState as MutableState<Boolean>
    val hasPreviewFrame = hasPreviewFrameState as MutableState<Boolean>
    val initialPreviewAutoRetryEligible = initialPreviewAutoRetryEligibleState as MutableState<Boolean>
    val initialPreviewAutoRetryConsumed = initialPreviewAutoRetryConsumedState as MutableState<Boolean>
    val currentStartAllowsAutoRetry = currentStartAllowsAutoRetryState as MutableState<Boolean>
    val preparedSessionLease = preparedSessionLeaseState as MutableState<PpcsSessionLease?>
    val previewStartWatchdogJob = previewStartWatchdogJobState as MutableState<Job?>
    val previewResumeWatchdogJob = previewResumeWatchdogJobState as MutableState<Job?>
    val recreatePreviewHostOnResume = recreatePreviewHostOnResumeState as MutableState<Boolean>
    val previewLifecycleJob = previewLifecycleJobState as MutableState<Job?>
    val showPasswordErrorDialog = showPasswordErrorDialogRef as Ref.ObjectRef<() -> Unit>

    // The flag is stored before any early return, so start paths see the surface's real state even
    // when nothing else happens here.
    surfaceReady.value = ready
    ServiceLocator.logger.d(
        TAG,
        "surface.ready=$ready event=${surfaceEventCount.incrementAndGet()} resumed=${routeResumed.value} " +
            "paused=${previewPausedForBackground.value} started=${startedConfig.value != null}",
    )
    // A surface that went away leaves the host not resumed, so the next ready surface calls
    // onResume again.
    if (!ready) {
        glViewResumed.value = false
        return
    }
    // While the route is not resumed, ON_RESUME does the resume or start later.
    if (!routeResumed.value) return
    resumePreviewHost(previewView, surfaceReady, glViewResumed, "surface.ready")
    val restart: (Boolean) -> Unit = { freshSession ->
        startPreview(
            vm, scope, startedConfig, routeResumed, previewView, renderTarget, surfaceReady, glViewResumed,
            forceFreshSessionOnNextStart, hasPreviewFrame, previewPausedForBackground,
            initialPreviewAutoRetryEligible, initialPreviewAutoRetryConsumed, currentStartAllowsAutoRetry,
            preparedSessionLease, previewStartWatchdogJob, previewResumeWatchdogJob, route, showPasswordErrorDialog,
            surfaceHostGeneration, recreatePreviewHostOnResume, pendingResumeAfterSurfaceReady, activity,
            lifecycleOwner, previewLifecycleJob, true, freshSession,
        )
    }
    // A preview paused for the background resumes on its kept session. Otherwise a new preview
    // starts only if none runs and no error is shown, which leaves an error on screen until the
    // user retries.
    if (previewPausedForBackground.value) {
        resumePreviewFromBackground(
            vm = vm,
            scope = scope,
            previewPausedForBackground = previewPausedForBackground,
            pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
            hasPreviewFrame = hasPreviewFrame,
            previewResumeWatchdogJob = previewResumeWatchdogJob,
            restartPreview = restart,
            stopPreview = {
                fullyStopPreview(
                    activity, vm, lifecycleOwner, previewStartWatchdogJob, previewResumeWatchdogJob,
                    currentStartAllowsAutoRetry, previewPausedForBackground, pendingResumeAfterSurfaceReady,
                    hasPreviewFrame, startedConfig, previewLifecycleJob,
                )
            },
        )
    } else if (startedConfig.value == null && !vm.uiState.value.isError) {
        restart(false)
    }
}

/**
 * Resumes a preview paused for the background on its kept session; when that fails, or shows no
 * picture in time, the preview restarts on a fresh session.
 */
private fun resumePreviewFromBackground(
    vm: LiveViewViewModel,
    scope: CoroutineScope,
    previewPausedForBackground: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    hasPreviewFrame: MutableState<Boolean>,
    previewResumeWatchdogJob: MutableState<Job?>,
    restartPreview: (Boolean) -> Unit,
    stopPreview: () -> Unit,
) {
    // The paused flags are cleared first, so a second ready callback or ON_RESUME arriving
    // meanwhile does not resume the same session twice.
    previewPausedForBackground.value = false
    pendingResumeAfterSurfaceReady.value = false
    hasPreviewFrame.value = false
    cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
    // If the resume call fails, the preview restarts at once. If it succeeds, the job waits
    // PREVIEW_RESUME_WATCHDOG_MS; a first frame in that time ends the wait through onFirstFrame or
    // the check below, and otherwise the preview restarts.
    previewResumeWatchdogJob.value = scope.launch {
        val resumed = vm.resumePreviewAfterBackground()
        if (resumed) delay(PREVIEW_RESUME_WATCHDOG_MS)
        previewResumeWatchdogJob.value = null
        if (resumed && hasPreviewFrame.value) return@launch
        ServiceLocator.logger.w(TAG, "preview.resume.restart resumed=$resumed")
        vm.onPreviewRestarting()
        stopPreview()
        // Stopping first clears startedConfig, so the restart begins from no preview and uses a
        // fresh session.
        restartPreview(true)
    }
}

/**
 * Lists the device's qualities; picking one switches the running stream.
 */
private fun showQualityDialog(
    vm: LiveViewViewModel,
    scope: CoroutineScope,
    resources: Resources,
    qualityDialog: MutableState<AppDialogHandle?>,
    qualityDialogAction: SingleFlightAction,
    qualitySwitchAction: SingleFlightAction,
    onSwitched: (LivePreviewConfig) -> Unit,
) {
    // A tap while the picker is loading or open is ignored.
    if (!qualityDialogAction.tryAcquire()) return
    scope.launch {
        val options = vm.loadStreamOptions()
        // With no options no menu is shown, and the gate opens again.
        if (options.isEmpty()) {
            qualityDialogAction.release()
            return@launch
        }
        qualityDialog.value = ServiceLocator.dialogService.showActionMenu(
            request = ActionMenuDialogRequest(
                title = resources.getString(R.string.live_view_quality_title),
                items = options.map { option ->
                    DialogActionItem(option.title) {
                        qualityDialog.value = null
                        qualityDialogAction.release()
                        // A switch already in flight makes this pick do nothing.
                        if (qualitySwitchAction.tryAcquire()) {
                            scope.launch {
                                try {
                                    // switchQuality returns null when no switch was accepted. Then
                                    // onSwitched does not run, and startedConfig and the watchdog
                                    // are left as they were.
                                    vm.switchQuality(option)?.let(onSwitched)
                                } finally {
                                    qualitySwitchAction.release()
                                }
                            }
                        }
                    }
                },
                cancelLabel = resources.getString(R.string.live_view_dialog_cancel),
            ),
        )
        // The menu does not report a plain dismiss, so the picker may open again right away.
        qualityDialogAction.release()
    }
}
