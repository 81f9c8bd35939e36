package com.pelvivio.look_cam.ui.cloud.player

import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import kotlinx.coroutines.Job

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
 * This uses the same precedence as the URI list, so both lists have the same size and order and
 * share one index.
 */
private fun buildCloudVideoPlayerEncryptedSourceUrls(
    sourceUrl: String,
    sourceUrlList: List<String>
): List<String> = sourceUrlList.takeIf { it.isNotEmpty() } ?: sourceUrl.takeIf { it.isNotBlank() }?.let { listOf(it) }.orEmpty()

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
        // With one source, the larger of the player-reported and the listed duration wins, so
        // either may be zero. For example, listed 30000 with player 0 gives 30000, and listed 0
        // with player 12000 gives 12000.
        sourceUris.size == 1 -> currentDurationMs.coerceAtLeast(sourceDurationsMs.firstOrNull() ?: 0L)
        else -> sourceDurationsMs.foldIndexed(0L) { index, total, duration ->
            total + when {
                duration > 0L -> duration
                // A listed duration of zero or less counts as unknown, so the player's value is
                // used only for the source now playing. For example, [10000, 0, 5000] at index 1
                // with player 8000 gives 23000. Unknown sources elsewhere add nothing.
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

// Cleanup that runs when the player route leaves the composition.
internal fun DisposableEffectScope.createPlaybackDisposeEffect(
    guard: CloudVideoPlayerRouteRunGuard,
    controller: CloudEncryptedPlaybackController,
    orientationController: PlaybackFullscreenOrientationController,
    activity: MainActivity?,
    route: CloudVideoPlayerRoute,
    uiState: MutableState<CloudVideoPlayerUiState>,
    videoView: MutableState<VideoView?>,
    displayView: MutableState<DisplayManagerView?>,
    yuvTarget: MutableState<YuvRenderTarget?>,
    fullscreenSource: MutableState<FullscreenEntrySource>,
    durationsState: MutableState<List<Long>>,
    job: MutableState<Job?>,
    retryJob: MutableState<Job?>,
    pauseJob: MutableState<Job?>,
    seekJob: MutableState<Job?>,
    hideJob: MutableState<Job?>,
    statusJob: MutableState<Job?>,
    autoPlay: Boolean,
    sourceUris: List<Uri>,
    sourceUrls: List<String>,
    positionState: MutableState<Long>,
    indexState: MutableIntState,
    sourceIndexState: MutableIntState,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    positionMsState: MutableLongState,
    seekState: MutableState<Float>,
    speedState: MutableState<Float>,
    volumeState: MutableState<Float>,
    retryCountState: MutableIntState,
    rotationState: MutableIntState,
    sourceDurationsMs: List<Long>,
    keyState: MutableState<List<Int>>,
    encryptionKey: String,
    controlsVisible: MutableState<Boolean>,
    fullscreenState: MutableState<Boolean>
): DisposableEffectResult =
    onDispose {
        // This receives the state holders rather than their current values, so the handler can
        // read what they hold when disposal runs.
        CloudVideoPlayerRouteDisposeEffect(
            guard = guard,
            controller = controller,
            orientationController = orientationController,
            activity = activity,
            route = route,
            uiState = uiState,
            videoView = videoView,
            displayView = displayView,
            yuvTarget = yuvTarget,
            fullscreenSource = fullscreenSource,
            durationsState = durationsState,
            job = job,
            retryJob = retryJob,
            pauseJob = pauseJob,
            seekJob = seekJob,
            hideJob = hideJob,
            statusJob = statusJob,
            autoPlay = autoPlay,
            sourceUris = sourceUris,
            sourceUrls = sourceUrls,
            positionState = positionState,
            indexState = indexState,
            sourceIndexState = sourceIndexState,
            errorState = errorState,
            loadingState = loadingState,
            positionMsState = positionMsState,
            seekState = seekState,
            speedState = speedState,
            volumeState = volumeState,
            retryCountState = retryCountState,
            rotationState = rotationState,
            sourceDurationsMs = sourceDurationsMs,
            keyState = keyState,
            encryptionKey = encryptionKey,
            controlsVisible = controlsVisible,
            fullscreenState = fullscreenState
        )
    }
