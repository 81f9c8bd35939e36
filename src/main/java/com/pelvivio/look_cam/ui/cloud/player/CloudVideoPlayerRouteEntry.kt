package com.pelvivio.look_cam.ui.cloud.player

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.darkPreviewFullscreenSystemBarProfile
import com.pelvivio.look_cam.darkPreviewSystemBarProfile
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackConfig
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.cloud.CloudPlaybackCallback
import com.pelvivio.look_cam.ppcs.media.cloud.CloudPlaybackFailureReason
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.cloud.playback.toUiText
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.compose.interop.ApplySystemBarProfile
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry point for one CloudVideoPlayerRoute. Values derived from the route are remembered on the
 * route fields they read, and the state holders below are remembered on route.entryToken, so a new
 * entry starts from fresh holders even when its URL repeats. Nothing here starts playback
 * directly: the first LaunchedEffect marks a pending start, and the callbacks handed to
 * CloudVideoPlayerScreen feed view, surface and user events into the step functions below.
 */
@Composable
fun CloudVideoPlayerRouteEntry(
    route: CloudVideoPlayerRoute,
    onNavigateUp: () -> Unit
) {
    val appContext = LocalContext.current
    val configuration = LocalConfiguration.current
    val resources = LocalResources.current
    // Shown as the duration text until a duration is known; it is also passed to the steps as the
    // placeholder that resetPlaybackState writes back on every reset.
    val placeholder = resources.getString(R.string.playback_time_placeholder)
    // The hosting MainActivity; it is read for the requested orientation, for dialog back handling
    // and for the orientation policy sync that runs on dispose.
    val activity = rememberMainActivity()
    val coroutineScope = rememberCoroutineScope()
    // Keyed on deviceId alone, so a new entry for the same device keeps this controller. The
    // disposer stops it and then calls releaseRetainedCloudEncryptedPlaybackController with the
    // same deviceId.
    val encryptedPlaybackController = remember(route.deviceId) {
        ServiceLocator.cloudEncryptedPlaybackController(route.deviceId)
    }
    // URIs for the VideoView path. A non-empty urlList wins over url: url "a" with urlList ["b",
    // "c"] gives two URIs. Both empty gives an empty list, which launchPlayback turns into an
    // error state for a plain route.
    val sourceUris = remember(route.entryToken, route.url, route.urlList) {
        buildCloudVideoPlayerSourceUris(route.url, route.urlList)
    }
    // The MP4 test reads the parsed URI path, which excludes the query, so an entry such as
    // x/clip.mp4?t=1 is dropped from the encrypted list as well.
    val encryptedSourceUrls = remember(route.entryToken, route.url, route.urlList) {
        buildCloudVideoPlayerEncryptedSourceUrls(route.url, route.urlList)
    }
    // Encrypted mode is chosen when a local path is set or when at least one source is not an MP4.
    // A list of two MP4 URLs therefore plays in the VideoView. A list that mixes one MP4 with one
    // other URL takes the encrypted path, and its segments are only the non-MP4 entries.
    val isEncryptedPlayback = remember(route.entryToken, route.localPath, encryptedSourceUrls) {
        route.localPath.isNotBlank() || encryptedSourceUrls.isNotEmpty()
    }
    // Seeds for the encrypted sources. A non-blank local path replaces the URL segments with that
    // one file, and the size of this list sets the size of the duration table that
    // resetPlaybackState builds for encrypted routes.
    val encryptedLocalSources = remember(route.entryToken, route.localPath, encryptedSourceUrls) {
        if (route.localPath.isNotBlank()) listOf(route.localPath) else encryptedSourceUrls
    }
    // Per-source duration hints for encrypted playback, recomputed when the sources, the route's
    // playlist durations or the title change. resetPlaybackState copies them into the table by
    // index, and buildEncryptedTotalDurationMs falls back to them when the table is empty.
    val encryptedSourceDurations = remember(
        route.entryToken,
        encryptedLocalSources,
        route.playlistItemDurationsMs,
        route.titleText
    ) {
        inferEncryptedSourceDurations(
            encryptedLocalSources,
            route.playlistItemDurationsMs,
            route.titleText
        )
    }
    // Keyed on the entry token, so every new entry gets a fresh guard, even when the URL is
    // unchanged.
    val routePlaybackGuard = remember(route.entryToken) { CloudVideoPlayerRouteRunGuard() }
    // The state is held in its holders, which the playback steps below read and write.
    val screenState = remember(route.entryToken) { mutableStateOf(CloudVideoPlayerUiState()) }
    // The VideoView currently bound by bindVideoView. onVideoViewDisposed clears it only when the
    // disposed view is this same instance, so a late disposal of an older view does not drop a
    // newer binding.
    val videoView = remember(route.entryToken) { mutableStateOf<VideoView?>(null) }
    // The encrypted preview host. onPreviewHostCreated sets it, and onPreviewHostDisposed clears
    // it under the same instance check that videoView uses.
    val displayManagerView = remember(route.entryToken) { mutableStateOf<DisplayManagerView?>(null) }
    // rememberSaveable values survive activity recreation. Views, jobs and
    // surface flags use plain remember: after recreation they start empty and are filled again
    // when the new views bind and report their surface.
    val playerReloadToken = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    // Set once the VideoView reports prepared or the encrypted run shows its first frame, and set
    // again when playback ends. Play toggles, seeks, the controls tap and auto-hide all return
    // early while it is false. Every renderPlayState call in this file receives it as the holder
    // behind isCurrentPlaying.
    val prepared = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // Index into sourceUris of the plain source that is loaded. startSourceAt writes it, and the
    // progress ticker uses it to add the durations of the earlier sources to the raw player
    // position.
    val currentSourceIndex = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    // Offset in milliseconds inside the current plain source. Global seeks, pause taps and the
    // background pause store it. The prepared listener seeks to it when it is positive, and
    // playNextSource sets it to 0 before the next source loads.
    val resumePositionMs = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    // True while the user drags the seek bar. onSeekProgress sets it and onSeekFinished clears it.
    // Meanwhile the ticker skips its update and scheduleAutoHideControls declines to hide the
    // controls.
    val isTracking = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // Kept equal to screenState.isControlsVisible through setControlsVisible, which writes both.
    // Writing only one of them lets the auto-hide effect key and the UI flag drift apart.
    val controlsVisible = rememberSaveable(route.entryToken) { mutableStateOf(true) }
    // Written by setFullscreenUi through the orientation controller. While it is true, both back
    // handlers leave fullscreen instead of navigating up.
    val isFullscreen = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // This flag, fullscreenEntrySource and orientationLockedByUser are read and written by
    // PlaybackFullscreenOrientationController through the lambdas it is built with below.
    var fullscreenFollowsRotation by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    var fullscreenEntrySource by rememberSaveable(route.entryToken) {
        mutableStateOf<FullscreenEntrySource?>(null)
    }
    // Playing flag of the encrypted run. It is set by the first frame, by a manual resume and by a
    // background resume, and cleared by pause, error, end and reset. isPlaybackRunning reads it in
    // place of the VideoView for encrypted routes.
    val encryptedIsPlaying = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // Follows ON_RESUME and ON_PAUSE and is cleared on dispose. It starts true, and an encrypted
    // start waits for it together with the render target and the surface flag.
    val routeResumed = remember(route.entryToken) { mutableStateOf(true) }
    // Whether the preview surface exists, as reported through onSurfaceReadyChanged.
    // resumePreviewHost does nothing while it is false, and an encrypted start waits for it.
    val surfaceReady = remember(route.entryToken) { mutableStateOf(false) }
    // Receives the role of the GL running flag in resumePreviewHost and pausePreviewHost. It is
    // set after the host's onResume and cleared before its onPause, so neither call is issued
    // twice in a row.
    val displaySurfaceBound = remember(route.entryToken) { mutableStateOf(false) }
    // Frame sink that onPreviewHostCreated builds and that is cleared together with the host.
    // startEncryptedPlayback returns without starting while it is null.
    val renderTarget = remember(route.entryToken) { mutableStateOf<YuvRenderTarget?>(null) }
    // Per-source durations in milliseconds, with 0 where the length is unknown. resetPlaybackState
    // rebuilds it with one entry per source. The ticker, playNextSource and the completion
    // listener overwrite an entry once the player reports that source's duration.
    val sourceDurationsMs = rememberSaveable(route.entryToken) { mutableStateOf<List<Long>>(emptyList()) }
    // True from the moment the end-of-playback dialog is requested until its coroutine finishes.
    // It blocks auto-hide and the watchdog reload, and togglePlayback treats it as the signal to
    // replay from the start.
    val playbackEndedDialogShown = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // Marks a start that is waiting for its output. maybeStartPendingPlayback clears it just
    // before it calls startPlayback, so one request leads to one start.
    val pendingInitialStart = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // Set on ON_PAUSE when playback was running, buffering or loading, and consumed on resume by
    // resumePlaybackAfterBackground.
    val shouldResumePlaybackAfterBackground = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // Each job holder here is cancelled before a replacement is stored in it, so at most one job
    // of each kind runs at a time.
    val playbackEndedDialogJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    val autoHideJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    val encryptedResumeWatchdogJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    // Counters raised by the encrypted run's first-frame and progress callbacks.
    // scheduleEncryptedResumeWatchdog stores their values when it is armed and reloads if neither
    // has grown after the delay.
    val encryptedFirstFrameGeneration = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    val encryptedProgressGeneration = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    // True between an encrypted controller.resume() issued on return from background and the next
    // frame or progress callback. togglePlayback ignores encrypted play and pause taps while it is
    // set.
    val backgroundResumeInFlight = remember(route.entryToken) { mutableStateOf(false) }
    // elapsedRealtime deadline in milliseconds, with 0 meaning unset. togglePlayback ignores
    // encrypted pause taps before it, and markEncryptedBackgroundResumeActive sets it to now plus
    // 800 ms.
    val backgroundResumePauseGuardUntilElapsedMs = rememberSaveable(route.entryToken) {
        mutableLongStateOf(0L)
    }
    var orientationLockedByUser by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // The plain-playback progress loop that startProgressTicker launches.
    val progressJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    // Job and flags for the brief play or pause icon shown after a tap; the screen reads the two
    // flags directly.
    val playPauseFeedbackJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    val playPauseFeedbackVisible = remember(route.entryToken) { mutableStateOf(false) }
    val playPauseFeedbackIsPlaying = remember(route.entryToken) { mutableStateOf(false) }
    // A background resume that waits for the preview surface of a recreated host.
    val pendingResumeAfterSurfaceReady = remember(route.entryToken) { mutableStateOf(false) }
    // One early frame of a run becomes the list's viewed thumbnail when the recording has none yet.
    val thumbnailCandidate = remember(route.entryToken) { AtomicReference<CloudViewedThumbnailFrame?>(null) }
    // Allows one encrypted thumbnail candidate per run; startEncryptedPlayback resets it to false
    // whenever a new run begins.
    val thumbnailCaptureAttempted = remember(route.entryToken) { AtomicBoolean(false) }
    // Plain-playback counterpart. It is set by the first rendering-start event and nothing in this
    // file resets it, so at most one PixelCopy request is made per entry token.
    val videoThumbnailRequested = remember(route.entryToken) { AtomicBoolean(false) }

    // Set before any callback runs (the assignments follow below on every recomposition), so a
    // callback always calls the one of the latest recomposition.
    val startPlayback = remember(route.entryToken) { Ref.ObjectRef<(Boolean) -> Unit>() }
    // Reload step as bound in the latest recomposition. The watchdog, the lifecycle resume path
    // and the retry button call it through this holder, so they always reach the newest closure.
    val reloadPlaybackAction = remember(route.entryToken) { Ref.ObjectRef<() -> Unit>() }
    // Orientation sync as bound in the latest recomposition. Lifecycle resume, the surface-ready
    // path and the screen's orientation callback invoke it.
    val handleOrientationChange = remember(route.entryToken) { Ref.ObjectRef<(Int) -> Unit>() }

    // The system bars are hidden only while fullscreen playback runs without controls or overlays.
    val immersiveFullscreen = isFullscreen.value && !controlsVisible.value &&
        !screenState.value.isError && !screenState.value.isLoading && !screenState.value.isBuffering
    // Keyed on the entry token. Each recomposition passes the profile that fits the current
    // immersive state, so showing the controls or a spinner brings the system bars back.
    ApplySystemBarProfile(
        route.entryToken,
        if (immersiveFullscreen) darkPreviewFullscreenSystemBarProfile else darkPreviewSystemBarProfile
    )

    // The playback steps below take the route's state holders by position, in the order each one
    // declares them.
    startPlayback.element = { showPageLoading ->
        launchPlayback(
            isEncryptedPlayback,
            sourceUris,
            routePlaybackGuard,
            route,
            encryptedSourceUrls,
            thumbnailCandidate,
            thumbnailCaptureAttempted,
            encryptedPlaybackController,
            renderTarget,
            sourceDurationsMs,
            screenState,
            encryptedResumeWatchdogJob,
            prepared,
            encryptedIsPlaying,
            backgroundResumeInFlight,
            backgroundResumePauseGuardUntilElapsedMs,
            shouldResumePlaybackAfterBackground,
            encryptedFirstFrameGeneration,
            encryptedProgressGeneration,
            controlsVisible,
            autoHideJob,
            encryptedSourceDurations,
            coroutineScope,
            isFullscreen,
            isTracking,
            playbackEndedDialogShown,
            videoView,
            appContext,
            playbackEndedDialogJob,
            startPlayback,
            onNavigateUp,
            resources,
            encryptedLocalSources,
            currentSourceIndex,
            resumePositionMs,
            placeholder,
            showPageLoading,
        )
    }
    // Bound on each recomposition like startPlayback. reloadPlayback receives the holders by
    // position and decides whether to start now or to mark the start as pending.
    reloadPlaybackAction.element = {
        reloadPlayback(
            routePlaybackGuard,
            isEncryptedPlayback,
            startPlayback,
            encryptedResumeWatchdogJob,
            autoHideJob,
            encryptedLocalSources,
            sourceUris,
            prepared,
            currentSourceIndex,
            resumePositionMs,
            encryptedIsPlaying,
            backgroundResumeInFlight,
            backgroundResumePauseGuardUntilElapsedMs,
            shouldResumePlaybackAfterBackground,
            playbackEndedDialogShown,
            playbackEndedDialogJob,
            encryptedFirstFrameGeneration,
            encryptedProgressGeneration,
            encryptedSourceDurations,
            route,
            sourceDurationsMs,
            placeholder,
            screenState,
            renderTarget,
            surfaceReady,
            routeResumed,
            videoView,
            pendingInitialStart,
        )
    }

    // Built on each recomposition around lambdas that read and write the holders above.
    // setFullscreen passes fromUser as showControls: a user toggle shows the controls, and a
    // change with fromUser false leaves them as they were, apart from leaving fullscreen, which
    // then cancels auto-hide.
    val orientationController = PlaybackFullscreenOrientationController(
        isFullscreen = { isFullscreen.value },
        setFullscreen = { fullscreen, fromUser ->
            applyFullscreenUi(isFullscreen, controlsVisible, screenState, autoHideJob, fullscreen, fromUser)
        },
        isRotationFullscreen = { fullscreenFollowsRotation },
        setRotationFullscreen = { fullscreenFollowsRotation = it },
        entrySource = { fullscreenEntrySource },
        setEntrySource = { fullscreenEntrySource = it },
        isOrientationLocked = { orientationLockedByUser },
        setOrientationLocked = { orientationLockedByUser = it },
        requestedOrientation = { readRequestedOrientation(activity) },
        setRequestedOrientation = { writeRequestedOrientation(activity, it) }
    )
    // Routed through the controller, so lifecycle and surface callbacks that hold
    // handleOrientationChange apply fullscreen for the orientation in the current configuration.
    handleOrientationChange.element = { orientation -> syncFullscreenOrientation(orientationController, orientation) }

    // Runs when this composable enters the composition for an entry token. It resets the playback
    // holders and screen fields, marks a start as pending and tries it at once. When the
    // VideoView, or the encrypted render target, surface and resumed route, are not there yet, the
    // start waits for bindVideoView, onPreviewHostCreated, onSurfaceReadyChanged or ON_RESUME to
    // retry it.
    LaunchedEffect(route.entryToken) {
        resetPlaybackState(
            encryptedMode = isEncryptedPlayback,
            encryptedSourceSeeds = encryptedLocalSources,
            sourceUris = sourceUris,
            resumeWatchdogJob = encryptedResumeWatchdogJob,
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
            inferredEncryptedSourceDurationsMs = encryptedSourceDurations,
            route = route,
            sourceDurationsMs = sourceDurationsMs,
            playbackTimePlaceholder = placeholder,
            screenState = screenState,
        )
        // The controls start visible; the auto-hide effect takes over only in fullscreen once
        // playback is active.
        setControlsVisible(controlsVisible, screenState, true)
        // isPlaybackActive starts false, which keeps the auto-hide effect below from scheduling a
        // hide before playback begins.
        renderPlayState(isEncryptedPlayback, prepared, screenState, false)
        updateScreenState(screenState) {
            it.copy(
                isPlaying = false,
                isBuffering = false,
                isError = false,
                durationText = placeholder
            )
        }
        // Set before the attempt, because maybeStartPendingPlayback returns unless this flag is
        // true and clears it when the start fires.
        pendingInitialStart.value = true
        maybeStartPendingPlayback(
            runGuard = routePlaybackGuard,
            encryptedRoute = isEncryptedPlayback,
            startPlaybackAction = startPlayback,
            startPending = pendingInitialStart,
            yuvRenderTarget = renderTarget,
            playbackPreviewReady = surfaceReady,
            encryptedRenderSurfaceReady = routeResumed,
            videoView = videoView,
        )
    }

    // Forwards lifecycle events to onLifecycleEvent, which acts on ON_RESUME and ON_PAUSE and
    // ignores the other events.
    LegacyViewLifecycleEffect(
        onEvent = { event ->
            onLifecycleEvent(
                handleOrientationChange,
                configuration,
                isEncryptedPlayback,
                routeResumed,
                shouldResumePlaybackAfterBackground,
                prepared,
                playbackEndedDialogShown,
                pendingResumeAfterSurfaceReady,
                playerReloadToken,
                surfaceReady,
                displaySurfaceBound,
                displayManagerView,
                renderTarget,
                routePlaybackGuard,
                startPlayback,
                pendingInitialStart,
                videoView,
                encryptedPlaybackController,
                reloadPlaybackAction,
                encryptedIsPlaying,
                backgroundResumeInFlight,
                backgroundResumePauseGuardUntilElapsedMs,
                screenState,
                controlsVisible,
                autoHideJob,
                coroutineScope,
                encryptedFirstFrameGeneration,
                encryptedProgressGeneration,
                encryptedResumeWatchdogJob,
                resumePositionMs,
                progressJob,
                sourceUris,
                isTracking,
                sourceDurationsMs,
                currentSourceIndex,
                isFullscreen,
                event,
            )
        }
    )

    // The system back press first closes an open dialog, then leaves fullscreen, and navigates up
    // when neither applies.
    BackHandler {
        onBackPressed(activity, onNavigateUp, isFullscreen, orientationController)
    }

    // The screen takes its callbacks by position up to onPlayPauseClick, so their order must match
    // its parameter list. Each callback forwards a view, surface or user event to its step with
    // this entry's holders. The reload token passed here is playerReloadToken, which
    // recreatePreviewHost raises when an encrypted route returns from the background.
    CloudVideoPlayerScreen(
        screenState.value,
        ServiceLocator.logger,
        isFullscreen.value,
        playerReloadToken.intValue,
        { onFullscreenBackPressed(onNavigateUp, isFullscreen, orientationController) },
        { view ->
            bindVideoView(
                videoView,
                routePlaybackGuard,
                prepared,
                shouldResumePlaybackAfterBackground,
                screenState,
                resumePositionMs,
                controlsVisible,
                isEncryptedPlayback,
                coroutineScope,
                progressJob,
                sourceUris,
                isTracking,
                sourceDurationsMs,
                currentSourceIndex,
                autoHideJob,
                isFullscreen,
                playbackEndedDialogShown,
                encryptedIsPlaying,
                playbackEndedDialogJob,
                startPlayback,
                onNavigateUp,
                resources,
                encryptedLocalSources,
                encryptedResumeWatchdogJob,
                backgroundResumeInFlight,
                backgroundResumePauseGuardUntilElapsedMs,
                encryptedFirstFrameGeneration,
                encryptedProgressGeneration,
                encryptedSourceDurations,
                route,
                placeholder,
                videoThumbnailRequested,
                pendingInitialStart,
                renderTarget,
                surfaceReady,
                routeResumed,
                view,
            )
        },
        { view -> onVideoViewDisposed(videoView, progressJob, view) },
        { view ->
            onPreviewHostCreated(
                displayManagerView,
                surfaceReady,
                displaySurfaceBound,
                backgroundResumeInFlight,
                backgroundResumePauseGuardUntilElapsedMs,
                encryptedResumeWatchdogJob,
                encryptedIsPlaying,
                screenState,
                isEncryptedPlayback,
                prepared,
                coroutineScope,
                autoHideJob,
                isFullscreen,
                isTracking,
                playbackEndedDialogShown,
                videoView,
                controlsVisible,
                renderTarget,
                routeResumed,
                shouldResumePlaybackAfterBackground,
                pendingResumeAfterSurfaceReady,
                routePlaybackGuard,
                startPlayback,
                pendingInitialStart,
                view,
            )
        },
        { view -> onPreviewHostDisposed(displayManagerView, surfaceReady, displaySurfaceBound, renderTarget, view) },
        { available ->
            onSurfaceReadyChanged(
                routePlaybackGuard,
                surfaceReady,
                displaySurfaceBound,
                routeResumed,
                displayManagerView,
                isEncryptedPlayback,
                startPlayback,
                pendingInitialStart,
                renderTarget,
                videoView,
                pendingResumeAfterSurfaceReady,
                shouldResumePlaybackAfterBackground,
                handleOrientationChange,
                configuration,
                encryptedPlaybackController,
                reloadPlaybackAction,
                prepared,
                playbackEndedDialogShown,
                encryptedIsPlaying,
                backgroundResumeInFlight,
                backgroundResumePauseGuardUntilElapsedMs,
                screenState,
                controlsVisible,
                autoHideJob,
                coroutineScope,
                encryptedFirstFrameGeneration,
                encryptedProgressGeneration,
                encryptedResumeWatchdogJob,
                resumePositionMs,
                progressJob,
                sourceUris,
                isTracking,
                sourceDurationsMs,
                currentSourceIndex,
                isFullscreen,
                available,
            )
        },
        { toggleControlsVisibility(prepared, isFullscreen, screenState, controlsVisible) },
        { reloadPlaybackAction.element() },
        { onFullscreenToggle(isFullscreen, orientationController) },
        { positionMs ->
            onSeekProgress(
                isEncryptedPlayback,
                sourceUris,
                isTracking,
                autoHideJob,
                controlsVisible,
                screenState,
                videoView,
                sourceDurationsMs,
                currentSourceIndex,
                positionMs,
            )
        },
        { positionMs ->
            onSeekFinished(
                isEncryptedPlayback,
                prepared,
                routePlaybackGuard,
                sourceUris,
                videoView,
                resumePositionMs,
                sourceDurationsMs,
                currentSourceIndex,
                encryptedIsPlaying,
                screenState,
                controlsVisible,
                autoHideJob,
                isTracking,
                coroutineScope,
                isFullscreen,
                playbackEndedDialogShown,
                encryptedIsPlaying,
                positionMs,
            )
        },
        { orientation -> syncOrientation(handleOrientationChange, orientation) },
        onPlayPauseClick = {
            onPlayClicked(
                routePlaybackGuard,
                isEncryptedPlayback,
                encryptedPlaybackController,
                startPlayback,
                prepared,
                backgroundResumeInFlight,
                encryptedIsPlaying,
                backgroundResumePauseGuardUntilElapsedMs,
                encryptedResumeWatchdogJob,
                shouldResumePlaybackAfterBackground,
                autoHideJob,
                controlsVisible,
                screenState,
                coroutineScope,
                playPauseFeedbackJob,
                playPauseFeedbackIsPlaying,
                playPauseFeedbackVisible,
                playbackEndedDialogShown,
                encryptedLocalSources,
                sourceUris,
                currentSourceIndex,
                resumePositionMs,
                playbackEndedDialogJob,
                encryptedFirstFrameGeneration,
                encryptedProgressGeneration,
                encryptedSourceDurations,
                route,
                sourceDurationsMs,
                placeholder,
                isFullscreen,
                isTracking,
                videoView,
                reloadPlaybackAction,
                progressJob,
            )
        },
        playPauseFeedbackVisible = playPauseFeedbackVisible.value,
        playPauseFeedbackIsPlaying = playPauseFeedbackIsPlaying.value,
    )

    // Keyed on the fields that decide auto-hide, so it reruns whenever one of them changes.
    // scheduleAutoHideControls also checks the prepared, tracking, dialog and running conditions
    // itself.
    LaunchedEffect(
        isFullscreen.value,
        controlsVisible.value,
        screenState.value.isPlaybackActive,
        screenState.value.isError,
        screenState.value.isLoading,
        screenState.value.isBuffering
    ) {
        if (isFullscreen.value && controlsVisible.value && screenState.value.isPlaybackActive &&
            !screenState.value.isError && !screenState.value.isLoading && !screenState.value.isBuffering
        ) {
            scheduleAutoHideControls(
                coroutineScope,
                autoHideJob,
                isFullscreen,
                prepared,
                isTracking,
                playbackEndedDialogShown,
                isEncryptedPlayback,
                encryptedIsPlaying,
                videoView,
                controlsVisible,
                screenState,
            )
        } else {
            // Any other combination cancels a pending hide, for example when buffering starts, an
            // error appears or fullscreen ends.
            cancelAutoHideControls(autoHideJob)
        }
    }

    // Dispose runs when the entry token changes or the composable leaves. The disposer tears down
    // in a fixed order, with the guard deactivated first.
    DisposableEffect(route.entryToken) {
        createPlaybackDisposeEffect(
            routePlaybackGuard,
            encryptedPlaybackController,
            orientationController,
            activity,
            route,
            routeResumed,
            encryptedResumeWatchdogJob,
            autoHideJob,
            playPauseFeedbackJob,
            playPauseFeedbackVisible,
            progressJob,
            displayManagerView,
            displaySurfaceBound,
            videoView,
            renderTarget,
            surfaceReady,
            pendingResumeAfterSurfaceReady,
            isEncryptedPlayback,
            encryptedLocalSources,
            sourceUris,
            prepared,
            currentSourceIndex,
            resumePositionMs,
            encryptedIsPlaying,
            backgroundResumeInFlight,
            backgroundResumePauseGuardUntilElapsedMs,
            shouldResumePlaybackAfterBackground,
            playbackEndedDialogShown,
            playbackEndedDialogJob,
            encryptedFirstFrameGeneration,
            encryptedProgressGeneration,
            encryptedSourceDurations,
            sourceDurationsMs,
            placeholder,
            screenState,
            pendingInitialStart,
        )
    }
}

private const val CLOUD_VIDEO_PLAYER_ROUTE_TAG = "CloudVideoPlayerRoute"
/**
 * How long the center play or pause icon stays on screen after a tap, in milliseconds.
 */
private const val PLAYBACK_CENTER_FEEDBACK_MS = 500L
/**
 * Delay in milliseconds before the encrypted resume watchdog checks for a new frame or progress
 * and reloads if it finds none.
 */
private const val CLOUD_VIDEO_ENCRYPTED_RESUME_WATCHDOG_MS = 4_000L
/**
 * Window in milliseconds after a background resume during which pause taps on encrypted playback
 * are ignored.
 */
private const val CLOUD_VIDEO_ENCRYPTED_RESUME_PAUSE_GUARD_MS = 800L

private fun getUiState(state: MutableState<CloudVideoPlayerUiState>): CloudVideoPlayerUiState = state.value

private fun getVideoRef(state: MutableState<VideoView?>): VideoView? = state.value

private fun getDisplayManagerRef(state: MutableState<DisplayManagerView?>): DisplayManagerView? = state.value

private fun newZeroIntState() = androidx.compose.runtime.mutableIntStateOf(0)

private fun readIntState(state: androidx.compose.runtime.MutableIntState): Int = state.intValue

private fun newFalseState() = mutableStateOf(false)

private fun getFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun newTrueState() = mutableStateOf(true)

private fun newEmptyFullscreenSourceState() = mutableStateOf<FullscreenEntrySource?>(null)

private fun getFullscreenSource(state: MutableState<FullscreenEntrySource?>): FullscreenEntrySource? = state.value

private fun getControlsVisibility(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsVisibility(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getYuvRenderTarget(state: MutableState<YuvRenderTarget>): YuvRenderTarget = state.value

private fun newEmptyListState() = mutableStateOf<List<Long>>(emptyList())

private fun getPositionList(state: MutableState<List<Long>>): List<Long> = state.value

private fun getProgressJob(state: MutableState<Job?>): Job? = state.value

private fun newZeroLongState() = androidx.compose.runtime.mutableLongStateOf(0L)

private fun readLongState(state: androidx.compose.runtime.MutableLongState): Long = state.longValue

/**
 * Reads, transforms and writes back. Callers describe a change as a copy() of the current value,
 * so the fields they do not name keep their values.
 */
private fun updateScreenState(
    stateRef: MutableState<CloudVideoPlayerUiState>,
    transform: (CloudVideoPlayerUiState) -> CloudVideoPlayerUiState
) {
    setUiState(stateRef, transform(getUiState(stateRef)))
}

/**
 * Writes the fields that come from the route itself. A blank display name falls back to the device
 * ID, so a route with deviceId "D1" and no display name shows "D1".
 */
private fun syncStaticScreenState(
    route: CloudVideoPlayerRoute,
    supportsMultiWindowState: Boolean,
    isCurrentPlayingState: MutableState<Boolean>,
    stateRef: MutableState<CloudVideoPlayerUiState>
) {
    val resolvedDeviceName = route.deviceDisplayName.ifBlank { route.deviceId }
    updateScreenState(stateRef) { current ->
        buildSyncedScreenState(
            resolvedDeviceName = resolvedDeviceName,
            route = route,
            supportsMultiWindowState = supportsMultiWindowState,
            isCurrentPlayingState = isCurrentPlayingState,
            current = current
        )
    }
}

/**
 * Callers pass the encrypted-route flag as supportsMultiWindowState and prepared as
 * isCurrentPlayingState. As a result multipleScreen mirrors encrypted mode, and isPlaying is false
 * on encrypted routes and follows prepared on plain ones.
 */
private fun buildSyncedScreenState(
    resolvedDeviceName: String,
    route: CloudVideoPlayerRoute,
    supportsMultiWindowState: Boolean,
    isCurrentPlayingState: MutableState<Boolean>,
    current: CloudVideoPlayerUiState
): CloudVideoPlayerUiState {
    return current.copy(
        deviceName = resolvedDeviceName,
        recordLabel = route.titleText,
        multipleScreen = supportsMultiWindowState,
        isPlaying = !supportsMultiWindowState && isCurrentPlayingState.value
    )
}

/**
 * Sets isPlaybackActive to playing, which drives the auto-hide effect, and refreshes
 * isCurrentPlaying and isPlaying from the holder passed as isCurrentPlayingState, which is
 * prepared at every call site in this file.
 */
private fun renderPlayState(
    supportsMultiWindowState: Boolean,
    isCurrentPlayingState: MutableState<Boolean>,
    stateRef: MutableState<CloudVideoPlayerUiState>,
    playing: Boolean
) {
    updateScreenState(stateRef) { current ->
        buildRenderedPlayState(
            playing = playing,
            supportsMultiWindowState = supportsMultiWindowState,
            isCurrentPlayingState = isCurrentPlayingState,
            current = current
        )
    }
}

private fun buildRenderedPlayState(
    playing: Boolean,
    supportsMultiWindowState: Boolean,
    isCurrentPlayingState: MutableState<Boolean>,
    current: CloudVideoPlayerUiState
): CloudVideoPlayerUiState {
    return current.copy(
        isCurrentPlaying = isCurrentPlayingState.value,
        isPlaybackActive = playing,
        isPlaying = !supportsMultiWindowState && isCurrentPlayingState.value
    )
}

/**
 * Writes the holder and the screen flag together: the holder is a key of the auto-hide effect, and
 * the screen flag feeds the UI.
 */
private fun setControlsVisible(
    controlsVisibleState: MutableState<Boolean>,
    stateRef: MutableState<CloudVideoPlayerUiState>,
    visible: Boolean
) {
    setControlsVisibility(controlsVisibleState, visible)
    updateScreenState(stateRef) { current -> buildControlsVisibleState(visible, current) }
}

private fun buildControlsVisibleState(
    visible: Boolean,
    current: CloudVideoPlayerUiState
): CloudVideoPlayerUiState {
    return current.copy(isControlsVisible = visible)
}

private fun setBufferingVisible(
    stateRef: MutableState<CloudVideoPlayerUiState>,
    isBuffering: Boolean
) {
    updateScreenState(stateRef) { current -> buildBufferingState(isBuffering, current) }
}

private fun buildBufferingState(
    isBuffering: Boolean,
    current: CloudVideoPlayerUiState
): CloudVideoPlayerUiState {
    return current.copy(isBuffering = isBuffering)
}

/**
 * Clears isDeviceOffline as well, whether loading is being set or cleared.
 */
private fun setPageLoading(
    stateRef: MutableState<CloudVideoPlayerUiState>,
    isLoading: Boolean
) {
    updateScreenState(stateRef) { current -> buildPageLoadingState(isLoading, current) }
}

private fun buildPageLoadingState(
    isLoading: Boolean,
    current: CloudVideoPlayerUiState
): CloudVideoPlayerUiState {
    return current.copy(
        isLoading = isLoading,
        isDeviceOffline = false
    )
}

/**
 * Called when the first encrypted frame arrives and when the VideoView is prepared, so the loading
 * page goes away.
 */
private fun setPageContent(stateRef: MutableState<CloudVideoPlayerUiState>) {
    updateScreenState(stateRef, transform = ::buildPageContentState)
}

private fun buildPageContentState(current: CloudVideoPlayerUiState): CloudVideoPlayerUiState {
    return current.copy(
        isLoading = false,
        isDeviceOffline = false
    )
}

// Encrypted playback tracks its own running flag; otherwise the VideoView is asked directly.
private fun isPlaybackRunning(
    encryptedMode: Boolean,
    encryptedIsPlaying: MutableState<Boolean>,
    videoView: MutableState<VideoView?>
): Boolean = when {
    encryptedMode -> encryptedIsPlaying.value
    else -> videoView.value?.isPlaying == true
}

/**
 * Cancels the loop and empties its holder, so the next startProgressTicker starts from an empty
 * slot.
 */
private fun cancelProgressTicker(jobRef: MutableState<Job?>) {
    getProgressJob(jobRef)?.cancel()
    setJob(jobRef, null)
}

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
    // The earlier loop is cancelled first, so at most one loop writes progress at a time.
    cancelProgressTicker(progressJob)
    progressJob.value = scope.launch {
        while (true) {
            delay(300)
            // Skips while not prepared or while the user drags, so the preview that onSeekProgress
            // sets is not overwritten by the player position.
            if (!prepared.value || isTracking.value) continue
            val player = videoView.value ?: continue
            // MediaPlayer reports -1 while the duration is unknown; coercing it to 0 leaves the
            // table entry untouched in that case.
            val currentDuration = player.duration.toLong().coerceAtLeast(0L)
            if (currentDuration > 0L) {
                // Stores the reported duration in the table so that seeks and later totals use it;
                // an index outside the table is ignored.
                if (currentSourceIndex.intValue in sourceDurationsMs.value.indices) {
                    sourceDurationsMs.value = sourceDurationsMs.value
                        .toMutableList()
                        .also { durations ->
                            durations[currentSourceIndex.intValue] = currentDuration
                        }
                }
            }
            // Example: the table [60000, 45000, 30000] with index 1 gives a total of 135000.
            val totalDuration = buildCloudVideoPlayerTotalDurationMs(
                sourceUris = sourceUris,
                sourceDurationsMs = sourceDurationsMs.value,
                currentSourceIndex = currentSourceIndex.intValue,
                currentDurationMs = currentDuration,
            )
            val rawPosition = player.currentPosition.toLong()
                .coerceAtLeast(0L)
            // The global position is the durations before the current source plus the raw
            // position. Index 1 at a raw 12000 ms gives 60000 + 12000 = 72000, shown as
            // 01:12/02:15 against the total of 135000.
            val position = (
                cloudVideoPlayerDurationBefore(sourceDurationsMs.value, currentSourceIndex.intValue) + rawPosition
                )
                .coerceAtMost(totalDuration)
            // Progress and maxProgress are capped at Int.MAX_VALUE; the values themselves stay
            // Long.
            updateScreenState(screenState) {
                it.copy(
                    maxProgress = totalDuration.coerceAtMost(Int.MAX_VALUE.toLong()),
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

/**
 * Also hides the feedback icon at once instead of waiting for the delay to end.
 */
private fun cancelPlayPauseFeedback(
    state: MutableState<Job?>,
    visible: MutableState<Boolean>,
) {
    state.value?.cancel()
    state.value = null
    visible.value = false
}

/**
 * Drops the preview host and its render target and raises the generation, which the entry passes
 * to CloudVideoPlayerScreen as playerReloadToken. For example, generation 2 becomes 3 and the log
 * line reads generation=3. onLifecycleEvent passes the encrypted-route flag as shouldRecreate, so
 * plain routes leave everything as it is.
 */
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

/**
 * Restarts GL rendering on the current host only when its surface is ready and rendering is
 * stopped, then asks for a frame render. The running flag keeps a second onResume from following.
 */
private fun resumePreviewHost(
    previewHost: MutableState<DisplayManagerView?>,
    surfaceReady: MutableState<Boolean>,
    glRunning: MutableState<Boolean>,
    reason: String,
) {
    val view = previewHost.value ?: return
    if (!surfaceReady.value || glRunning.value) return
    ServiceLocator.logger.d(
        "CloudVideoPlayerRoute",
        "surface.gl.resume reason=$reason view=${System.identityHashCode(view)}",
    )
    view.onResume()
    view.requestFrameRender()
    glRunning.value = true
}

/**
 * The flag is cleared before onPause, and a stopped or missing host makes this a no-op, so an
 * ON_PAUSE followed by dispose issues onPause once.
 */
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

/**
 * Cancels the earlier hide timer, so a second tap within 500 ms shows the new icon and restarts
 * the full 500 ms.
 */
private fun showPlayPauseFeedback(
    scope: CoroutineScope,
    feedbackJob: MutableState<Job?>,
    feedbackIsPlaying: MutableState<Boolean>,
    feedbackVisible: MutableState<Boolean>,
    isPlaying: Boolean,
) {
    feedbackJob.value?.cancel()
    feedbackIsPlaying.value = isPlaying
    feedbackVisible.value = true
    feedbackJob.value = scope.launch {
        delay(PLAYBACK_CENTER_FEEDBACK_MS)
        feedbackVisible.value = false
        feedbackJob.value = null
    }
}

/**
 * Hides the controls after 2500 ms of fullscreen playback. The conditions are checked when
 * scheduling and again after the delay, since the user may pause, drag, leave fullscreen or reach
 * the end in between; a fresh call cancels the earlier timer.
 */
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

/**
 * Called through applyFullscreenUi with fromUser as showControls. Leaving fullscreen with
 * showControls false cancels auto-hide and keeps the controls' current visibility. Entering with
 * showControls true shows the controls, which lets the auto-hide effect schedule a new hide.
 */
private fun setFullscreenUi(
    fullscreenState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    autoHideJob: MutableState<Job?>,
    fullscreen: Boolean,
    showControls: Boolean
) {
    if (fullscreenState.value == fullscreen) {
        // 已处于目标状态时，只在全屏下补充显示控件。
        if (fullscreen && showControls) {
            setControlsVisible(controlsVisible, uiState, true)
        }
    } else {
        fullscreenState.value = fullscreen
        if (showControls) {
            setControlsVisible(controlsVisible, uiState, true)
        } else if (!fullscreen) {
            cancelAutoHideControls(autoHideJob)
        }
    } // fullscreen
}

/** 构建加密多段播放的总时长。 */
private fun buildEncryptedTotalDurationMs(
    playlistDurations: List<Long>,
    playlistDurationsMs: MutableState<List<Long>>
): Long = if (playlistDurationsMs.value.isNotEmpty()) {
    // 优先使用状态中的分段时长表。
    playlistDurationsMs.value.sumOf { it.coerceAtLeast(0L) }
} else {
    // 时长表为空时退回传入的分段时长。
    playlistDurations.sumOf { it.coerceAtLeast(0L) }
}

/** 仅更新加密播放共用的 UI 状态。 */
private fun updateEncryptedProgress(
    playlistDurations: List<Long>,
    playlistDurationsMs: MutableState<List<Long>>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    positionMs: Long = 0L,
    durationMs: Long = buildEncryptedTotalDurationMs(
        playlistDurations = playlistDurations,
        playlistDurationsMs = playlistDurationsMs
    ),
    forceEndAtDuration: Boolean = false
) {
    // A non-positive duration from the caller falls back to the table sum, or to the hints when
    // the table is empty. Example: onPlaybackProgress(12000, 0) with the table [30000, 30000] uses
    // 60000.
    val totalDurationMs = durationMs.takeIf { it > 0L } ?: buildEncryptedTotalDurationMs(
        playlistDurations = playlistDurations,
        playlistDurationsMs = playlistDurationsMs
    )
    val safePositionMs = positionMs.coerceAtLeast(0L)
    // forceEndAtDuration pins the position to the total for the end state; otherwise the position
    // is clamped to the total when one is known. Example: 75000 against a total of 60000 shows
    // 60000.
    val normalizedPositionMs =
        if (forceEndAtDuration && totalDurationMs > 0L) totalDurationMs else if (totalDurationMs > 0L) safePositionMs.coerceAtMost(
            totalDurationMs
        ) else safePositionMs
    // With no total, the position serves as the maximum, and 1 is used when both are 0, so
    // maxProgress stays positive. Example: a total of 0 and a position of 5000 give maxProgress
    // 5000 and the text 00:05/00:05.
    val maxProgressMs = totalDurationMs.takeIf { it > 0L } ?: normalizedPositionMs.takeIf { it > 0L } ?: 1L
    updateScreenState(uiState) {
        // 进度只更新当前时间和总时长，不改动播放状态。
        it.copy(
            progress = normalizedPositionMs.coerceAtMost(Int.MAX_VALUE.toLong()),
            maxProgress = maxProgressMs.coerceAtMost(Int.MAX_VALUE.toLong()),
            durationText = buildCloudVideoPlayerDurationText(
                positionMs = normalizedPositionMs,
                durationMs = totalDurationMs.takeIf { value -> value > 0L } ?: maxProgressMs
            )
        )
    }
}

/** 统一安排一次加密续播看门狗，兜底一段时间内既没出首帧也没出真实进度的坏态。 */
private fun scheduleEncryptedResumeWatchdog(
    isEncrypted: Boolean,
    runGuard: CloudVideoPlayerRouteRunGuard,
    scope: CoroutineScope,
    firstFrameGeneration: MutableIntState,
    progressGeneration: MutableIntState,
    resumeWatchdogJob: MutableState<Job?>,
    reloadPlaybackAction: Ref.ObjectRef<() -> Unit>,
    playbackEndedDialogShown: MutableState<Boolean>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    reason: String
) {
    if (isEncrypted && runGuard.isActive()) {
        // The run generation is captured now and compared through isCurrentRun after the delay,
        // which ties the watchdog to the run it was armed in.
        val planGeneration = runGuard.currentRunGeneration()
        // Baselines for the two counters; after the delay the check looks only for growth above
        // these values.
        val baselineFirstFrame = firstFrameGeneration.intValue
        val baselineProgress = progressGeneration.intValue
        // Replaces an earlier watchdog, so the newest resume decides when the check happens.
        cancelEncryptedResumeWatchdog(resumeWatchdogJob)
        resumeWatchdogJob.value = scope.launch {
            delay(CLOUD_VIDEO_ENCRYPTED_RESUME_WATCHDOG_MS)
            // Clears its own holder first, so a later cancelEncryptedResumeWatchdog finds nothing
            // to cancel and a reload can arm a new watchdog.
            resumeWatchdogJob.value = null
            if (!runGuard.isCurrentRun(planGeneration)) {
                return@launch
            }
            // An open end-of-playback dialog means playback reached its end, so nothing is
            // reloaded.
            if (playbackEndedDialogShown.value) {
                return@launch
            }
            val shellState = uiState.value
            // An error state is left for the user's retry instead of being reloaded automatically.
            if (shellState.isError) {
                return@launch
            }
            // Example: armed with a first-frame count of 1 and a progress count of 40; a progress
            // callback that raises the count to 41 within 4000 ms stops the reload.
            if (firstFrameGeneration.intValue > baselineFirstFrame) {
                return@launch
            }
            if (progressGeneration.intValue > baselineProgress) {
                return@launch
            }
            // 进入 watchdog 触发分支说明“没有新的首帧或真实进度，也没进入终态/错误”。
            ServiceLocator.logger.w("CloudVideoPlayerRoute", "watchdog.fire reason=" + reason)
            // reloadPlaybackAction 在触发时才读取，未赋值时按未初始化处理。
            val reloadPlayback = reloadPlaybackAction.element
                ?: throw UninitializedPropertyAccessException(
                    "lateinit property reloadPlaybackAction has not been initialized"
                )
            // The reload runs the reset and a fresh start through reloadPlayback as bound in the
            // latest recomposition.
            reloadPlayback()
        } // scope.launch
    }
}

/** 回到前台后结束加密播放的后台续播标记，并恢复播放与控制层状态。 */
private fun markEncryptedBackgroundResumeActive(
    backgroundResumePending: MutableState<Boolean>,
    backgroundResumeGuardUntilMs: MutableLongState,
    resumeWatchdogJob: MutableState<Job?>,
    isPlaying: MutableState<Boolean>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    isEncrypted: Boolean,
    controlsVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    autoHideJob: MutableState<Job?>,
    userProgressDragging: MutableState<Boolean>,
    userSeekInProgress: MutableState<Boolean>,
    playbackEndTransitioning: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    lastPlayWhenReady: MutableState<Boolean>,
    debugTag: String
) {
    // Returns unless a background resume is in flight, so the calls made on every frame and every
    // progress event do nothing during normal playback.
    if (!backgroundResumePending.value) {
        return
    }
    // 回到前台后立即消费掉 pending 标记。
    backgroundResumePending.value = false
    // 回前台后再给一段短保护窗。
    backgroundResumeGuardUntilMs.longValue = SystemClock.elapsedRealtime() + CLOUD_VIDEO_ENCRYPTED_RESUME_PAUSE_GUARD_MS
    // The first frame or progress after a resume shows that playback is alive, so the watchdog is
    // no longer needed. With the guard set just above, progress arriving at elapsedRealtime 10000
    // keeps the guard until 10800, and togglePlayback drops a pause tap at 10500.
    cancelEncryptedResumeWatchdog(resumeWatchdogJob)
    isPlaying.value = true
    setBufferingVisible(uiState, false)
    // Marks playback as active, which lets the auto-hide effect schedule again, and schedules a
    // hide directly as well.
    renderPlayState(isEncrypted, controlsVisible, uiState, true)
    scheduleAutoHideControls(
        scope,
        autoHideJob,
        userProgressDragging,
        controlsVisible,
        userSeekInProgress,
        playbackEndTransitioning,
        isEncrypted,
        isPlaying,
        videoView,
        lastPlayWhenReady,
        uiState
    )
    ServiceLocator.logger.d("CloudVideoPlayerRoute", "play.resume.active source=" + debugTag)
} // private fun markEncryptedBackgroundResumeActive

/** 切换播放内容前重置播放相关状态，并按当前播放列表重建分段时长表。 */
private fun resetPlaybackState(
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
    playbackEndedDialogShown: MutableState<Boolean>,
    playbackEndedDialogJob: MutableState<Job?>,
    encryptedFirstFrameGeneration: MutableIntState,
    encryptedProgressGeneration: MutableIntState,
    inferredEncryptedSourceDurationsMs: List<Long>,
    route: CloudVideoPlayerRoute,
    sourceDurationsMs: MutableState<List<Long>>,
    playbackTimePlaceholder: String,
    screenState: MutableState<CloudVideoPlayerUiState>
) {
    // Reset order: jobs first, then flags and counters, then the duration table, then the screen.
    // The table must be rebuilt before maxProgress is computed from it.
    cancelEncryptedResumeWatchdog(resumeWatchdogJob)
    prepared.value = false
    currentSourceIndex.intValue = 0
    resumePositionMs.intValue = 0
    encryptedIsPlaying.value = false
    backgroundResumeInFlight.value = false
    backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
    shouldResumePlaybackAfterBackground.value = false
    playbackEndedDialogShown.value = false
    // Cancels the dialog job held here. When the dialog's own Confirmed branch calls this step,
    // that job is the running coroutine; the start call that follows still runs, because nothing
    // between the two calls suspends.
    playbackEndedDialogJob.value?.cancel()
    playbackEndedDialogJob.value = null
    encryptedFirstFrameGeneration.intValue = 0
    encryptedProgressGeneration.intValue = 0
    // Example: an encrypted route with two seeds and hints [30000] gives the table [30000, 0]; a
    // plain route with three URIs and route durations [10000] gives [10000, 0, 0].
    val segmentCount = if (encryptedMode) encryptedSourceSeeds.size else sourceUris.size
    // 加密播放取分段时长，普通播放取路由里的条目时长，缺失时记为 0。
    sourceDurationsMs.value = List(segmentCount) { index ->
        if (encryptedMode) {
            inferredEncryptedSourceDurationsMs.getOrNull(index) ?: 0L
        } else {
            route.playlistItemDurationsMs.getOrNull(index) ?: 0L
        }
    }
    // maxProgress reads the table just rebuilt. Only an empty table falls back to
    // inferredEncryptedSourceDurationsMs. Unlike progress updates, this can leave maxProgress at 0.
    updateScreenState(screenState) {
        it.copy(
            isBuffering = false,
            isError = false,
            isPlaybackEnded = false,
            isSeeking = false,
            progress = 0L,
            maxProgress = buildEncryptedTotalDurationMs(
                playlistDurations = inferredEncryptedSourceDurationsMs,
                playlistDurationsMs = sourceDurationsMs
            ),
            durationText = playbackTimePlaceholder
        )
    }
    // Runs after the reset copy, so whatever it writes to screenState is not overwritten by it.
    syncStaticScreenState(route, encryptedMode, prepared, screenState)
}

/**
 * Shows the end dialog once per ending, since a second call while the flag is set returns.
 * Confirmed resets and starts again without the page loader, Cancelled navigates up, and other
 * results leave the screen as it is. The finally block clears the flag and the job also when the
 * coroutine is cancelled, for example by the disposer.
 */
private fun showPlaybackEndedDialog(
    guard: CloudVideoPlayerRouteRunGuard,
    scope: CoroutineScope,
    playbackEndedDialogShown: MutableState<Boolean>,
    playbackEndedDialogJob: MutableState<Job?>,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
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
    if (!guard.isActive || isPlaybackEndedDialogShown(playbackEndedDialogShown)) return
    setPlaybackEndedDialogShown(playbackEndedDialogShown, true)
    // An earlier dialog job is cancelled before the new one is stored.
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
                        // Replays from the first source with a fresh duration table and fresh
                        // counters before starting.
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
                setPlaybackEndedDialogShown(playbackEndedDialogShown, false)
                setJob(playbackEndedDialogJob, null)
            }
        },
    )
}

/**
 * Loads the plain source at index into the VideoView and starts it. The screen goes to the loading
 * state first: prepared false, buffering shown, controls visible and auto-hide cancelled. The
 * prepared listener later clears buffering and seeks to resumePositionMs. Returns without changes
 * when the guard is inactive, no view is bound or the index is out of range.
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
    setPrepared(prepared, false)
    setCurrentSourceIndex(currentSourceIndex, index)
    setEncryptedIsPlaying(encryptedIsPlaying, false)
    setBufferingVisible(screenState, true)
    setControlsVisible(controlsVisible, screenState, true)
    renderPlayState(encryptedMode, prepared, screenState, false)
    cancelAutoHideControls(autoHideJob)
    // pageLoading true shows the full-page loader. The first start passes true through
    // launchPlayback, while source switches and seeks pass false.
    setPageLoading(screenState, pageLoading)
    view.setVideoURI(uri)
    view.requestFocus()
    view.start()
}

/**
 * Advances to the next plain source after a completion. It returns false at the last source, with
 * an inactive guard or without a bound view, and the completion listener then shows the end state
 * instead.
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
    // Example: source 0 finishes with a reported duration of 61234 while the table held 60000 from
    // the route; the entry becomes 61234, so later global positions use the measured length.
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
    // The next source starts at 0, not at an offset left by a seek or a pause.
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
 * Maps a position on the global seek bar to a source and an offset. Single-source routes seek
 * directly, clamped to the view's duration: 90000 on a 60000 source seeks to 60000.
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
    // The target is clamped to the combined length that buildCloudVideoPlayerTotalDurationMs
    // reports.
    val targetPositionMs = positionMs.coerceAtLeast(0L).coerceAtMost(totalDurationMs)
    var accumulatedMs = 0L
    // Walk the sources until the one that contains the target position; the last source takes any remainder.
    durations.forEachIndexed { index, sourceDurationMs ->
        val safeDurationMs = when {
            // An unknown length counts as 0 unless it belongs to the loaded source, whose length
            // comes from the view.
            sourceDurationMs > 0L -> sourceDurationMs
            index == currentSourceIndex(currentSourceIndexState) -> view.duration.coerceAtLeast(0).toLong()
            else -> 0L
        }
        val sourceEndMs = accumulatedMs + safeDurationMs
        // Example: table [60000, 45000, 30000], current index 0, target 80000. Source 0 ends at
        // 60000, so the walk moves on; source 1 ends at 105000 and holds the target at offset
        // 20000. Because index 1 is not loaded, startSourceAt loads it, and the prepared listener
        // then seeks to the stored 20000.
        if (index == durations.lastIndex || targetPositionMs < sourceEndMs) {
            val offsetMs = (targetPositionMs - accumulatedMs).coerceAtLeast(0L)
            // The offset is clamped to the source length, which on the last source keeps a target
            // past the sum inside that source.
            setResumePositionMs(resumePositionMs, offsetMs.coerceAtMost(safeDurationMs).toInt())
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

/**
 * Starts a new encrypted run. It begins a new run generation, stops the controller, resets the
 * flags to a loading state and wraps the render target so that one early frame can become the
 * viewed thumbnail. Callbacks check the generation first and then let first frame, progress, error
 * and end drive prepared, encryptedIsPlaying, buffering, controls, progress and the end dialog.
 */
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
    if (!guard.isActive) return
    // Returns without starting, and without marking a pending start, when no render target exists.
    val playbackSurface = encryptedCloudRenderTarget.value ?: return
    // Builds controller sources from the local file or the segment IDs together with the current
    // duration table; an empty result becomes an error state with the controls shown.
    val sources = buildCloudEncryptedPlaybackSources(
        mergedVideoFilePath = route.localPath,
        segmentIds = encryptedSegmentIds,
        sourceDurationsMs = sourceDurationsMs.value,
    )
    if (sources.isEmpty()) {
        if (guard.isActive) {
            updateScreenState(screenState) { current ->
                current.copy(isLoading = false, isError = true, isControlsVisible = true)
            }
        }
        return
    }
    // beginRun comes before stop, so callbacks that the previous run sends while stopping are
    // checked against the new generation rather than their own.
    val runGeneration = guard.beginRun()
    thumbnailCandidate.set(null)
    thumbnailCaptureAttempted.set(false)
    cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
    encryptedCloudPlaybackController.stop()
    prepared.value = false
    encryptedIsPlaying.value = false
    backgroundResumeInFlight.value = false
    backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
    shouldResumePlaybackAfterBackground.value = false
    encryptedFirstFrameGeneration.intValue = 0
    encryptedProgressGeneration.intValue = 0
    // The run starts in the loading state: buffering shown, controls visible, auto-hide cancelled
    // and isPlaybackActive false.
    setBufferingVisible(screenState, true)
    setControlsVisible(controlsVisible, screenState, true)
    renderPlayState(encryptedMode, prepared, screenState, false)
    cancelAutoHideControls(autoHideJob)
    // showPageLoading is true for the initial start and for reloads, and false for a replay from
    // the end dialog or from the play button.
    setPageLoading(screenState, showPageLoading)
    // Shows 0 against the known total at once, before any progress callback arrives.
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
            thumbnailCandidate.set(
                CloudViewedThumbnailFrame(
                    yuv420p = yuv.copyOf(),
                    width = width,
                    height = height,
                ),
            )
        }
        // Every frame goes on to the surface target, including the frame kept as the candidate.
        playbackSurface.renderYuv420p(yuv, width, height)
    }
    // The config carries the device ID and the sources; the controller pushes frames into
    // playbackTarget and events into the callback below.
    encryptedCloudPlaybackController.start(
        config = CloudEncryptedPlaybackConfig(
            deviceId = route.deviceId,
            sources = sources,
        ),
        renderTarget = playbackTarget,
        callback = object : CloudPlaybackCallback {
            // Connecting only shows buffering; the other state waits for the first frame.
            override fun onConnecting() {
                if (!guard.isCurrentRun(runGeneration)) return
                setBufferingVisible(screenState, true)
            }

            // On the first frame the run counts as prepared and playing, a background resume and
            // its pause guard end, and the page loader goes away.
            override fun onFirstFrame() {
                if (!guard.isCurrentRun(runGeneration)) return
                cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
                prepared.value = true
                encryptedIsPlaying.value = true
                backgroundResumeInFlight.value = false
                backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
                // Raised here so that an armed watchdog sees a new frame and skips its reload.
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
                // getAndSet hands the candidate to a single save and empties the slot, so a later
                // first frame in the same run saves nothing.
                thumbnailCandidate.getAndSet(null)?.let { frame ->
                    if (route.viewedThumbnailKey.isNotBlank()) {
                        // The save runs on IO and checks the generation before and after it, so a
                        // run replaced during the write does not continue to the probe step.
                        scope.launch(Dispatchers.IO) {
                            if (!guard.isCurrentRun(runGeneration)) return@launch
                            val saved = ServiceLocator.viewedMediaThumbnailStore.saveThumbnailFrame(
                                thumbnailKey = route.viewedThumbnailKey,
                                frame = frame,
                            )
                            if (!guard.isCurrentRun(runGeneration)) return@launch
                            // A saved thumbnail reaches the lists through the store's change
                            // notice.
                            if (!saved) {
                                ServiceLocator.viewedMediaThumbnailStore.consumePtsProbeFromFrame(
                                    thumbnailKey = route.viewedThumbnailKey,
                                    frame = frame,
                                )
                            }
                        }
                    }
                }
            }

            // An error ends the run's playing state and shows the error with the controls and a
            // toast built from the failure reason; a retry goes through the reload action.
            override fun onError(reason: CloudPlaybackFailureReason) {
                if (!guard.isCurrentRun(runGeneration)) return
                cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
                prepared.value = false
                encryptedIsPlaying.value = false
                backgroundResumeInFlight.value = false
                backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
                setBufferingVisible(screenState, false)
                cancelAutoHideControls(autoHideJob)
                updateScreenState(screenState) { current ->
                    current.copy(isLoading = false, isError = true, isControlsVisible = true)
                }
                ServiceLocator.toaster.show(reason.toUiText().asString(context))
            }

            // Display timestamps are not used here; the override defers to the interface's
            // default.
            override fun onPlaybackDisplayTimestamp(timestampMs: Long) {
                super.onPlaybackDisplayTimestamp(timestampMs)
            }

            // Progress raises its counter for the watchdog, ends a pending background resume, then
            // publishes the position against the duration the controller reports.
            override fun onPlaybackProgress(positionMs: Long, durationMs: Long) {
                if (!guard.isCurrentRun(runGeneration)) return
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

            // At the end, prepared stays true so the play button can replay, the bar is forced to
            // the full length, and the end dialog opens.
            override fun onPlaybackEnded() {
                if (!guard.isCurrentRun(runGeneration)) return
                cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
                prepared.value = true
                encryptedIsPlaying.value = false
                backgroundResumeInFlight.value = false
                backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
                setBufferingVisible(screenState, false)
                updateEncryptedProgress(
                    inferredEncryptedSourceDurationsMs,
                    sourceDurationsMs,
                    screenState,
                    forceEndAtDuration = true,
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

// Starts playback: encrypted routes go through the encrypted controller, plain routes start the
// current source, and an empty source list only updates the screen state.
internal fun launchPlayback(
    encryptedRoute: Boolean,
    sourceUris: List<Uri>,
    runGuard: CloudVideoPlayerRouteRunGuard,
    route: CloudVideoPlayerRoute,
    encryptedSegmentIds: List<String>,
    thumbnailCandidate: AtomicReference<CloudViewedThumbnailFrame?>,
    thumbnailCaptureAttempted: AtomicBoolean,
    encryptedPlaybackController: CloudEncryptedPlaybackController,
    renderTarget: MutableState<YuvRenderTarget?>,
    sourceDurationsMs: MutableState<List<Long>>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    playWhenReady: MutableState<Boolean>,
    encryptedPlaybackRenderStarted: MutableState<Boolean>,
    encryptedResumeInFlight: MutableState<Boolean>,
    effectiveVodPlaybackMs: MutableLongState,
    isBackgrounded: MutableState<Boolean>,
    savedPosition: MutableIntState,
    sourcePlaybackOffsetMs: MutableIntState,
    controlsVisible: MutableState<Boolean>,
    autoHideJob: MutableState<Job?>,
    inferredEncryptedSourceDurationsMs: List<Long>,
    scope: CoroutineScope,
    isFullscreen: MutableState<Boolean>,
    playbackPreviewReady: MutableState<Boolean>,
    encryptedRenderSurfaceReady: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    context: Context,
    playbackEndedDialogJob: MutableState<Job?>,
    startPlaybackAction: Ref.ObjectRef<(Boolean) -> Unit>,
    requestFullscreenUiSync: () -> Unit,
    resources: Resources,
    previewFrameUris: List<String>,
    currentSourceIndex: MutableIntState,
    previewFrameHeadStartRetryCount: MutableIntState,
    encryptedPlaybackDebugTag: String,
    autoStart: Boolean,
) {
    // Arguments are forwarded by position; they line up with startEncryptedPlayback's parameter
    // list, whose names match the holders the entry passes in.
    if (encryptedRoute) {
        startEncryptedPlayback(
            runGuard,
            route,
            encryptedSegmentIds,
            thumbnailCandidate,
            thumbnailCaptureAttempted,
            encryptedPlaybackController,
            renderTarget,
            sourceDurationsMs,
            screenState,
            encryptedResumeWatchdogJob,
            playWhenReady,
            encryptedPlaybackRenderStarted,
            encryptedResumeInFlight,
            effectiveVodPlaybackMs,
            isBackgrounded,
            savedPosition,
            sourcePlaybackOffsetMs,
            controlsVisible,
            encryptedRoute,
            autoHideJob,
            inferredEncryptedSourceDurationsMs,
            scope,
            isFullscreen,
            playbackPreviewReady,
            encryptedRenderSurfaceReady,
            videoView,
            context,
            playbackEndedDialogJob,
            startPlaybackAction,
            requestFullscreenUiSync,
            resources,
            previewFrameUris,
            sourceUris,
            currentSourceIndex,
            previewFrameHeadStartRetryCount,
            encryptedPlaybackDebugTag,
            autoStart,
        )
    } else if (sourceUris.isEmpty()) {
        // A plain route without URIs cannot start, so the error state is shown with the play
        // button enabled.
        updateScreenState(screenState) {
            it.copy(isError = true, hasMediaPlaybackStarted = false, isPlayButtonEnabled = true)
        }
    } else {
        // Plain playback starts at the current source index, and autoStart decides whether the
        // full-page loader shows.
        startSourceAt(
            runGuard,
            sourceUris,
            videoView,
            playWhenReady,
            currentSourceIndex,
            isBackgrounded,
            screenState,
            controlsVisible,
            encryptedRoute,
            autoHideJob,
            sourceIndex(currentSourceIndex),
            autoStart,
        )
    }
}

// Starts a deferred playback once the render target (encrypted) or the video view (plain) is available.
private fun maybeStartPendingPlayback(
    runGuard: CloudVideoPlayerRouteRunGuard,
    encryptedRoute: Boolean,
    startPlaybackAction: Ref.ObjectRef<(Boolean) -> Unit>,
    startPending: MutableState<Boolean>,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    playbackPreviewReady: MutableState<Boolean>,
    encryptedRenderSurfaceReady: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
) {
    // The guard and pending checks come first, so a call without a marked start, or one after
    // dispose, does nothing.
    if (!runGuard.isActive) return
    if (!isStartPending(startPending)) return
    // Example: an encrypted route whose host exists but whose surface is not ready yet stays
    // pending, and onSurfaceReadyChanged calls here again once the surface is ready.
    val encryptedReady = !encryptedRoute || (
        yuvTarget(yuvRenderTarget) != null &&
            isPreviewReady(playbackPreviewReady) &&
            isSurfaceReady(encryptedRenderSurfaceReady)
        )
    val plainReady = encryptedRoute || videoView(videoView) != null
    if (!encryptedReady || !plainReady) return
    // The flag is cleared before starting, so a start that comes back into this path does not fire
    // twice.
    setStartPending(startPending, false)
    startPlaybackAction.element(true)
}

// Resets the playback state and starts again, or marks the start as pending while the output isn't ready.
private fun reloadPlayback(
    runGuard: CloudVideoPlayerRouteRunGuard,
    encryptedRoute: Boolean,
    startPlaybackAction: Ref.ObjectRef<(Boolean) -> Unit>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    autoHideControlsJob: MutableState<Job?>,
    previewFrameUris: List<String>,
    previewFrameLocalUris: List<Uri>,
    hasStarted: MutableState<Boolean>,
    currentFrame: MutableIntState,
    totalFrame: MutableIntState,
    showFrameLabel: MutableState<Boolean>,
    platformFullscreenActive: MutableState<Boolean>,
    effectiveVodPlaybackMs: MutableLongState,
    isSeeking: MutableState<Boolean>,
    isPreparing: MutableState<Boolean>,
    progressJob: MutableState<Job?>,
    controlsToolbarHeight: MutableIntState,
    timelineToolbarPaddingHorizontal: MutableIntState,
    resolutionTickMs: List<Long>,
    route: CloudVideoPlayerRoute,
    previewFrameHeadStartByFrameStartMs: MutableState<List<Long>>,
    fileName: String,
    screenState: MutableState<CloudVideoPlayerUiState>,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    playbackPreviewReady: MutableState<Boolean>,
    encryptedRenderSurfaceReady: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    startPending: MutableState<Boolean>,
) {
    // Cancelled before the reset, so neither a hide nor a watchdog reload from the old run fires
    // after it.
    if (!runGuard.isActive) return
    cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
    cancelAutoHideControls(autoHideControlsJob)
    // Arguments are positional and follow resetPlaybackState's parameter order.
    resetPlaybackState(
        encryptedRoute,
        previewFrameUris,
        previewFrameLocalUris,
        encryptedResumeWatchdogJob,
        hasStarted,
        currentFrame,
        totalFrame,
        showFrameLabel,
        platformFullscreenActive,
        effectiveVodPlaybackMs,
        isSeeking,
        isPreparing,
        progressJob,
        controlsToolbarHeight,
        timelineToolbarPaddingHorizontal,
        resolutionTickMs,
        route,
        previewFrameHeadStartByFrameStartMs,
        fileName,
        screenState,
    )
    // Same readiness rule as maybeStartPendingPlayback: render target, surface and resumed route
    // for encrypted routes, and a bound view for plain ones.
    val encryptedReady = !encryptedRoute ||
        (yuvTarget(yuvRenderTarget) != null && isPreviewReady(playbackPreviewReady) && isSurfaceReady(encryptedRenderSurfaceReady))
    val plainReady = encryptedRoute || videoView(videoView) != null
    if (!encryptedReady || !plainReady) {
        // When not ready, the start is marked pending and is retried by later view, surface and
        // resume events.
        setStartPending(startPending, true)
        maybeStartPendingPlayback(
            runGuard = runGuard,
            encryptedRoute = encryptedRoute,
            startPlaybackAction = startPlaybackAction,
            startPending = startPending,
            yuvRenderTarget = yuvRenderTarget,
            playbackPreviewReady = playbackPreviewReady,
            encryptedRenderSurfaceReady = encryptedRenderSurfaceReady,
            videoView = videoView,
        )
        return
    }
    // When ready, playback starts with the page loader shown.
    startPlaybackAction.element(true)
}
private fun isPreparedWrapper(state: MutableState<Boolean>) = isPrepared(state)
/**
 * Adapter that the orientation controller calls; fromUser becomes showControls for
 * setFullscreenUi.
 */
private fun applyFullscreenUi(
    isInFullscreen: MutableState<Boolean>,
    platformFullscreenActive: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    autoHideJob: MutableState<Job?>,
    fullscreen: Boolean,
    fromUser: Boolean,
) = setFullscreenUi(isInFullscreen, platformFullscreenActive, screenState, autoHideJob, fullscreen, fromUser)
private fun isInFullscreenWrapper(state: MutableState<Boolean>) = isInFullscreen(state)
private fun setInFullscreenFlag(state: MutableState<Boolean>, value: Boolean) = setInFullscreen(state, value)
private fun fullscreenSourceWrapper(state: MutableState<FullscreenEntrySource>) = fullscreenSource(state)
private fun setFullscreenSourceFlag(
    state: MutableState<FullscreenEntrySource>,
    source: FullscreenEntrySource,
) = setFullscreenSource(state, source)
private fun isControlsShownWrapper(state: MutableState<Boolean>) = isControlsShown(state)
private fun setControlsShownFlag(state: MutableState<Boolean>, value: Boolean) = setControlsShown(state, value)
/**
 * Read and write the activity's requested orientation on behalf of the orientation controller.
 */
private fun readRequestedOrientation(activity: MainActivity): Int = activity.requestedOrientation
private fun writeRequestedOrientation(activity: MainActivity, orientation: Int) {
    activity.requestedOrientation = orientation
}

private fun requestEnterFullscreen(playbackFullscreenController: PlaybackFullscreenOrientationController) {
    playbackFullscreenController.requestEnterFullscreen()
}

private fun requestExitFullscreen(playbackFullscreenController: PlaybackFullscreenOrientationController) {
    playbackFullscreenController.requestExitFullscreen()
}

private fun syncFullscreenOrientation(
    playbackFullscreenController: PlaybackFullscreenOrientationController,
    orientation: Int,
) {
    playbackFullscreenController.syncFullscreenForOrientation(orientation)
}

// Restores playback when the screen returns from the background; the encrypted route waits until the preview host is ready.
private fun resumePlaybackAfterBackground(
    runGuard: CloudVideoPlayerRouteRunGuard,
    syncFullscreenForOrientation: Ref.ObjectRef<(Int) -> Unit>,
    configuration: Configuration,
    encryptedRoute: Boolean,
    encryptedPlaybackController: CloudEncryptedPlaybackController,
    reloadPlaybackAction: Ref.ObjectRef<() -> Unit>,
    isBackgrounded: MutableState<Boolean>,
    playbackPreviewReady: MutableState<Boolean>,
    encryptedPreviewHost: MutableState<DisplayManagerView?>,
    playbackResumeAfterBackground: MutableState<Boolean>,
    isPreparing: MutableState<Boolean>,
    playWhenReady: MutableState<Boolean>,
    resumePending: MutableState<Boolean>,
    encryptedPlaybackRenderStarted: MutableState<Boolean>,
    encryptedResumeInFlight: MutableState<Boolean>,
    effectiveVodPlaybackMs: MutableLongState,
    screenState: MutableState<CloudVideoPlayerUiState>,
    controlsVisible: MutableState<Boolean>,
    autoHideControlsJob: MutableState<Job?>,
    scope: CoroutineScope,
    droppingSeekUntilMs: MutableIntState,
    sourcePlaybackOffsetMs: MutableIntState,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    videoView: MutableState<VideoView?>,
    savedPosition: MutableIntState,
    progressJob: MutableState<Job?>,
    previewFrameLocalUris: List<Uri>,
    isSeeking: MutableState<Boolean>,
    previewFrameHeadStartByFrameStartMs: MutableState<List<Long>>,
    previewFrameCurrentSec: MutableIntState,
    loadingResumeAfterBackground: MutableState<Boolean>,
) {
    if (!runGuard.isActive) return
    // Orientation is synced on each call that passes the guard, even when nothing was paused.
    syncFullscreenForOrientation.element(configuration.orientation)
    // There is nothing to resume unless the pause step marked it.
    if (!isBackgrounded(isBackgrounded)) return
    if (encryptedRoute) {
        // Without a ready surface or a host the resume waits; onSurfaceReadyChanged sees the
        // pending flag and calls here again.
        if (!isPreviewReady(playbackPreviewReady) || previewHost(encryptedPreviewHost) == null) {
            setPlaybackPending(playbackResumeAfterBackground, true)
            return
        }
        // Both background flags are cleared only here, once the surface is ready, so an earlier
        // call that parked the resume leaves them set.
        setBackgrounded(isBackgrounded, false)
        setPlaybackPending(playbackResumeAfterBackground, false)
        // GL rendering restarts before the controller resumes, so the resumed frames reach a
        // running view.
        resumePreviewHost(encryptedPreviewHost, playbackPreviewReady, isPreparing, "background.resume")
        // The controller resumes only for a prepared run that is neither at its end dialog nor
        // already playing.
        val canResumeEncryptedPlayback = isPlayWanted(playWhenReady) &&
            !isResumePending(resumePending) &&
            !isEncryptedStarting(encryptedPlaybackRenderStarted)
        if (canResumeEncryptedPlayback) {
            // In-flight mode: buffering shows until markEncryptedBackgroundResumeActive sees a
            // frame or progress, and the watchdog reloads if neither arrives within 4000 ms.
            setResumeInFlight(encryptedResumeInFlight, true)
            setResumeOffset(effectiveVodPlaybackMs, 0L)
            setBufferingVisible(screenState, true)
            setControlsVisible(controlsVisible, screenState, true)
            encryptedPlaybackController.resume()
            cancelAutoHideControls(autoHideControlsJob)
            scheduleEncryptedResumeWatchdog(
                encryptedRoute,
                runGuard,
                scope,
                droppingSeekUntilMs,
                sourcePlaybackOffsetMs,
                encryptedResumeWatchdogJob,
                reloadPlaybackAction,
                resumePending,
                screenState,
                "background.resume.timeout",
            )
            return
        }
        // A run paused before it was prepared is started again from scratch, unless an error is
        // shown.
        if (!isPlayWanted(playWhenReady) && !playerUiState(screenState).isError) {
            reloadPlaybackAction.element()
            return
        }
        return
    } else {
        // Plain routes consume the background flag at once; without a bound view the resume ends
        // here.
        setBackgrounded(isBackgrounded, false)
        val playableVideoView = videoView(videoView)
        if (playableVideoView == null) return
        // A plain resume seeks back to the saved offset when it is positive, then restarts the
        // ticker and auto-hide below.
        val canResume = isPlayWanted(playWhenReady) &&
            !isResumePending(resumePending) &&
            !playableVideoView.isPlaying
        if (canResume) {
            if (resumePosition(savedPosition) > 0) {
                playableVideoView.seekTo(resumePosition(savedPosition))
            }
            playableVideoView.start()
            renderPlayState(encryptedRoute, playWhenReady, screenState, true)
        } else if (!isPlayWanted(playWhenReady) && !playerUiState(screenState).isError) {
            reloadPlaybackAction.element()
            return
        }
    }
    startProgressTicker(
        scope,
        progressJob,
        previewFrameLocalUris,
        playWhenReady,
        isSeeking,
        videoView,
        previewFrameHeadStartByFrameStartMs,
        previewFrameCurrentSec,
        screenState,
    )
    scheduleAutoHideControls(
        scope,
        autoHideControlsJob,
        loadingResumeAfterBackground,
        playWhenReady,
        isSeeking,
        resumePending,
        encryptedRoute,
        encryptedPlaybackRenderStarted,
        videoView,
        controlsVisible,
        screenState,
    )
}

// Pauses playback when the screen goes to the background and remembers whether it has to resume afterwards.
private fun pausePlaybackForBackground(
    runGuard: CloudVideoPlayerRouteRunGuard,
    encryptedRoute: Boolean,
    encryptedPlaybackController: CloudEncryptedPlaybackController,
    isBackgrounded: MutableState<Boolean>,
    playbackResumeAfterBackground: MutableState<Boolean>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    playWhenReady: MutableState<Boolean>,
    encryptedPlaybackRenderStarted: MutableState<Boolean>,
    encryptedResumeInFlight: MutableState<Boolean>,
    effectiveVodPlaybackMs: MutableLongState,
    encryptedPreviewHost: MutableState<DisplayManagerView?>,
    isInFullscreen: MutableState<Boolean>,
    autoHideControlsJob: MutableState<Job?>,
    controlsVisible: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    savedPosition: MutableIntState,
    progressJob: MutableState<Job?>,
) {
    if (!runGuard.isActive) return
    // Both resume flags are cleared first; the branches below set the background flag again when
    // there is something to resume.
    setBackgrounded(isBackgrounded, false)
    setPlaybackPending(playbackResumeAfterBackground, false)
    cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
    if (encryptedRoute) {
        // A run that is still loading is marked for resume, so ON_RESUME can restart or finish it.
        val wasLoading = playerUiState(screenState).isBuffering || playerUiState(screenState).isLoading
        if (wasLoading) setBackgrounded(isBackgrounded, true)
        // Pauses the controller when a prepared run is playing or still resuming from an earlier
        // background, and marks it for resume.
        if (isPlayWanted(playWhenReady) && (isEncryptedStarting(encryptedPlaybackRenderStarted) || isResumeInFlight(encryptedResumeInFlight))) {
            encryptedPlaybackController.pause()
            setResumeInFlight(encryptedResumeInFlight, false)
            setResumeOffset(effectiveVodPlaybackMs, 0L)
            setEncryptedStarting(encryptedPlaybackRenderStarted, false)
            renderPlayState(encryptedRoute, playWhenReady, screenState, false)
            setBackgrounded(isBackgrounded, true)
        } else {
            setResumeInFlight(encryptedResumeInFlight, false)
            setResumeOffset(effectiveVodPlaybackMs, 0L)
        }
        // GL rendering stops while the route is paused.
        pausePreviewHost(encryptedPreviewHost, isInFullscreen, "background.pause")
        cancelAutoHideControls(autoHideControlsJob)
        setControlsVisible(controlsVisible, screenState, true)
        return
    }
    // Without a bound view there is nothing to pause.
    val playableVideoView = videoView(videoView) ?: return
    if (playerUiState(screenState).isBuffering || playerUiState(screenState).isLoading) setBackgrounded(isBackgrounded, true)
    if (isPlayWanted(playWhenReady) && playableVideoView.isPlaying) {
        // Saves the position so the resume can seek back to it.
        setSavedPosition(savedPosition, playableVideoView.currentPosition)
        playableVideoView.pause()
        renderPlayState(encryptedRoute, playWhenReady, screenState, false)
        setBackgrounded(isBackgrounded, true)
    }
    cancelAutoHideControls(autoHideControlsJob)
    setControlsVisible(controlsVisible, screenState, true)
    // The plain ticker stops here, and the resume starts a new one.
    cancelProgressTicker(progressJob)
}

/**
 * Shared by the play and pause buttons: it pauses what is running, resumes what is paused, or
 * replays from the start when the end flag is set. Encrypted routes work through the controller
 * and encryptedIsPlaying, plain routes through the VideoView. It does nothing until prepared is
 * set.
 */
private fun togglePlayback(
    guard: CloudVideoPlayerRouteRunGuard,
    isEncryptedStream: Boolean,
    playbackController: CloudEncryptedPlaybackController,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    isPlayerReady: MutableState<Boolean>,
    isBackgroundResumeInFlight: MutableState<Boolean>,
    isEncryptedPlaying: MutableState<Boolean>,
    resumePauseGuardUntilElapsedRealtime: MutableLongState,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    isTransitioning: MutableState<Boolean>,
    autoHideJob: MutableState<Job?>,
    areControlsVisible: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    scope: CoroutineScope,
    transientFeedbackJob: MutableState<Job?>,
    transientFeedbackPlaying: MutableState<Boolean>,
    transientFeedbackPressed: MutableState<Boolean>,
    isPlaybackCompleted: MutableState<Boolean>,
    sources: List<String>,
    sourceUris: List<Uri>,
    currentIndex: MutableIntState,
    currentStart: MutableIntState,
    sourceLoadJob: MutableState<Job?>,
    encryptedResumeRecoveryAttempts: MutableIntState,
    encryptedResumeRecoveryIndex: MutableIntState,
    durationsMs: List<Long>,
    route: CloudVideoPlayerRoute,
    totalDurationMsState: MutableState<List<Long>>,
    playbackLogTag: String,
    isSeekInProgress: MutableState<Boolean>,
    isCompletionDialogVisible: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    restartEncryptedPlayback: Ref.ObjectRef<() -> Unit>,
    progressJob: MutableState<Job?>,
    showFeedback: Boolean,
) {
    if (!guard.isActive() || !isPlayerReady.value) return
    if (isEncryptedStream) {
        // A background resume still in flight has no frame yet, so taps are skipped until it
        // resolves.
        if (isBackgroundResumeInFlight.value) {
            ServiceLocator.logger.d(
                "CloudVideoPlayerRoute",
                "play.toggle.skip reason=background_resume_in_flight",
            )
            return
        }
        // The encrypted play state comes from encryptedIsPlaying, not from a query to the player.
        val shouldPause = isEncryptedPlaying.value
        if (shouldPause) {
            // Pause taps are ignored until the post-background resume guard expires.
            val now = SystemClock.elapsedRealtime()
            val guardUntil = resumePauseGuardUntilElapsedRealtime.longValue
            if (now < guardUntil) {
                ServiceLocator.logger.d(
                    "CloudVideoPlayerRoute",
                    "play.toggle.skip reason=background_resume_pause_guard until=$guardUntil",
                )
                return
            }
            // Pausing cancels the watchdog and ends any resume bookkeeping before it tells the
            // controller.
            cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
            playbackController.pause()
            isBackgroundResumeInFlight.value = false
            resumePauseGuardUntilElapsedRealtime.longValue = 0L
            isEncryptedPlaying.value = false
            isTransitioning.value = false
            cancelAutoHideControls(autoHideJob)
            setControlsVisible(areControlsVisible, screenState, true)
            renderPlayState(isEncryptedStream, isPlayerReady, screenState, false)
            if (showFeedback) {
                showPlayPauseFeedback(scope, transientFeedbackJob, transientFeedbackPlaying, transientFeedbackPressed, false)
            }
        } else {
            // When the end flag is set, play means replay: state resets to the first source and
            // startPlayback runs without the page loader.
            if (isPlaybackCompleted.value) {
                resetPlaybackState(
                    isEncryptedStream,
                    sources,
                    sourceUris,
                    encryptedResumeWatchdogJob,
                    isPlayerReady,
                    currentIndex,
                    currentStart,
                    isEncryptedPlaying,
                    isBackgroundResumeInFlight,
                    resumePauseGuardUntilElapsedRealtime,
                    isTransitioning,
                    isPlaybackCompleted,
                    sourceLoadJob,
                    encryptedResumeRecoveryAttempts,
                    encryptedResumeRecoveryIndex,
                    durationsMs,
                    route,
                    totalDurationMsState,
                    playbackLogTag,
                    screenState,
                )
                startPlayback.element!!.invoke(false)
                return
            }
            // A manual resume arms the watchdog, which reloads when no frame or progress arrives
            // within 4000 ms.
            playbackController.resume()
            isBackgroundResumeInFlight.value = false
            resumePauseGuardUntilElapsedRealtime.longValue = 0L
            isEncryptedPlaying.value = true
            isTransitioning.value = false
            setControlsVisible(areControlsVisible, screenState, true)
            renderPlayState(isEncryptedStream, isPlayerReady, screenState, true)
            scheduleAutoHideControls(
                scope,
                autoHideJob,
                isSeekInProgress,
                isPlayerReady,
                isCompletionDialogVisible,
                isPlaybackCompleted,
                isEncryptedStream,
                isEncryptedPlaying,
                videoView,
                areControlsVisible,
                screenState,
            )
            scheduleEncryptedResumeWatchdog(
                isEncryptedStream,
                guard,
                scope,
                encryptedResumeRecoveryAttempts,
                encryptedResumeRecoveryIndex,
                encryptedResumeWatchdogJob,
                restartEncryptedPlayback,
                isPlaybackCompleted,
                screenState,
                "manual.resume.timeout",
            )
            if (showFeedback) {
                showPlayPauseFeedback(scope, transientFeedbackJob, transientFeedbackPlaying, transientFeedbackPressed, true)
            }
        }
        return
    }
    val activeVideoView = videoView.value ?: return
    if (activeVideoView.isPlaying) {
        // Keeps the offset for a later resume that reads resumePositionMs.
        currentStart.intValue = activeVideoView.currentPosition
        activeVideoView.pause()
        isTransitioning.value = false
        cancelAutoHideControls(autoHideJob)
        setControlsVisible(areControlsVisible, screenState, true)
        renderPlayState(isEncryptedStream, isPlayerReady, screenState, false)
        cancelProgressTicker(progressJob)
        if (showFeedback) {
            showPlayPauseFeedback(scope, transientFeedbackJob, transientFeedbackPlaying, transientFeedbackPressed, false)
        }
        return
    }
    if (isPlaybackCompleted.value) {
        resetPlaybackState(
            isEncryptedStream,
            sources,
            sourceUris,
            encryptedResumeWatchdogJob,
            isPlayerReady,
            currentIndex,
            currentStart,
            isEncryptedPlaying,
            isBackgroundResumeInFlight,
            resumePauseGuardUntilElapsedRealtime,
            isTransitioning,
            isPlaybackCompleted,
            sourceLoadJob,
            encryptedResumeRecoveryAttempts,
            encryptedResumeRecoveryIndex,
            durationsMs,
            route,
            totalDurationMsState,
            playbackLogTag,
            screenState,
        )
        startPlayback.element!!.invoke(false)
        return
    }
    // A plain resume restarts the ticker that pausing cancelled.
    activeVideoView.start()
    isTransitioning.value = false
    setControlsVisible(areControlsVisible, screenState, true)
    renderPlayState(isEncryptedStream, isPlayerReady, screenState, true)
    startProgressTicker(scope, progressJob, sourceUris, isPlayerReady, isCompletionDialogVisible, videoView, totalDurationMsState, currentIndex, screenState)
    scheduleAutoHideControls(
        scope,
        autoHideJob,
        isSeekInProgress,
        isPlayerReady,
        isCompletionDialogVisible,
        isPlaybackCompleted,
        isEncryptedStream,
        isEncryptedPlaying,
        videoView,
        areControlsVisible,
        screenState,
    )
    if (showFeedback) {
        showPlayPauseFeedback(scope, transientFeedbackJob, transientFeedbackPlaying, transientFeedbackPressed, true)
    }
}

/**
 * Acts only once prepared is set. In fullscreen without an error or the loading page, a tap flips
 * the controls; otherwise it shows them.
 */
private fun toggleControlsVisibility(
    isPlayerReady: MutableState<Boolean>,
    isFullscreen: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    areControlsVisible: MutableState<Boolean>,
) {
    if (!isPlayerReady.value) return
    if (isFullscreen.value && !screenState.value.isError && !screenState.value.isLoading) {
        setControlsVisible(areControlsVisible, screenState, !areControlsVisible.value)
    } else {
        setControlsVisible(areControlsVisible, screenState, true)
    }
}

/**
 * Dispatches ON_RESUME and ON_PAUSE. On resume of an encrypted route that was paused while
 * prepared and not at its end, the preview host is dropped and the resume waits for the new host's
 * surface. Otherwise GL restarts, a pending start is retried and a marked resume runs. Plain
 * routes go straight to resumePlaybackAfterBackground.
 */
internal fun onLifecycleEvent(
    syncFullscreenForOrientation: Ref.ObjectRef<(Int) -> Unit>,
    configuration: Configuration,
    isEncryptedStream: Boolean,
    isActivityResumed: MutableState<Boolean>,
    pausedForBackground: MutableState<Boolean>,
    isPlayerReady: MutableState<Boolean>,
    isPlaybackCompleted: MutableState<Boolean>,
    resumeAfterPreviewRecreate: MutableState<Boolean>,
    previewHostGeneration: MutableIntState,
    isPreviewHostAttached: MutableState<Boolean>,
    isPreviewSurfaceValid: MutableState<Boolean>,
    previewHost: MutableState<DisplayManagerView?>,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    guard: CloudVideoPlayerRouteRunGuard,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    hasPendingPlaybackStart: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    playbackController: CloudEncryptedPlaybackController,
    restartEncryptedPlayback: Ref.ObjectRef<() -> Unit>,
    isEncryptedPlaying: MutableState<Boolean>,
    isBackgroundResumeInFlight: MutableState<Boolean>,
    resumePauseGuardUntilElapsedRealtime: MutableLongState,
    screenState: MutableState<CloudVideoPlayerUiState>,
    controlsVisible: MutableState<Boolean>,
    autoHideJob: MutableState<Job?>,
    scope: CoroutineScope,
    encryptedResumeRecoveryAttempts: MutableIntState,
    encryptedResumeRecoveryIndex: MutableIntState,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    currentStart: MutableIntState,
    progressJob: MutableState<Job?>,
    sourceUris: List<Uri>,
    isCompletionDialogVisible: MutableState<Boolean>,
    sourceDurationsMs: MutableState<List<Long>>,
    currentIndex: MutableIntState,
    isFullscreen: MutableState<Boolean>,
    event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_RESUME -> {
            isActivityResumed.value = true
            // Throws if the Ref has no value; the entry assigns it before the lifecycle effect is
            // composed.
            syncFullscreenForOrientation.element!!.invoke(configuration.orientation)
            if (isEncryptedStream) {
                if (pausedForBackground.value && isPlayerReady.value && !isPlaybackCompleted.value) {
                    // The resume is parked until onSurfaceReadyChanged reports the new host's
                    // surface, and that callback then runs resumePlaybackAfterBackground.
                    resumeAfterPreviewRecreate.value = true
                    // The shouldRecreate argument is the encrypted flag, which is true on this
                    // path.
                    recreatePreviewHost(
                        isEncryptedStream,
                        previewHostGeneration,
                        isPreviewHostAttached,
                        isPreviewSurfaceValid,
                        previewHost,
                        yuvRenderTarget,
                        "background.resume",
                    )
                    return
                }
                resumePreviewHost(previewHost, isPreviewHostAttached, isPreviewSurfaceValid, "lifecycle.onResume")
                // Retries a start that waited for the route to resume.
                maybeStartPendingPlayback(
                    guard,
                    isEncryptedStream,
                    startPlayback,
                    hasPendingPlaybackStart,
                    yuvRenderTarget,
                    isPreviewHostAttached,
                    isActivityResumed,
                    videoView,
                )
                if (pausedForBackground.value || resumeAfterPreviewRecreate.value) {
                    resumePlaybackAfterBackground(
                        guard,
                        syncFullscreenForOrientation,
                        configuration,
                        isEncryptedStream,
                        playbackController,
                        restartEncryptedPlayback,
                        pausedForBackground,
                        isPreviewHostAttached,
                        previewHost,
                        resumeAfterPreviewRecreate,
                        isPreviewSurfaceValid,
                        isPlayerReady,
                        isPlaybackCompleted,
                        isEncryptedPlaying,
                        isBackgroundResumeInFlight,
                        resumePauseGuardUntilElapsedRealtime,
                        screenState,
                        controlsVisible,
                        autoHideJob,
                        scope,
                        encryptedResumeRecoveryAttempts,
                        encryptedResumeRecoveryIndex,
                        encryptedResumeWatchdogJob,
                        videoView,
                        currentStart,
                        progressJob,
                        sourceUris,
                        isCompletionDialogVisible,
                        sourceDurationsMs,
                        currentIndex,
                        isFullscreen,
                    )
                }
                return
            }
            resumePlaybackAfterBackground(
                guard,
                syncFullscreenForOrientation,
                configuration,
                isEncryptedStream,
                playbackController,
                restartEncryptedPlayback,
                pausedForBackground,
                isPreviewHostAttached,
                previewHost,
                resumeAfterPreviewRecreate,
                isPreviewSurfaceValid,
                isPlayerReady,
                isPlaybackCompleted,
                isEncryptedPlaying,
                isBackgroundResumeInFlight,
                resumePauseGuardUntilElapsedRealtime,
                screenState,
                controlsVisible,
                autoHideJob,
                scope,
                encryptedResumeRecoveryAttempts,
                encryptedResumeRecoveryIndex,
                encryptedResumeWatchdogJob,
                videoView,
                currentStart,
                progressJob,
                sourceUris,
                isCompletionDialogVisible,
                sourceDurationsMs,
                currentIndex,
                isFullscreen,
            )
        }

        // Pause marks the route as not resumed before pausing, so an encrypted start checked
        // during the pause stays pending.
        Lifecycle.Event.ON_PAUSE -> {
            isActivityResumed.value = false
            pausePlaybackForBackground(
                guard,
                isEncryptedStream,
                playbackController,
                pausedForBackground,
                resumeAfterPreviewRecreate,
                encryptedResumeWatchdogJob,
                screenState,
                isPlayerReady,
                isEncryptedPlaying,
                isBackgroundResumeInFlight,
                resumePauseGuardUntilElapsedRealtime,
                previewHost,
                isPreviewSurfaceValid,
                autoHideJob,
                controlsVisible,
                videoView,
                currentStart,
                progressJob,
            )
        }
        else -> Unit
    }
}

/**
 * The dialog check runs first, so an open dialog takes the back press before fullscreen or
 * navigation see it.
 */
internal fun onBackPressed(
    activity: MainActivity,
    onBack: () -> Unit,
    isFullscreen: MutableState<Boolean>,
    playerFullscreenOrientationController: PlaybackFullscreenOrientationController,
) {
    if (consumeDialogBackIfNeeded(activity)) return
    if (isFullscreen.value) requestExitFullscreen(playerFullscreenOrientationController) else onBack()
}

/**
 * Same as onBackPressed but without the dialog check; the screen's own back action calls it.
 */
internal fun onFullscreenBackPressed(
    onBack: () -> Unit,
    isFullscreen: MutableState<Boolean>,
    playerFullscreenOrientationController: PlaybackFullscreenOrientationController,
) {
    if (isFullscreen.value) requestExitFullscreen(playerFullscreenOrientationController) else onBack()
}

/**
 * Binds a newly created VideoView: it stores the view, wires the prepared, completion, info and
 * error listeners, then retries a pending start. The prepared listener seeks to the stored offset,
 * starts playback, and starts the ticker and auto-hide.
 */
internal fun bindVideoView(
    videoView: MutableState<VideoView?>,
    guard: CloudVideoPlayerRouteRunGuard,
    isPlayerReady: MutableState<Boolean>,
    isTransitioning: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    currentStart: MutableIntState,
    areControlsVisible: MutableState<Boolean>,
    isEncryptedStream: Boolean,
    scope: CoroutineScope,
    progressJob: MutableState<Job?>,
    sourceUris: List<Uri>,
    isCompletionDialogVisible: MutableState<Boolean>,
    totalDurationMsState: MutableState<List<Long>>,
    currentIndex: MutableIntState,
    autoHideJob: MutableState<Job?>,
    isSeekInProgress: MutableState<Boolean>,
    isPlaybackCompleted: MutableState<Boolean>,
    isEncryptedPlaying: MutableState<Boolean>,
    playbackEndedDialogJob: MutableState<Job?>,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    onBack: () -> Unit,
    resources: Resources,
    sources: List<String>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    isBackgroundResumeInFlight: MutableState<Boolean>,
    resumePauseGuardUntilElapsedRealtime: MutableLongState,
    encryptedResumeRecoveryAttempts: MutableIntState,
    encryptedResumeRecoveryIndex: MutableIntState,
    durationsMs: List<Long>,
    route: CloudVideoPlayerRoute,
    playbackLogTag: String,
    firstFrameLogged: AtomicBoolean,
    hasPendingPlaybackStart: MutableState<Boolean>,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    isPreviewHostAttached: MutableState<Boolean>,
    isActivityResumed: MutableState<Boolean>,
    nativeVideoControllerHost: VideoView,
) {
    videoView.value = nativeVideoControllerHost
    // Keeps the screen on while this view is shown.
    nativeVideoControllerHost.setKeepScreenOn(true)
    nativeVideoControllerHost.setOnPreparedListener { mediaPlayer ->
        if (!guard.isActive()) return@setOnPreparedListener
        isPlayerReady.value = true
        isTransitioning.value = false
        setBufferingVisible(screenState, false)
        // Applies the offset stored by a global seek, a pause tap or a background pause before
        // starting.
        if (currentStart.intValue > 0) nativeVideoControllerHost.seekTo(currentStart.intValue)
        // Looping is off so that completion fires and the next source or the end dialog can
        // follow.
        mediaPlayer.isLooping = false
        nativeVideoControllerHost.start()
        setControlsVisible(areControlsVisible, screenState, true)
        renderPlayState(isEncryptedStream, isPlayerReady, screenState, true)
        startProgressTicker(
            scope,
            progressJob,
            sourceUris,
            isPlayerReady,
            isCompletionDialogVisible,
            videoView,
            totalDurationMsState,
            currentIndex,
            screenState
        )
        scheduleAutoHideControls(
            scope,
            autoHideJob,
            isSeekInProgress,
            isPlayerReady,
            isCompletionDialogVisible,
            isPlaybackCompleted,
            isEncryptedStream,
            isEncryptedPlaying,
            videoView,
            areControlsVisible,
            screenState
        )
        setPageContent(screenState)
    }
    // Completion first tries the next source; at the last one it records the final length, shows a
    // full bar and opens the end dialog.
    nativeVideoControllerHost.setOnCompletionListener { _ ->
        if (!guard.isActive()) return@setOnCompletionListener
        if (playNextSource(
                guard,
                sourceUris,
                videoView,
                currentIndex,
                totalDurationMsState,
                currentStart,
                isPlayerReady,
                isTransitioning,
                screenState,
                areControlsVisible,
                isEncryptedStream,
                autoHideJob,
            )
        ) {
            return@setOnCompletionListener
        }
        // prepared stays true so a play tap can reach the replay branch.
        isPlayerReady.value = true
        currentStart.intValue = 0
        isTransitioning.value = false
        val mediaDuration = nativeVideoControllerHost.duration.toLong().coerceAtLeast(0L)
        if (mediaDuration > 0L && currentIndex.intValue in totalDurationMsState.value.indices) {
            totalDurationMsState.value =
                totalDurationMsState.value.toMutableList().also { it[currentIndex.intValue] = mediaDuration }
        }
        // Example: table [60000, 45000], index 1 and a reported 46000 give 106000, used as both
        // progress and maximum.
        val completedDuration =
            buildCloudVideoPlayerTotalDurationMs(sourceUris, totalDurationMsState.value, currentIndex.intValue, mediaDuration)
        updateScreenState(screenState) {
            it.copy(
                progress = completedDuration.coerceAtMost(Int.MAX_VALUE.toLong()),
                maxProgress = completedDuration.coerceAtMost(Int.MAX_VALUE.toLong()),
                durationText = buildCloudVideoPlayerDurationText(completedDuration, completedDuration),
            )
        }
        renderPlayState(isEncryptedStream, isPlayerReady, screenState, false)
        setBufferingVisible(screenState, false)
        cancelProgressTicker(progressJob)
        cancelAutoHideControls(autoHideJob)
        setControlsVisible(areControlsVisible, screenState, true)
        showPlaybackEndedDialog(
            guard,
            scope,
            isPlaybackCompleted,
            playbackEndedDialogJob,
            startPlayback,
            onBack,
            resources,
            isEncryptedStream,
            sources,
            sourceUris,
            encryptedResumeWatchdogJob,
            isPlayerReady,
            currentIndex,
            currentStart,
            isEncryptedPlaying,
            isBackgroundResumeInFlight,
            resumePauseGuardUntilElapsedRealtime,
            isTransitioning,
            encryptedResumeRecoveryAttempts,
            encryptedResumeRecoveryIndex,
            durationsMs,
            route,
            totalDurationMsState,
            playbackLogTag,
            screenState,
        )
    }
    nativeVideoControllerHost.setOnInfoListener { mediaPlayer, what, extra ->
        onPlayerInfo(
            guard,
            route,
            firstFrameLogged,
            nativeVideoControllerHost,
            scope,
            screenState,
            autoHideJob,
            areControlsVisible,
            isSeekInProgress,
            isPlayerReady,
            isCompletionDialogVisible,
            isPlaybackCompleted,
            isEncryptedStream,
            isEncryptedPlaying,
            videoView,
            mediaPlayer,
            what,
            extra,
        )
    }
    // The handler returns true, so MediaPlayer does not follow the error with a completion
    // callback.
    nativeVideoControllerHost.setOnErrorListener { mediaPlayer, what, extra ->
        onPlayerError(
            guard,
            screenState,
            progressJob,
            encryptedResumeWatchdogJob,
            autoHideJob,
            isTransitioning,
            mediaPlayer,
            what,
            extra,
        )
    }
    // A start marked pending before this view existed fires now.
    maybeStartPendingPlayback(
        guard,
        isEncryptedStream,
        startPlayback,
        hasPendingPlaybackStart,
        yuvRenderTarget,
        isPreviewHostAttached,
        isActivityResumed,
        videoView,
    )
}

/**
 * Handles MediaPlayer info events: rendering start may capture a thumbnail, and buffering start
 * and end show or hide the spinner and drive auto-hide. Both exits return false, reporting the
 * event as not handled.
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
    isFullscreen: MutableState<Boolean>,
    prepared: MutableState<Boolean>,
    isTracking: MutableState<Boolean>,
    playbackEndedDialogShown: MutableState<Boolean>,
    encrypted: Boolean,
    encryptedIsPlaying: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    player: MediaPlayer,
    what: Int,
    extra: Int
): Boolean {
    if (!guard.isActive()) return false
    when (what) {
        // Captures at most once per entry, and only when the route has a thumbnail key and the
        // store has no file for it yet.
        MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
            // Captures a downscaled first frame when no viewed thumbnail is stored yet.
            if (route.viewedThumbnailKey.isNotBlank() &&
                ServiceLocator.viewedMediaThumbnailStore.thumbnailFile(route.viewedThumbnailKey) == null &&
                thumbnailRequested.compareAndSet(false, true)
            ) {
                val targetWidth = view.width.coerceAtLeast(1)
                val targetHeight = view.height.coerceAtLeast(1)
                // Example: a 1080x1920 view scales by 320/1920, about 0.167, giving a 180x320
                // bitmap; a 200x100 view keeps the scale at 1.
                val scale = minOf(320f / maxOf(targetWidth, targetHeight), 1f)
                val bitmap = Bitmap.createBitmap(
                    (targetWidth * scale).toInt().coerceAtLeast(1),
                    (targetHeight * scale).toInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888
                )
                // PixelCopy.request can throw, for example on a surface that is not valid; the
                // bitmap is then recycled here and the failure is logged.
                runCatching {
                    PixelCopy.request(
                        view.holder.surface,
                        bitmap,
                        { result ->
                            if (result == PixelCopy.SUCCESS && guard.isActive()) {
                                // The file write runs off the main thread. The guard is checked
                                // again inside because the route can go inactive between the copy
                                // finishing and this coroutine running.
                                // Recycled whether the save succeeds or throws. The store must
                                // not keep this bitmap after saveBitmap returns.
                                scope.launch(Dispatchers.IO) {
                                    saveViewedThumbnail(guard, route, bitmap)
                                }
                            } else {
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

        // Buffering keeps the controls up and cancels a pending hide.
        MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
            setBufferingVisible(screenState, true)
            cancelAutoHideControls(autoHideControlsJob)
            setControlsVisible(controlsVisible, screenState, true)
        }

        // The end of buffering schedules a hide again, subject to the usual checks.
        MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
            setBufferingVisible(screenState, false)
            scheduleAutoHideControls(
                scope,
                autoHideControlsJob,
                isFullscreen,
                prepared,
                isTracking,
                playbackEndedDialogShown,
                encrypted,
                encryptedIsPlaying,
                videoView,
                controlsVisible,
                screenState
            )
        }
    }

    return false
}

/**
 * Shows the error with the controls, stops the ticker, the watchdog and auto-hide, and clears the
 * holder passed as playbackResumeQueued. It returns true even with an inactive guard, so the error
 * is not followed by a completion.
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
    if (!guard.isActive()) return true

    setBufferingVisible(screenState, false)
    cancelProgressTicker(progressJob)
    cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
    cancelAutoHideControls(autoHideControlsJob)
    playbackResumeQueued.value = false
    updateScreenState(screenState) { it.copy(isControlsVisible = true, isLoading = false, isError = true) }
    return true
}

/**
 * Stops and forgets the view only when it is the bound one; disposal of a replaced view leaves the
 * newer binding alone.
 */
internal fun onVideoViewDisposed(
    videoView: MutableState<VideoView?>,
    progressJob: MutableState<Job?>,
    view: VideoView
) {
    if (videoView.value != view) return
    cancelProgressTicker(progressJob)
    view.stopPlayback()
    videoView.value = null
}

/**
 * Stores a new preview host, sets it up as one exclusive display with gestures and touch handling,
 * and builds the render target that draws each YUV frame on it. Because the surface flag starts
 * false, GL rendering and an encrypted start then follow once onSurfaceReadyChanged reports the
 * surface.
 */
internal fun onPreviewHostCreated(
    previewHost: MutableState<DisplayManagerView?>,
    previewViewReady: MutableState<Boolean>,
    previewPlaying: MutableState<Boolean>,
    backgroundResumeInFlight: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    encryptedIsPlaying: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    encrypted: Boolean,
    prepared: MutableState<Boolean>,
    scope: CoroutineScope,
    autoHideJob: MutableState<Job?>,
    isFullscreen: MutableState<Boolean>,
    isTracking: MutableState<Boolean>,
    playbackEndedDialogShown: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    controlsVisible: MutableState<Boolean>,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    hostResumed: MutableState<Boolean>,
    playbackResumeQueued: MutableState<Boolean>,
    encryptedResumePending: MutableState<Boolean>,
    guard: CloudVideoPlayerRouteRunGuard,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    pendingEncryptedPlaybackStart: MutableState<Boolean>,
    view: DisplayManagerView
) {
    previewHost.value = view
    // The surface and GL flags start false for the new host; onSurfaceReadyChanged raises the
    // first.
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
    // The target reads the host holder on each frame, so frames that arrive after the host is
    // disposed are dropped.
    yuvRenderTarget.value = YuvRenderTarget { yuv, width, height ->
        val currentHost = previewHost.value ?: return@YuvRenderTarget
        // A frame also ends a pending background resume, in the same way a progress callback does.
        markEncryptedBackgroundResumeActive(
            backgroundResumeInFlight,
            backgroundResumePauseGuardUntilElapsedMs,
            encryptedResumeWatchdogJob,
            encryptedIsPlaying,
            screenState,
            encrypted,
            prepared,
            scope,
            autoHideJob,
            isFullscreen,
            isTracking,
            playbackEndedDialogShown,
            videoView,
            controlsVisible,
            "frame"
        )
        currentHost.currentDisplay().displayVideo(yuv, width, height, 0)
        currentHost.requestFrameRender()
    }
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
        startPlayback,
        pendingEncryptedPlaybackStart,
        yuvRenderTarget,
        previewViewReady,
        hostResumed,
        videoView
    )
}

/**
 * Clears the host state only when the disposed host is the current one.
 */
internal fun onPreviewHostDisposed(
    previewHost: MutableState<DisplayManagerView?>,
    previewViewReady: MutableState<Boolean>,
    previewPlaying: MutableState<Boolean>,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    view: DisplayManagerView
) {
    if (previewHost.value != view) return
    previewViewReady.value = false
    previewPlaying.value = false
    previewHost.value = null
    yuvRenderTarget.value = null
}

/**
 * Records surface availability. Losing it clears the GL flag without calling onPause. Gaining it
 * while the route is resumed restarts GL, retries a pending start and runs a resume that waited
 * for the surface.
 */
internal fun onSurfaceReadyChanged(
    guard: CloudVideoPlayerRouteRunGuard,
    previewViewReady: MutableState<Boolean>,
    previewPlaying: MutableState<Boolean>,
    hostResumed: MutableState<Boolean>,
    previewHost: MutableState<DisplayManagerView?>,
    encrypted: Boolean,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    pendingEncryptedPlaybackStart: MutableState<Boolean>,
    yuvRenderTarget: MutableState<YuvRenderTarget?>,
    videoView: MutableState<VideoView?>,
    encryptedResumePending: MutableState<Boolean>,
    playbackResumeQueued: MutableState<Boolean>,
    syncFullscreenForOrientation: Ref.ObjectRef<(Int) -> Unit>,
    configuration: Configuration,
    controller: CloudEncryptedPlaybackController,
    reloadPlaybackAction: Ref.ObjectRef<() -> Unit>,
    prepared: MutableState<Boolean>,
    playbackEndedDialogShown: MutableState<Boolean>,
    encryptedIsPlaying: MutableState<Boolean>,
    backgroundResumeInFlight: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    screenState: MutableState<CloudVideoPlayerUiState>,
    controlsVisible: MutableState<Boolean>,
    autoHideJob: MutableState<Job?>,
    scope: CoroutineScope,
    encryptedFirstFrameGeneration: MutableIntState,
    encryptedProgressGeneration: MutableIntState,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    resumePositionMs: MutableIntState,
    progressJob: MutableState<Job?>,
    sourceUris: List<Uri>,
    isTracking: MutableState<Boolean>,
    sourceDurationsMs: MutableState<List<Long>>,
    currentSourceIndex: MutableIntState,
    isFullscreen: MutableState<Boolean>,
    visible: Boolean
) {
    if (!guard.isActive()) return
    previewViewReady.value = visible
    // The host holder is kept here; onPreviewHostDisposed clears it.
    if (!visible) {
        previewPlaying.value = false
        return
    }
    if (!hostResumed.value) return
    resumePreviewHost(previewHost, previewViewReady, previewPlaying, "preview.surfaceReady")
    maybeStartPendingPlayback(
        guard,
        encrypted,
        startPlayback,
        pendingEncryptedPlaybackStart,
        yuvRenderTarget,
        previewViewReady,
        hostResumed,
        videoView
    )
    // Either flag means an earlier resume step deferred the resume to this point.
    if (encryptedResumePending.value || playbackResumeQueued.value) {
        resumePlaybackAfterBackground(
            guard,
            syncFullscreenForOrientation,
            configuration,
            encrypted,
            controller,
            reloadPlaybackAction,
            playbackResumeQueued,
            previewViewReady,
            previewHost,
            encryptedResumePending,
            previewPlaying,
            prepared,
            playbackEndedDialogShown,
            encryptedIsPlaying,
            backgroundResumeInFlight,
            backgroundResumePauseGuardUntilElapsedMs,
            screenState,
            controlsVisible,
            autoHideJob,
            scope,
            encryptedFirstFrameGeneration,
            encryptedProgressGeneration,
            encryptedResumeWatchdogJob,
            videoView,
            resumePositionMs,
            progressJob,
            sourceUris,
            isTracking,
            sourceDurationsMs,
            currentSourceIndex,
            isFullscreen
        )
    }
}

/**
 * Play button: toggles playback and shows the center feedback icon.
 */
internal fun onPlayClicked(
    guard: CloudVideoPlayerRouteRunGuard,
    isEncryptedStream: Boolean,
    playbackController: CloudEncryptedPlaybackController,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    isPlayerReady: MutableState<Boolean>,
    isBackgroundResumeInFlight: MutableState<Boolean>,
    isEncryptedPlaying: MutableState<Boolean>,
    resumePauseGuardUntilElapsedRealtime: MutableLongState,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    isTransitioning: MutableState<Boolean>,
    autoHideJob: MutableState<Job?>,
    areControlsVisible: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    scope: CoroutineScope,
    transientFeedbackJob: MutableState<Job?>,
    transientFeedbackPlaying: MutableState<Boolean>,
    transientFeedbackPressed: MutableState<Boolean>,
    isPlaybackCompleted: MutableState<Boolean>,
    sources: List<String>,
    sourceUris: List<Uri>,
    currentIndex: MutableIntState,
    currentStart: MutableIntState,
    sourceLoadJob: MutableState<Job?>,
    encryptedResumeRecoveryAttempts: MutableIntState,
    encryptedResumeRecoveryIndex: MutableIntState,
    durationsMs: List<Long>,
    route: CloudVideoPlayerRoute,
    totalDurationMsState: MutableState<List<Long>>,
    playbackLogTag: String,
    isSeekInProgress: MutableState<Boolean>,
    isCompletionDialogVisible: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    restartEncryptedPlayback: Ref.ObjectRef<() -> Unit>,
    progressJob: MutableState<Job?>,
) {
    togglePlayback(
        guard,
        isEncryptedStream,
        playbackController,
        startPlayback,
        isPlayerReady,
        isBackgroundResumeInFlight,
        isEncryptedPlaying,
        resumePauseGuardUntilElapsedRealtime,
        encryptedResumeWatchdogJob,
        isTransitioning,
        autoHideJob,
        areControlsVisible,
        screenState,
        scope,
        transientFeedbackJob,
        transientFeedbackPlaying,
        transientFeedbackPressed,
        isPlaybackCompleted,
        sources,
        sourceUris,
        currentIndex,
        currentStart,
        sourceLoadJob,
        encryptedResumeRecoveryAttempts,
        encryptedResumeRecoveryIndex,
        durationsMs,
        route,
        totalDurationMsState,
        playbackLogTag,
        isSeekInProgress,
        isCompletionDialogVisible,
        videoView,
        restartEncryptedPlayback,
        progressJob,
        true
    )
}

/**
 * Toggles like onPlayClicked but without the feedback icon.
 */
internal fun onPauseClicked(
    guard: CloudVideoPlayerRouteRunGuard,
    isEncryptedStream: Boolean,
    playbackController: CloudEncryptedPlaybackController,
    startPlayback: Ref.ObjectRef<(Boolean) -> Unit>,
    isPlayerReady: MutableState<Boolean>,
    isBackgroundResumeInFlight: MutableState<Boolean>,
    isEncryptedPlaying: MutableState<Boolean>,
    resumePauseGuardUntilElapsedRealtime: MutableLongState,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    isTransitioning: MutableState<Boolean>,
    autoHideJob: MutableState<Job?>,
    areControlsVisible: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    scope: CoroutineScope,
    transientFeedbackJob: MutableState<Job?>,
    transientFeedbackPlaying: MutableState<Boolean>,
    transientFeedbackPressed: MutableState<Boolean>,
    isPlaybackCompleted: MutableState<Boolean>,
    sources: List<String>,
    sourceUris: List<Uri>,
    currentIndex: MutableIntState,
    currentStart: MutableIntState,
    sourceLoadJob: MutableState<Job?>,
    encryptedResumeRecoveryAttempts: MutableIntState,
    encryptedResumeRecoveryIndex: MutableIntState,
    durationsMs: List<Long>,
    route: CloudVideoPlayerRoute,
    totalDurationMsState: MutableState<List<Long>>,
    playbackLogTag: String,
    isSeekInProgress: MutableState<Boolean>,
    isCompletionDialogVisible: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    restartEncryptedPlayback: Ref.ObjectRef<() -> Unit>,
    progressJob: MutableState<Job?>,
) {
    togglePlayback(
        guard,
        isEncryptedStream,
        playbackController,
        startPlayback,
        isPlayerReady,
        isBackgroundResumeInFlight,
        isEncryptedPlaying,
        resumePauseGuardUntilElapsedRealtime,
        encryptedResumeWatchdogJob,
        isTransitioning,
        autoHideJob,
        areControlsVisible,
        screenState,
        scope,
        transientFeedbackJob,
        transientFeedbackPlaying,
        transientFeedbackPressed,
        isPlaybackCompleted,
        sources,
        sourceUris,
        currentIndex,
        currentStart,
        sourceLoadJob,
        encryptedResumeRecoveryAttempts,
        encryptedResumeRecoveryIndex,
        durationsMs,
        route,
        totalDurationMsState,
        playbackLogTag,
        isSeekInProgress,
        isCompletionDialogVisible,
        videoView,
        restartEncryptedPlayback,
        progressJob,
        false
    )
}

/**
 * Requests enter or exit through the orientation controller instead of writing isFullscreen here.
 */
internal fun onFullscreenToggle(
    fullscreen: MutableState<Boolean>,
    controller: PlaybackFullscreenOrientationController
) {
    if (fullscreen.value) requestExitFullscreen(controller) else requestEnterFullscreen(controller)
}

/**
 * Previews a drag on the seek bar for plain routes without seeking the player. The first move
 * marks tracking and keeps the controls up, and each move shows the clamped target: dragging to
 * 200000 on a 135000 total shows 135000.
 */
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
    if (encrypted) return
    if (!scrubbing.value) {
        scrubbing.value = true
        cancelAutoHideControls(autoHideControlsJob)
        setControlsVisible(controlsVisible, screenState, true)
    }
    val currentDuration = videoView.value?.duration?.coerceAtLeast(0)?.toLong() ?: 0L
    val totalDuration = buildCloudVideoPlayerTotalDurationMs(
        sourceUris = sourceUris,
        sourceDurationsMs = sourceDurations.value,
        currentSourceIndex = sourceIndex.intValue,
        currentDurationMs = currentDuration
    )
    val target = progress.coerceAtLeast(0L).coerceAtMost(totalDuration.coerceAtLeast(0L))
    updateScreenState(screenState) {
        it.copy(
            progress = target,
            maxProgress = totalDuration,
            durationText = buildCloudVideoPlayerDurationText(target, totalDuration)
        )
    }
}

/**
 * Applies the end of a drag: seeks when prepared, then clears tracking and reschedules auto-hide.
 * Encrypted routes return at once.
 */
internal fun onSeekFinished(
    encrypted: Boolean,
    prepared: MutableState<Boolean>,
    guard: CloudVideoPlayerRouteRunGuard,
    sourceUris: List<Uri>,
    videoView: MutableState<VideoView?>,
    resumePositionMs: MutableIntState,
    sourceDurations: MutableState<List<Long>>,
    currentSourceIndex: MutableIntState,
    seekPending: MutableState<Boolean>,
    screenState: MutableState<CloudVideoPlayerUiState>,
    controlsVisible: MutableState<Boolean>,
    autoHideControlsJob: MutableState<Job?>,
    isTracking: MutableState<Boolean>,
    scope: CoroutineScope,
    isFullscreen: MutableState<Boolean>,
    playbackEndedDialogShown: MutableState<Boolean>,
    pendingSeek: MutableState<Boolean>,
    progress: Long
) {
    if (encrypted) return
    // Without prepared the seek is dropped, but tracking still ends.
    if (prepared.value) {
        seekToGlobalPosition(
            guard,
            sourceUris,
            videoView,
            resumePositionMs,
            sourceDurations,
            currentSourceIndex,
            prepared,
            seekPending,
            screenState,
            controlsVisible,
            encrypted,
            autoHideControlsJob,
            progress
        )
    }
    // Must be cleared before scheduling auto-hide, because scheduleAutoHideControls receives the
    // isTracking state.
    isTracking.value = false
    scheduleAutoHideControls(
        scope,
        autoHideControlsJob,
        isFullscreen,
        prepared,
        isTracking,
        playbackEndedDialogShown,
        encrypted,
        pendingSeek,
        videoView,
        controlsVisible,
        screenState
    )
}

/**
 * Throws if the Ref has no value; the entry assigns it before the screen composes.
 */
internal fun syncOrientation(
    syncFullscreenForOrientation: Ref.ObjectRef<(Int) -> Unit>,
    orientation: Int
) {
    val sync = syncFullscreenForOrientation.element
        ?: throw UninitializedPropertyAccessException(
            "lateinit property syncFullscreenForOrientation has not been initialized"
        )
    sync(orientation)
}

/**
 * Joins position and duration, for example 72000 and 135000 as 01:12/02:15.
 */
private fun buildCloudVideoPlayerDurationText(
    positionMs: Long,
    durationMs: Long
): String = "${formatCloudVideoPlayerMs(positionMs)}/${formatCloudVideoPlayerMs(durationMs)}"

/**
 * Works in whole seconds, truncated, and shows hours only when they are not zero. Example: 3725000
 * gives 01:02:05, 125000 gives 02:05, and a negative value gives 00:00.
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

/**
 * Each string is parsed as given; this function does not check whether it is a valid URI.
 */
private fun buildCloudVideoPlayerSourceUris(
    sourceUrl: String,
    sourceUrlList: List<String>
): List<Uri> =
    when {
        sourceUrlList.isNotEmpty() -> sourceUrlList.map { Uri.parse(it) }
        sourceUrl.isNotBlank() -> listOf(Uri.parse(sourceUrl))
        else -> emptyList()
    }

/**
 * This uses the same precedence as the URI list; an MP4 (a downloaded file, or a plain recording's
 * address) is no encrypted source, so a playlist of MP4s plays in the VideoView.
 */
private fun buildCloudVideoPlayerEncryptedSourceUrls(
    sourceUrl: String,
    sourceUrlList: List<String>
): List<String> = (sourceUrlList.takeIf { it.isNotEmpty() } ?: sourceUrl.takeIf { it.isNotBlank() }?.let { listOf(it) }.orEmpty())
    .filterNot { Uri.parse(it).path.orEmpty().endsWith(".mp4", ignoreCase = true) }

/**
 * Sum of the durations before index: [60000, 45000, 30000] with index 2 gives 105000, and an index
 * of 0 or below gives 0.
 */
private fun cloudVideoPlayerDurationBefore(
    sourceDurationsMs: List<Long>,
    index: Int
): Long =
    if (index <= 0) 0L else sourceDurationsMs.take(index).sum()

// Sources with an unknown duration count only when they are the one playing,
// using the duration reported by the player.
private fun buildCloudVideoPlayerTotalDurationMs(
    sourceUris: List<Uri>,
    sourceDurationsMs: List<Long>,
    currentSourceIndex: Int,
    currentDurationMs: Long
): Long =
    when {
        // No sources gives a length of 0.
        sourceUris.isEmpty() -> 0L
        // One source uses the larger of the player's value and the table entry, so an early 0 from
        // the player keeps the route's hint: a reported 0 with the table [60000] gives 60000.
        sourceUris.size == 1 -> currentDurationMs.coerceAtLeast(sourceDurationsMs.firstOrNull() ?: 0L)
        else -> sourceDurationsMs.foldIndexed(0L) { index, total, duration ->
            total + when {
                // Example: table [60000, 0, 30000], index 1 and a reported 45000 give 135000; with
                // index 0 loaded instead, the middle 0 adds nothing and the total is 90000.
                duration > 0L -> duration
                index == currentSourceIndex -> currentDurationMs
                else -> 0L
            }
        }
    }

private fun setUiState(
    state: MutableState<CloudVideoPlayerUiState>,
    value: CloudVideoPlayerUiState
) {
    state.value = value
}

internal fun setVideoView(
    state: MutableState<VideoView?>,
    value: VideoView?
) {
    state.value = value
}

internal fun setDisplayManagerView(
    state: MutableState<DisplayManagerView?>,
    value: DisplayManagerView?
) {
    state.value = value
}

private fun setIntState(
    state: MutableIntState,
    value: Int
) {
    state.intValue = value
}

private fun setLongState(
    state: MutableLongState,
    value: Long
) {
    state.longValue = value
}

private fun setFullscreenSource(
    state: MutableState<FullscreenEntrySource>,
    value: FullscreenEntrySource
) {
    state.value = value
}

/**
 * Replaces the reference without cancelling; callers cancel the old job first where that is
 * needed.
 */
internal fun setJob(
    state: MutableState<Job?>,
    value: Job?
) {
    state.value = value
}

private fun setDurationsMs(
    state: MutableState<List<Long>>,
    value: List<Long>
) {
    state.value = value
}

internal fun setYuvTarget(
    state: MutableState<YuvRenderTarget?>,
    value: YuvRenderTarget?
) {
    state.value = value
}

// Readers and writers of single state holders, as the playback steps above call them.
private fun isPlaybackEndedDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setPlaybackEndedDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun jobOf(state: MutableState<Job?>): Job? = state.value

private fun videoView(state: MutableState<VideoView?>): VideoView? = state.value

private fun previewHost(state: MutableState<DisplayManagerView?>): DisplayManagerView? = state.value

private fun yuvTarget(state: MutableState<YuvRenderTarget?>): YuvRenderTarget? = state.value

private fun playerUiState(state: MutableState<CloudVideoPlayerUiState>): CloudVideoPlayerUiState = state.value

private fun currentSourceIndex(state: MutableIntState): Int = state.intValue

private fun sourceIndex(state: MutableIntState): Int = state.intValue

private fun resumePositionMs(state: MutableIntState): Int = state.intValue

private fun resumePosition(state: MutableIntState): Int = state.intValue

private fun sourceDurationsMs(state: MutableState<List<Long>>): List<Long> = state.value

private fun isStartPending(state: MutableState<Boolean>): Boolean = state.value

private fun isPreviewReady(state: MutableState<Boolean>): Boolean = state.value

private fun isSurfaceReady(state: MutableState<Boolean>): Boolean = state.value

private fun isPrepared(state: MutableState<Boolean>): Boolean = state.value

private fun isInFullscreen(state: MutableState<Boolean>): Boolean = state.value

private fun isControlsShown(state: MutableState<Boolean>): Boolean = state.value

private fun isBackgrounded(state: MutableState<Boolean>): Boolean = state.value

private fun isPlayWanted(state: MutableState<Boolean>): Boolean = state.value

private fun isResumePending(state: MutableState<Boolean>): Boolean = state.value

private fun isEncryptedStarting(state: MutableState<Boolean>): Boolean = state.value

private fun isResumeInFlight(state: MutableState<Boolean>): Boolean = state.value

private fun fullscreenSource(state: MutableState<FullscreenEntrySource>): FullscreenEntrySource = state.value

private fun setPrepared(state: MutableState<Boolean>, value: Boolean) = setFlag(state, value)

private fun setEncryptedIsPlaying(state: MutableState<Boolean>, value: Boolean) = setFlag(state, value)

private fun setStartPending(state: MutableState<Boolean>, value: Boolean) = setFlag(state, value)

private fun setInFullscreen(state: MutableState<Boolean>, value: Boolean) = setFlag(state, value)

private fun setControlsShown(state: MutableState<Boolean>, value: Boolean) = setFlag(state, value)

private fun setBackgrounded(state: MutableState<Boolean>, value: Boolean) = setFlag(state, value)

private fun setPlaybackPending(state: MutableState<Boolean>, value: Boolean) = setFlag(state, value)

private fun setResumeInFlight(state: MutableState<Boolean>, value: Boolean) = setFlag(state, value)

private fun setEncryptedStarting(state: MutableState<Boolean>, value: Boolean) = setFlag(state, value)

private fun setCurrentSourceIndex(state: MutableIntState, value: Int) = setIntState(state, value)

private fun setResumePositionMs(state: MutableIntState, value: Int) = setIntState(state, value)

private fun setSavedPosition(state: MutableIntState, value: Int) = setIntState(state, value)

private fun setResumeOffset(state: MutableLongState, value: Long) = setLongState(state, value)

private fun setSourceDurationsMs(state: MutableState<List<Long>>, value: List<Long>) = setDurationsMs(state, value)

// Cleanup that runs when the player route leaves the composition.
internal fun DisposableEffectScope.createPlaybackDisposeEffect(
    routePlaybackGuard: CloudVideoPlayerRouteRunGuard,
    encryptedController: CloudEncryptedPlaybackController,
    orientationController: PlaybackFullscreenOrientationController,
    activity: MainActivity,
    route: CloudVideoPlayerRoute,
    routeResumed: MutableState<Boolean>,
    encryptedResumeWatchdogJob: MutableState<Job?>,
    autoHideJob: MutableState<Job?>,
    hidePlayPauseFeedbackJob: MutableState<Job?>,
    playPauseFeedbackVisible: MutableState<Boolean>,
    progressTickerJob: MutableState<Job?>,
    previewView: MutableState<DisplayManagerView?>,
    glViewResumed: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    surfaceReady: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    encryptedMode: Boolean,
    encryptedSourceSeeds: List<String>,
    sourceUris: List<Uri>,
    prepared: MutableState<Boolean>,
    currentSourceIndex: MutableIntState,
    resumePositionMs: MutableIntState,
    encryptedIsPlaying: MutableState<Boolean>,
    backgroundResumeInFlight: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    playbackEndedDialogShown: MutableState<Boolean>,
    playbackEndedDialogJob: MutableState<Job?>,
    encryptedFirstFrameGeneration: MutableIntState,
    encryptedProgressGeneration: MutableIntState,
    inferredEncryptedSourceDurationsMs: List<Long>,
    sourceDurationsMs: MutableState<List<Long>>,
    playbackTimePlaceholder: String,
    screenState: MutableState<CloudVideoPlayerUiState>,
    pendingInitialStart: MutableState<Boolean>
): DisposableEffectResult =
    onDispose {
        // The disposer is built at dispose time from the holders captured by this effect and runs
        // at once.
        CloudVideoPlayerRouteEntryDisposer(
            routePlaybackGuard = routePlaybackGuard,
            encryptedController = encryptedController,
            orientationController = orientationController,
            activity = activity,
            route = route,
            routeResumed = routeResumed,
            encryptedResumeWatchdogJob = encryptedResumeWatchdogJob,
            autoHideJob = autoHideJob,
            hidePlayPauseFeedbackJob = hidePlayPauseFeedbackJob,
            playPauseFeedbackVisible = playPauseFeedbackVisible,
            progressTickerJob = progressTickerJob,
            previewView = previewView,
            glViewResumed = glViewResumed,
            videoView = videoView,
            renderTarget = renderTarget,
            surfaceReady = surfaceReady,
            pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
            encryptedMode = encryptedMode,
            encryptedSourceSeeds = encryptedSourceSeeds,
            sourceUris = sourceUris,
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
            sourceDurationsMs = sourceDurationsMs,
            playbackTimePlaceholder = playbackTimePlaceholder,
            screenState = screenState,
            pendingInitialStart = pendingInitialStart
        ).dispose()
    }

/**
 * Tears down one player entry. dispose shuts the route down in an order that keeps late callbacks
 * from acting: guard off, jobs cancelled, GL paused, players stopped, outputs dropped, state
 * reset, orientation restored and the retained controller released.
 */
class CloudVideoPlayerRouteEntryDisposer(
    private val routePlaybackGuard: CloudVideoPlayerRouteRunGuard,
    private val encryptedController: CloudEncryptedPlaybackController,
    private val orientationController: PlaybackFullscreenOrientationController,
    private val activity: MainActivity,
    private val route: CloudVideoPlayerRoute,
    private val routeResumed: MutableState<Boolean>,
    private val encryptedResumeWatchdogJob: MutableState<Job?>,
    private val autoHideJob: MutableState<Job?>,
    private val hidePlayPauseFeedbackJob: MutableState<Job?>,
    private val playPauseFeedbackVisible: MutableState<Boolean>,
    private val progressTickerJob: MutableState<Job?>,
    private val previewView: MutableState<DisplayManagerView?>,
    private val glViewResumed: MutableState<Boolean>,
    private val videoView: MutableState<VideoView?>,
    private val renderTarget: MutableState<YuvRenderTarget?>,
    private val surfaceReady: MutableState<Boolean>,
    private val pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    private val encryptedMode: Boolean,
    private val encryptedSourceSeeds: List<String>,
    private val sourceUris: List<Uri>,
    private val prepared: MutableState<Boolean>,
    private val currentSourceIndex: MutableIntState,
    private val resumePositionMs: MutableIntState,
    private val encryptedIsPlaying: MutableState<Boolean>,
    private val backgroundResumeInFlight: MutableState<Boolean>,
    private val backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    private val shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    private val playbackEndedDialogShown: MutableState<Boolean>,
    private val playbackEndedDialogJob: MutableState<Job?>,
    private val encryptedFirstFrameGeneration: MutableIntState,
    private val encryptedProgressGeneration: MutableIntState,
    private val inferredEncryptedSourceDurationsMs: List<Long>,
    private val sourceDurationsMs: MutableState<List<Long>>,
    private val playbackTimePlaceholder: String,
    private val screenState: MutableState<CloudVideoPlayerUiState>,
    private val pendingInitialStart: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Deactivated first, so player listeners that check isActive return when they arrive
        // during teardown.
        routePlaybackGuard.deactivate()
        routeResumed.value = false
        cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
        cancelAutoHideControls(autoHideJob)
        cancelPlayPauseFeedback(hidePlayPauseFeedbackJob, playPauseFeedbackVisible)
        cancelProgressTicker(progressTickerJob)
        // GL pauses while the host is still referenced; the holder is cleared a few lines below.
        pausePreviewHost(previewView, glViewResumed, "dispose")
        // Both players stop: the VideoView if one is bound, and the encrypted controller in either
        // mode.
        videoView.value?.stopPlayback()
        encryptedController.stop()
        renderTarget.value = null
        // With the host holder empty, the host's render target drops any frame that still reaches
        // it.
        previewView.value = null
        videoView.value = null
        surfaceReady.value = false
        glViewResumed.value = false
        pendingResumeAfterSurfaceReady.value = false
        // Resets the playback holders, the duration table and the screen fields with the same step
        // used for a new entry and for a replay.
        resetPlaybackState(
            encryptedMode = encryptedMode,
            encryptedSourceSeeds = encryptedSourceSeeds,
            sourceUris = sourceUris,
            resumeWatchdogJob = encryptedResumeWatchdogJob,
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
            screenState = screenState
        )
        // resetPlaybackState has already cancelled and cleared the dialog job; the repeat leaves
        // the holders at null and false either way, and the cancelled dialog's finally block
        // writes the same values.
        playbackEndedDialogJob.value?.cancel()
        playbackEndedDialogJob.value = null
        playbackEndedDialogShown.value = false
        pendingInitialStart.value = false
        // Orientation state is reset through the controller, then the activity syncs its
        // orientation policy with its current route.
        orientationController.resetForDispose()
        activity.syncOrientationPolicyWithCurrentRoute()
        // Releases the controller obtained for this device ID at composition, tagged with the
        // dispose source.
        ServiceLocator.releaseRetainedCloudEncryptedPlaybackController(
            route.deviceId,
            "cloudVideoPlayer.dispose"
        )
    }
}

/**
 * Saves [bitmap] as the route's viewed thumbnail while the route playback guard is still active.
 *
 * The bitmap is recycled afterwards, whether the save ran, was skipped or failed.
 */
internal suspend fun saveViewedThumbnail(
    routePlaybackGuard: CloudVideoPlayerRouteRunGuard,
    route: CloudVideoPlayerRoute,
    bitmap: Bitmap
) {
    try {
        if (routePlaybackGuard.isActive()) {
            ServiceLocator.viewedMediaThumbnailStore.saveBitmap(route.viewedThumbnailKey, bitmap)
        }
    } finally {
        bitmap.recycle()
    }
}
