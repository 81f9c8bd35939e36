package com.pelvivio.look_cam.datasource.device

/** A saved camera as the device list reads it from local storage. */
data class LocalDeviceEntity(
    val deviceId: String,
    val alias: String,
    val password: String,
    val sortIndex: Int,
    val isOnline: Boolean,
    val isFourGDevice: Boolean,
    val supportsTimeFlag: Boolean,
    val timeStatus: Int,
    /** The last preview's thumbnail, null until one was saved. */
    val thumbnailPath: String?,
)
