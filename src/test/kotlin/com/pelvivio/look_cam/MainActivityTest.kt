/*
 * Launches MainActivity under Robolectric and checks what the user sees and where the app's
 * navigator stands after clicks, back presses, direct navigation and activity recreation. Before
 * each test, a camera is saved in ServiceLocator's device repository, which the tests share with
 * the activity. Most tests first wait for that camera's name or its "Online" text, so the first
 * screen has loaded before they act. The last test reads the PPCS session state for the same
 * camera id, both before and after the activity leaves.
 */
package com.pelvivio.look_cam

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceMenuRoute
import com.pelvivio.look_cam.navigation.DeviceHomeRoute
import com.pelvivio.look_cam.navigation.DownloadCenterRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.navigation.MessageHomeRoute
import com.pelvivio.look_cam.navigation.MoreHomeRoute
import com.pelvivio.look_cam.navigation.PhotosHomeRoute
import com.pelvivio.look_cam.navigation.VideosHomeRoute
import com.pelvivio.look_cam.navigation.WebViewRoute
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as a user starts it: the real App, MainActivity and the navigation host over the stand-ins' cameras. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** The first camera of stubs/data/ppcs-cameras.json, under the id the app keeps for it. */
    private val cameraId = PpcsIdConverter.realToVirtual("BHCC-123456-ABCDE")

    /**
     * Runs before runAndroidComposeUiTest starts the activity, so the device list can show the
     * camera from its first load.
     */
    @Before
    fun saveCamera() {
        // runBlocking makes the save finish before the test body launches anything.
        runBlocking { ServiceLocator.deviceRepository.addDevice(cameraId, "Front door", "123456") }
    }

    /**
     * Polls the semantics tree until at least one node shows exactly this text; after 15 s
     * waitUntil throws and the test fails.
     */
    private fun AndroidComposeUiTest<MainActivity>.awaitText(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Goes through the activity's OnBackPressedDispatcher on the UI thread, the same path as a
     * hardware back press. When no callback handles it, the activity finishes, which the
     * back-press tests rely on.
     */
    private fun AndroidComposeUiTest<MainActivity>.pressBack() = runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }

    /**
     * Read again on each use, so it always follows the current activity; activity!! throws once
     * there is none.
     */
    private val AndroidComposeUiTest<MainActivity>.navigator get() = activity!!.requireLookCamNavigator()

    @Test
    fun startsOnTheDeviceTabShowingTheSavedCamera() = runAndroidComposeUiTest<MainActivity> {
        awaitText("Front door")
        awaitText("Online")
        assertTrue(navigator.currentRoute is DeviceHomeRoute)
    }

    @Test
    fun eachBottomTabOpensItsScreen() = runAndroidComposeUiTest<MainActivity> {
        awaitText("Front door")
        // The list ends with Devices, so the loop finishes back on the start tab, and the
        // awaitText after the loop checks that the camera list shows again.
        val tabs = listOf("Photos" to PhotosHomeRoute::class, "Videos" to VideosHomeRoute::class,
            "Messages" to MessageHomeRoute::class, "More" to MoreHomeRoute::class, "Devices" to DeviceHomeRoute::class)
        for ((label, root) in tabs) {
            // The bar is drawn last, so its item is the last node with the tab's title.
            onAllNodesWithText(label).onLast().performClick()
            waitForIdle()
            // The label is the assertion message, so a failure names the tab that opened the wrong
            // screen.
            assertTrue(label, root.isInstance(navigator.currentRoute))
        }
        awaitText("Front door")
    }

    @Test
    fun backPopsTheTabThenReturnsToDevicesThenLeaves() = runAndroidComposeUiTest<MainActivity> {
        awaitText("Front door")
        // Pushes a screen onto the Devices stack without a click; the back press after it must pop
        // only that screen.
        runOnUiThread { navigator.navigate(AddDeviceMenuRoute) }
        waitForIdle()
        pressBack()
        waitForIdle()
        assertTrue(navigator.currentRoute is DeviceHomeRoute)

        onAllNodesWithText("Messages").onLast().performClick()
        waitForIdle()
        // Back at the root of a tab other than Devices switches to Devices instead of leaving, and
        // isFinishing confirms the activity stayed.
        pressBack()
        waitForIdle()
        assertEquals(LookCamTopLevelTab.Device, navigator.currentTopLevelTab)
        assertTrue(!activity!!.isFinishing)

        // At the root of Devices nothing handles back, so the activity finishes.
        pressBack()
        assertTrue(activity!!.isFinishing)
    }

    @Test
    fun openBrowserStartsABrowser() = runAndroidComposeUiTest<MainActivity> {
        runOnUiThread { navigator.navigate(WebViewRoute(LookCamTopLevelTab.More, url = "https://example.org/help")) }
        waitForIdle()
        onNodeWithContentDescription("Open in browser").performClick()
        waitForIdle()
        // Robolectric records the intent passed to startActivity instead of starting anything, and
        // hands it back here.
        val started = shadowOf(activity!!).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/help", started.dataString)
    }

    @Test
    fun navigationStateSurvivesRecreation() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.get().requireLookCamNavigator().apply {
            selectTopLevel(LookCamTopLevelTab.Videos)
            navigate(DownloadCenterRoute(LookCamTopLevelTab.Videos))
        }
        val saved = Bundle()
        // The state is saved before the activity is destroyed, so the Bundle holds the navigator's
        // tab and stack.
        first.saveInstanceState(saved).pause().stop().destroy()

        // A new activity with no view models left (as after the process was killed) gets the tab and its stack back.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup(saved)
        val navigator = second.get().requireLookCamNavigator()
        assertEquals(LookCamTopLevelTab.Videos, navigator.currentTopLevelTab)
        assertTrue(navigator.currentRoute is DownloadCenterRoute)
        // Going back lands on the Videos root, which shows that the whole stack came back, not
        // just its top route.
        navigator.goBack()
        assertTrue(navigator.currentRoute is VideosHomeRoute)
    }

    @Test
    fun leavingTheAppReleasesTheWarmSessions() = runAndroidComposeUiTest<MainActivity> {
        awaitText("Online")
        // The same state holder is read again after the activity leaves, so later changes show in
        // state.value.
        val state = ServiceLocator.ppcsSessionManager.state(cameraId)
        assertEquals(PpcsSessionState.LoggedIn, state.value)

        pressBack()
        // The close is confirmed 300 ms after the last activity went.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        // The closed state is polled for up to 5 s rather than asserted at once.
        waitUntil(timeoutMillis = 5_000) { state.value != PpcsSessionState.LoggedIn }
    }
}
