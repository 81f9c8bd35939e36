package com.pelvivio.look_cam.repository.device

/** A camera that answered a LAN search. */
data class LanSearchDevice(
    val deviceId: String,
    val ipAddress: String = "",
)
