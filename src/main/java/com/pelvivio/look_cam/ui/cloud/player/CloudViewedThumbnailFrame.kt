/*
 * Holds one raw YUV420p frame and its pixel dimensions for thumbnail conversion.
 */
package com.pelvivio.look_cam.ui.cloud.player

internal data class CloudViewedThumbnailFrame(
    val yuv420p: ByteArray,
    val width: Int,
    val height: Int
)
