/*
 * Exercises the Photos tab on real files under CacheRootPath. Photo and Video folders separate the
 * kinds, and each file name begins with the camera's ID. Two tests drive PhotosViewModel directly
 * and poll uiState while advancing the main looper. The third launches MainActivity, taps through
 * the tab to save two photos, and reads them back from MediaStore. The delete test also follows a
 * deletion through the preview session store and a preview view model backed by a
 * SavedStateHandle.
 */
package com.pelvivio.look_cam.ui.photos

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.media.LocalMediaDataSource
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import com.pelvivio.look_cam.repository.device.FakeDeviceRepository
import com.pelvivio.look_cam.repository.media.CachedMediaRepository
import com.pelvivio.look_cam.repository.media.LocalMediaRepository
import com.pelvivio.look_cam.ui.media.preview.InMemoryMediaPreviewSessionStore
import com.pelvivio.look_cam.ui.media.preview.LocalMediaPreviewViewModel
import com.pelvivio.look_cam.ui.media.preview.MediaPreviewSession
import com.pelvivio.look_cam.ui.media.preview.PreviewMediaKind
import com.pelvivio.look_cam.ui.refresh.InMemoryRefreshInvalidationStore
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The Photos tab over files written where live view and the downloads put them, with the view
 * models built as the route entries build them.
 */
@RunWith(RobolectricTestRunner::class)
class PhotosTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Reads go through CachedMediaRepository, so a file written after a scan only shows once its
     * camera is marked dirty in the invalidation store.
     */
    private val mediaRepository = CachedMediaRepository(
        delegate = LocalMediaRepository(localDataSource = LocalMediaDataSource(context, NoLogger)),
        cachePolicy = RepositoryCachePolicy.Default,
    )
    /**
     * The test keeps this store so it can mark a camera dirty, which the view model sees on its
     * next onStart.
     */
    private val invalidations = InMemoryRefreshInvalidationStore()
    /**
     * JUnit makes a new test instance for each test, so each test also gets its own ViewModelStore
     * and view model.
     */
    private val viewModel = ViewModelProvider.create(
        ViewModelStore(),
        PhotosViewModel.Factory(
            mediaRepository = mediaRepository,
            deviceRepository = FakeDeviceRepository(),
            localMediaRefreshInvalidationStore = invalidations,
        ),
    )[PhotosViewModel::class]

    // FakeDeviceRepository knows TK-0001-ABCD "Front Door" and TK-0002-EFGH "Backyard".
    private fun write(relative: String, modifiedSeconds: Long) =
        File(CacheRootPath.get(context), relative).apply {
            // Creates the Photo or Video folder on first use. setLastModified takes milliseconds,
            // so 3000 seconds becomes 3,000,000 ms, and this time sets the list's newest-first
            // order.
            parentFile?.mkdirs()
            writeText(relative)
            setLastModified(modifiedSeconds * 1000)
        }

    private fun names() = viewModel.uiState.value.items.map { it.name }

    // The view model works on the main looper and the repository on IO: run both until it holds.
    private fun awaitState(condition: (PhotosUiState) -> Boolean) {
        // Each pass advances the looper by 50 ms and sleeps 10 ms of real time. After 5 seconds it
        // fails with the last state seen.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition(viewModel.uiState.value)) {
            check(System.currentTimeMillis() < deadline) { "state never matched: ${viewModel.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @Test
    fun mediaIsListedByCameraAndKindNewestFirst() {
        write("Photo/TK-0001-ABCD-1000.jpg", 1000)
        write("Photo/TK-0002-EFGH-2000.jpg", 2000)
        write("Photo/TK-0001-ABCD-3000.jpg", 3000)
        write("Video/TK-0001-ABCD-record-4000.mov", 4000)
        write("Video/TK-0002-EFGH-clip.mp4", 5000)
        // Six files are written. Photo mode is expected to list only the three jpg files, and the
        // .temp file is left out of the video lists below.
        write("Video/TK-0002-EFGH-big.mp4.temp", 6000)

        viewModel.onStart()
        awaitState { it.items.size == 3 && it.deviceOptions.isNotEmpty() }
        // The order follows modified time: 3000, then 2000, then 1000.
        assertEquals(listOf("TK-0001-ABCD-3000.jpg", "TK-0002-EFGH-2000.jpg", "TK-0001-ABCD-1000.jpg"), names())

        // Filtering by camera keeps the newest-first order and takes the label from
        // FakeDeviceRepository's name for that camera.
        viewModel.selectDevice("TK-0001-ABCD")
        assertEquals(listOf("TK-0001-ABCD-3000.jpg", "TK-0001-ABCD-1000.jpg"), names())
        assertEquals(UiText.Dynamic("Front Door"), viewModel.uiState.value.selectedDeviceLabel)

        // The camera filter still applies in video mode, so only TK-0001-ABCD's .mov file is
        // listed, and it is marked as a video.
        viewModel.selectMode(PhotosMode.Video)
        assertEquals(listOf("TK-0001-ABCD-record-4000.mov"), names())
        assertTrue(viewModel.uiState.value.items.single().isVideo)

        // Live view's "videos" link: every camera's videos.
        viewModel.openVideoMode(null)
        // clip.mp4 at 5000 comes before record-4000.mov at 4000. big.mp4.temp, although newest at
        // 6000, is not listed.
        assertEquals(listOf("TK-0002-EFGH-clip.mp4", "TK-0001-ABCD-record-4000.mov"), names())

        // A download finished elsewhere: the next start scans again instead of using the cache.
        write("Video/TK-0001-ABCD-sd.mp4", 7000)
        // After the mark, the rescan adds sd.mp4 at 7000, which leads the three videos of all
        // cameras.
        invalidations.markDirty("TK-0001-ABCD", PageRefreshReason.MutationSucceeded)
        viewModel.onStart()
        awaitState { it.items.size == 3 }
        assertEquals("TK-0001-ABCD-sd.mp4", names().first())
    }

    @Test
    fun deleteRemovesTheFileAndTheEntryAlsoFromThePreview() = runBlocking {
        // In photo mode the list holds the two jpg files, newer first, so items.first() below is
        // the 2000 file.
        val older = write("Photo/TK-0001-ABCD-1000.jpg", 1000)
        val newer = write("Photo/TK-0001-ABCD-2000.jpg", 2000)
        val newest = write("Video/TK-0001-ABCD-record-3000.mov", 3000)
        viewModel.onStart()
        awaitState { it.items.size == 2 }

        // Selected in edit mode, then deleted.
        viewModel.startSelection(viewModel.uiState.value.items.first())
        // startSelection enters edit mode with that one item selected.
        assertEquals(listOf(newer.path), viewModel.selectedMediaPaths())
        viewModel.deleteSelected()
        // After the delete, the state is polled until the entry is gone and edit mode has ended.
        awaitState { it.items.size == 1 && !it.isEditMode }
        assertFalse(newer.exists())
        assertEquals(listOf(older.name), names())
        // The success toast is the next event after the delete, and withTimeout bounds the wait at
        // 5 seconds.
        assertEquals(UiEvent.Toast(UiText.Resource(com.pelvivio.look_cam.R.string.media_delete_success)), withTimeout(5_000) { viewModel.uiEvent.first() })

        // The preview opens over the video list; its session is kept in the entry's handle.
        viewModel.selectMode(PhotosMode.Video)
        val store = InMemoryMediaPreviewSessionStore()
        // The session is built from the video list, which holds only the 3000 .mov file.
        store.open(MediaPreviewSession.fromPhotos(items = viewModel.uiState.value.items, sourceLabel = "All devices"))
        val handle = SavedStateHandle()
        val preview = LocalMediaPreviewViewModel(handle, store.currentSession())
        assertEquals(PreviewMediaKind.Video, preview.uiState.value.session?.items?.single()?.kind)

        // What the preview's delete does: repository, its own list, the store, then the list page.
        assertEquals(AppResult.Success(Unit), mediaRepository.deleteLocalMedia(newest.path))
        // Each holder drops the path itself: the preview's state, the store's session, and the
        // page's list through applyDeletedMediaPaths. The checks below then find all three empty.
        preview.removeLocalPath(newest.path)
        store.removeLocalPath(newest.path)
        viewModel.applyDeletedMediaPaths(setOf(newest.path))
        assertFalse(newest.exists())
        assertEquals(emptyList<Any>(), preview.uiState.value.session?.items)
        assertEquals(emptyList<Any>(), store.currentSession()?.items)
        assertEquals(emptyList<String>(), names())
        // A preview restored from the handle (after process death) keeps the deletion.
        assertEquals(emptyList<Any>(), LocalMediaPreviewViewModel(handle, null).uiState.value.session?.items)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun photosShowTheirThumbnailsAndTwoAreSavedToTheAlbumFromTheTab() = runAndroidComposeUiTest<MainActivity> {
        // Each file is overwritten with a real 64x48 JPEG so its thumbnail can decode. The red
        // channel is seconds divided by 10, so 100 and 200, which gives the two photos different
        // bytes.
        val photos = listOf(1000L, 2000L).map { seconds ->
            write("Photo/TK-0001-ABCD-$seconds.jpg", seconds).apply {
                val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(seconds.toInt() / 10, 90, 40)) }
                outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
        }
        // More than one node carries the text Photos, and the last match is the one tapped.
        onAllNodesWithText("Photos").onLast().performClick()
        // A cell shows its picture (described by the file's name) once the thumbnail is decoded.
        photos.forEach { photo ->
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription(photo.name).fetchSemanticsNodes().isNotEmpty() }
        }
        // Edit, Select all and Save to album select both photos and save them, which the toast
        // then reports.
        onNodeWithText("Edit").performClick()
        onNodeWithText("Select all").performClick()
        onNodeWithText("Save to album").performClick()
        // The save runs on IO and reports on the main looper.
        waitUntil(timeoutMillis = 10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("2 files saved to the album", ShadowToast.getTextOfLatestToast())

        val resolver = context.contentResolver
        // Reads every image row's ID, then reads each image's bytes through its content URI.
        val saved = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!
            .use { cursor -> List(cursor.count) { cursor.moveToPosition(it); cursor.getLong(0) } }
            .map { id -> resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id))!!.use { it.readBytes() } }
        // The bytes are compared as sets, so the order of the rows does not matter. The size check
        // then makes sure duplicates did not collapse into the set.
        assertEquals(photos.map { it.readBytes().toList() }.toSet(), saved.map { it.toList() }.toSet())
        assertEquals(2, saved.size)
    }

    /**
     * Every log call made by LocalMediaDataSource is discarded.
     */
    private object NoLogger : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }
}
