/*
 * Turns a planar YUV 4:2:0 frame into an ARGB_8888 Bitmap, shrinking it first when its longer edge
 * exceeds a limit. convert calls prepareFrame, which checks the dimensions and buffer size and,
 * when needed, downscales the Y, U and V planes into a new buffer by nearest neighbour. convert
 * then passes the prepared frame to LuMediaDecoder.convertYUV2RGB to fill a 4-bytes-per-pixel
 * buffer and copies that buffer into the bitmap. Any rejection, thrown error or short conversion
 * result gives null rather than an exception. Scaled dimensions always stay even, so each chroma
 * plane is exactly half the width and half the height.
 */
package com.pelvivio.look_cam.ppcs.media.preview

import android.graphics.Bitmap
import java.nio.ByteBuffer
import kotlin.math.max
import mykj.ppcstool.com.LuMediaDecoder

object Yuv420pBitmapConverter {
    /**
     * This is the default output long edge for convert; prepareFrame caps any larger caller value
     * at MAX_OUTPUT_LONG_EDGE.
     */
    private const val DEFAULT_MAX_LONG_EDGE = 320
    private const val MAX_OUTPUT_LONG_EDGE = 1024
    private const val MAX_SOURCE_LONG_EDGE = 8192
    private const val MAX_SOURCE_PIXELS = 33_554_432L
    private const val MIN_YUV420_DIMENSION = 2
    private const val RGB_BYTES_PER_PIXEL = 4
    private const val YUV420_BYTES_NUMERATOR = 3L
    private const val YUV420_BYTES_DENOMINATOR = 2L

    /**
     * Holds the Y, U and V planes back to back, sized for width and height; when no scaling was
     * needed, this is the caller's own array.
     */
    data class PreparedFrame(
        val yuv420p: ByteArray,
        val width: Int,
        val height: Int,
    )

    fun convert(
        yuv420p: ByteArray,
        width: Int,
        height: Int,
        maxLongEdge: Int = DEFAULT_MAX_LONG_EDGE,
    ): Bitmap? {
        val prepared = prepareFrame(yuv420p, width, height, maxLongEdge) ?: return null
        /**
         * The RGB buffer needs 4 bytes per pixel, so 320x180 needs 230400 bytes; a count outside
         * 1..Int.MAX_VALUE gives null.
         */
        val rgbSize = checkedByteCount(prepared.width, prepared.height, RGB_BYTES_PER_PIXEL) ?: return null
        val rgb = ByteArray(rgbSize)
        /**
         * If the decoder call throws, convert returns null through the non-local return inside
         * getOrElse.
         */
        val converted = runCatching {
            LuMediaDecoder.convertYUV2RGB(prepared.yuv420p, prepared.width, prepared.height, rgb)
        }.getOrElse { return null }
        /**
         * The return value is treated as a count of written bytes: fewer than a full frame, or
         * more than the buffer holds, rejects the result.
         */
        if (converted < rgbSize || converted > rgb.size) return null
        return runCatching {
            Bitmap.createBitmap(prepared.width, prepared.height, Bitmap.Config.ARGB_8888).apply {
                copyPixelsFromBuffer(ByteBuffer.wrap(rgb, 0, rgbSize))
            }
        }.getOrNull()
    }

    /**
     * Returns null for invalid input; otherwise returns the original frame when it already fits,
     * or a downscaled copy.
     */
    internal fun prepareFrame(
        yuv420p: ByteArray,
        width: Int,
        height: Int,
        maxLongEdge: Int,
    ): PreparedFrame? {
        // Odd sizes are rejected because the U and V planes must be exactly half the width and
        // half the height.
        if (width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0) return null
        // A limit below 2 could not yield an even side of at least 2.
        if (maxLongEdge < MIN_YUV420_DIMENSION) return null
        if (width > MAX_SOURCE_LONG_EDGE || height > MAX_SOURCE_LONG_EDGE) return null
        val pixelCount = width.toLong() * height
        if (pixelCount > MAX_SOURCE_PIXELS) return null
        // A frame takes 1.5 bytes per pixel: 1920x1080 has 2073600 Y bytes plus two chroma planes
        // of 518400 bytes, 3110400 in total.
        val expectedSize = pixelCount * YUV420_BYTES_NUMERATOR / YUV420_BYTES_DENOMINATOR
        // Trailing extra bytes are allowed; only the first expectedSize bytes are read.
        if (expectedSize > Int.MAX_VALUE.toLong() || yuv420p.size < expectedSize.toInt()) return null

        val effectiveMaxLongEdge = maxLongEdge.coerceAtMost(MAX_OUTPUT_LONG_EDGE)
        val sourceLongEdge = max(width, height)
        // A frame already within the limit passes through unscaled and shares the input array.
        if (sourceLongEdge <= effectiveMaxLongEdge) {
            return PreparedFrame(yuv420p = yuv420p, width = width, height = height)
        }

        // In this branch the source edge is longer than the limit, so the target is the limit
        // floored to even; for example, 321 becomes 320.
        val targetLongEdge = effectiveMaxLongEdge.coerceAtMost(sourceLongEdge).toEvenFloor()
        if (targetLongEdge < MIN_YUV420_DIMENSION) return null
        // Each side scales by targetLongEdge/sourceLongEdge, so 1920x1080 with a target of 320
        // gives 320x180.
        val scaledWidth = scaledEvenDimension(width, sourceLongEdge, targetLongEdge)
        val scaledHeight = scaledEvenDimension(height, sourceLongEdge, targetLongEdge)
        val scaledSize = checkedYuv420ByteCount(scaledWidth, scaledHeight) ?: return null
        val scaled = ByteArray(scaledSize)

        val srcYOffset = 0
        val dstYOffset = 0
        scalePlaneNearest(
            source = yuv420p,
            sourceOffset = srcYOffset,
            sourceWidth = width,
            sourceHeight = height,
            target = scaled,
            targetOffset = dstYOffset,
            targetWidth = scaledWidth,
            targetHeight = scaledHeight,
        )

        // U and V planes follow the Y plane, each at half width and half height.
        val srcUOffset = width * height
        val srcVOffset = srcUOffset + (width / 2) * (height / 2)
        val dstUOffset = scaledWidth * scaledHeight
        val dstVOffset = dstUOffset + (scaledWidth / 2) * (scaledHeight / 2)
        scalePlaneNearest(
            source = yuv420p,
            sourceOffset = srcUOffset,
            sourceWidth = width / 2,
            sourceHeight = height / 2,
            target = scaled,
            targetOffset = dstUOffset,
            targetWidth = scaledWidth / 2,
            targetHeight = scaledHeight / 2,
        )
        scalePlaneNearest(
            source = yuv420p,
            sourceOffset = srcVOffset,
            sourceWidth = width / 2,
            sourceHeight = height / 2,
            target = scaled,
            targetOffset = dstVOffset,
            targetWidth = scaledWidth / 2,
            targetHeight = scaledHeight / 2,
        )
        return PreparedFrame(yuv420p = scaled, width = scaledWidth, height = scaledHeight)
    }

    /**
     * Uses integer division, raises the result to at least 2 and floors it to even: 330*320/1920
     * gives 55, which becomes 54.
     */
    private fun scaledEvenDimension(
        sourceDimension: Int,
        sourceLongEdge: Int,
        targetLongEdge: Int,
    ): Int {
        val scaled = (
            sourceDimension.toLong() * targetLongEdge / sourceLongEdge
            ).toInt().coerceAtLeast(MIN_YUV420_DIMENSION)
        return scaled.toEvenFloor()
    }

    /**
     * Each target pixel copies the source pixel at the proportionally floored row and column, with
     * no filtering between pixels.
     */
    private fun scalePlaneNearest(
        source: ByteArray,
        sourceOffset: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        target: ByteArray,
        targetOffset: Int,
        targetWidth: Int,
        targetHeight: Int,
    ) {
        for (targetY in 0 until targetHeight) {
            // For example, scaling 1080 rows to 180 maps targetY 1 to source row 6.
            val sourceY = targetY * sourceHeight / targetHeight
            val sourceRowOffset = sourceOffset + sourceY * sourceWidth
            val targetRowOffset = targetOffset + targetY * targetWidth
            for (targetX in 0 until targetWidth) {
                val sourceX = targetX * sourceWidth / targetWidth
                target[targetRowOffset + targetX] = source[sourceRowOffset + sourceX]
            }
        }
    }

    private fun checkedYuv420ByteCount(width: Int, height: Int): Int? =
        (width.toLong() * height * YUV420_BYTES_NUMERATOR / YUV420_BYTES_DENOMINATOR)
            .takeIf { it in 1L..Int.MAX_VALUE.toLong() }
            ?.toInt()

    private fun checkedByteCount(
        width: Int,
        height: Int,
        bytesPerPixel: Int,
    ): Int? =
        (width.toLong() * height * bytesPerPixel)
            .takeIf { it in 1L..Int.MAX_VALUE.toLong() }
            ?.toInt()

    /**
     * Clears the lowest bit, rounding down to even: 7 becomes 6 and 6 stays 6.
     */
    private fun Int.toEvenFloor(): Int = this and 1.inv()
}
