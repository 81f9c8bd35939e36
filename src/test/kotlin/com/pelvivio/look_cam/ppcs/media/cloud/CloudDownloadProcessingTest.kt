/*
 * Runs the cloud download and legacy conversion paths against the local vendor server, using the
 * ffmpeg and ffprobe programs on the path. The same remuxer, audio exporter and muxer serve two
 * repositories. NetworkCloudRepository lists and downloads a recording and records how its sound
 * was handled. LegacyCloudDownloadRepositoryImpl converts a transport stream found in the cache
 * Video folder into an MP4 beside it. ffprobe then confirms that each output has a video stream
 * followed by an audio stream. The server is started and reset before each test and stopped after
 * it.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.cloud.LegacyCloudDownloadDataSource
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideoAudioExportStatus
import com.pelvivio.look_cam.repository.cloud.LegacyCloudConversionState
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownloadRepositoryImpl
import com.pelvivio.look_cam.repository.cloud.NetworkCloudRepository
import com.pelvivio.stubs.vendor.VendorServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The FFmpeg steps as ServiceLocator wires them (on Debian's ffmpeg through the FFmpegKit stand-in): a
 * recording without sound is kept with a silent track, and an old ".cs" stream becomes an MP4.
 */
@RunWith(RobolectricTestRunner::class)
class CloudDownloadProcessingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val silent = object : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }
    /**
     * The three media steps used by both repositories under test.
     */
    private val remuxer = FfmpegCliCloudVideoRemuxer(app, silent)
    private val exporter = CloudDownloadAudioExporterImpl(silent)
    private val muxer = FfmpegCliCloudDownloadAudioMuxer(app, silent)

    @Before
    fun setUp() {
        VendorServer.start()
        // reset after start, so no state from an earlier test carries over.
        VendorServer.reset()
    }

    @After
    fun tearDown() {
        VendorServer.stop()
    }

    @Test
    fun aRecordingWithoutSoundIsKeptWithASilentTrack() = runBlocking {
        val repository = NetworkCloudRepository(
            context = app,
            logger = silent,
            networkClient = NetworkClientFactory.create("https://api.vendor.example/", false, silent),
            regionPrefs = MmkvCloudRegionPrefs(app),
            cloudVideoRemuxer = remuxer,
            cloudDownloadAudioExporter = exporter,
            cloudDownloadAudioMuxer = muxer,
        )
        // Now minus 86,400,000 ms (24 h), formatted as a yyyy-MM-dd day in Locale.US so the digits
        // are ASCII.
        val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86_400_000L))
        // single() fails unless exactly one recording is listed for the camera on that day.
        val file = (repository.loadCloudFileList(MUTE_CAMERA, yesterday, 1, 1) as AppResult.Success).data.items.single()

        // The first callback always answers false and the second does nothing; on success the
        // result holds the saved file's path.
        val path = repository.downloadCloudVideo(MUTE_CAMERA, file.fileId, file.name, file.lastModifiedMs, { false }, { })

        // An audio stream follows the video, and the status below records it as the silent
        // fallback.
        assertEquals(listOf("video", "audio"), probeStreams(File((path as AppResult.Success).data)))
        val kept = repository.listDownloadedCloudVideos(MUTE_CAMERA).single()
        assertEquals(DownloadedCloudVideoAudioExportStatus.FallbackSilent, kept.audioExportStatus)
    }

    @Test
    fun anOldCsStreamConvertsToAnMp4() = runBlocking {
        // The Video folder under the cache root, where listLegacyDownloads finds the stream;
        // mkdirs so the write has a place to go.
        val videoDir = File(CacheRootPath.get(app), "Video").apply { mkdirs() }
        // Named camera id, dash, 14-digit timestamp, .cs; the converted file keeps that base name
        // with .mp4.
        val stream = File(videoDir, "$MUTE_CAMERA-20240101080000.cs")
        // An old download: the recording as a raw transport stream, sound included.
        writeTransportStream(stream)
        val repository = LegacyCloudDownloadRepositoryImpl(
            logger = silent,
            legacyCloudDownloadDataSource = LegacyCloudDownloadDataSource(app, silent),
            cloudLegacyCsStreamConverter = CloudLegacyCsStreamConverterImpl(remuxer, exporter, muxer),
        )
        // Before conversion the download is listed as NotRequested, with no MP4.
        val before = repository.listLegacyDownloads(MUTE_CAMERA).single()
        assertEquals(LegacyCloudConversionState.NotRequested, before.conversionState)
        assertNull(before.convertedMp4Path)

        // Converts by the listed key and returns the MP4's absolute path.
        val converted = repository.convertToMp4(before.key) as AppResult.Success

        assertEquals(File(videoDir, "$MUTE_CAMERA-20240101080000.mp4").absolutePath, converted.data)
        assertEquals(listOf("video", "audio"), probeStreams(File(converted.data)))
        // Listing again shows the conversion: Ready, with the same path.
        val after = repository.listLegacyDownloads(MUTE_CAMERA).single()
        assertEquals(LegacyCloudConversionState.Ready, after.conversionState)
        assertEquals(converted.data, after.convertedMp4Path)
    }

    /**
     * Repackages the bundled clip as an MPEG transport stream with -c copy, so the streams are
     * copied without re-encoding; -y overwrites and -nostdin keeps ffmpeg from reading standard
     * input.
     */
    private fun writeTransportStream(target: File) {
        val clip = File(checkNotNull(javaClass.getResource("/vendor/cloud/clip.mp4")).toURI())
        val process = ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-i", clip.path, "-c", "copy", "-f", "mpegts", target.path)
            .redirectErrorStream(true).start()
        // Reading the merged output drains the pipe, so ffmpeg cannot stall on a full buffer
        // before waitFor.
        process.inputStream.readBytes()
        // A non-zero exit stops the test here rather than later in the conversion.
        check(process.waitFor() == 0) { "ffmpeg could not write the test stream" }
    }

    private fun probeStreams(file: File): List<String> {
        // csv=p=0 prints only the codec_type value, one line per stream in file order, for example
        // video then audio.
        val process = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", file.path)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "ffprobe could not read ${file.name}: $output" }
        // Trims each line and drops blank ones, such as the trailing one.
        return output.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    private companion object {
        /**
         * The camera both tests use; the first test expects exactly one listed recording of it for
         * the day before.
         */
        const val MUTE_CAMERA = "B111111OFFLN"
    }
}
