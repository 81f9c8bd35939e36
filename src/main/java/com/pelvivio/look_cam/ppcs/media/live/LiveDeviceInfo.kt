package com.pelvivio.look_cam.ppcs.media.live

/** What the live controls need to know about the device. */
data class LiveDeviceInfo(
    val supportsLed: Boolean,
    val ledEnabled: Boolean,
    val supportsLight: Boolean,
    val lightEnabled: Boolean,
    val isLockDevice: Boolean,
)

/** The picture settings the device reports, each 0..100. */
data class LiveDeviceVideoInfo(
    val brightness: Int,
    val saturation: Int,
)

/** One picture quality the device offers; level and stream go into the open-video command. */
data class LiveStreamOption(
    val level: Int,
    val stream: Int,
    val title: String,
)
