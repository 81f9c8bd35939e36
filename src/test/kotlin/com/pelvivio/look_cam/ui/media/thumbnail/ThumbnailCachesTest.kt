/*
 * Robolectric tests of two thumbnail caches. LocalMediaThumbnailCache is looked up by file path
 * and requested size, and stops returning a cached bitmap once the file's modification time
 * changes. ViewedMediaThumbnailStore writes frames and viewed marks under a cache directory, so a
 * new store instance finds them.
 */
package com.pelvivio.look_cam.ui.media.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.ui.cloud.player.CloudViewedThumbnailFrame
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The list thumbnails: decoded once into memory, and viewed thumbnails kept on disk. */
@RunWith(RobolectricTestRunner::class)
class ThumbnailCachesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * A solid-colour 64x48 bitmap, larger than the 32x24 size the test asks for.
     */
    private fun bitmap(color: Int) = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun localThumbnailIsDecodedOnceUntilTheFileChanges() {
        // parentFile?.mkdirs() creates the Photo directory under the cache root before the JPEG is
        // written.
        val file = File(CacheRootPath.get(context), "Photo/CAM-1-1000.jpg").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap(Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, it) }

        // Before any decode nothing is cached for this path and size.
        assertNull(LocalMediaThumbnailCache.getCached(file.path, 32, 24))
        val first = runBlocking { LocalMediaThumbnailCache.getOrDecode(file.path, 32, 24) }
        assertNotNull(first)
        assertSame(first, LocalMediaThumbnailCache.getCached(file.path, 32, 24))
        // load returns the cached instance without decoding again.
        assertSame(first, LocalMediaThumbnailCache.load(file.path, 32, 24))

        file.setLastModified(file.lastModified() + 5_000)
        // A modification time 5000 ms later makes the cached entry stale, so getCached returns
        // null and load decodes a new bitmap.
        assertNull(LocalMediaThumbnailCache.getCached(file.path, 32, 24))
        assertNotSame(first, LocalMediaThumbnailCache.load(file.path, 32, 24))
        // A missing file gives null rather than an error.
        assertNull(LocalMediaThumbnailCache.load(File(file.parentFile, "missing.jpg").path, 32, 24))
    }

    @Test
    fun keptViewedThumbnailIsFoundByANewStore() = runBlocking {
        val key = ViewedMediaThumbnailKey.sd("CAM-1", "/sd/rec.mp4", 100L, 5L)
        val store = ViewedMediaThumbnailStore(context.cacheDir, NoLogger)
        assertNull(store.resolveForUi(key))

        // A frame captured while the video played (8x8 YUV 420p, mid grey).
        val frame = CloudViewedThumbnailFrame(yuv420p = ByteArray(8 * 8 * 3 / 2) { 0x80.toByte() }, width = 8, height = 8)
        assertEquals(true, store.saveThumbnailFrame(key, frame))
        assertEquals(true, store.markViewed(key))

        // A second store over the same cacheDir must find the file and the viewed mark, so both
        // are kept on disk.
        val reopened = ViewedMediaThumbnailStore(context.cacheDir, NoLogger)
        assertEquals(reopened.thumbnailFile(key)?.absolutePath, reopened.resolveForUi(key))
        assertNotNull(reopened.resolveForUi(key))
        assertEquals(true, reopened.isViewed(key))
    }

    private object NoLogger : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }
}
