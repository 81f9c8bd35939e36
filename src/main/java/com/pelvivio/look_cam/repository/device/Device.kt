package com.pelvivio.look_cam.repository.device

/** A saved camera as the device list shows it. */
data class Device(
    val deviceId: String,
    val alias: String,
    val status: DeviceStatus,
    val password: String? = null,
    val thumbnailPath: String? = null,
    val isFourGDevice: Boolean = false,
    val supportsTimeFlag: Boolean = false,
    val timeStatus: Int = 0,
    val statusUpdatedAtMs: Long = 0L,
    val sortIndex: Int = Int.MAX_VALUE,
)
