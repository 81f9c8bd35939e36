/*
 * Starts live preview and SD-card playback through LivePreviewControllerImpl, wired over a PPCS
 * session manager to simulated cameras. The tests check frames, errors, snapshots, recordings,
 * talk audio and playback progress. setUp builds one SDK instance, shared by the session connector
 * and the controller's SDK adapter. It also builds one command executor, shared by the manager and
 * its command bus factory. The manager keeps warm sessions, so tearDown stops the controller and
 * then disconnects the camera. awaitUntil runs the main looper until each test's condition holds.
 */
package com.pelvivio.look_cam.ppcs.media.live

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.p2p.pppp_api.sim.SimCameraNetwork
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.ppcs.PpcsSdkCompatAdapter
import com.pelvivio.look_cam.ppcs.PpcsSdkImpl
import com.pelvivio.look_cam.ppcs.PpcsSessionAccessChecker
import com.pelvivio.look_cam.ppcs.media.MediaAssetOpResult
import com.pelvivio.look_cam.ppcs.session.DefaultPpcsDeviceIdMapper
import com.pelvivio.look_cam.ppcs.session.PpcsAutoTimeSyncPostLoginAction
import com.pelvivio.look_cam.ppcs.session.PpcsCommandExecutorImpl
import com.pelvivio.look_cam.ppcs.session.PpcsConnectRestrictionPolicy
import com.pelvivio.look_cam.ppcs.session.PpcsSdkConnector
import com.pelvivio.look_cam.ppcs.session.PpcsSessionCmdBusFactoryImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManagerImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.ppcs.session.PpcsWorkModeResolverImpl
import java.io.File
import java.time.Duration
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
 * Drives the controller as ServiceLocator builds it, against the simulated cameras of the PPCS
 * stand-in (stubs/data/ppcs-cameras.json).
 */
@RunWith(RobolectricTestRunner::class)
class LivePreviewControllerImplTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Rebuilt in setUp for each test.
     */
    private lateinit var controller: LivePreviewControllerImpl
    /**
     * Kept so tearDown can close the camera's session.
     */
    private lateinit var sessionManager: PpcsSessionManagerImpl

    /** What the controller reported through its callback and render target. */
    private class Recorder : LivePreviewController.Callback, YuvRenderTarget {
        /**
         * Copy-on-write lists and volatile counters, since the test thread reads them while the
         * controller writes them.
         */
        val events = CopyOnWriteArrayList<String>()
        val errors = CopyOnWriteArrayList<LivePreviewError>()
        val progress = CopyOnWriteArrayList<Pair<Long, Long>>()
        @Volatile var frames = 0
        @Volatile var lastSize = 0 to 0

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

        /**
         * Wraps a bare reason with no second value, so both error callbacks end up in errors.
         */
        override fun onError(reason: LivePreviewFailureReason) {
            onError(LivePreviewError(reason, null))
        }

        override fun onError(error: LivePreviewError) {
            errors += error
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
        val logger = object : Logger {
            override fun d(tag: String, message: String, throwable: Throwable?) = Unit
            override fun i(tag: String, message: String, throwable: Throwable?) = Unit
            override fun w(tag: String, message: String, throwable: Throwable?) = Unit
            override fun e(tag: String, message: String, throwable: Throwable?) = Unit
        }
        // One SDK instance, used by the connector and, through the adapter below, by the
        // controller.
        val sdkImpl = PpcsSdkImpl(logger, oemId = 1)
        // Shared by the manager and its command bus factory.
        val executor = PpcsCommandExecutorImpl(logger = logger)
        // warmSessionsEnabled keeps a session open after use, which is why tearDown disconnects.
        sessionManager = PpcsSessionManagerImpl(
            connector = PpcsSdkConnector(logger, sdkImpl),
            commandExecutor = executor,
            workModeResolver = PpcsWorkModeResolverImpl(app),
            deviceIdMapper = DefaultPpcsDeviceIdMapper,
            oemId = 1,
            cmdBusFactory = PpcsSessionCmdBusFactoryImpl(logger = logger, commandExecutor = executor),
            logger = logger,
            connectRestrictionPolicy = PpcsConnectRestrictionPolicy.None,
            postLoginAction = PpcsAutoTimeSyncPostLoginAction(logger = logger),
            warmSessionsEnabled = true,
        )
        // The controller reaches the SDK through an adapter that checks access against the same
        // session manager, and it stores media under the cache's live preview directory.
        controller = LivePreviewControllerImpl(
            context = app,
            logger = logger,
            ppcsSdk = PpcsSdkCompatAdapter(sdkImpl, PpcsSessionAccessChecker(sessionManager, logger)),
            ppcsSessionManager = sessionManager,
            mediaStorageRootProvider = CacheRootPath::livePreviewDir,
            oemId = 1,
            isDebugBuild = true,
        )
    }

    @After
    fun tearDown() {
        controller.stop()
        // The camera allows few sessions; the warm one this test's manager keeps is closed here.
        runBlocking { sessionManager.disconnect(VIRTUAL_ID) }
    }

    /** Runs the main looper (where the callbacks arrive) until the condition holds. */
    private fun awaitUntil(timeoutMs: Long = 10_000L, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * No prepared lease and warm reuse off, so the start does not draw on a session kept from
     * before.
     */
    private fun startLive(recorder: Recorder, password: String = PASSWORD) {
        controller.start(
            LivePreviewConfig(VIRTUAL_ID, password, level = 2, stream = 2),
            recorder,
            preparedSessionLease = null,
            allowWarmSessionReuse = false,
            callback = recorder,
        )
    }

    @Test
    fun liveStartDeliversDecodedFramesToTheRenderTarget() {
        val recorder = Recorder()
        startLive(recorder)

        // Waits for three frames as well as the first-frame event before checking the size.
        awaitUntil { recorder.frames >= 3 && "firstFrame" in recorder.events }
        // Stream 2 of the camera is 640x360.
        assertEquals(640 to 360, recorder.lastSize)
        // connecting comes before anything else.
        assertEquals("connecting", recorder.events.first())
        assertTrue(recorder.errors.isEmpty())
    }

    @Test
    fun wrongPasswordFailsWithThePasswordReason() {
        val recorder = Recorder()
        startLive(recorder, password = "wrong")

        awaitUntil { recorder.errors.isNotEmpty() }
        val error = recorder.errors.single()
        // The failure names both the session state and the observed status as the password error.
        assertEquals(LivePreviewFailureReason.SessionOpenFailed(PpcsSessionState.PasswordError), error.reason)
        assertEquals(LivePreviewObservedStatus.PasswordError, error.observedStatus)
        assertEquals(0, recorder.frames)
    }

    @Test
    fun snapshotAndRecordingWriteTheirFiles() = runBlocking {
        val recorder = Recorder()
        startLive(recorder)
        awaitUntil { recorder.frames >= 3 }

        // Returns the saved image's path, which lands in a Photo folder.
        val snapshot = controller.captureSnapshot()
        val snapshotFile = File((snapshot as MediaAssetOpResult.Success).value)
        assertEquals("Photo", snapshotFile.parentFile?.name)
        assertTrue(snapshotFile.length() > 0)

        // Timed from just before the start call.
        val startedAt = System.currentTimeMillis()
        val started = controller.startRecording() as MediaAssetOpResult.Success
        // awaitUntil doubles as a 4 s wait that keeps the main looper running.
        awaitUntil { System.currentTimeMillis() - startedAt >= 4_000 }
        val stopped = controller.stopRecording() as MediaAssetOpResult.Success
        // stopRecording returns the same path that startRecording did.
        assertEquals(started.value, stopped.value)
        val video = File(stopped.value)
        assertEquals("Video", video.parentFile?.name)
        // A second stop, with no recording running, fails.
        assertTrue(controller.stopRecording() is MediaAssetOpResult.Failure)
        // A video of the stream's size and about the 4 s recorded (it starts at the key frame before the start).
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=width,height:format=duration",
            "-of", "default=nw=1", video.path).redirectErrorStream(true).start()
        // default=nw=1 prints bare key=value lines; each line is split at its first '=' into a
        // map, so width, height and duration can be looked up.
        val info = probe.inputStream.bufferedReader().readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
        assertEquals(0, probe.waitFor())
        assertEquals("640" to "360", info["width"] to info["height"])
        // 3.5 to 5.5 s brackets the 4 s with room on both sides.
        assertTrue("duration ${info["duration"]}", info["duration"]!!.toDouble() in 3.5..5.5)
    }

    @Test
    fun talkSendsEncodedAudioToTheCamera() = runBlocking {
        val recorder = Recorder()
        startLive(recorder)
        awaitUntil { "firstFrame" in recorder.events }
        // The simulated camera is looked up by its real id; checkNotNull fails if no such camera
        // is simulated.
        val camera = checkNotNull(SimCameraNetwork.camera(CAMERA))
        // The byte count before talking, so any growth shows audio arrived after startTalking.
        val before = camera.talkAudioBytes

        assertTrue(controller.startTalking() is LivePreviewResult.Success)
        awaitUntil { camera.talkAudioBytes > before }
        assertTrue(controller.stopTalking() is LivePreviewResult.Success)
    }

    @Test
    fun sdPlaybackReportsProgressAndItsEnd() {
        val recorder = Recorder()
        // The 15-second file, from 13 s in, so it ends within the test.
        controller.startPlayback(
            PlaybackFileConfig(VIRTUAL_ID, PASSWORD, "/mnt/sd/record/20240601123000.mp4", startPos = 13_000L),
            recorder,
            allowWarmSessionReuse = false,
            callback = recorder,
        )

        awaitUntil { "ended" in recorder.events }
        assertTrue(recorder.frames > 0)
        // The last report carries the file's 15,000 ms duration and a position between the 13,000
        // ms start and the end.
        val (position, duration) = recorder.progress.last()
        assertEquals(15_000L, duration)
        assertTrue("position $position", position in 13_000L..15_000L)
        assertTrue(recorder.errors.isEmpty())
    }

    private companion object {
        /** The camera's id on the PPCS network; the app knows it by its virtual form. */
        const val CAMERA = "BHCC-123456-ABCDE"
        /**
         * Passed to the controller and to disconnect; SimCameraNetwork is queried with CAMERA
         * instead.
         */
        val VIRTUAL_ID = PpcsIdConverter.realToVirtual(CAMERA)
        /**
         * The password the simulated camera accepts; the wrong-password test passes a different
         * one.
         */
        const val PASSWORD = "123456"
    }
}
