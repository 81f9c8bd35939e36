package com.pelvivio.look_cam.ui.cloud.player

import android.media.MediaPlayer
import android.net.Uri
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
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.darkPreviewFullscreenSystemBarProfile
import com.pelvivio.look_cam.darkPreviewSystemBarProfile
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackConfig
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
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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

    var progressJob by remember(route.entryToken) { mutableStateOf<Job?>(null) }
    // The playlist position where the running encrypted run started (a seek starts a run there).
    var encryptedRunStartIndex by remember(route.entryToken) { mutableIntStateOf(0) }

    fun updateScreenState(transform: (CloudVideoPlayerUiState) -> CloudVideoPlayerUiState) {
        screenState = transform(screenState)
    }

    fun totalDurationMs(currentDurationMs: Long = 0L): Long =
        buildCloudVideoPlayerTotalDurationMs(sourceUris, sourceDurationsMs, currentSourceIndex, currentDurationMs)

    fun showPosition(positionMs: Long, durationMs: Long) {
        if (isTracking) return
        updateScreenState {
            it.copy(
                positionMs = positionMs,
                durationMs = durationMs,
                timeText = "${formatCloudVideoPlayerMs(positionMs)}/${formatCloudVideoPlayerMs(durationMs)}",
            )
        }
    }

    fun syncStaticScreenState() {
        updateScreenState {
            it.copy(titleText = route.titleText.ifBlank { route.deviceDisplayName }, isEncrypted = isEncryptedPlayback)
        }
    }

    fun resetPlaybackState() {
        prepared = false
        currentSourceIndex = 0
        resumePositionMs = 0
        encryptedIsPlaying = false
        encryptedRunStartIndex = 0
        playbackEndedDialogShown = false
        playbackEndedDialogVisible = false
        networkErrorDialogVisible = false
        shouldResumePlaybackAfterBackground = false
        sourceDurationsMs = if (isEncryptedPlayback) encryptedSourceDurations else List(sourceUris.size) { 0L }
    }

    fun setControlsVisible(visible: Boolean) {
        controlsVisible = visible
        updateScreenState { it.copy(controlsVisible = visible) }
    }

    fun renderPlayState(playing: Boolean) {
        updateScreenState { it.copy(isPlaying = playing) }
    }

    fun cancelAutoHideControls() {
        autoHideJob?.cancel()
        autoHideJob = null
    }

    fun scheduleAutoHideControls() {
        cancelAutoHideControls()
        autoHideJob = coroutineScope.launch {
            delay(CLOUD_VIDEO_AUTO_HIDE_MS)
            setControlsVisible(false)
        }
    }

    fun showError(message: UiText) {
        progressJob?.cancel()
        renderPlayState(false)
        updateScreenState { it.copy(isLoading = false, isBuffering = false, isError = true, errorMessage = message) }
        networkErrorDialogVisible = true
    }

    fun showPlaybackEnded() {
        progressJob?.cancel()
        encryptedIsPlaying = false
        renderPlayState(false)
        setControlsVisible(true)
        if (!playbackEndedDialogShown) {
            playbackEndedDialogShown = true
            playbackEndedDialogVisible = true
        }
    }

    // Plain playback: one source at a time in the VideoView, from positionMs within it.
    fun startSourceAt(index: Int, positionMs: Int) {
        val view = videoView ?: return
        val uri = sourceUris.getOrNull(index) ?: return
        progressJob?.cancel()
        currentSourceIndex = index
        resumePositionMs = positionMs
        prepared = false
        updateScreenState { it.copy(isBuffering = true, isError = false, errorMessage = null) }
        view.setVideoURI(uri)
    }

    fun startProgressTicker() {
        progressJob?.cancel()
        progressJob = coroutineScope.launch {
            while (true) {
                val view = videoView ?: break
                val before = cloudVideoPlayerDurationBefore(sourceDurationsMs, currentSourceIndex)
                showPosition(before + view.currentPosition, totalDurationMs(view.duration.toLong()))
                delay(CLOUD_VIDEO_PROGRESS_TICK_MS)
            }
        }
    }

    // Encrypted playback (or a recording file on the phone): the controller draws into the YUV view.
    fun startEncryptedPlayback(fromIndex: Int) {
        if (!routePlaybackGuard.isActive) return
        val target = renderTarget ?: return
        val sources = buildCloudEncryptedPlaybackSources(
            mergedVideoFilePath = route.localPath,
            segmentIds = encryptedSourceUrls,
            sourceDurationsMs = sourceDurationsMs,
        ).drop(fromIndex)
        if (sources.isEmpty()) {
            showError(CloudPlaybackFailureReason.NoSource.toUiText())
            return
        }
        val runGeneration = routePlaybackGuard.beginRun()
        encryptedPlaybackController.stop()
        encryptedRouteActive.set(true)
        encryptedRunStartIndex = fromIndex
        prepared = false
        encryptedIsPlaying = false
        encryptedFirstFrameGeneration = 0
        encryptedProgressGeneration = 0
        updateScreenState { it.copy(isBuffering = true, isError = false, errorMessage = null) }
        val offsetMs = cloudVideoPlayerDurationBefore(sourceDurationsMs, fromIndex)
        // One early frame becomes the list's viewed thumbnail when the recording has none yet.
        val thumbnailCandidate = AtomicReference<CloudViewedThumbnailFrame?>(null)
        val thumbnailCaptureAttempted = AtomicBoolean(false)
        val playbackTarget = YuvRenderTarget { yuv, width, height ->
            if (routePlaybackGuard.isCurrentRun(runGeneration) &&
                route.viewedThumbnailKey.isNotBlank() &&
                thumbnailCaptureAttempted.compareAndSet(false, true) &&
                ServiceLocator.viewedMediaThumbnailStore.thumbnailFile(route.viewedThumbnailKey) == null
            ) {
                thumbnailCandidate.set(CloudViewedThumbnailFrame(yuv420p = yuv.copyOf(), width = width, height = height))
            }
            target.renderYuv420p(yuv, width, height)
        }
        encryptedPlaybackController.start(
            config = CloudEncryptedPlaybackConfig(deviceId = route.deviceId, sources = sources),
            renderTarget = playbackTarget,
            callback = object : CloudPlaybackCallback {
                override fun onConnecting() {
                    if (!routePlaybackGuard.isCurrentRun(runGeneration)) return
                    updateScreenState { it.copy(isBuffering = true) }
                }

                override fun onFirstFrame() {
                    if (!routePlaybackGuard.isCurrentRun(runGeneration)) return
                    prepared = true
                    encryptedIsPlaying = true
                    encryptedFirstFrameGeneration++
                    updateScreenState { it.copy(isLoading = false, isBuffering = false) }
                    renderPlayState(true)
                    thumbnailCandidate.getAndSet(null)?.let { frame ->
                        coroutineScope.launch(Dispatchers.IO) {
                            if (!routePlaybackGuard.isCurrentRun(runGeneration)) return@launch
                            val store = ServiceLocator.viewedMediaThumbnailStore
                            if (!store.saveThumbnailFrame(thumbnailKey = route.viewedThumbnailKey, frame = frame)) {
                                store.consumePtsProbeFromFrame(thumbnailKey = route.viewedThumbnailKey, frame = frame)
                            }
                        }
                    }
                }

                override fun onError(reason: CloudPlaybackFailureReason) {
                    if (!routePlaybackGuard.isCurrentRun(runGeneration)) return
                    encryptedIsPlaying = false
                    showError(reason.toUiText())
                }

                override fun onPlaybackProgress(positionMs: Long, durationMs: Long) {
                    if (!routePlaybackGuard.isCurrentRun(runGeneration)) return
                    encryptedProgressGeneration++
                    showPosition(offsetMs + positionMs, maxOf(offsetMs + durationMs, totalDurationMs()))
                }

                override fun onPlaybackEnded() {
                    if (!routePlaybackGuard.isCurrentRun(runGeneration)) return
                    showPlaybackEnded()
                }
            },
        )
    }

    fun launchPlayback(restart: Boolean) {
        if (restart) {
            currentSourceIndex = 0
            resumePositionMs = 0
        }
        if (isEncryptedPlayback) {
            startEncryptedPlayback(if (restart) 0 else encryptedRunStartIndex)
        } else if (sourceUris.isEmpty()) {
            showError(CloudPlaybackFailureReason.NoSource.toUiText())
        } else {
            startSourceAt(currentSourceIndex, resumePositionMs)
        }
    }

    // Starts the first playback once its view is there: the YUV surface, or the VideoView.
    fun maybeStartPendingPlayback() {
        if (!pendingInitialStart || !routeResumed) return
        if (isEncryptedPlayback && (renderTarget == null || !surfaceReady)) return
        if (!isEncryptedPlayback && videoView == null) return
        pendingInitialStart = false
        startPlayback(false)
    }

    fun reloadPlayback() {
        playbackEndedDialogVisible = false
        playbackEndedDialogShown = false
        networkErrorDialogVisible = false
        updateScreenState { it.copy(isError = false, errorMessage = null) }
        startPlayback(true)
    }

    fun retryPlayback() {
        networkErrorDialogVisible = false
        updateScreenState { it.copy(isError = false, errorMessage = null) }
        startPlayback(false)
    }

    fun togglePlayback() {
        if (playbackEndedDialogShown && !screenState.isPlaying) {
            reloadPlayback()
            return
        }
        if (isEncryptedPlayback) {
            if (encryptedIsPlaying) encryptedPlaybackController.pause() else encryptedPlaybackController.resume()
            encryptedIsPlaying = !encryptedIsPlaying
            renderPlayState(encryptedIsPlaying)
        } else {
            val view = videoView ?: return
            if (view.isPlaying) view.pause() else view.start()
            renderPlayState(view.isPlaying)
        }
    }

    fun toggleControlsVisibility() {
        setControlsVisible(!controlsVisible)
    }

    fun bindVideoView(view: VideoView) {
        videoView = view
        view.setOnPreparedListener { player ->
            if (videoView !== view) return@setOnPreparedListener
            mediaPlayer = player
            prepared = true
            sourceDurationsMs = sourceDurationsMs.toMutableList().also { durations ->
                if (currentSourceIndex in durations.indices) durations[currentSourceIndex] = player.duration.toLong()
            }
            if (resumePositionMs > 0) view.seekTo(resumePositionMs)
            updateScreenState { it.copy(isLoading = false, isBuffering = false) }
            if (routeResumed) {
                view.start()
                renderPlayState(true)
                startProgressTicker()
            }
        }
        view.setOnCompletionListener {
            if (videoView !== view) return@setOnCompletionListener
            if (currentSourceIndex < sourceUris.lastIndex) {
                startSourceAt(currentSourceIndex + 1, 0)
            } else {
                showPlaybackEnded()
            }
        }
        view.setOnErrorListener { _, _, _ ->
            if (videoView === view) showError(CloudPlaybackFailureReason.DownloadFailed.toUiText())
            true
        }
        maybeStartPendingPlayback()
    }

    fun bindDisplayManagerView(view: DisplayManagerView) {
        displayManagerView = view
        view.setDisplayNum(1)
        view.setLayout(1)
        view.setExclusive(true)
        // Frames that arrive after the view is gone are dropped.
        renderTarget = YuvRenderTarget { yuv, width, height ->
            val current = displayManagerView ?: return@YuvRenderTarget
            current.currentDisplay().displayVideo(yuv, width, height, 0)
            current.requestFrameRender()
        }
        displaySurfaceBound = true
    }

    fun onDisplaySurfaceChanged(available: Boolean) {
        surfaceReady = available
        if (available) {
            displayManagerView?.onResume()
            maybeStartPendingPlayback()
        } else {
            displayManagerView?.onPause()
        }
    }

    fun onSeekTracking(positionMs: Long) {
        isTracking = true
        updateScreenState {
            it.copy(positionMs = positionMs, timeText = "${formatCloudVideoPlayerMs(positionMs)}/${formatCloudVideoPlayerMs(it.durationMs)}")
        }
    }

    // A position across the playlist: the source holding it plays from there.
    fun onSeekCommitted(positionMs: Long) {
        isTracking = false
        var index = 0
        while (index < sourceDurationsMs.lastIndex &&
            positionMs >= cloudVideoPlayerDurationBefore(sourceDurationsMs, index + 1) &&
            sourceDurationsMs[index] > 0L
        ) {
            index++
        }
        val withinMs = (positionMs - cloudVideoPlayerDurationBefore(sourceDurationsMs, index)).coerceAtLeast(0L)
        playbackEndedDialogShown = false
        if (isEncryptedPlayback) {
            startEncryptedPlayback(index)
        } else if (index == currentSourceIndex && prepared) {
            videoView?.seekTo(withinMs.toInt())
        } else {
            startSourceAt(index, withinMs.toInt())
        }
    }

    // Leaving the screen pauses playback; coming back resumes what was playing.
    fun onRouteLifecycleEvent(event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                routeResumed = false
                if (screenState.isPlaying) {
                    shouldResumePlaybackAfterBackground = true
                    togglePlayback()
                }
            }
            Lifecycle.Event.ON_RESUME -> {
                routeResumed = true
                if (shouldResumePlaybackAfterBackground) {
                    shouldResumePlaybackAfterBackground = false
                    togglePlayback()
                }
                maybeStartPendingPlayback()
            }
            Lifecycle.Event.ON_STOP -> routeStopped = true
            Lifecycle.Event.ON_START -> routeStopped = false
            else -> Unit
        }
    }

    fun releaseRoutePlayback() {
        routePlaybackGuard.deactivate()
        encryptedRouteActive.set(false)
        encryptedPlaybackJob.getAndSet(null)?.cancel()
        encryptedPlaybackController.stop()
        progressJob?.cancel()
        autoHideJob?.cancel()
        retryJob?.cancel()
        encryptedResumeWatchdogJob?.cancel()
        playbackEndedDialogJob?.cancel()
        videoView?.stopPlayback()
    }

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
        { orientation -> handleOrientationChange(orientation) },
        onPlayPauseClick = ::togglePlayback,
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
private const val CLOUD_VIDEO_AUTO_HIDE_MS = 3_000L
private const val CLOUD_VIDEO_PROGRESS_TICK_MS = 250L

private fun buildCloudVideoPlayerSourceUris(
    sourceUrl: String,
    sourceUrlList: List<String>
): List<Uri> =
    when {
        // A non-empty list wins even when sourceUrl is also set. A blank sourceUrl with an empty
        // list yields no sources.
        sourceUrlList.isNotEmpty() -> sourceUrlList.map { Uri.parse(it) }
        sourceUrl.isNotBlank() -> listOf(Uri.parse(sourceUrl))
        else -> emptyList()
    }

/**
 * The same precedence as the URI list; an MP4 (a downloaded file, or a plain recording's address)
 * is no encrypted source, so a playlist of MP4s plays in the VideoView.
 */
private fun buildCloudVideoPlayerEncryptedSourceUrls(
    sourceUrl: String,
    sourceUrlList: List<String>
): List<String> = (sourceUrlList.takeIf { it.isNotEmpty() } ?: sourceUrl.takeIf { it.isNotBlank() }?.let { listOf(it) }.orEmpty())
    .filterNot { Uri.parse(it).path.orEmpty().endsWith(".mp4", ignoreCase = true) }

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
        sourceUris.isEmpty() -> 0L
        sourceUris.size == 1 -> currentDurationMs.coerceAtLeast(sourceDurationsMs.firstOrNull() ?: 0L)
        else -> sourceDurationsMs.foldIndexed(0L) { index, total, duration ->
            total + when {
                duration > 0L -> duration
                index == currentSourceIndex -> currentDurationMs
                else -> 0L
            }
        }
    }

/**
 * Whole seconds, truncated, with hours shown only when non-zero. For example, 3725000 ms gives
 * 01:02:05, 65000 gives 01:05, 59999 gives 00:59, and a negative value gives 00:00.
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
