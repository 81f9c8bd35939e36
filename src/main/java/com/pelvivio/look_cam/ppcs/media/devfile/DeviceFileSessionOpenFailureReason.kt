/*
 * Lists why opening a device-file session can fail; each value maps one-to-one onto
 * DeviceFileFailureReason.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

internal enum class DeviceFileSessionOpenFailureReason {
    PasswordError,
    InvalidId,
    Offline,
    ConnectOver,
    CommandFailed,
    Unknown,
}
