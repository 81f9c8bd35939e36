/*
 * Starts MainActivity under Robolectric through the Compose UI test API and drives live view, SD
 * playback, lock unlocking and the multi-preview grid against the simulated cameras. Devices are
 * added through ServiceLocator's repository before the activity launches. Compose screens are
 * found by text and content description. Dialogs are found by walking the window's decor view,
 * because they are drawn there as ordinary views. Each preview gets a reported surface through
 * createPreviewSurface, and every wait goes through awaitNode, which uses waitUntil with a 20 s
 * default.
 */
package com.pelvivio.look_cam.ui.device.live

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceFilePlaybackRoute
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.navigation.MultiPreviewRoute
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Live view from the app's start, with the simulated cameras of stubs/data/ppcs-cameras.json. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveViewFromAppTest {
    /**
     * The real ids are converted once; the repository and the routes use the virtual form.
     */
    private val frontDoor = PpcsIdConverter.realToVirtual("BHCC-123456-ABCDE")
    private val garden = PpcsIdConverter.realToVirtual("CHCC-654321-FGHIJ")

    /**
     * waitUntil throws a ComposeTimeoutException if found stays false until timeoutMs.
     */
    private fun AndroidComposeUiTest<MainActivity>.awaitNode(timeoutMs: Long = 20_000, found: () -> Boolean) =
        waitUntil(timeoutMillis = timeoutMs) { found() }

    /**
     * Matches any node with that content description, without checking whether it is displayed.
     */
    private fun AndroidComposeUiTest<MainActivity>.hasDescription(resId: Int) =
        onAllNodesWithContentDescription(activity!!.getString(resId)).fetchSemanticsNodes().isNotEmpty()

    /** A view in the activity's window (the dialog library draws its dialogs there as views). */
    private fun AndroidComposeUiTest<MainActivity>.windowView(match: (View) -> Boolean): View? {
        // A lazy depth-first, parent-first walk, so firstOrNull stops at the first match instead
        // of visiting the whole tree.
        fun walk(view: View): Sequence<View> = sequence {
            yield(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(walk(view.getChildAt(i)))
        }
        // isShown excludes views that are hidden themselves or under a hidden ancestor, such as
        // dismissed dialog content.
        return walk(activity!!.window.decorView).firstOrNull { it.isShown && match(it) }
    }

    /**
     * Matches only a TextView whose whole text equals the label.
     */
    private fun AndroidComposeUiTest<MainActivity>.dialogText(text: String) =
        windowView { it is TextView && it.text.toString() == text }

    private fun AndroidComposeUiTest<MainActivity>.clickDialogButton(resId: Int) {
        val label = activity!!.getString(resId)
        awaitNode { dialogText(label) != null }
        // The view is looked up again and clicked on the UI thread, and waitForIdle lets the
        // click's effects settle before the next step.
        runOnUiThread { checkNotNull(dialogText(label)).performClick() }
        waitForIdle()
    }

    /** Robolectric gives a SurfaceView no window surface: tell each preview view's surface callbacks one exists. */
    private fun AndroidComposeUiTest<MainActivity>.createPreviewSurface(views: Int = 1) {
        // Waits until at least the requested number of preview views exist, so none is skipped.
        awaitNode { previewViews().size >= views }
        runOnUiThread {
            previewViews().forEach { view ->
                val holder = shadowOf(view).fakeSurfaceHolder
                // toList copies the callback list first, so a callback that adds or removes
                // callbacks during surfaceCreated cannot disturb the loop.
                holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
            }
        }
    }

    private fun AndroidComposeUiTest<MainActivity>.previewViews(): List<DisplayManagerView> {
        fun walk(view: View): Sequence<View> = sequence {
            yield(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(walk(view.getChildAt(i)))
        }
        // Uses the same walk as windowView but keeps every DisplayManagerView, including ones that
        // are not shown.
        return walk(activity!!.window.decorView).filterIsInstance<DisplayManagerView>().toList()
    }

    /**
     * Matches the seek bar, the only node type used here that carries ProgressBarRangeInfo.
     */
    private fun hasProgressBarRangeInfo() = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    @Test
    fun aFactoryPasswordAsksForAChangeThenTheLiveViewShowsThePictureAndTheCamerasControls() {
        // Added before the activity starts, so the device list shows it from launch.
        runBlocking { ServiceLocator.deviceRepository.addDevice(frontDoor, "Front door", "123456") }
        runAndroidComposeUiTest<MainActivity> {
            awaitNode { onAllNodesWithText("Front door").fetchSemanticsNodes().isNotEmpty() }
            // Waits for the camera to be reported Online before tapping it.
            awaitNode { onAllNodesWithText("Online").fetchSemanticsNodes().isNotEmpty() }
            onAllNodesWithText("Front door").onFirst().performClick()

            // Tapping with password 123456 shows the change-password tip first; Skip goes on to
            // the live view.
            awaitNode { dialogText(activity!!.getString(R.string.devlist_action_modifypwd_tip)) != null }
            clickDialogButton(R.string.global_skip)
            createPreviewSurface()

            // The LED and light buttons come from the camera's info, read once the first picture is decoded.
            awaitNode { hasDescription(R.string.live_view_led) && hasDescription(R.string.live_view_light) }
            assertTrue(activity!!.requireLookCamNavigator().currentRoute is LiveViewRoute)
        }
    }

    @Test
    fun aWrongPasswordIsAskedForAgainAndTheRightOneStartsThePicture() {
        // The stored password is wrong, so opening the live view brings up the password error
        // dialog.
        runBlocking { ServiceLocator.deviceRepository.addDevice(garden, "Garden", "wrong-pw") }
        runAndroidComposeUiTest<MainActivity> {
            runOnUiThread {
                activity!!.requireLookCamNavigator().navigate(LiveViewRoute(LookCamTopLevelTab.Device, garden))
            }
            createPreviewSurface()
            awaitNode { dialogText(activity!!.getString(R.string.password_error_dialog_title)) != null }
            // Types the new password into the dialog's only EditText.
            runOnUiThread { (checkNotNull(windowView { it is EditText }) as EditText).setText("garden88") }
            clickDialogButton(R.string.password_error_dialog_confirm_retry)

            // The garden camera is a lock camera: its unlock button shows once the picture is up.
            awaitNode { hasDescription(R.string.live_view_lock) }
            val saved = runBlocking { ServiceLocator.deviceRepository.loadDeviceDetail(garden) }
            // The password accepted on retry is saved to the repository.
            assertEquals("garden88", (saved as AppResult.Success).data.password)
        }
    }

    @Test
    fun anSdRecordingPlaysPausesSeeksEndsReplaysAndLeaves() {
        runBlocking { ServiceLocator.deviceRepository.addDevice(frontDoor, "Front door", "123456") }
        runAndroidComposeUiTest<MainActivity> {
            runOnUiThread {
                activity!!.requireLookCamNavigator().navigate(
                    DeviceFilePlaybackRoute(
                        LookCamTopLevelTab.Videos, frontDoor, "/mnt/sd/record/20240601123000.mp4", "20240601123000.mp4",
                    ),
                )
            }
            createPreviewSurface()
            // The 15-second recording plays: its length shows and the button offers a pause.
            awaitNode { onAllNodesWithText("00:15").fetchSemanticsNodes().isNotEmpty() && hasDescription(R.string.playback_action_pause) }
            // Pause, then play, each confirmed by the other button appearing.
            onNodeWithContentDescription(activity!!.getString(R.string.playback_action_pause)).performClick()
            awaitNode { hasDescription(R.string.playback_action_play) }
            onNodeWithContentDescription(activity!!.getString(R.string.playback_action_play)).performClick()
            awaitNode { hasDescription(R.string.playback_action_pause) }

            // Seeking to 13 s brings the end: the position reaches the length and play is offered again.
            onNode(hasProgressBarRangeInfo()).performSemanticsAction(SemanticsActions.SetProgress) { it(13f / 15f) }
            // Two 00:15 nodes means the shown position has reached the length.
            awaitNode { onAllNodesWithText("00:15").fetchSemanticsNodes().size == 2 && hasDescription(R.string.playback_action_play) }

            // The end dialog's Replay plays it again from the start on this screen; at the next end its Back leaves.
            clickDialogButton(R.string.playback_end_action_replay)
            // The substring 00:0 matches any position from 00:00 to 00:09, which confirms playback
            // restarted near the start.
            awaitNode { onAllNodesWithText("00:0", substring = true).fetchSemanticsNodes().isNotEmpty() && hasDescription(R.string.playback_action_pause) }
            assertTrue(activity!!.requireLookCamNavigator().currentRoute is DeviceFilePlaybackRoute)
            // A second seek to 13 s reaches the end again and reopens the end dialog.
            onNode(hasProgressBarRangeInfo()).performSemanticsAction(SemanticsActions.SetProgress) { it(13f / 15f) }
            clickDialogButton(R.string.playback_end_action_back)
            awaitNode { activity!!.requireLookCamNavigator().currentRoute !is DeviceFilePlaybackRoute }
        }
    }

    @Test
    fun unlockAsksForTheLocksPasswordAndTheCameraChecksIt() {
        runBlocking { ServiceLocator.deviceRepository.addDevice(garden, "Garden", "garden88") }
        runAndroidComposeUiTest<MainActivity> {
            runOnUiThread { activity!!.requireLookCamNavigator().navigate(LiveViewRoute(LookCamTopLevelTab.Device, garden)) }
            createPreviewSurface()
            awaitNode { hasDescription(R.string.live_view_lock) }
            // Each pair enters a lock password, confirms with OK and waits for that pair's toast.
            // After the last try the dialog must be gone, so refused tries have to leave it open.
            fun unlock(vararg tries: Pair<String, Int>) {
                onNodeWithContentDescription(activity!!.getString(R.string.live_view_lock)).performClick()
                tries.forEach { (lockPassword, toastRes) ->
                    awaitNode { windowView { it is EditText } != null }
                    runOnUiThread { (checkNotNull(windowView { it is EditText }) as EditText).setText(lockPassword) }
                    clickDialogButton(R.string.live_view_dialog_ok)
                    awaitNode { ShadowToast.getTextOfLatestToast() == activity!!.getString(toastRes) }
                }
                awaitNode { windowView { it is EditText } == null }
            }
            // An empty field is refused and the dialog stays; a wrong lock password the camera refuses.
            unlock("" to R.string.password_error_length, "1357" to R.string.live_view_error_command_failed)
            unlock("2468" to R.string.live_view_unlock_done)
        }
    }

    @Test
    fun theGridPlaysEachCameraAndATapOpensItsLiveView() {
        runBlocking {
            ServiceLocator.deviceRepository.addDevice(frontDoor, "Front door", "123456")
            // Garden is added with a wrong password, so only its cell can fail.
            ServiceLocator.deviceRepository.addDevice(garden, "Garden", "wrong-pw")
        }
        runAndroidComposeUiTest<MainActivity> {
            runOnUiThread { activity!!.requireLookCamNavigator().navigate(MultiPreviewRoute) }
            // The grid needs two preview views, one per camera.
            createPreviewSurface(views = 2)
            // Each cell runs its own preview: the garden camera's wrong password shows in its cell only.
            val passwordError = activity!!.getString(R.string.live_view_error_password)
            // Exactly one password error shows, which confirms the cells run separately.
            awaitNode { onAllNodesWithText(passwordError).fetchSemanticsNodes().size == 1 }

            onAllNodesWithText("Front door").onFirst().performClick()
            // A tap on the front door's cell opens its live view, checked by the route's deviceId.
            awaitNode { (activity!!.requireLookCamNavigator().currentRoute as? LiveViewRoute)?.deviceId == frontDoor }
        }
    }
}
