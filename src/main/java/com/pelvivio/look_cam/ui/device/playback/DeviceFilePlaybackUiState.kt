package com.pelvivio.look_cam.ui.device.playback

import com.pelvivio.look_cam.common.ui.UiText

/**
 * The SD-card playback screen's state. The resume flags carry a pause for the background over to
 * the return: shouldResumeOnStart says playback ran when the screen left, shouldResumeWhenStarted
 * that the screen is back and may resume it.
 */
data class DeviceFilePlaybackUiState(
    val title: UiText,
    val deviceId: String,
    val fileName: String,
    val isLoading: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isPlaying: Boolean = false,
    val isResumingPlayback: Boolean = false,
    val shouldResumeOnStart: Boolean = false,
    val isUpdatingPlaybackState: Boolean = false,
    val isAwaitingSeekFrame: Boolean = false,
    val shouldResumeWhenStarted: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
) {
    /** A pause, resume or seek is on its way to the device. */
    val isPlaybackActionRunning: Boolean
        get() = isUpdatingPlaybackState || isResumingPlayback || isAwaitingSeekFrame
}
