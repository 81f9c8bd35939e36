package com.pelvivio.look_cam.repository.device

/** Whether a status result comes from a check just made or from the store's cache. */
enum class DeviceStatusCheckSource {
    FreshCheck,
    Cache,
}
