package com.pelvivio.look_cam.ui.cloud.player

import android.widget.VideoView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import kotlinx.coroutines.Job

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

private fun updateScreenState(
    stateRef: MutableState<CloudVideoPlayerUiState>,
    transform: (CloudVideoPlayerUiState) -> CloudVideoPlayerUiState
) {
    // Each builder receives the latest state and copies only its own fields, so fields set by
    // other updates are kept.
    setUiState(stateRef, transform(getUiState(stateRef)))
}

private fun syncStaticScreenState(
    route: CloudVideoPlayerRoute,
    supportsMultiWindowState: Boolean,
    isCurrentPlayingState: MutableState<Boolean>,
    stateRef: MutableState<CloudVideoPlayerUiState>
) {
    // A blank or whitespace-only display name falls back to the device id, so the title is never
    // empty when the id is set.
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

private fun setControlsVisible(
    controlsVisibleState: MutableState<Boolean>,
    stateRef: MutableState<CloudVideoPlayerUiState>,
    visible: Boolean
) {
    // The local flag and the screen state are written together so they stay in step.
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
    // Any change to loading also clears the offline flag, so a loading spinner and an offline
    // notice are never shown together.
    return current.copy(
        isLoading = isLoading,
        isDeviceOffline = false
    )
}

private fun setPageContent(stateRef: MutableState<CloudVideoPlayerUiState>) {
    updateScreenState(stateRef, transform = ::buildPageContentState)
}

private fun buildPageContentState(current: CloudVideoPlayerUiState): CloudVideoPlayerUiState {
    // Showing content ends both the loading and the offline states at once.
    return current.copy(
        isLoading = false,
        isDeviceOffline = false
    )
}

// Multi-window playback tracks its own running flag; otherwise the VideoView is asked directly.
private fun isPlaybackRunning(
    supportsMultiWindowState: Boolean,
    isCurrentPlayingState: MutableState<Boolean>,
    videoViewRef: MutableState<VideoView?>
): Boolean = when {
    supportsMultiWindowState -> isCurrentPlayingState.value
    else -> videoViewRef.value?.isPlaying == true
}

private fun cancelProgressTicker(jobRef: MutableState<Job?>) {
    // The job is cancelled before the reference is cleared, so nothing is left running untracked.
    // With no job stored, both steps do nothing, so repeated calls are harmless.
    getProgressJob(jobRef)?.cancel()
    setProgressJob(jobRef, null)
}
