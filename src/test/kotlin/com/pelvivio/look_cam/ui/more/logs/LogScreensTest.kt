/*
 * Writes one info line through the app logger and waits until a file under logs/xlog holds it. It
 * then shows the log list and taps that file to open the viewer. A remembered LogViewerRoute
 * switches between the two route entries: the list's onNavigate sets it and the viewer's onBack
 * clears it. The test passes only if the viewer's list can be scrolled to a node with the written
 * line.
 */
package com.pelvivio.look_cam.ui.more.logs

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.LoggerFactory
import com.pelvivio.look_cam.navigation.LogViewerRoute
import java.io.File
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App logs: the log list shows the file the logger wrote, and the viewer shows its lines. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LogScreensTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun registerHostActivity() {
        // ComponentActivity is registered with Robolectric's package manager so runComposeUiTest
        // can launch it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }

    @Test
    fun theLogListOpensAFileTheLoggerWroteAndShowsItsLines() = runComposeUiTest {
        LoggerFactory.create(context, isDebug = false).i("More", "log viewer line 1")
        val logDir = File(context.filesDir, "logs/xlog")
        // XLog's file printer writes from its own thread.
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 20 ms for up to 5 seconds until some file holds the line. listFiles returns
        // null while the directory does not exist yet, which orEmpty turns into an empty list.
        while (logDir.listFiles().orEmpty().none { it.readText().contains("log viewer line 1") }) {
            check(System.currentTimeMillis() < deadline) { "nothing logged" }
            Thread.sleep(20)
        }
        // single() fails unless the directory holds exactly one file, so the name taken is the
        // file checked above.
        val fileName = logDir.listFiles()!!.single().name

        setContent {
            var viewer by remember { mutableStateOf<LogViewerRoute?>(null) }
            val route = viewer
            if (route == null) {
                // The cast requires the list to navigate only to a LogViewerRoute. Any other route
                // throws here.
                LogCompassRouteEntry(onBack = {}, onNavigate = { viewer = it as LogViewerRoute }, onUiEvent = {})
            } else {
                LogViewerRouteEntry(route = route, onBack = { viewer = null })
            }
        }
        // The list fills in asynchronously, so the test waits for a node carrying the file's name
        // before tapping it.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(fileName).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(fileName).performClick()

        // The app's own start-up lines come first in the file, so the list is scrolled to the line.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasScrollToIndexAction()).performScrollToNode(hasText("|I|More|log viewer line 1", substring = true))
    }
}
