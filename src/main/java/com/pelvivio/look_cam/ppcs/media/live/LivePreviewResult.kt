package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

sealed interface LivePreviewResult<out T> {
    data class Success<T>(val value: T) : LivePreviewResult<T>
    data class Failure(val reason: LivePreviewFailureReason) : LivePreviewResult<Nothing>
}

sealed interface LivePreviewFailureReason {
    data object InvalidDeviceId : LivePreviewFailureReason
    data object InvalidPlaybackSource : LivePreviewFailureReason
    data object PpcsUnavailable : LivePreviewFailureReason
    data object DecoderUnavailable : LivePreviewFailureReason
    data object NotConnected : LivePreviewFailureReason
    data object CommandFailed : LivePreviewFailureReason
    data object PlaybackTimeout : LivePreviewFailureReason

    /** The session could not be opened; state is the session's failing state. */
    data class SessionOpenFailed(val state: PpcsSessionState) : LivePreviewFailureReason

    /** Reading the stream failed with this PPCS error code. */
    data class ConnectionLost(val code: Int) : LivePreviewFailureReason

    /** The device answered the command with this non-zero state. */
    data class DeviceRejected(val state: Int) : LivePreviewFailureReason
}

/**
 * A device status the failure proved, so callers can record it; null when the failure says
 * nothing certain about the device.
 */
enum class LivePreviewObservedStatus {
    Offline,
    PasswordError,
    InvalidId,
    Denied,
    ConnectOver,
}

data class LivePreviewError(
    val reason: LivePreviewFailureReason,
    val observedStatus: LivePreviewObservedStatus?,
)
