/*
 * Exercises the cloud operations through CachedCloudRepository over NetworkCloudRepository, the
 * layering the app builds, against VendorServer. The server is started and reset before each test.
 * The tests cover the service index and chosen region, locale-dependent prices, a new unpaid order
 * and a refused confirmation, deletions that the cache must not hide, and the messages for HTTP
 * errors and refused connections. The default Locale is restored in tearDown because one test
 * changes it.
 */
package com.pelvivio.look_cam.repository.cloud

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.media.cloud.CloudAudioExportResult
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.CloudVideoRemuxer
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import com.pelvivio.stubs.vendor.VendorResponse
import com.pelvivio.stubs.vendor.VendorServer
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The cloud operations, through NetworkCloudRepository wrapped in its cache as ServiceLocator builds
 * it, against the stand-in cloud.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkCloudRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val silent = object : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }
    private val locale = Locale.getDefault()
    private val camera = "B123456ABCDE"
    /**
     * Typed as the interface so every call passes through the cache layer first.
     */
    private lateinit var repository: CloudRepository

    @Before
    fun setUp() {
        VendorServer.start()
        VendorServer.reset()
        // Downloads are not exercised here; the processing steps belong to the cloud-videos side.
        val unused = object : CloudVideoRemuxer, CloudDownloadAudioExporter, CloudDownloadAudioMuxer {
            override suspend fun remux(input: File, output: File) = false
            override suspend fun export(input: File, output: File) = CloudAudioExportResult.Failed("unused")
            override suspend fun mux(video: File, audio: File?, output: File) = false
        }
        repository = CachedCloudRepository(
            delegate = NetworkCloudRepository(
                context = app,
                logger = silent,
                networkClient = NetworkClientFactory.create("https://api.vendor.example/", false, silent),
                regionPrefs = MmkvCloudRegionPrefs(app),
                cloudVideoRemuxer = unused,
                cloudDownloadAudioExporter = unused,
                cloudDownloadAudioMuxer = unused,
            ),
            cachePolicy = RepositoryCachePolicy.Default,
        )
    }

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        VendorServer.stop()
    }

    @Test
    fun serviceIndexAndTheChosenRegion() = runBlocking {
        // This camera's index shows serviceIsTimeout 1 and an endTime in "yyyy-MM-dd HH:mm:ss"
        // form; the CHCC-form id gets 0.
        val index = (repository.getCloudIndex(camera) as AppResult.Success).data
        assertEquals(1, index.serviceIsTimeout)
        assertTrue(index.endTime.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))
        assertEquals(0, (repository.getCloudIndex("CHCC-654321-FGHIJ") as AppResult.Success).data.serviceIsTimeout)

        // Saving a region returns Success(Unit); the region then reads back both locally and as
        // the "eu" key in cloud device info.
        assertEquals(AppResult.Success(Unit), repository.saveCloudObsRegion(camera, CloudObsRegions.Europe))
        assertEquals(CloudObsRegions.Europe, repository.getCloudObsRegion(camera))
        assertEquals("eu", (repository.getCloudDeviceInfo(camera) as AppResult.Success).data.obsRegionKey)
    }

    @Test
    fun pricesFollowThePriceTypeOfTheLocale() = runBlocking {
        // Both calls use the same camera and differ only in default Locale, so the second result
        // must not be the first one served again from the cache.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        val china = (repository.loadCloudServicePriceList(camera) as AppResult.Success).data
        Locale.setDefault(Locale.US)
        val elsewhere = (repository.loadCloudServicePriceList(camera) as AppResult.Success).data

        assertTrue(china.options.isNotEmpty() && china.options.all { it.serviceId.startsWith("cn-") })
        assertTrue(elsewhere.options.isNotEmpty() && elsewhere.options.all { it.serviceId.startsWith("us-") })
        assertEquals(listOf("us-msg"), elsewhere.messageOptions.map { it.serviceId })
        // A plan bought now starts when the running one ends.
        assertTrue(elsewhere.options.first().endTime > (repository.getCloudIndex(camera) as AppResult.Success).data.endTime)
    }

    @Test
    fun aNewOrderIsUnpaidAndAnUnpaidPayPalConfirmationIsRefused() = runBlocking {
        val created = (repository.createCloudOrder(camera, "us-ad-30-1", CloudPayType.PayPal) as AppResult.Success).data
        val status = (repository.queryCloudOrder(camera, created.orderId) as AppResult.Success).data
        assertFalse(status.isPaid)
        val history = (repository.loadCloudServiceHistory(camera) as AppResult.Success).data
        assertEquals(listOf(created.orderId to false), history.map { it.orderId to it.isPaid })

        // An id the server never approved is refused with this message, and the order stays unpaid
        // afterwards.
        val refused = repository.confirmPayPalCloudOrder(camera, created.orderId, "PP-NEVER-APPROVED") as AppResult.Error
        assertEquals("the PayPal payment was not completed", refused.message.asString(app))
        assertFalse((repository.queryCloudOrder(camera, created.orderId) as AppResult.Success).data.isPaid)
    }

    @Test
    fun deletedRecordingsAreNotFoundAgain() = runBlocking {
        // Yesterday's date formatted with Locale.US, so the digits and separators are plain ASCII.
        val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86_400_000L))
        val before = (repository.loadCloudFileList(camera, yesterday, 1, 100) as AppResult.Success).data
        val doomed = before.items.take(2)
        assertEquals(2, doomed.size)

        // Deletion takes a time span from the earliest begin to the latest end of the first two
        // items. The later check of exactly two fewer files means nothing else falls inside that
        // span.
        val deleted = repository.deleteCloudFiles(camera, doomed.minOf { it.beginTime }, doomed.maxOf { it.endTime })
        assertEquals(AppResult.Success(Unit), deleted)

        // A plain load: the page kept from before the delete must not come back.
        val after = (repository.loadCloudFileList(camera, yesterday, 1, 100) as AppResult.Success).data
        // The same call as before the delete must now return the reduced total, so the delete has
        // to drop the cached page.
        assertEquals(before.total - 2, after.total)
        assertTrue(after.items.none { item -> doomed.any { it.fileId == item.fileId } })
        // A deleted file no longer gets a signed URL.
        assertTrue(repository.getCloudFileSignedUrl(camera, doomed.first().fileId) is AppResult.Error)
    }

    @Test
    fun serverErrorsAndNoConnectionGiveTheirMessages() = runBlocking {
        // The cloud answers with an HTTP error status.
        VendorServer.route("api.vendor.example", "cloud/device/info") { _ ->
            VendorResponse.error(503, "maintenance")
        }
        val httpError = repository.getCloudDeviceInfo(camera) as AppResult.Error
        // The HTTP status becomes the error code, and the message text names it.
        assertEquals(503, httpError.code)
        assertEquals("Server error (503). Please try again later.", httpError.message.asString(app))

        // Binding to port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so a connection to it is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The property redirects the vendor base URL to that dead port, which gives the
        // no-connection message.
        System.setProperty(NetworkClientFactory.VENDOR_SERVER_PROPERTY, "http://127.0.0.1:$closedPort")
        val offline = repository.getCloudIndex(camera) as AppResult.Error
        assertEquals("Could not connect to the server.", offline.message.asString(app))
    }
}
