package com.pelvivio.look_cam.ui.cloud.player

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.darkPreviewFullscreenSystemBarProfile
import com.pelvivio.look_cam.darkPreviewSystemBarProfile
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.compose.interop.ApplySystemBarProfile
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@Composable
fun CloudVideoPlayerRouteEntry(
    route: CloudVideoPlayerRoute,
    onNavigateUp: () -> Unit
) {
    val appContext = LocalContext.current
    val configuration = LocalConfiguration.current
    val resources = LocalResources.current
    val placeholder = resources.getString(R.string.playback_time_placeholder)
    val activity = rememberMainActivity()
    val coroutineScope = rememberCoroutineScope()
    // Keyed only on the device, so the same controller is kept across entries for one device.
    val encryptedPlaybackController = remember(route.deviceId) {
        ServiceLocator.cloudEncryptedPlaybackController(route.deviceId)
    }
    val sourceUris = remember(route.entryToken, route.url, route.urlList) {
        buildCloudVideoPlayerSourceUris(route.url, route.urlList)
    }
    val encryptedSourceUrls = remember(route.entryToken, route.url, route.urlList) {
        buildCloudVideoPlayerEncryptedSourceUrls(route.url, route.urlList)
    }
    // A non-blank local path counts as encrypted playback on its own. Without one, playback is
    // encrypted only when at least one encrypted URL was built.
    val isEncryptedPlayback = remember(route.entryToken, route.localPath, encryptedSourceUrls) {
        route.localPath.isNotBlank() || encryptedSourceUrls.isNotEmpty()
    }
    val encryptedLocalSources = remember(route.entryToken, route.localPath, encryptedSourceUrls) {
        // The local path wins, and the remote encrypted URLs are ignored while it is set.
        if (route.localPath.isNotBlank()) listOf(route.localPath) else encryptedSourceUrls
    }
    // The title is a key because inferEncryptedSourceDurations also takes it. A title change
    // recomputes the durations.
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
    // Keyed on the entry token, so every new entry gets a fresh guard, an inactive flag and no
    // running job, even when the URL is unchanged.
    val routePlaybackGuard = remember(route.entryToken) { CloudVideoPlayerRouteRunGuard() }
    val encryptedRouteActive = remember(route.entryToken) { AtomicBoolean(false) }
    val encryptedPlaybackJob = remember(route.entryToken) { AtomicReference<Job?>(null) }
    var screenState by remember(route.entryToken) { mutableStateOf(CloudVideoPlayerUiState()) }
    var videoView by remember(route.entryToken) { mutableStateOf<VideoView?>(null) }
    var displayManagerView by remember(route.entryToken) { mutableStateOf<DisplayManagerView?>(null) }
    // rememberSaveable values survive activity recreation. Views, the MediaPlayer, jobs and
    // surface flags use plain remember: after recreation they start empty and are filled again
    // when the new views bind and report their surface.
    var playerReloadToken by rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    var prepared by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    var currentSourceIndex by rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    var resumePositionMs by rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    var isTracking by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    var controlsVisible by rememberSaveable(route.entryToken) { mutableStateOf(true) }
    var isFullscreen by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    var fullscreenFollowsRotation by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    var fullscreenEntrySource by rememberSaveable(route.entryToken) {
        mutableStateOf<FullscreenEntrySource?>(null)
    }
    var encryptedIsPlaying by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    var routeResumed by remember(route.entryToken) { mutableStateOf(true) }
    var surfaceReady by remember(route.entryToken) { mutableStateOf(false) }
    var displaySurfaceBound by remember(route.entryToken) { mutableStateOf(false) }
    var routeStopped by remember(route.entryToken) { mutableStateOf(false) }
    var renderTarget by remember(route.entryToken) { mutableStateOf<YuvRenderTarget?>(null) }
    var sourceDurationsMs by rememberSaveable(route.entryToken) { mutableStateOf<List<Long>>(emptyList()) }
    var playbackEndedDialogShown by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    var pendingInitialStart by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    var shouldResumePlaybackAfterBackground by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    var playbackEndedDialogJob by remember(route.entryToken) { mutableStateOf<Job?>(null) }
    var mediaPlayer by remember(route.entryToken) { mutableStateOf<MediaPlayer?>(null) }
    var autoHideJob by remember(route.entryToken) { mutableStateOf<Job?>(null) }
    var retryJob by remember(route.entryToken) { mutableStateOf<Job?>(null) }
    var encryptedResumeWatchdogJob by remember(route.entryToken) { mutableStateOf<Job?>(null) }
    var playbackEndedDialogVisible by remember(route.entryToken) { mutableStateOf(false) }
    var networkErrorDialogVisible by remember(route.entryToken) { mutableStateOf(false) }
    var encryptedFirstFrameGeneration by rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    var encryptedProgressGeneration by rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    var backgroundResumeInFlight by remember(route.entryToken) { mutableStateOf(false) }
    var backgroundResumePauseGuardUntilElapsedMs by rememberSaveable(route.entryToken) {
        mutableLongStateOf(0L)
    }
    var orientationLockedByUser by rememberSaveable(route.entryToken) { mutableStateOf(false) }

    // Declared before assignment so the callbacks below can call them. The value is read when a
    // callback runs, so it is the one set on the latest recomposition. Calling one before it is
    // assigned throws.
    lateinit var startPlayback: (Boolean) -> Unit
    lateinit var reloadPlaybackAction: () -> Unit
    lateinit var handleOrientationChange: (Int) -> Unit

    // The system bars are hidden only while fullscreen playback runs without controls or overlays.
    val immersiveFullscreen = isFullscreen && !controlsVisible &&
        !screenState.isError && !screenState.isLoading && !screenState.isBuffering
    ApplySystemBarProfile(
        route.entryToken,
        if (immersiveFullscreen) darkPreviewFullscreenSystemBarProfile else darkPreviewSystemBarProfile
    )

    startPlayback = { restart -> launchPlayback(restart) }
    reloadPlaybackAction = ::reloadPlayback

    // This controller is rebuilt on every recomposition, so its getters always read the current
    // state.
    val orientationController = PlaybackFullscreenOrientationController(
        isFullscreen = { isFullscreen },
        setFullscreen = { fullscreen, _ ->
            isFullscreen = fullscreen
            cancelAutoHideControls()
            setControlsVisible(true)
        },
        isRotationFullscreen = { fullscreenFollowsRotation },
        setRotationFullscreen = { fullscreenFollowsRotation = it },
        entrySource = { fullscreenEntrySource },
        setEntrySource = { fullscreenEntrySource = it },
        isOrientationLocked = { orientationLockedByUser },
        setOrientationLocked = { orientationLockedByUser = it },
        requestedOrientation = { activity?.requestedOrientation },
        setRequestedOrientation = { activity?.requestedOrientation = it }
    )
    // This captures the controller from the current composition.
    handleOrientationChange = { orientation -> orientationController.syncFullscreenForOrientation(orientation) }

    // The state is cleared before pendingInitialStart is set, so a start made by
    // maybeStartPendingPlayback sees the reset state and not the previous entry's state.
    LaunchedEffect(route.entryToken) {
        syncStaticScreenState()
        resetPlaybackState()
        setControlsVisible(true)
        renderPlayState(false)
        updateScreenState {
            it.copy(
                isPlaying = false,
                isBuffering = false,
                isError = false,
                timeText = placeholder
            )
        }
        pendingInitialStart = true
        maybeStartPendingPlayback()
    }

    LegacyViewLifecycleEffect(onEvent = { event -> onRouteLifecycleEvent(event) })

    // In fullscreen, back only leaves fullscreen. A second back navigates up.
    BackHandler {
        if (isFullscreen) {
            orientationController.requestExitFullscreen()
        } else {
            onNavigateUp()
        }
    }

    CloudVideoPlayerScreen(
        screenState,
        ServiceLocator.logger,
        isFullscreen,
        playbackEndedDialogVisible,
        networkErrorDialogVisible,
        playerReloadToken,
        {
            if (isFullscreen) {
                orientationController.requestExitFullscreen()
            } else {
                onNavigateUp()
            }
        },
        ::reloadPlayback,
        { view -> bindVideoView(view) },
        { view ->
            if (videoView === view) {
                videoView = null
            }
            mediaPlayer = null
        },
        { view -> bindDisplayManagerView(view) },
        { view ->
            if (displayManagerView === view) {
                displayManagerView = null
                surfaceReady = false
                displaySurfaceBound = false
                renderTarget = null
            }
        },
        { available -> onDisplaySurfaceChanged(available) },
        ::toggleControlsVisibility,
        { retryPlayback() },
        {
            if (isFullscreen) {
                orientationController.requestExitFullscreen()
            } else {
                orientationController.requestEnterFullscreen()
            }
        },
        { positionMs -> onSeekTracking(positionMs) },
        { positionMs -> onSeekCommitted(positionMs) },
        { orientation -> handleOrientationChange(orientation) }
    )

    // Any change to these keys restarts the effect. Auto-hide is scheduled only while fullscreen
    // playback shows its controls with no loading, buffering or error overlay. Otherwise any
    // pending hide is cancelled.
    LaunchedEffect(
        isFullscreen,
        controlsVisible,
        screenState.isPlaying,
        screenState.isError,
        screenState.isLoading,
        screenState.isBuffering
    ) {
        if (isFullscreen && controlsVisible && screenState.isPlaying &&
            !screenState.isError && !screenState.isLoading && !screenState.isBuffering
        ) {
            scheduleAutoHideControls()
        } else {
            cancelAutoHideControls()
        }
    }

    // Runs when the route leaves composition and also when the entry token changes. This releases
    // the previous entry's playback before the new entry runs.
    DisposableEffect(route.entryToken) {
        onDispose {
            releaseRoutePlayback()
        }
    }
}

private const val CLOUD_VIDEO_PLAYER_ROUTE_TAG = "CloudVideoPlayerRoute"
private const val PLAYBACK_CENTER_FEEDBACK_MS = 500L
private const val CLOUD_VIDEO_ENCRYPTED_RESUME_WATCHDOG_MS = 4_000L
private const val CLOUD_VIDEO_ENCRYPTED_RESUME_PAUSE_GUARD_MS = 800L
