package com.pelvivio.look_cam.ui.media.thumbnail

import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.LruCache
import com.pelvivio.look_cam.ui.media.preview.LocalMediaTypes
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thumbnails of local files (a video's first frame, or a scaled image) kept in memory, so each
 * list row decodes its file once. Entries are keyed by path, requested size and the file's
 * length and modification time, so a file that changed on disk is decoded again.
 */
object LocalMediaThumbnailCache {
    // A quarter of the heap the app may use, at most 32 MiB, counted in bytes.
    private val maxBytes = (Runtime.getRuntime().maxMemory() / 4).coerceAtMost(32L * 1024 * 1024).toInt()

    private val cache = object : LruCache<String, Bitmap>(maxBytes) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** The kept thumbnail, or null; never touches the decoder, so it is safe during composition. */
    fun getCached(path: String, width: Int, height: Int): Bitmap? {
        val key = keyFor(path, width, height) ?: return null
        return cache.get(key)
    }

    /** [load] on the IO dispatcher. */
    suspend fun getOrDecode(path: String, width: Int, height: Int): Bitmap? =
        withContext(Dispatchers.IO) { load(path, width, height) }

    /**
     * The kept thumbnail, or decodes it on the calling thread and keeps it. Null when the file is
     * missing, is no video or image, or cannot be decoded.
     */
    fun load(filePath: String, requestWidth: Int, requestHeight: Int): Bitmap? {
        val key = keyFor(filePath, requestWidth, requestHeight) ?: return null
        cache.get(key)?.let { return it }
        val path = filePath.trim()
        val bitmap = runCatching {
            if (LocalMediaTypes.isVideo(path)) {
                decodeVideoFrame(path, requestWidth, requestHeight)
            } else if (LocalMediaTypes.supportsThumbnail(path)) {
                decodeImage(path, requestWidth, requestHeight)
            } else {
                null
            }
        }.getOrNull() ?: return null
        cache.put(key, bitmap)
        return bitmap
    }

    /** Empties the cache when the app goes to the background or memory runs low; halves it otherwise. */
    fun trimMemory(level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            cache.evictAll()
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            cache.trimToSize(cache.maxSize() / 2)
        }
    }

    private fun keyFor(path: String, width: Int, height: Int): String? {
        val trimmed = path.trim()
        if (trimmed.isBlank()) return null
        val file = File(trimmed)
        if (!file.isFile) return null
        return "$trimmed|$width|$height|${file.length()}|${file.lastModified()}"
    }

    private fun decodeVideoFrame(path: String, width: Int, height: Int): Bitmap? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            val frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            return scaleDown(frame, width, height)
        } finally {
            retriever.release()
        }
    }

    private fun decodeImage(path: String, width: Int, height: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // The largest power-of-two step that still leaves the image at least the requested size.
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: return null
        return scaleDown(decoded, width, height)
    }

    // Scales so the bitmap covers the requested box (the rows crop it), never up.
    private fun scaleDown(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        val scale = maxOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        if (scale >= 1f || width <= 0 || height <= 0) return bitmap
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
        if (scaled !== bitmap) bitmap.recycle()
        return scaled
    }
}
