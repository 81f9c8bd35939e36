/*
 * Tests `CachedMediaRepository` wrapped around `LocalMediaRepository`, which reads video and photo
 * files under `CacheRootPath`. The test writes files with chosen modification times and then reads
 * the lists back. It checks that lists are sorted newest first and that `.temp` files are left
 * out. It also checks that a file added on disk stays hidden until `refreshLocalVideos`, while a
 * delete made through the repository shows up at once and invalidation forces the next load to
 * read the disk.
 */
package com.pelvivio.look_cam.repository.media

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.media.LocalMediaDataSource
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The media folders as ServiceLocator wires them: cached lists, refreshes and deletes. */
@RunWith(RobolectricTestRunner::class)
class MediaRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The second `loadLocalVideos` below is expected to return the earlier list, so the test
     * relies on `Default` keeping lists cached for at least the length of the test.
     */
    private val repository = CachedMediaRepository(
        delegate = LocalMediaRepository(localDataSource = LocalMediaDataSource(context, NoLogger)),
        cachePolicy = RepositoryCachePolicy.Default,
    )

    /**
     * Creates missing folders, writes the relative path as content, then sets the modification
     * time. The time must be set after writing, because writing updates it. Returns the `File` so
     * a test can delete it later.
     */
    private fun write(relative: String, modified: Long) =
        File(CacheRootPath.get(context), relative).apply {
            parentFile?.mkdirs()
            writeText(relative)
            setLastModified(modified)
        }

    /**
     * Casts to Success, so a failed load throws and fails the test.
     */
    private fun names(result: AppResult<List<LocalMediaFile>>) =
        (result as AppResult.Success).data.map { it.name }

    @Test
    fun listsAreCachedUntilRefreshedOrChangedThroughTheRepository() = runBlocking {
        write("Video/CAM-1-record-1000.mov", 1_000_000)
        // This is the newest file, yet it is absent from the expected list: names ending in
        // `.temp` are not listed.
        write("Video/CAM-1-clip.mp4.temp", 3_000_000)
        assertEquals(listOf("CAM-1-record-1000.mov"), names(repository.loadLocalVideos()))

        val download = write("Video/CAM-2-clip.mp4", 2_000_000)
        // The clip was written straight to disk, so the cached list does not include it yet.
        assertEquals(listOf("CAM-1-record-1000.mov"), names(repository.loadLocalVideos()))
        // A refresh rereads the disk, and the list is sorted by modification time, newest first: 2
        // 000 000 comes before 1 000 000.
        assertEquals(listOf("CAM-2-clip.mp4", "CAM-1-record-1000.mov"), names(repository.refreshLocalVideos()))

        // Deleting through the repository also updates its cached list, so the next plain load no
        // longer shows the clip, with no refresh needed.
        assertEquals(AppResult.Success(Unit), repository.deleteLocalMedia(download.path))
        assertFalse(download.exists())
        assertEquals(listOf("CAM-1-record-1000.mov"), names(repository.loadLocalVideos()))

        write("Photo/CAM-1-2000.jpg", 2_000_000)
        repository.invalidateLocalMediaCache()
        // After invalidation, the photo list is read from disk and includes the photo just
        // written.
        assertEquals(listOf("CAM-1-2000.jpg"), names(repository.loadLocalPhotos()))
    }

    private object NoLogger : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }
}
