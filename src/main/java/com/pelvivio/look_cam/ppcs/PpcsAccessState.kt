package com.pelvivio.look_cam.ppcs

/** The settled outcome of an access check, as the device list shows it. */
enum class PpcsAccessState {
    Ready,
    Offline,
    PasswordError,
    InvalidId,
    Denied,
    ConnectOver,
    UnknownError,
}
