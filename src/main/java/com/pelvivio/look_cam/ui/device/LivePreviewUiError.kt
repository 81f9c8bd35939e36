/*
 * Turns live preview and playback failures into what the screens show. A failure's reason becomes
 * a string resource, and several reasons share one text. The observed status the failure carries
 * becomes a device status the list can display. A preview result becomes the app's own result
 * type, which keeps only the message.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewError
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewFailureReason
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewObservedStatus
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.repository.device.DeviceStatus

/**
 * A live preview or playback failure as the screens show it: the message, and the device status
 * the failure proved (null when it proved none).
 */
internal data class LivePreviewUiError(
    val message: UiText,
    val observedStatus: DeviceStatus?,
)

/**
 * The message comes only from the reason. The status maps one to one, so the failure's observed
 * status decides the row status it reports.
 */
internal fun LivePreviewError.toUiError(): LivePreviewUiError = LivePreviewUiError(
    message = reason.toUiText(),
    observedStatus = when (observedStatus) {
        LivePreviewObservedStatus.Offline -> DeviceStatus.Offline
        LivePreviewObservedStatus.PasswordError -> DeviceStatus.PasswordError
        LivePreviewObservedStatus.InvalidId -> DeviceStatus.InvalidId
        LivePreviewObservedStatus.Denied -> DeviceStatus.Denied
        LivePreviewObservedStatus.ConnectOver -> DeviceStatus.ConnectOver
        /**
         * No observed status means the failure proved nothing about the device, so no status is
         * reported.
         */
        null -> null
    },
)

/**
 * A failure keeps only its reason's text; any observed status is dropped here, so callers needing
 * it use toUiError instead.
 */
internal fun <T> LivePreviewResult<T>.toAppResult(): AppResult<T> = when (this) {
    is LivePreviewResult.Success -> AppResult.Success(value)
    is LivePreviewResult.Failure -> AppResult.Error(message = reason.toUiText())
}

internal fun LivePreviewFailureReason.toUiText(): UiText = UiText.Resource(
    when (this) {
        LivePreviewFailureReason.InvalidDeviceId -> R.string.live_view_error_invalid_device
        LivePreviewFailureReason.PpcsUnavailable -> R.string.live_view_error_ppcs_unavailable
        LivePreviewFailureReason.DecoderUnavailable -> R.string.live_view_error_decoder_unavailable
        LivePreviewFailureReason.PlaybackTimeout -> R.string.live_view_error_timeout
        // Both a session that never connected and one that dropped read as the device being
        // offline.
        LivePreviewFailureReason.NotConnected,
        is LivePreviewFailureReason.ConnectionLost -> R.string.live_view_error_offline
        LivePreviewFailureReason.InvalidPlaybackSource,
        LivePreviewFailureReason.CommandFailed,
        is LivePreviewFailureReason.DeviceRejected -> R.string.live_view_error_command_failed
        is LivePreviewFailureReason.SessionOpenFailed -> when (state) {
            // Only a session refused for its password or its id gets a specific text. Any other
            // session state, e.g. a timeout-like state, falls to the offline text.
            PpcsSessionState.PasswordError -> R.string.live_view_error_password
            PpcsSessionState.InvalidId -> R.string.live_view_error_invalid_device
            else -> R.string.live_view_error_offline
        }
    },
)

/** True when the failure was a wrong device password, which the user can fix by typing another. */
internal fun LivePreviewFailureReason.isPasswordError(): Boolean =
    this is LivePreviewFailureReason.SessionOpenFailed && state == PpcsSessionState.PasswordError
