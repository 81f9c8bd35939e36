/*
 * Tests the IMEI lookup repository, wired with the app's network client, against `VendorServer`
 * under Robolectric. `lookupDeviceId` takes an IMEI string and returns either the camera id or an
 * `AppResult.Error` carrying a UI string resource and, for server failures, the HTTP status. The
 * server reads its lookup table from a path that a test can override through a system property.
 * `setUp` starts the server and builds a fresh repository before each test; `tearDown` clears any
 * override and stops the server.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.stubs.vendor.VendorServer
import com.pelvivio.stubs.vendor.routes.ImeiLookupRoutes
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 4G IMEI lookup as ServiceLocator builds it, against the stand-in lookup server. */
@RunWith(RobolectricTestRunner::class)
class NetworkImeiDeviceLookupRepositoryTest {
    /**
     * Discards all log output so the tests print nothing.
     */
    private object QuietLogger : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }

    /**
     * Rebuilt in `setUp` for every test, after the server has started.
     */
    private lateinit var repository: NetworkImeiDeviceLookupRepository

    @Before
    fun setUp() {
        VendorServer.start()
        // The same base address goes to both the repository and its network client.
        repository = NetworkImeiDeviceLookupRepository(
            baseUrl = "http://lookup.vendor.example:8000/",
            imeiBusinessName = "com.pelvivio.look_cam",
            logger = QuietLogger,
            networkClient = NetworkClientFactory.create("http://lookup.vendor.example:8000/", false, QuietLogger),
        )
    }

    @After
    fun tearDown() {
        // Cleared because system properties live for the whole JVM; an override left behind would
        // break later tests.
        System.clearProperty(ImeiLookupRoutes.DATA_PROPERTY)
        VendorServer.stop()
    }

    @Test
    fun aRegisteredImeiGivesItsCameraAnUnknownOneIsRefused() = runBlocking {
        // The IMEI is padded with spaces and still resolves, so surrounding whitespace does not
        // stop the lookup.
        assertEquals(AppResult.Success("CHCC-654321-FGHIJ"), repository.lookupDeviceId(" 861234567890123 "))

        // An unregistered IMEI gives an Error with the not-found message, not a success with an
        // empty id.
        val unknown = repository.lookupDeviceId("861234567890999") as AppResult.Error
        assertEquals(UiText.Resource(R.string.add_dev_imei_not_found), unknown.message)
    }

    @Test
    fun aServerFailureIsAnErrorWithItsStatus() = runBlocking {
        // The lookup table the server reads is gone.
        System.setProperty(ImeiLookupRoutes.DATA_PROPERTY, "imei/missing.json")
        val failed = repository.lookupDeviceId("861234567890123") as AppResult.Error
        // The HTTP status is kept as the error code and also passed as the format argument of the
        // generic server error message.
        assertEquals(500, failed.code)
        assertEquals(UiText.Resource(R.string.common_error_server, listOf(500)), failed.message)
    }
}
