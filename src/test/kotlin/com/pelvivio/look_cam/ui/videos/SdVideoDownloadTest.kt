/*
 * Runs SD-card downloads end to end through a download center built over the simulated camera. It
 * covers a full download compared byte for byte, a resume over an existing partial file, history
 * that survives a rebuilt store, cancellation of one task and on going to the background, and a
 * retry after the camera drops mid-transfer. Each test gets its own environment with one device,
 * closed in tearDown. Results are observed through blocking waits on the center's published state
 * and on the files under the environment's video folder.
 */
package com.pelvivio.look_cam.ui.videos

import android.app.NotificationManager
import com.p2p.pppp_api.sim.SimCamera
import com.p2p.pppp_api.sim.SimCameraNetwork
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.ui.download.DownloadTaskStatus
import com.pelvivio.look_cam.ui.download.MmkvDownloadCenterStore
import com.pelvivio.look_cam.ui.download.SdDownloadRequest
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Downloading SD-card videos through DownloadCenterRepository as the app builds it, from the PPCS stand-in's camera. */
@RunWith(RobolectricTestRunner::class)
class SdVideoDownloadTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own temp camera file and
     * sessions.
     */
    private val env = SdTestEnvironment(CAMERAS, listOf(DEVICE))

    @After
    fun tearDown() = env.close()

    /**
     * Every call draws a new random task id, so requesting the same file twice produces two
     * separate tasks. The remote path equals the path the camera JSON lists for that file.
     */
    private fun request(name: String, size: Int) = SdDownloadRequest(
        taskId = UUID.randomUUID().toString(),
        deviceId = DEVICE,
        deviceDisplayName = "Porch",
        password = "secret",
        remotePath = "$DIR/$name",
        fileName = name,
        totalBytes = size.toLong(),
        lastModifiedMs = 1_717_243_200_000L,
    )

    @Test
    fun downloadGetsTheCamerasBytesResumesAPartialFileAndIsKeptInHistory() {
        val center = env.downloadCenter()
        val first = center.awaitTask(center.enqueueSdDownloadBlocking(request(SMALL, SMALL_SIZE))) { it.status == DownloadTaskStatus.Succeeded }
        assertArrayEquals(env.cameraBytes("$DIR/$SMALL", 0, SMALL_SIZE), File(first.localPath!!).readBytes())
        // Opening the download center lists the phone's videos; the finished file stays the download it was.
        runBlocking { center.syncDownloadedLocalVideos() }
        // The single call fails if the synced history holds zero or several entries for that path,
        // so the sync added no duplicate and kept the original task id.
        assertEquals(first.taskId, center.uiState.value.historyTasks.single { it.localPath == first.localPath }.taskId)

        // A partial download whose bytes are not the camera's: a resume keeps them and fetches only the rest.
        val partial = ByteArray(RESUME_AT) { 7 }
        // Partial files are named device id, a hyphen, the file name and .temp. Here the camera
        // should send only bytes 100000 to 299999.
        File(env.videoDir, "$DEVICE-$LARGE.temp").writeBytes(partial)
        val second = center.awaitTask(center.enqueueSdDownloadBlocking(request(LARGE, LARGE_SIZE))) { it.status == DownloadTaskStatus.Succeeded }
        val bytes = File(second.localPath!!).readBytes()
        assertEquals(LARGE_SIZE, bytes.size)
        // The kept prefix plus the camera's bytes from offset 100000 on show that the resume
        // started exactly at the partial file's length.
        assertArrayEquals(partial, bytes.copyOf(RESUME_AT))
        assertArrayEquals(env.cameraBytes("$DIR/$LARGE", RESUME_AT, LARGE_SIZE), bytes.copyOfRange(RESUME_AT, LARGE_SIZE))

        // After a restart (a new store over the same data) both are still in the history. The store is
        // written just after the state is published, so the restart waits for that write.
        awaitTrue { MmkvDownloadCenterStore(env.app).loadHistory().size == 2 }
        // The second center is built over a fresh store, and its very first state already carries
        // the persisted history.
        val restarted = env.downloadCenter(MmkvDownloadCenterStore(env.app)).uiState.value
        assertEquals(
            setOf(first.taskId, second.taskId),
            restarted.historyTasks.filter { it.status == DownloadTaskStatus.Succeeded }.map { it.taskId }.toSet(),
        )
    }

    @Test
    fun cancelStopsTheDownloadKeepsThePartialFileAndGoingToTheBackgroundCancelsTheQueue() {
        val center = env.downloadCenter()
        // The Robolectric shadow lets the test count posted notifications.
        val notifications = shadowOf(env.app.getSystemService(NotificationManager::class.java))
        // At 40,000,000 bytes the download is still running when the cancel arrives.
        val taskId = center.enqueueSdDownloadBlocking(request(HUGE, HUGE_SIZE))
        center.awaitTask(taskId) { it.status == DownloadTaskStatus.Running && it.downloadedBytes > 0 }
        // Exactly one notification is shown while the download runs.
        awaitTrue { notifications.allNotifications.size == 1 }
        center.cancelTask(taskId)
        center.awaitTask(taskId) { it.status == DownloadTaskStatus.Canceled }

        val temp = File(env.videoDir, "$DEVICE-$HUGE.temp")
        // A length strictly between zero and the full size shows the cancel kept a partial file.
        assertTrue(temp.length() in 1 until HUGE_SIZE.toLong())
        assertArrayEquals(env.cameraBytes("$DIR/$HUGE", 0, temp.length().toInt()), temp.readBytes())
        // Nothing was written under the final file name.
        assertFalse(File(env.videoDir, "$DEVICE-$HUGE").exists())
        // The notification is removed once the task is canceled.
        awaitTrue { notifications.allNotifications.isEmpty() }

        // Leaving the app cancels the running SD download and the ones waiting behind it.
        val running = center.enqueueSdDownloadBlocking(request(HUGE, HUGE_SIZE))
        val waiting = center.enqueueSdDownloadBlocking(request(SMALL, SMALL_SIZE))
        center.awaitTask(running) { it.status == DownloadTaskStatus.Running }
        center.cancelSdDownloadsForAppBackground()
        center.awaitTask(running) { it.status == DownloadTaskStatus.Canceled }
        center.awaitTask(waiting) { it.status == DownloadTaskStatus.Canceled }
    }

    @Test
    fun afterTheCameraDroppedOffMidDownloadDownloadingAgainConnectsAnewAndFinishesTheFile() {
        // The camera leaves the network when asked for the bytes past the first 256 KB.
        val camera = SimCameraNetwork.camera(CAMERA_DID)!!
        // The original handler is kept so it can be wrapped here and restored in finally. getValue
        // throws if no handler is registered.
        val serve = SimCamera.handlers.getValue("downloadFile")
        val dropped = AtomicBoolean(false)
        SimCamera.handlers["downloadFile"] = { cam, session, request ->
            if (request.optLong("offset") == DROP_AT && dropped.compareAndSet(false, true)) {
                // Marks the camera offline and ends its open sessions.
                cam.state.put("online", false)
                SimCameraNetwork.dropSessions(cam)
                null
            } else {
                serve(cam, session, request)
            }
        }
        try {
            val center = env.downloadCenter()
            center.awaitTask(center.enqueueSdDownloadBlocking(request(MEDIUM, MEDIUM_SIZE))) { it.status == DownloadTaskStatus.Failed }
            // The failed attempt leaves exactly the 262144 bytes received before the drop.
            assertEquals(DROP_AT, File(env.videoDir, "$DEVICE-$MEDIUM.temp").length())
            // The session whose channel ended is closed, so the next request connects again.
            awaitTrue { env.sessionManager.state(DEVICE).value == PpcsSessionState.Idle }
            // The camera is brought back online under the state map's lock before the retry
            // connects.
            synchronized(camera.state) { camera.state.put("online", true) }

            // The retry downloads all 1048576 bytes, and they match the camera byte for byte.
            val again = center.awaitTask(center.enqueueSdDownloadBlocking(request(MEDIUM, MEDIUM_SIZE))) { it.status == DownloadTaskStatus.Succeeded }
            assertArrayEquals(env.cameraBytes("$DIR/$MEDIUM", 0, MEDIUM_SIZE), File(again.localPath!!).readBytes())
        } finally {
            // Restores the handler even if an assertion fails, because the map lives on SimCamera
            // and outlives this test.
            SimCamera.handlers["downloadFile"] = serve
        }
    }

    private companion object {
        const val DEVICE = "B200001SDCAM"
        const val DIR = "/mnt/sd/record"
        const val SMALL = "20240601120000.mp4"
        const val SMALL_SIZE = 150_000
        const val LARGE = "20240601123000.mp4"
        const val LARGE_SIZE = 300_000
        const val RESUME_AT = 100_000
        const val HUGE = "20240602081500.mp4"
        const val HUGE_SIZE = 40_000_000
        const val MEDIUM = "20240602090000.mp4"
        const val MEDIUM_SIZE = 1_048_576
        /**
         * 256 KB is 262144 bytes, the offset at which the camera drops.
         */
        const val DROP_AT = 256L * 1024
        const val CAMERA_DID = "BHCC-200001-SDCAM"
        /**
         * Each file's size is taken from the constants, so each request's totalBytes equals what
         * the camera serves for that path.
         */
        val CAMERAS = """{"cameras":[{"did":"$CAMERA_DID","password":"secret","lan":true,
            "login":{"deviceType":"ipc","timeStatus":1,"timeFlag":1,"audioType":0,"sampleRate":8000},
            "tf":{"state":1},"files":[
            {"name":"$SMALL","path":"$DIR/$SMALL","sizeBytes":$SMALL_SIZE,"timeSeconds":1717243200},
            {"name":"$LARGE","path":"$DIR/$LARGE","sizeBytes":$LARGE_SIZE,"timeSeconds":1717245000},
            {"name":"$HUGE","path":"$DIR/$HUGE","sizeBytes":$HUGE_SIZE,"timeSeconds":1717316100},
            {"name":"$MEDIUM","path":"$DIR/$MEDIUM","sizeBytes":$MEDIUM_SIZE,"timeSeconds":1717318800}]}]}"""
    }
}
