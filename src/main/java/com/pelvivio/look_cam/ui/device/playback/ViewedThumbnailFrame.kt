/*
 * Pairs a planar YUV 4:2:0 byte buffer with its frame width and height.
 */
package com.pelvivio.look_cam.ui.device.playback

internal data class ViewedThumbnailFrame(
    val yuv420p: ByteArray,
    val width: Int,
    val height: Int,
)
