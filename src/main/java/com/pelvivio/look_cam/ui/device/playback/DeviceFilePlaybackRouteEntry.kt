/*
 * Hosts playback of one file from a device: it builds a view model keyed by the route's entry
 * token, keeps all playback, surface, fullscreen and background-resume state as remembered Compose
 * state and atomics, and passes that state into top-level helper functions. The view model's
 * `uiState` and `playbackConfig` flows drive the effects that start playback, restart it after
 * backgrounding and show or hide the chrome. Lifecycle events, window focus and preview-surface
 * callbacks change the same shared holders. The helper lambdas are declared `lateinit` first so
 * they can refer to each other. They are then assigned in the body before any effect, callback or
 * the screen can invoke them.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.darkPreviewFullscreenSystemBarProfile
import com.pelvivio.look_cam.darkPreviewSystemBarProfile
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceFilePlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.compose.interop.ApplySystemBarProfile
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

private const val TAG = "DeviceFilePlaybackRouteEntry"

/**
 * All durations in this file are in milliseconds, so this is three seconds.
 */
private const val DEVICE_FILE_PLAYBACK_CHROME_AUTO_HIDE_MS = 3_000L

/**
 * 5 × 60 × 1,000 = 300,000 ms, which is five minutes.
 */
private const val DEVICE_FILE_PLAYBACK_BACKGROUND_RELEASE_TIMEOUT_MS = 5 * 60 * 1_000L

private const val DEVICE_FILE_PLAYBACK_BACKGROUND_RESUME_TIMEOUT_MS = 2_500L

private const val DEVICE_FILE_PLAYBACK_RESUME_PAUSE_GUARD_MS = 800L

/**
 * A count of attempts, not a duration; the value below it is a delay in milliseconds.
 */
private const val DEVICE_FILE_PLAYBACK_IDLE_DISCONNECT_RETRY_COUNT = 3

private const val DEVICE_FILE_PLAYBACK_IDLE_DISCONNECT_RETRY_DELAY_MS = 200L

private const val PLAYBACK_CENTER_FEEDBACK_MS = 500L

/**
 * `onNavigateUp` reaches the back handling, the up action and start-failure handling. `onUiEvent`
 * receives every event the view model emits while the lifecycle allows collection.
 */
@Composable
fun DeviceFilePlaybackRouteEntry(
    route: DeviceFilePlaybackRoute,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Nearly every `remember` below is keyed on this token, so a new token for the same route
    // gives a fresh set of state holders.
    val entryToken = route.entryToken

    // A new factory object is built on each recomposition. Because the factory is a key of the
    // `remember` at 84, that block can re-run. `ViewModelProvider` still returns the instance
    // already held in the store under the same key, so the factory only matters the first time.
    val viewModelFactory: ViewModelProvider.Factory = DeviceFilePlaybackViewModel.Factory(
        deviceId = route.deviceId,
        remotePath = route.remotePath,
        fileName = route.fileName,
        repository = ServiceLocator.deviceRepository,
        controller = ServiceLocator.livePreviewController(route.deviceId),
        logger = ServiceLocator.logger,
    )

    // The store comes from the navigator's state for this route rather than from the activity's
    // own store. It is looked up again only when the activity or the entry token changes.
    val viewModelStore = remember(activity, entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }

    val viewModel = remember(
        viewModelStore,
        entryToken,
        viewModelFactory,
    ) {
        val provider = ViewModelProvider.create(viewModelStore, viewModelFactory)
        // A non-blank token becomes the provider key, so tokens "a" and "b" give two separate view
        // models in one store. A null or blank token falls back to the default class-based key.
        entryToken?.takeIf(String::isNotBlank)?.let { token ->
            provider[token, DeviceFilePlaybackViewModel::class]
        } ?: provider[DeviceFilePlaybackViewModel::class]
    }

    // `collectAsStateWithLifecycle` collects only while the lifecycle is at least STARTED, so
    // these values stop updating in the background.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val playbackConfig = viewModel.playbackConfig.collectAsStateWithLifecycle()
    val logger = ServiceLocator.logger

    val previewViewState = remember(entryToken) { mutableStateOf<DisplayManagerView?>(null) }

    val renderTargetState = remember(entryToken) { mutableStateOf<YuvRenderTarget?>(null) }

    val surfaceReadyState = remember(entryToken) { mutableStateOf(false) }

    val glViewResumedState = remember(entryToken) { mutableStateOf(false) }

    val pendingResumeAfterSurfaceReadyState = remember(entryToken) { mutableStateOf(false) }

    // This holder is saveable and outlives activity recreation. Its int value is handed to the
    // screen as the surface host generation and to several surface helpers.
    val surfaceHostGenerationState = rememberSaveable(entryToken) { mutableIntStateOf(0) }

    val startedConfigState = remember(entryToken) { mutableStateOf<PlaybackFileConfig?>(null) }

    // This holder is saveable, so the last position survives recreation. The effect at 332 keeps
    // it current from `uiState`.
    val lastPlaybackPositionMsState = rememberSaveable(entryToken) { mutableLongStateOf(0L) }

    val startFailureMessageState = remember(entryToken) { mutableStateOf<AppDialogHandle?>(null) }

    // This flag is saveable, unlike the dialog handle above, which is plain `remember` and is null
    // again after recreation.
    val startFailureHandledState = rememberSaveable(entryToken) { mutableStateOf(false) }

    // Starts as true only if the lifecycle is already RESUMED at first composition. It is
    // re-created when the lifecycle owner changes.
    val viewStartedState = remember(
        entryToken,
        lifecycleOwner,
    ) {
        mutableStateOf(
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
        )
    }

    // Seeded from the activity's current focus. The `DisposableEffect` at 322 gets this holder to
    // keep it current.
    val windowFocusedState = remember(entryToken) {
        mutableStateOf(activity.hasWindowFocus())
    }

    // Mirrors viewStartedState for callbacks that run outside of composition.
    val viewStartedFlag = remember(
        entryToken,
        lifecycleOwner,
    ) {
        AtomicBoolean(
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
        )
    }

    // Job handles and views live only in memory. After recreation they start as null, while the
    // saveable holders keep their values.
    val startJobState = remember(entryToken) { mutableStateOf<Job?>(null) }

    val backgroundPauseJobState = remember(entryToken) { mutableStateOf<Job?>(null) }

    val centerFeedbackJobState = remember(entryToken) { mutableStateOf<Job?>(null) }

    val showCenterPlayFeedbackState = remember(entryToken) { mutableStateOf(false) }

    val showCenterPauseFeedbackState = remember(entryToken) { mutableStateOf(false) }

    val backgroundPauseRunningState = remember(entryToken) { mutableStateOf(false) }

    val isFullscreenState = rememberSaveable(entryToken) { mutableStateOf(false) }

    val controlsVisibleState = rememberSaveable(entryToken) { mutableStateOf(true) }

    val fullscreenOrientationLockedState = rememberSaveable(entryToken) { mutableStateOf(false) }

    val fullscreenEntrySourceState =
        rememberSaveable(entryToken) { mutableStateOf<FullscreenEntrySource?>(null) }

    val pendingFullscreenExitState = rememberSaveable(entryToken) { mutableStateOf(false) }

    val releaseJobState = remember(entryToken) { mutableStateOf<Job?>(null) }

    val hideChromeJobState = remember(entryToken) { mutableStateOf<Job?>(null) }

    val backgroundReleaseJobState = remember(entryToken) { mutableStateOf<Job?>(null) }

    val awaitingResumeFrameState = remember(entryToken) { mutableStateOf(false) }

    // Holds an elapsed-time deadline in milliseconds, starting at 0. It is shared by the resume,
    // play/pause, preview and dispose helpers.
    val backgroundResumePauseGuardUntilElapsedMsState = remember(entryToken) { mutableLongStateOf(0L) }

    // Both auto-retry flags are saveable and outlive recreation. The force-fresh-session flag
    // below is not saveable and resets to false.
    val initialPlaybackAutoRetryEligibleState = rememberSaveable(entryToken) { mutableStateOf(true) }

    val autoRetryAttemptedState = rememberSaveable(entryToken) { mutableStateOf(false) }

    val forceFreshSessionOnNextStartState = remember(entryToken) { mutableStateOf(false) }

    val idleDisconnectRetryingState = remember(entryToken) { mutableStateOf(false) }

    // These atomics are plain objects, not snapshot state. Callbacks outside composition can read
    // and write them, and changing them never triggers recomposition or restarts an effect.
    val playbackControllerStarted = remember(entryToken) { AtomicBoolean(false) }

    // An integer counter shared by the start, lifecycle, reload and dispose helpers.
    val playbackStartGeneration = remember(entryToken) { AtomicInteger(0) }

    val renderedFrameCount = remember(entryToken) { AtomicLong(0L) }

    val pendingStartRequest = remember(entryToken) { AtomicReference<PlaybackFileConfig?>(null) }

    val startInFlight = remember(entryToken) { AtomicBoolean(false) }

    val playbackResumeWatchdogJobState = remember(entryToken) { mutableStateOf<Job?>(null) }

    // Kotlin allows local `lateinit var`, so these lambdas can capture one another before
    // assignment. For example, `maybeRestartAfterBackground` uses `startPlayback`, which is
    // assigned later. Reading one before assignment throws `UninitializedPropertyAccessException`,
    // so every assignment below must stay ahead of the effects and the screen that invoke them.
    lateinit var showMessage: (Context, String) -> Unit
    lateinit var startPlayback: (PlaybackFileConfig, Boolean) -> Unit
    lateinit var maybeRestartAfterBackground: (DeviceFilePlaybackUiState) -> Unit
    lateinit var onPlaybackStartFailure: () -> Unit
    lateinit var resumePreviewHost: (String) -> Unit
    lateinit var pausePreviewHost: (String) -> Unit

    // System bars are hidden only while fullscreen playback runs with the chrome hidden.
    val isFullscreenChromeHidden = isFullscreenState.value &&
        !controlsVisibleState.value &&
        !uiState.value.isError &&
        !uiState.value.isLoading &&
        !uiState.value.isPlaybackActionRunning

    // Example: in fullscreen with controls hidden and not loading, in error or running an action,
    // the fullscreen profile applies. One tap that shows the controls switches back to the normal
    // dark profile.
    ApplySystemBarProfile(
        route.entryToken,
        if (isFullscreenChromeHidden) {
            darkPreviewFullscreenSystemBarProfile
        } else {
            darkPreviewSystemBarProfile
        },
    )

    // Bound to the top-level `showPlaybackMessage`, which has the `(Context, String) -> Unit`
    // shape.
    showMessage = ::showPlaybackMessage

    // A new controller is built on each recomposition. It holds no state of its own: every read
    // and write goes through these lambdas to saveable state or to the activity's requested
    // orientation, so each instance sees the same values.
    val orientationController = PlaybackFullscreenOrientationController(
        isFullscreen = { isFullscreenState.value },
        setFullscreen = { fullscreen, fromUser ->
            setPlaybackFullscreen(
                isFullscreenState,
                controlsVisibleState,
                scope,
                hideChromeJobState,
                uiState,
                fullscreen,
                fromUser,
            )
        },
        isOrientationLocked = { fullscreenOrientationLockedState.value },
        setOrientationLocked = { fullscreenOrientationLockedState.value = it },
        entrySource = { fullscreenEntrySourceState.value },
        setEntrySource = { fullscreenEntrySourceState.value = it },
        isExitPending = { pendingFullscreenExitState.value },
        setExitPending = { pendingFullscreenExitState.value = it },
        requestedOrientation = { activity.requestedOrientation },
        setRequestedOrientation = { activity.requestedOrientation = it },
    )

    // Both preview-host lambdas pass the same three holders, but in different orders that match
    // each helper's parameter list. Keep them aligned when changing either helper.
    resumePreviewHost = { reason ->
        resumePlaybackPreviewHost(logger, previewViewState, surfaceReadyState, glViewResumedState, reason)
    }

    pausePreviewHost = { reason ->
        pausePlaybackPreviewHost(logger, glViewResumedState, previewViewState, surfaceReadyState, reason)
    }

    // The `currentState` argument is evaluated at call time. It is invoked by the effect at 336
    // and also handed to the surface-ready callback.
    maybeRestartAfterBackground = { currentState ->
        restartAfterBackgroundIfNeeded(
            logger,
            renderedFrameCount,
            playbackControllerStarted,
            viewModel,
            startPlayback,
            viewStartedState,
            windowFocusedState,
            surfaceReadyState,
            glViewResumedState,
            backgroundPauseRunningState,
            lastPlaybackPositionMsState,
            awaitingResumeFrameState,
            backgroundResumePauseGuardUntilElapsedMsState,
            scope,
            playbackResumeWatchdogJobState,
            forceFreshSessionOnNextStartState,
            currentState,
        )
    }

    // Gets `startPlayback` so failure handling can start again with the config kept in
    // `startedConfigState`.
    onPlaybackStartFailure = {
        handlePlaybackStartFailure(
            resources,
            onNavigateUp,
            startFailureHandledState,
            startFailureMessageState,
            startedConfigState,
            startPlayback,
        )
    }

    // Passes `startPlayback` itself into the session helper, which lets the session start playback
    // again through the same entry point. It also gets `onPlaybackStartFailure`, which captures
    // `startPlayback` in turn.
    startPlayback = { config, forceFreshSession ->
        startPlaybackSession(
            viewStartedFlag,
            logger,
            playbackStartGeneration,
            pendingStartRequest,
            startInFlight,
            viewModel,
            activity,
            startedConfigState,
            renderTargetState,
            forceFreshSessionOnNextStartState,
            initialPlaybackAutoRetryEligibleState,
            autoRetryAttemptedState,
            idleDisconnectRetryingState,
            startJobState,
            releaseJobState,
            startFailureHandledState,
            startFailureMessageState,
            route,
            playbackControllerStarted,
            playbackResumeWatchdogJobState,
            awaitingResumeFrameState,
            backgroundResumePauseGuardUntilElapsedMsState,
            context,
            startPlayback,
            lastPlaybackPositionMsState,
            backgroundReleaseJobState,
            backgroundPauseJobState,
            backgroundPauseRunningState,
            onPlaybackStartFailure,
            config,
            forceFreshSession,
        )
    }

    // Forwards each view-model event to the caller's handler while the lifecycle permits
    // collection.
    CollectUiEventsWithLifecycle(viewModel.uiEvent, onUiEvent)

    DisposableEffect(activity, entryToken) {
        // This is the last expression of the `DisposableEffect` block, so its return value is the
        // effect's `DisposableEffectResult`. Any unregistering must happen through that result
        // when the activity or token changes.
        observeActivityWindowFocus(
            activity,
            logger,
            playbackControllerStarted,
            windowFocusedState,
            viewStartedState,
        )
    }

    LaunchedEffect(uiState.value.positionMs) {
        // Clamped so a negative position such as -1 is stored as 0.
        lastPlaybackPositionMsState.longValue = uiState.value.positionMs.coerceAtLeast(0L)
    }

    // `uiState.value` is a key, so any change to the state object restarts this effect, including
    // each position update. `markStartedForBackgroundResume` and the restart check therefore run
    // repeatedly while playing.
    LaunchedEffect(
        uiState.value,
        surfaceReadyState.value,
        viewStartedState.value,
        backgroundPauseRunningState.value,
        windowFocusedState.value,
    ) {
        if (viewStartedState.value) {
            viewModel.markStartedForBackgroundResume()
        }
        maybeRestartAfterBackground(uiState.value)
    }

    // `onEvent` receives lifecycle events and routes them with all playback state to one handler.
    // `onDispose` hands every job, view and flag to the teardown helper.
    LegacyViewLifecycleEffect(
        onEvent = { event ->
            handlePlaybackLifecycleEvent(
                viewStartedFlag,
                viewModel,
                playbackControllerStarted,
                resumePreviewHost,
                logger,
                playbackStartGeneration,
                pausePreviewHost,
                viewStartedState,
                backgroundReleaseJobState,
                pendingResumeAfterSurfaceReadyState,
                surfaceHostGenerationState,
                previewViewState,
                renderTargetState,
                surfaceReadyState,
                glViewResumedState,
                startPlayback,
                windowFocusedState,
                startJobState,
                lastPlaybackPositionMsState,
                releaseJobState,
                uiState,
                startedConfigState,
                activity,
                playbackResumeWatchdogJobState,
                awaitingResumeFrameState,
                backgroundResumePauseGuardUntilElapsedMsState,
                backgroundPauseJobState,
                backgroundPauseRunningState,
                context,
                showMessage,
                route,
                event,
            )
        },
        onDispose = {
            disposePlaybackRoute(
                viewStartedFlag,
                pausePreviewHost,
                startFailureMessageState,
                centerFeedbackJobState,
                showCenterPlayFeedbackState,
                backgroundReleaseJobState,
                playbackResumeWatchdogJobState,
                awaitingResumeFrameState,
                backgroundResumePauseGuardUntilElapsedMsState,
                backgroundPauseRunningState,
                pendingResumeAfterSurfaceReadyState,
                playbackStartGeneration,
                playbackControllerStarted,
                activity,
                releaseJobState,
                startJobState,
                backgroundPauseJobState,
                startedConfigState,
                viewModel,
                previewViewState,
                renderTargetState,
                surfaceReadyState,
                glViewResumedState,
            )
        },
    )

    // Most arguments are positional, so their order must match the screen's parameter list; only
    // `onSeek` is named. The play/pause button and the center tap get identical argument lists but
    // different handlers.
    DeviceFilePlaybackScreen(
        uiState.value,
        logger,
        isFullscreenState.value,
        controlsVisibleState.value,
        showCenterPlayFeedbackState.value,
        showCenterPauseFeedbackState.value,
        { navigateUpOrExitFullscreen(onNavigateUp, isFullscreenState, orientationController) },
        {
            // Gets the saved position, the retry and fresh-session flags and every job holder.
            reloadPlayback(
                viewModel,
                lastPlaybackPositionMsState,
                initialPlaybackAutoRetryEligibleState,
                forceFreshSessionOnNextStartState,
                playbackStartGeneration,
                playbackControllerStarted,
                activity,
                backgroundReleaseJobState,
                playbackResumeWatchdogJobState,
                awaitingResumeFrameState,
                backgroundResumePauseGuardUntilElapsedMsState,
                releaseJobState,
                startJobState,
                backgroundPauseJobState,
                startedConfigState,
                backgroundPauseRunningState,
            )
        },
        {
            onPlayPauseClicked(
                logger,
                playbackControllerStarted,
                viewModel,
                uiState,
                releaseJobState,
                awaitingResumeFrameState,
                backgroundResumePauseGuardUntilElapsedMsState,
                lastPlaybackPositionMsState,
                startPlayback,
                viewStartedState,
                windowFocusedState,
                previewViewState,
                surfaceHostGenerationState,
                renderTargetState,
                surfaceReadyState,
                glViewResumedState,
                startJobState,
                scope,
                centerFeedbackJobState,
                showCenterPauseFeedbackState,
                showCenterPlayFeedbackState,
            )
        },
        { toggleChrome(isFullscreenState, uiState, controlsVisibleState, scope, hideChromeJobState) },
        {
            onCenterPlaybackTapped(
                logger,
                playbackControllerStarted,
                viewModel,
                uiState,
                releaseJobState,
                awaitingResumeFrameState,
                backgroundResumePauseGuardUntilElapsedMsState,
                lastPlaybackPositionMsState,
                startPlayback,
                viewStartedState,
                windowFocusedState,
                previewViewState,
                surfaceHostGenerationState,
                renderTargetState,
                surfaceReadyState,
                glViewResumedState,
                startJobState,
                scope,
                centerFeedbackJobState,
                showCenterPauseFeedbackState,
                showCenterPlayFeedbackState,
            )
        },
        { toggleFullscreen(isFullscreenState, orientationController) },
        { orientation -> syncFullscreenForOrientation(orientationController, orientation) },
        surfaceHostGenerationState.intValue,
        { view ->
            onPreviewCreated(
                viewStartedFlag,
                resumePreviewHost,
                previewViewState,
                surfaceReadyState,
                glViewResumedState,
                renderedFrameCount,
                viewModel,
                logger,
                awaitingResumeFrameState,
                playbackResumeWatchdogJobState,
                backgroundResumePauseGuardUntilElapsedMsState,
                renderTargetState,
                pendingResumeAfterSurfaceReadyState,
                view,
            )
        },
        { view ->
            onPreviewReleased(previewViewState, renderTargetState, surfaceReadyState, glViewResumedState, view)
        },
        { ready ->
            onPreviewSurfaceReadyChanged(
                logger,
                playbackControllerStarted,
                viewStartedFlag,
                resumePreviewHost,
                maybeRestartAfterBackground,
                viewModel,
                surfaceReadyState,
                viewStartedState,
                glViewResumedState,
                startedConfigState,
                pendingResumeAfterSurfaceReadyState,
                startPlayback,
                windowFocusedState,
                previewViewState,
                surfaceHostGenerationState,
                renderTargetState,
                startJobState,
                lastPlaybackPositionMsState,
                releaseJobState,
                ready,
            )
        },
        onSeek = viewModel::seekTo,
    )

    // Chrome auto-hides only during uninterrupted fullscreen playback.
    LaunchedEffect(
        isFullscreenState.value,
        controlsVisibleState.value,
        uiState.value.isPlaying,
        uiState.value.isError,
        uiState.value.isLoading,
        uiState.value.isPlaybackActionRunning,
    ) {
        // The second condition is the exact negation of the first. Each run therefore either
        // schedules or cancels the auto-hide. Example: fullscreen with controls visible but paused
        // cancels it.
        if (isFullscreenState.value &&
            controlsVisibleState.value &&
            uiState.value.isPlaying &&
            !uiState.value.isError &&
            !uiState.value.isLoading &&
            !uiState.value.isPlaybackActionRunning
        ) {
            // The scheduled job runs in `scope` from `rememberCoroutineScope`, not in this
            // effect's coroutine, so a restart of this effect does not cancel it. The job is kept
            // in `hideChromeJobState` so the cancel branch can stop it. The State holders are
            // passed rather than values, so the current values are read when the job acts.
            scheduleChromeAutoHide(scope, hideChromeJobState, isFullscreenState, controlsVisibleState, uiState)
        } else if (!isFullscreenState.value ||
            !controlsVisibleState.value ||
            !uiState.value.isPlaying ||
            uiState.value.isError ||
            uiState.value.isLoading ||
            uiState.value.isPlaybackActionRunning
        ) {
            cancelChromeAutoHide(hideChromeJobState)
        }
    }

    LaunchedEffect(
        playbackConfig.value,
        previewViewState.value,
        viewStartedState.value,
        surfaceReadyState.value,
        windowFocusedState.value,
        glViewResumedState.value,
    ) {
        // Runs whenever the config, preview view, started flag, surface readiness, focus or GL
        // resume state changes. The `false` flag and the reason string are passed in for this call
        // site.
        startPlaybackIfReady(
            viewModel,
            logger,
            playbackControllerStarted,
            startPlayback,
            viewStartedState,
            windowFocusedState,
            previewViewState,
            surfaceHostGenerationState,
            renderTargetState,
            surfaceReadyState,
            glViewResumedState,
            startJobState,
            lastPlaybackPositionMsState,
            releaseJobState,
            false,
            "effect.configPreviewVisibilityOrSurface",
        )
    }

    // No `enabled` argument is given, so this handler takes every system back press on this route,
    // in or out of fullscreen.
    BackHandler(
        onBack = {
            handleSystemBack(activity, onNavigateUp, isFullscreenState, orientationController)
        },
    )

    DisposableEffect(entryToken) {
        // The result is this effect's `DisposableEffectResult`, so the fullscreen and orientation
        // release runs when the route leaves composition or the entry token changes.
        releaseFullscreenOrientation(orientationController, activity, hideChromeJobState)
    }
}
