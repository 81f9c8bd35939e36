package com.pelvivio.look_cam.repository.device

/** What a status check found out about a camera. */
enum class DeviceStatus {
    Online,
    Offline,
    Connecting,
    PasswordError,
    InvalidId,
    Denied,
    ConnectOver,
}
