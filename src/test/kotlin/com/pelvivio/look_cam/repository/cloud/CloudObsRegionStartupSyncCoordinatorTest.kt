/*
 * Checks that a camera's cloud region is set at start from the default time zone, unless a region
 * was saved explicitly. NetworkCloudRepository runs against VendorServer, and the coordinator gets
 * a one-camera device source, a callback that collects device ids and a private scope. syncIn sets
 * the zone, starts the coordinator, joins the scope's child jobs and reads the region key back
 * from cloud device info. The default time zone is restored and the server stopped in tearDown.
 */
package com.pelvivio.look_cam.repository.cloud

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.datasource.device.DeviceLocalDataSource
import com.pelvivio.look_cam.datasource.device.LocalDeviceDetailEntity
import com.pelvivio.look_cam.datasource.device.LocalDeviceEntity
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.media.cloud.CloudAudioExportResult
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.CloudVideoRemuxer
import com.pelvivio.stubs.vendor.VendorServer
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cameras' cloud region reported at start and again when the time zone changes. */
@RunWith(RobolectricTestRunner::class)
class CloudObsRegionStartupSyncCoordinatorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Saved so tearDown can restore the time zone that syncIn changes.
     */
    private val zone = TimeZone.getDefault()
    private val camera = "B123456ABCDE"

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        VendorServer.stop()
    }

    @Test
    fun regionFollowsTheTimeZoneUnlessTheUserChoseOne() = runBlocking {
        VendorServer.start()
        val silent = object : Logger {
            override fun d(tag: String, message: String, throwable: Throwable?) = Unit
            override fun i(tag: String, message: String, throwable: Throwable?) = Unit
            override fun w(tag: String, message: String, throwable: Throwable?) = Unit
            override fun e(tag: String, message: String, throwable: Throwable?) = Unit
        }
        // One object implements all three media interfaces and is passed three times; no download
        // runs, so none of its methods is reached.
        val unused = object : CloudVideoRemuxer, CloudDownloadAudioExporter, CloudDownloadAudioMuxer {
            override suspend fun remux(input: File, output: File) = false
            override suspend fun export(input: File, output: File) = CloudAudioExportResult.Failed("unused")
            override suspend fun mux(video: File, audio: File?, output: File) = false
        }
        val repository = NetworkCloudRepository(
            app, silent, NetworkClientFactory.create("https://api.vendor.example/", false, silent),
            MmkvCloudRegionPrefs(app), unused, unused, unused,
        )
        val updated = mutableListOf<String>()
        // A private scope lets syncIn wait for exactly the jobs the coordinator launched.
        val scope = CoroutineScope(Job() + Dispatchers.IO)
        // The callback records each camera id reported as updated, in order.
        val coordinator = CloudObsRegionStartupSyncCoordinator(silent, OneCamera(camera), repository, { updated += it }, scope)
        // The zone must be set before start, because start is what reads it. The join covers only
        // the child jobs that exist when it runs.
        suspend fun syncIn(zoneId: String): String {
            TimeZone.setDefault(TimeZone.getTimeZone(zoneId))
            coordinator.start()
            scope.coroutineContext.job.children.forEach { it.join() }
            return (repository.getCloudDeviceInfo(camera) as AppResult.Success).data.obsRegionKey
        }

        // The Berlin sync yields "eu" and the callback is not called.
        assertEquals("eu", syncIn("Europe/Berlin"))
        assertEquals(emptyList<String>(), updated)
        // The New York sync moves the region to "us" and reports the camera once.
        assertEquals("us", syncIn("America/New_York"))
        assertEquals(listOf(camera), updated)

        // After China is saved explicitly, the Tokyo sync leaves "cn" in place, though the
        // callback still reports the camera a second time.
        repository.saveCloudObsRegion(camera, CloudObsRegions.China)
        assertEquals("cn", syncIn("Asia/Tokyo"))
        assertEquals(listOf(camera, camera), updated)
    }

    /**
     * Lists one device and ignores writes: every update returns false, deleteAllDevices returns 0
     * and detail lookups return null.
     */
    private class OneCamera(private val deviceId: String) : DeviceLocalDataSource {
        override fun readDeviceList(): List<LocalDeviceEntity> =
            listOf(LocalDeviceEntity(deviceId, "Garden", "123456", 0, true, false, true, 0, null))
        override fun readDevice(deviceId: String): LocalDeviceDetailEntity? = null
        override fun getDeviceThumbnailPath(deviceId: String): String? = null
        override fun addDevice(deviceId: String, alias: String?, password: String) = false
        override fun updateDevice(deviceId: String, alias: String?, password: String?) = false
        override fun updateDeviceConnectionInfo(oldDeviceId: String, newDeviceId: String, alias: String?, password: String) = false
        override fun updateDeviceStreamSettings(deviceId: String, hdMode: Boolean, stream: Int) = false
        override fun updateTimeFlagCapability(deviceId: String, supportsTimeFlag: Boolean, timeStatus: Int) = false
        override fun deleteDevice(deviceId: String) = false
        override fun deleteAllDevices() = 0
    }
}
