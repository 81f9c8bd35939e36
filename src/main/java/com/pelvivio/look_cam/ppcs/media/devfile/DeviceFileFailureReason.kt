package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * Why a device-file operation failed. InvalidDevice is reported before any session is opened
 * (a blank device id); the others come from the session or the command.
 */
enum class DeviceFileFailureReason {
    PasswordError,
    InvalidId,
    Offline,
    ConnectOver,
    CommandFailed,
    Unknown,
    InvalidDevice,
}

/**
 * The message shown for a failure. The offline, password and invalid-device texts are the ones
 * the videos page turns into device-specific messages, so they are shared with live view.
 */
fun DeviceFileFailureReason.toUiMessage(): UiText = UiText.Resource(
    when (this) {
        DeviceFileFailureReason.PasswordError -> R.string.live_view_error_password
        DeviceFileFailureReason.InvalidId,
        DeviceFileFailureReason.InvalidDevice -> R.string.live_view_error_invalid_device
        DeviceFileFailureReason.Offline -> R.string.live_view_error_offline
        DeviceFileFailureReason.ConnectOver -> R.string.device_connect_tip
        DeviceFileFailureReason.CommandFailed -> R.string.live_view_error_command_failed
        DeviceFileFailureReason.Unknown -> R.string.global_operation_failed
    }
)
