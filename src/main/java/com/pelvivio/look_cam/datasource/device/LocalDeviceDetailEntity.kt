package com.pelvivio.look_cam.datasource.device

/** Everything stored about one saved camera. */
data class LocalDeviceDetailEntity(
    val deviceId: String,
    val alias: String,
    val password: String,
    val deviceType: String,
    val imei: String,
    val iccid: String,
    val expectedFourG: Boolean,
    val networkTypeResolved: Boolean,
    val supportsTimeFlag: Boolean,
    val timeStatus: Int,
    val isOnline: Boolean,
    val defaultPasswordPromptSuppressed: Boolean,
    val hdMode: Boolean,
    val stream: Int,
)
