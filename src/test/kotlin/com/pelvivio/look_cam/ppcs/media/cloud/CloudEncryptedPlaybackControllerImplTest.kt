/*
 * Plays encrypted cloud recordings through CloudEncryptedPlaybackControllerImpl against the local
 * vendor server. The first test asks NetworkCloudRepository for the signed playlist from the start
 * of the previous day and keeps two entries. It turns their URLs and durations into sources and
 * starts the controller. The controller reports connecting, a first frame, progress on one
 * timeline across both entries and the end, while frames go to the render target. The second test
 * starts on a URL the server does not serve and expects a download failure without frames.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.repository.cloud.NetworkCloudRepository
import com.pelvivio.look_cam.ui.cloud.player.buildCloudEncryptedPlaybackSources
import com.pelvivio.stubs.vendor.VendorServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the stand-in cloud's encrypted recordings through the controller as ServiceLocator builds
 * it, with the playlist the cloud signs for a time of day.
 */
@RunWith(RobolectricTestRunner::class)
class CloudEncryptedPlaybackControllerImplTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val silent = object : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }
    /**
     * Stores its files under the cache's cloud playback directory.
     */
    private val controller = CloudEncryptedPlaybackControllerImpl(
        context = app,
        downloadDirProvider = CacheRootPath::cloudPlaybackDir,
        oemId = 1,
        logger = silent,
        isDebug = true,
    )

    /**
     * Collects what the controller reports; the lists are copy-on-write and the counters volatile
     * so the test thread can read them while playback writes them.
     */
    private class Recorder : CloudPlaybackCallback, YuvRenderTarget {
        val events = CopyOnWriteArrayList<String>()
        val errors = CopyOnWriteArrayList<CloudPlaybackFailureReason>()
        val progress = CopyOnWriteArrayList<Pair<Long, Long>>()
        @Volatile var frames = 0
        @Volatile var lastSize = 0 to 0

        // Keeps only the last frame's size and a count; the pixels themselves are dropped.
        override fun renderYuv420p(yuv420p: ByteArray, width: Int, height: Int) {
            lastSize = width to height
            frames++
        }

        override fun onConnecting() {
            events += "connecting"
        }

        override fun onFirstFrame() {
            events += "firstFrame"
        }

        override fun onError(reason: CloudPlaybackFailureReason) {
            errors += reason
        }

        override fun onPlaybackProgress(positionMs: Long, durationMs: Long) {
            progress += positionMs to durationMs
        }

        override fun onPlaybackEnded() {
            events += "ended"
        }
    }

    @Before
    fun setUp() {
        VendorServer.start()
        VendorServer.reset()
    }

    @After
    fun tearDown() {
        // Stops the controller first, then the server it reads from.
        controller.stop()
        VendorServer.stop()
    }

    /**
     * Polls every 20 ms: idling the main looper runs what was posted there, and the sleep gives
     * background threads real time; past the deadline, check throws and fails the test.
     */
    private fun awaitUntil(timeoutMs: Long = 15_000L, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    @Test
    fun aSignedPlaylistPlaysItsFramesWithProgressToTheEnd() = runBlocking {
        val repository = NetworkCloudRepository(
            context = app,
            logger = silent,
            networkClient = NetworkClientFactory.create("https://api.vendor.example/", false, silent),
            regionPrefs = MmkvCloudRegionPrefs(app),
            cloudVideoRemuxer = FfmpegCliCloudVideoRemuxer(app, silent),
            cloudDownloadAudioExporter = CloudDownloadAudioExporterImpl(silent),
            cloudDownloadAudioMuxer = FfmpegCliCloudDownloadAudioMuxer(app, silent),
        )
        // The short (2 s) recordings of this camera, from yesterday's first one on.
        val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86_400_000L))
        // Signed entries from 00:00:00 yesterday on; take(2) keeps the first two.
        val playlist = (repository.loadCloudPlaybackSignedUrls(CAMERA, "$yesterday 00:00:00") as AppResult.Success).data.take(2)
        // URLs and durations go in as parallel lists, one item per entry.
        val sources = buildCloudEncryptedPlaybackSources("", playlist.map { it.url }, playlist.map { it.durationMs })
        val recorder = Recorder()

        // The recorder serves as both the render target and the callback.
        controller.start(CloudEncryptedPlaybackConfig(CAMERA, sources), recorder, recorder)
        awaitUntil { "ended" in recorder.events }

        // Exactly these three, in order, so the first frame is reported only once across both
        // recordings.
        assertEquals(listOf("connecting", "firstFrame", "ended"), recorder.events)
        assertTrue(recorder.errors.isEmpty())
        // The size of the last decoded frame.
        assertEquals(320 to 180, recorder.lastSize)
        // Ten frames a second through both recordings, on one timeline across them.
        assertTrue(recorder.frames >= 38)
        // Every progress report carries the combined duration, 2 × 2,000 = 4,000 ms.
        assertTrue(recorder.progress.all { it.second == 4_000L })
        val positions = recorder.progress.map { it.first }
        // A sorted copy equal to the list means positions never go back, including at the switch
        // between recordings.
        assertEquals(positions.sorted(), positions)
        // The last report comes within 200 ms of the 4,000 ms end.
        assertTrue(positions.last() >= 3_800L)
    }

    @Test
    fun aRecordingThatCannotBeFetchedFails() {
        val recorder = Recorder()
        // A URL for a recording the server does not serve.
        val gone = VendorServer.urlFor("api.vendor.example", "cloud/stream/$CAMERA/999?expires=0&sign=none")

        // No durations are given for the single URL.
        controller.start(CloudEncryptedPlaybackConfig(CAMERA, buildCloudEncryptedPlaybackSources("", listOf(gone), emptyList())), recorder, recorder)
        awaitUntil { recorder.errors.isNotEmpty() }

        // Exactly one DownloadFailed error, and no frame is rendered.
        assertEquals(listOf(CloudPlaybackFailureReason.DownloadFailed), recorder.errors)
        assertEquals(0, recorder.frames)
    }

    private companion object {
        const val CAMERA = "B111111OFFLN"
    }
}
