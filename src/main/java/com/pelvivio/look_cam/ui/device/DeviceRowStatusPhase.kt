package com.pelvivio.look_cam.ui.device

/** What a device row is busy with; every phase but Idle shows the row as connecting. */
enum class DeviceRowStatusPhase {
    Idle,
    Refreshing,
    Reconnecting,
    PreviewChecking,
}
