package com.pelvivio.look_cam

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import androidx.startup.InitializationProvider
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.stubs.vendor.VendorServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the host's part and no more. It starts the stand-in vendor server on loopback, saves
 * the PPCS stand-in's cameras on the phone as a user who added them before would have, launches MainActivity with
 * the real App under Robolectric, lets the first screen settle, prints the texts on the screen and writes a
 * screenshot to target/start-screen.png. Not a test (surefire's default includes leave it out); run it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun start() {
        VendorServer.start()
        try {
            val cameras = JSONObject(javaClass.getResource("/ppcs-cameras.json")!!.readText()).getJSONArray("cameras")
            runBlocking {
                for (index in 0 until cameras.length()) {
                    val camera = cameras.getJSONObject(index)
                    val deviceId = PpcsIdConverter.realToVirtual(camera.getString("did"))
                    ServiceLocator.deviceRepository.addDevice(deviceId, deviceId, camera.getString("password"))
                }
            }
            // Android starts the manifest's providers (androidx.startup's, for Kable) before the app; Robolectric does not.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.pelvivio.look_cam.androidx-startup")
            runAndroidComposeUiTest<MainActivity> {
                var texts = emptyList<String>()
                for (round in 0 until 20) {
                    Thread.sleep(500)
                    waitForIdle()
                    val now = onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { textsOf(it) }
                    if (now == texts && round > 3) break
                    texts = now
                }
                println("LookCam started: ${texts.size} texts on the screen")
                texts.forEach { println("  $it") }
                val screenshot = File("target/start-screen.png")
                val view = activity!!.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                runOnUiThread { view.draw(Canvas(bitmap)) }
                screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${screenshot.absolutePath}")
            }
        } finally {
            VendorServer.stop()
        }
    }

    private fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { textsOf(it) }
}
