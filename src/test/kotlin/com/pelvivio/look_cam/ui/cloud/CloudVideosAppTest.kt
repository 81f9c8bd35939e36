/*
 * Runs `MainActivity` under Robolectric and the Compose test runner against `VendorServer`, with
 * three cameras added through `ServiceLocator.deviceRepository` before each test. Tests either tap
 * through the device tab or jump to a route through the activity's navigator, then wait on Compose
 * nodes or on route changes. Dialogs and action sheets are drawn as plain views, so helpers search
 * the window's view tree for their texts and lists. The player draws into a `DisplayManagerView`,
 * which needs a faked surface before it will play.
 */
package com.pelvivio.look_cam.ui.cloud

import android.content.pm.ActivityInfo
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudFilesRoute
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.stubs.vendor.VendorServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.time.Duration.Companion.minutes

/** The cloud pages of the stand-in's cameras in the running app, against the stand-in cloud. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CloudVideosAppTest {
    @Before
    fun startCloud() {
        VendorServer.start()
        // The stand-in's three cameras, saved as a user who added them would have (README start).
        runBlocking {
            // Each camera is added with its own id as alias and its own password; `CAMERA` is the
            // one the later tests open directly.
            for ((camera, password) in listOf("B123456ABCDE" to "123456", "C654321FGHIJ" to "garden88", CAMERA to "123456")) {
                ServiceLocator.deviceRepository.addDevice(camera, camera, password)
            }
        }
    }

    @After
    fun stopCloud() {
        VendorServer.stop()
    }

    /**
     * Fails with a null pointer exception if the activity is not running yet.
     */
    private val AndroidComposeUiTest<MainActivity>.navigator get() = activity!!.requireLookCamNavigator()

    /**
     * Walks the decor view lazily, each parent before its children, and keeps only views that are
     * actually shown, so hidden dialogs do not match.
     */
    private fun AndroidComposeUiTest<MainActivity>.windowViews(): Sequence<View> {
        fun walk(view: View): Sequence<View> = sequence {
            yield(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(walk(view.getChildAt(i)))
        }
        return walk(activity!!.window.decorView).filter { it.isShown }
    }

    /** A text of the dialog library's dialogs, which it draws as views in the activity's window. */
    private fun AndroidComposeUiTest<MainActivity>.dialogText(resId: Int): TextView? =
        windowViews().filterIsInstance<TextView>().firstOrNull { it.text.toString() == activity!!.getString(resId) }

    /**
     * The click runs on the UI thread because views must be touched there; `waitForIdle` lets the
     * click's effects settle before the caller continues.
     */
    private fun AndroidComposeUiTest<MainActivity>.clickDialogText(resId: Int, timeoutMillis: Long = 15_000) {
        waitUntil(timeoutMillis = timeoutMillis) { dialogText(resId) != null }
        runOnUiThread { checkNotNull(dialogText(resId)).performClick() }
        waitForIdle()
    }

    /** Picks the first item of an action sheet: DialogX takes item clicks only after a touch down on its sheet. */
    private fun AndroidComposeUiTest<MainActivity>.pickFirstSheetItem(resId: Int) {
        // Waits on the sheet's text, then touches down at (10, 10) on the first shown `ListView`
        // before clicking item 0, because the sheet ignores item clicks without that touch.
        waitUntil(timeoutMillis = 15_000) { dialogText(resId) != null }
        runOnUiThread {
            val list = windowViews().filterIsInstance<ListView>().first()
            list.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            list.performItemClick(list.getChildAt(0), 0, 0L)
        }
        waitForIdle()
    }

    /** Robolectric gives a SurfaceView no window surface: tell the player's view that one exists. */
    private fun AndroidComposeUiTest<MainActivity>.createPlayerSurface() {
        // Calls `surfaceCreated` on every registered callback; `toList` takes a copy, so a
        // callback that changes the list does not break the loop.
        waitUntil(timeoutMillis = 15_000) { windowViews().any { it is DisplayManagerView } }
        runOnUiThread {
            val holder = shadowOf(windowViews().filterIsInstance<DisplayManagerView>().first()).fakeSurfaceHolder
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        }
    }

    private fun AndroidComposeUiTest<MainActivity>.hasDescription(resId: Int) =
        onAllNodesWithContentDescription(activity!!.getString(resId)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun eachCamerasCloudIconOnTheDeviceTabShowsItsPlanAndFiles() = runAndroidComposeUiTest<MainActivity> {
        // Matches on a substring, so texts like the plan end date only need their fixed prefix.
        val awaitText = { text: String ->
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        // Every row has an icon with the same description, so the matcher also requires an
        // ancestor showing the camera's id to choose that camera's icon.
        val cloudIcon = { camera: String -> hasContentDescription("Cloud recordings") and hasAnyAncestor(hasText(camera)) }
        val expected = listOf(
            "B123456ABCDE" to "In service until", "C654321FGHIJ" to "No cloud plan", CAMERA to "Ends soon, on",
        )
        for ((camera, plan) in expected) {
            awaitText(camera)
            onNode(cloudIcon(camera)).performScrollTo().performClick()
            awaitText(plan)
            // The camera without a plan shows no recording mode line.
            if (camera != "C654321FGHIJ") awaitText("All-day recording, 7 days")
            // Goes back to the device tab after every camera except the last, which stays on its
            // cloud page so the test can open "Cloud files" from there.
            if (camera != CAMERA) runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
        }
        // The camera records a 2 s clip every 30 minutes from 00:00:05, so today has at least one.
        onNodeWithText("Cloud files").performScrollTo().performClick()
        awaitText(".mp4")
    }

    // Late in the day the span's playlist alone lasts longer than the runner's default minute.
    @Test
    fun theTimelinePlaysAChosenSpan() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        runOnUiThread { navigator.navigate(CloudPlaybackRoute(LookCamTopLevelTab.Videos, CAMERA)) }
        // Time spans are the texts containing an en dash between spaces.
        val span = hasText(" – ", substring = true)
        waitUntil(timeoutMillis = 15_000) { onAllNodes(span).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(span).onFirst().performClick()
        waitUntil(timeoutMillis = 15_000) { navigator.currentRoute is CloudVideoPlayerRoute }
        val player = navigator.currentRoute as CloudVideoPlayerRoute
        assertEquals(CAMERA, player.deviceId)
        assertTrue(player.urlList.first().contains("/cloud/stream/$CAMERA/"))
        // The first playlist item lasts 2 000 ms, the clip length the camera records.
        assertEquals(2_000L, player.playlistItemDurationsMs.first())

        // The span's playlist plays to its end (it grows through the day: a clip every 30 minutes); Back in the end
        // dialog leaves the player.
        createPlayerSurface()
        // The end dialog appears only after the whole playlist has played, so the wait grows with
        // it: 20 clips of 2 000 ms give 15 000 + 40 000 = 55 000 ms.
        clickDialogText(R.string.playback_end_action_back, timeoutMillis = 15_000 + player.playlistItemDurationsMs.sum())
        waitUntil(timeoutMillis = 15_000) { navigator.currentRoute is CloudPlaybackRoute }
    }

    @Test
    fun aRecordingFromTheFilesListPlaysPausesEndsAndPlaysAgain() = runAndroidComposeUiTest<MainActivity> {
        runOnUiThread { navigator.navigate(CloudFilesRoute(deviceId = CAMERA, deviceDisplayName = "Garage")) }
        val recording = hasText(".mp4", substring = true)
        waitUntil(timeoutMillis = 15_000) { onAllNodes(recording).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(recording).onFirst().performClick()
        // Tapping a recording opens an action sheet, and its first item starts playback.
        pickFirstSheetItem(R.string.cloud_play_file)
        createPlayerSurface()

        // The first picture is up: pause holds the recording, play goes on and the time advances.
        waitUntil(timeoutMillis = 15_000) { hasDescription(R.string.playback_action_pause) }
        onNodeWithContentDescription(activity!!.getString(R.string.playback_action_pause)).performClick()
        waitUntil(timeoutMillis = 15_000) { hasDescription(R.string.playback_action_play) }
        onNodeWithContentDescription(activity!!.getString(R.string.playback_action_play)).performClick()
        // Position over length: one second into the two-second recording.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("00:01/00:02").fetchSemanticsNodes().isNotEmpty() }

        // At its end the recording offers to play again, and plays to its end once more.
        clickDialogText(R.string.playback_end_action_replay)
        // Waits for the first end dialog to close, so the second replay click waits for a new
        // dialog instead of hitting the one already showing.
        waitUntil(timeoutMillis = 15_000) { dialogText(R.string.playback_end_dialog_message) == null }
        clickDialogText(R.string.playback_end_action_replay)
    }

    @Test
    fun fullScreenTurnsThePlayerAndBackLeavesFullScreenFirst() = runAndroidComposeUiTest<MainActivity> {
        runOnUiThread { navigator.navigate(CloudVideoPlayerRoute(LookCamTopLevelTab.Videos, deviceId = CAMERA)) }
        waitUntil(timeoutMillis = 15_000) { hasDescription(R.string.multi_preview_action_fullscreen) }
        onNodeWithContentDescription(activity!!.getString(R.string.multi_preview_action_fullscreen)).performClick()
        waitForIdle()
        // Full screen asks for sensor landscape rather than a fixed landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity!!.requestedOrientation)

        // The first Back only leaves full screen: the orientation goes back to portrait and the
        // player route stays; the second Back leaves the player.
        runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
        waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity!!.requestedOrientation)
        assertTrue(navigator.currentRoute is CloudVideoPlayerRoute)
        runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
        waitUntil(timeoutMillis = 15_000) { navigator.currentRoute !is CloudVideoPlayerRoute }
    }

    private companion object {
        const val CAMERA = "B111111OFFLN"
    }
}
