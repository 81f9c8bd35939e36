/*
 * Keeps two kinds of file under one cache subdirectory, both named by a digest of the media key: a
 * one-byte marker showing the key was viewed, and a JPEG thumbnail whose long edge is at most 320
 * pixels. Writes go through withKeyLock, which runs them on the IO dispatcher via the
 * single-flight helper for that key. They are then serialized by one mutex, checked twice, written
 * atomically, trimmed and announced through generation. Reads take no lock and refresh the file's
 * modified time, which is the recency order trimming uses.
 */
package com.pelvivio.look_cam.ui.media.thumbnail

import android.graphics.Bitmap
import android.util.AtomicFile
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.preview.Yuv420pBitmapConverter
import com.pelvivio.look_cam.ui.cloud.player.CloudViewedThumbnailFrame
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Disk-backed cache for viewed-media markers and bounded thumbnails.
 *
 * Entries are stored under a digest of the media key rather than the key itself.
 */
class ViewedMediaThumbnailStore(
    cacheDir: File,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
    private val maxEntryCount: Int = DEFAULT_MAX_ENTRY_COUNT,
) {
    private val rootDir = File(cacheDir, DIRECTORY_NAME)
    private val singleFlight = ViewedMediaThumbnailSingleFlight()
    private val mutationMutex = Mutex()
    /**
     * Holds the running count that publishChange raises; the flow only mirrors its latest value.
     */
    private val generationCounter = AtomicLong(0)
    private val mutableGeneration = MutableStateFlow(0L)

    /** Incremented each time an entry is written to the cache. */
    val generation: StateFlow<Long> = mutableGeneration.asStateFlow()

    /**
     * A missing or zero-length file counts as absent, so callers never get an empty JPEG. Touching
     * the modified time marks the entry as recently used, which pushes it later in trimIfNeeded's
     * eviction order.
     */
    fun thumbnailFile(key: String): File? {
        if (key.isBlank()) return null
        val file = thumbnailFileUnchecked(key)
        if (!file.isFile || file.length() <= 0L) return null
        file.setLastModified(System.currentTimeMillis())
        return file
    }

    /**
     * The kept thumbnail's path for a list row, or null; [localPath] is the row's viewed-thumbnail
     * key (the callers' name for it).
     */
    fun resolveForUi(localPath: String): String? = thumbnailFile(localPath)?.absolutePath

    /**
     * Only the marker's existence matters, not its contents. A hit refreshes its modified time
     * just as thumbnailFile does.
     */
    fun isViewed(key: String): Boolean {
        if (key.isBlank()) return false
        val marker = markerFileUnchecked(key)
        if (!marker.isFile) return false
        marker.setLastModified(System.currentTimeMillis())
        return true
    }

    /**
     * Returns true at once when the marker already exists. It returns false only when the write,
     * trim or publish threw, and that failure is logged.
     */
    suspend fun markViewed(key: String): Boolean = withKeyLock(key) {
        val marker = markerFileUnchecked(key)
        if (marker.isFile) return@withKeyLock true

        mutationMutex.withLock {
            // Checked again under the mutex because another coroutine may have written the marker
            // since the first check.
            if (marker.isFile) return@withLock true
            runCatching {
                rootDir.mkdirs()
                writeAtomically(marker) { output -> output.write(MARKER_BYTES) }
                // Runs after the write so the new file is counted. Its fresh modified time
                // normally places it last in eviction order.
                trimIfNeeded()
                publishChange()
            }.onFailure { throwable ->
                logger.w(TAG, "thumbnail.marker.failed key=${ViewedMediaThumbnailKey.digest(key)}", throwable)
            }.isSuccess
        }
    }

    suspend fun saveBitmap(
        key: String,
        bitmap: Bitmap,
    ): Boolean = withKeyLock(key) {
        val target = thumbnailFileUnchecked(key)
        // A non-empty JPEG means the key is already saved, so the bitmap is not encoded again.
        if (target.isFile && target.length() > 0L) return@withKeyLock true

        mutationMutex.withLock {
            if (target.isFile && target.length() > 0L) return@withLock true
            runCatching {
                rootDir.mkdirs()
                val cacheBitmap = scaledForCache(bitmap)
                try {
                    writeAtomically(target) { output ->
                        val compressed = cacheBitmap.compress(
                            Bitmap.CompressFormat.JPEG,
                            JPEG_QUALITY,
                            output,
                        )
                        // compress returning false is turned into an exception so writeAtomically
                        // discards the partial file and the call returns false.
                        if (!compressed) error("Bitmap compression failed")
                    }
                } finally {
                    // Only the scaled copy made here is recycled; the caller still owns the bitmap
                    // it passed in.
                    if (cacheBitmap !== bitmap) cacheBitmap.recycle()
                }
                trimIfNeeded()
                publishChange()
            }.onFailure { throwable ->
                logger.w(TAG, "thumbnail.write.failed key=${ViewedMediaThumbnailKey.digest(key)}", throwable)
            }.isSuccess
        }
    }

    /**
     * Keeps a decoded cloud-playback frame (YUV 420p) as the key's thumbnail; false when it could
     * not be converted or written.
     */
    internal suspend fun saveThumbnailFrame(
        thumbnailKey: String,
        frame: CloudViewedThumbnailFrame,
    ): Boolean {
        // A converter exception or a null result both return false without touching the cache.
        val bitmap = withContext(ioDispatcher) {
            runCatching { Yuv420pBitmapConverter.convert(frame.yuv420p, frame.width, frame.height) }.getOrNull()
        } ?: return false
        return try {
            saveBitmap(thumbnailKey, bitmap)
        } finally {
            // The converted bitmap belongs to this method and is released whatever saveBitmap
            // returns.
            bitmap.recycle()
        }
    }

    /**
     * Takes a frame that could not be kept as the key's thumbnail: the media still counts as viewed
     * (its marker is written), so the lists show it as played although no picture is kept.
     */
    internal suspend fun consumePtsProbeFromFrame(
        thumbnailKey: String,
        frame: CloudViewedThumbnailFrame,
    ): Boolean {
        logger.i(TAG, "thumbnail.frame.unsaved key=${ViewedMediaThumbnailKey.digest(thumbnailKey)} size=${frame.width}x${frame.height}")
        return markViewed(thumbnailKey)
    }

    private suspend fun <T> withKeyLock(
        key: String,
        block: suspend () -> T,
    ): T {
        // Blank keys throw here, outside the runCatching blocks, whereas thumbnailFile and
        // isViewed just return null or false.
        require(key.isNotBlank()) { "thumbnail key must not be blank" }
        return withContext(ioDispatcher) {
            singleFlight.run(key, block)
        }
    }

    /**
     * A 1280x640 bitmap gives scale 0.25 and becomes 320x160. The minimum of 1 keeps a thin image
     * valid: for 4000x5 the height would otherwise round down to 0.
     */
    private fun scaledForCache(bitmap: Bitmap): Bitmap {
        val largest = maxOf(bitmap.width, bitmap.height)
        if (largest <= MAX_LONG_EDGE) return bitmap
        val scale = MAX_LONG_EDGE.toFloat() / largest
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    private fun writeAtomically(
        target: File,
        write: (FileOutputStream) -> Unit,
    ) {
        val atomicFile = AtomicFile(target)
        val output = atomicFile.startWrite()
        try {
            write(output)
            // Flushes the bytes to storage before finishWrite commits the file in place of the
            // target.
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (throwable: Throwable) {
            // Drops the partial write and rethrows so the caller's runCatching logs the failure
            // and reports false.
            atomicFile.failWrite(output)
            throw throwable
        }
    }

    private fun trimIfNeeded() {
        // Markers and thumbnails share both limits, each file counting as one entry.
        val files = rootDir.listFiles().orEmpty().filter { it.isFile }
        var totalBytes = files.sumOf { it.length() }
        var remaining = files.size
        if (remaining <= maxEntryCount && totalBytes <= maxBytes) return

        // Evict least recently touched entries first.
        for (file in files.sortedBy { it.lastModified() }) {
            // Stops as soon as both limits hold. For example, 513 files under a 512 limit lose
            // only the oldest file.
            if (remaining <= maxEntryCount && totalBytes <= maxBytes) return
            val length = file.length()
            // A file that fails to delete leaves the counters unchanged, and the loop moves on to
            // the next oldest.
            if (file.delete()) {
                remaining -= 1
                totalBytes -= length
            }
        }
    }

    /**
     * Uses the same digest as markerFileUnchecked, so a key's thumbnail and marker differ only by
     * extension.
     */
    private fun thumbnailFileUnchecked(key: String): File =
        File(rootDir, "${ViewedMediaThumbnailKey.digest(key)}.$JPEG_EXTENSION")

    private fun markerFileUnchecked(key: String): File =
        File(rootDir, "${ViewedMediaThumbnailKey.digest(key)}.$MARKER_EXTENSION")

    /**
     * Called only after a successful write, while the mutation mutex is held.
     */
    private fun publishChange() {
        mutableGeneration.value = generationCounter.incrementAndGet()
    }

    private companion object {
        const val TAG = "ViewedMediaThumbnail"
        const val DIRECTORY_NAME = "viewed_media_thumbnails"
        const val DEFAULT_MAX_BYTES = 64L * 1024L * 1024L
        const val DEFAULT_MAX_ENTRY_COUNT = 512
        const val MAX_LONG_EDGE = 320
        const val JPEG_QUALITY = 80
        const val JPEG_EXTENSION = "jpg"
        const val MARKER_EXTENSION = "viewed"

        /**
         * The byte value is never read back; isViewed checks only that the file exists.
         */
        val MARKER_BYTES = byteArrayOf(1)
    }
}
