package com.pelvivio.look_cam.ppcs.media.live

/**
 * level and stream go into the open-video command: level picks the picture quality, stream the
 * device's video channel.
 */
data class LivePreviewConfig(
    val virtualDeviceId: String,
    val password: String,
    val level: Int,
    val stream: Int,
)

/**
 * One recording on the device's SD card, played from startPos milliseconds.
 */
data class PlaybackFileConfig(
    val virtualDeviceId: String,
    val password: String,
    val remotePath: String,
    val startPos: Long,
)

/**
 * Receives each decoded picture as planar YUV 4:2:0 (I420); the array is reused for the next
 * frame, so a target that keeps it must copy it.
 */
fun interface YuvRenderTarget {
    fun renderYuv420p(yuv420p: ByteArray, width: Int, height: Int)
}
