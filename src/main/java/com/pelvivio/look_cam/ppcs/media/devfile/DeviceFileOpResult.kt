/*
 * Translates session-open failure reasons and command failure reasons into the single
 * DeviceFileFailureReason that device-file operations report.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

/**
 * Maps each value one-to-one by name, and the when has no else, so a new open-failure reason must
 * be given a target here.
 */
internal fun DeviceFileSessionOpenFailureReason.toDeviceFileFailureReason(): DeviceFileFailureReason {
    return when (this) {
        DeviceFileSessionOpenFailureReason.PasswordError -> DeviceFileFailureReason.PasswordError
        DeviceFileSessionOpenFailureReason.InvalidId -> DeviceFileFailureReason.InvalidId
        DeviceFileSessionOpenFailureReason.Offline -> DeviceFileFailureReason.Offline
        DeviceFileSessionOpenFailureReason.ConnectOver -> DeviceFileFailureReason.ConnectOver
        DeviceFileSessionOpenFailureReason.CommandFailed -> DeviceFileFailureReason.CommandFailed
        DeviceFileSessionOpenFailureReason.Unknown -> DeviceFileFailureReason.Unknown
    }
}

/**
 * All three command reasons collapse into CommandFailed, so callers cannot tell a timeout from a
 * decode failure from this value; only the warnings logged by the command wrappers keep that
 * distinction.
 */
internal fun DevFileCommandFailureReason.toDeviceFileFailureReason(): DeviceFileFailureReason = when (this) {
    DevFileCommandFailureReason.NotConnected,
    DevFileCommandFailureReason.Timeout,
    DevFileCommandFailureReason.DecodeFailed,
    -> DeviceFileFailureReason.CommandFailed
}
