/*
 * Builds the cloud files screen's dependencies the way its route entry does. A
 * `NetworkCloudRepository` behind `CachedCloudRepository`, ffmpeg-based remux and mux steps, a
 * cached media repository and a `DownloadCenterRepository` are shared by two
 * `CloudFilesViewModel`s. The remote one pages through a day, plays a file and downloads two files
 * through the download center. The local one, built afterwards, lists those downloads from the
 * shared media repository, filters by day and deletes a file. `awaitUntil` advances the main
 * looper until each state change appears.
 */
package com.pelvivio.look_cam.ui.cloud.files

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.cloud.LegacyCloudDownloadDataSource
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.datasource.media.LocalMediaDataSource
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporterImpl
import com.pelvivio.look_cam.ppcs.media.cloud.CloudLegacyCsStreamConverterImpl
import com.pelvivio.look_cam.ppcs.media.cloud.FfmpegCliCloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.FfmpegCliCloudVideoRemuxer
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import com.pelvivio.look_cam.repository.cloud.CachedCloudRepository
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownloadRepositoryImpl
import com.pelvivio.look_cam.repository.cloud.NetworkCloudRepository
import com.pelvivio.look_cam.repository.devfile.DeviceFileRepository
import com.pelvivio.look_cam.repository.media.CachedMediaRepository
import com.pelvivio.look_cam.repository.media.LocalMediaRepository
import com.pelvivio.look_cam.ui.download.DownloadCenterRepository
import com.pelvivio.look_cam.ui.download.MmkvDownloadCenterStore
import com.pelvivio.look_cam.ui.refresh.InMemoryRefreshInvalidationStore
import com.pelvivio.stubs.vendor.VendorServer
import com.tencent.mmkv.MMKV
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The cloud files list as its route entry builds it, against the stand-in cloud and Debian's ffmpeg. */
@RunWith(RobolectricTestRunner::class)
class CloudFilesViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val silent = object : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }

    // The SD side of the download center is never reached by cloud tasks.
    private val noSdCard = object : DeviceFileRepository {
        override suspend fun loadTfVideoList(deviceId: String, password: String, page: Int, pageSize: Int) = error("unused")
        override fun getDownloadedTfVideoPath(deviceId: String, videoName: String, sizeBytes: Long): String? = null
        override suspend fun downloadTfVideo(
            deviceId: String, password: String, remotePath: String, fileName: String, totalBytes: Long, lastModifiedMs: Long?,
            isCanceled: () -> Boolean, onProgress: (Long, Long) -> Unit,
        ) = error("unused")
        override suspend fun deleteTfFiles(deviceId: String, password: String, remotePaths: List<String>) = error("unused")
    }

    @After
    fun tearDown() {
        VendorServer.stop()
        // Deletes the downloaded copies so they do not appear in the local lists of later tests.
        File(CacheRootPath.get(app), "Video").deleteRecursively()
    }

    @Test
    fun aDayIsListedPageByPageAndADownloadedFileShowsInLocalMode() {
        VendorServer.start()
        // Must run before the MMKV-backed region prefs and download center store are created
        // below.
        MMKV.initialize(app)
        val remuxer = FfmpegCliCloudVideoRemuxer(app, silent)
        val exporter = CloudDownloadAudioExporterImpl(silent)
        val muxer = FfmpegCliCloudDownloadAudioMuxer(app, silent)
        // A single cloud and media instance is shared by both view models and by the download
        // center, so copies downloaded through the remote list show up in the local list.
        val cloud = CachedCloudRepository(
            NetworkCloudRepository(
                app, silent, NetworkClientFactory.create("https://api.vendor.example/", false, silent),
                MmkvCloudRegionPrefs(app), remuxer, exporter, muxer,
            ),
            RepositoryCachePolicy.Default,
        )
        val media = CachedMediaRepository(LocalMediaRepository(LocalMediaDataSource(app, silent)), RepositoryCachePolicy.Default)
        val center = DownloadCenterRepository(
            cloudRepository = cloud,
            deviceFileRepository = noSdCard,
            mediaRepository = media,
            cloudRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
            sdRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
            localMediaRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
            store = MmkvDownloadCenterStore(app),
            logger = silent,
        )
        // Each call builds a new view model over the shared repositories, with invalidation stores
        // of its own.
        fun list(localMode: Boolean) = CloudFilesViewModel.Factory(
            deviceId = CAMERA,
            deviceName = "Garage",
            isLocalMode = localMode,
            uiEventOwner = UiEvent.TopLevelTabOwner.VIDEOS,
            cloudRepository = cloud,
            mediaRepository = media,
            downloadCenterRepository = center,
            cloudRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
            localMediaRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
            legacyCloudDownloadRepository = LegacyCloudDownloadRepositoryImpl(
                silent, LegacyCloudDownloadDataSource(app, silent), CloudLegacyCsStreamConverterImpl(remuxer, exporter, muxer),
            ),
        ).create(CloudFilesViewModel::class.java)

        // Yesterday holds 48 recordings of the camera (one every 30 minutes): pages of 20, 20 and 8.
        val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86_400_000L))
        val remote = list(localMode = false)
        remote.selectDay(yesterday)
        // Waits for the size and the loading flag together, so the page counts as fully applied,
        // not merely started.
        awaitUntil { remote.uiState.value.items.size == 20 && !remote.uiState.value.isLoading }
        remote.loadMore()
        awaitUntil { remote.uiState.value.items.size == 40 && !remote.uiState.value.isLoadingMore }
        remote.loadMore()
        // 20 + 20 + 8 = 48, and the short last page ends the paging, which the next line checks.
        awaitUntil { remote.uiState.value.items.size == 48 && !remote.uiState.value.isLoadingMore }
        assertEquals(false, remote.uiState.value.canLoadMore)

        val first = remote.uiState.value.items.first()
        // Playing a recording opens the player on its signed playback address (the cameras' stream).
        val events = mutableListOf<UiEvent>()
        // Collects on `Main.immediate` until the first event arrives, then stops, so `events`
        // holds exactly the play event.
        val collector = CoroutineScope(Dispatchers.Main.immediate).launch { remote.uiEvent.collect { events += it } }
        remote.playFile(first)
        awaitUntil { events.isNotEmpty() }
        collector.cancel()
        val open = events.single() as UiEvent.OpenCloudVideoPlayer
        // The address names the camera and file id, and ends in a query.
        assertTrue(open.url.contains("/cloud/stream/$CAMERA/${first.fileId}?"))
        assertEquals(listOf(2_000L), open.playlistItemDurationsMs)

        // On an item not yet downloaded, the primary action downloads it through the download
        // center; the wait ends when the list marks it Downloaded.
        remote.handlePrimaryAction(first)
        awaitUntil { remote.uiState.value.items.first().status == CloudFileStatus.Downloaded }
        assertNotNull(remote.uiState.value.items.first().localPath)
        // A second copy, whose file is dated today (a copy takes its recording's date).
        val second = remote.uiState.value.items[1]
        remote.handlePrimaryAction(second)
        awaitUntil { remote.uiState.value.items[1].status == CloudFileStatus.Downloaded }
        // Moves the second copy's file date to today, so the two copies fall on different days in
        // the local list.
        File(remote.uiState.value.items[1].localPath!!).setLastModified(System.currentTimeMillis())

        val local = list(localMode = true)
        // Built after the downloads, so its first load already finds both copies on disk.
        awaitUntil { local.uiState.value.items.size == 2 }
        val downloaded = local.uiState.value.items.single { it.fileId == first.fileId }
        // The camera records no sound, so the copy has a silent track and says so.
        assertNotNull(downloaded.audioExportWarning)

        // Deleting the last copy of the day shown goes back to all dates, which list the other copy.
        local.selectDay(yesterday)
        assertEquals(listOf(first.fileId), local.uiState.value.items.map { it.fileId })
        local.deleteLocalFile(downloaded)
        // The filtered day is left empty, so the list returns to all dates, where only the second
        // copy remains.
        awaitUntil { local.uiState.value.items.map { it.fileId } == listOf(second.fileId) }
    }

    private fun awaitUntil(condition: () -> Boolean) {
        // Allows 30 s for network, ffmpeg and download work; `idleFor` moves the main looper's
        // clock 10 ms forward and runs the tasks that come due.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private companion object {
        const val CAMERA = "B111111OFFLN"
    }
}
