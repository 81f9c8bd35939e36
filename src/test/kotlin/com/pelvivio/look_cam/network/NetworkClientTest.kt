/*
 * Checks the HTTP client that NetworkClientFactory builds, end to end against a local server. A
 * form POST with a query string must arrive under the base URL's host and path, and its JSON body
 * must come back as AppResult.Success. An unrouted path must map to an AppResult.Error that
 * carries the status code and a message. An address where nothing listens must give the
 * connect-failed message, with messages resolved against the application context.
 */
package com.pelvivio.look_cam.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.stubs.vendor.VendorResponse
import com.pelvivio.stubs.vendor.VendorServer
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A repository's HTTP call, through the client ServiceLocator builds, to the stand-in vendor server. */
@RunWith(RobolectricTestRunner::class)
class NetworkClientTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val silent = object : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }

    /**
     * VendorServer is reached through static calls and shared between tests, so it is stopped
     * after each one.
     */
    @After
    fun tearDown() {
        VendorServer.stop()
    }

    @Test
    fun requestsReachTheVendorServerUnderTheirHostAndPath() = runBlocking {
        VendorServer.start()
        // The handler sums the comma-separated form field and echoes the query's device, so 2,3,4
        // comes back as 9 and CAM-1 as sent.
        VendorServer.route("push.legacy.example", "4gcardv/sum", method = "POST") { request ->
            val numbers = request.form().getValue("numbers").split(',').sumOf(String::toInt)
            VendorResponse.json(JSONObject().put("sum", numbers).put("device", request.query["device"]))
        }
        // The relative path sum resolves under the base URL's 4gcardv/ segment, which gives the
        // 4gcardv/sum route registered above.
        val client = NetworkClientFactory.create("http://push.legacy.example:8765/4gcardv/", false, silent)

        val result = client.postForm("sum?device=CAM-1", mapOf("numbers" to "2,3,4")) as AppResult.Success
        val body = JSONObject(result.data)
        assertEquals(9, body.getInt("sum"))
        assertEquals("CAM-1", body.getString("device"))

        // No route matches this path, so the server answers 404, which the client turns into an
        // error carrying that code.
        val missing = client.get("nothing-here") as AppResult.Error
        assertEquals(404, missing.code)
        assertEquals("Server error (404). Please try again later.", missing.message.asString(context))
    }

    @Test
    fun aServerThatIsNotThereGivesTheConnectFailedMessage() = runBlocking {
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there.
        val closedPort = ServerSocket(0).use { it.localPort }
        // This property sends the client's requests to the given address whatever host the base
        // URL names, so the call below meets the closed port.
        System.setProperty(NetworkClientFactory.VENDOR_SERVER_PROPERTY, "http://127.0.0.1:$closedPort")
        val client = NetworkClientFactory.create("https://api.vendor.example/", false, silent)

        val result = client.postJson("v1/ping", "{}") as AppResult.Error
        assertEquals("Could not connect to the server.", result.message.asString(context))
    }
}
