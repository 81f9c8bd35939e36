package com.pelvivio.look_cam.ui.cloud

import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runAndroidComposeUiTest
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.navigation.CloudFilesRoute
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.stubs.vendor.VendorServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cloud pages of one camera in the running app, against the stand-in cloud. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CloudVideosAppTest {
    @Before
    fun startCloud() {
        VendorServer.start()
    }

    @After
    fun stopCloud() {
        VendorServer.stop()
    }

    private val AndroidComposeUiTest<MainActivity>.navigator get() = activity!!.requireLookCamNavigator()

    @Test
    fun theFilesListShowsTodaysRecordingsAndTheTimelinePlaysAChosenSpan() = runAndroidComposeUiTest<MainActivity> {
        // The camera records a 2 s clip every 30 minutes from 00:00:05, so today has at least one.
        runOnUiThread { navigator.navigate(CloudFilesRoute(deviceId = CAMERA, deviceDisplayName = "Garage")) }
        waitUntil(timeoutMillis = 15_000) {
            onAllNodesWithText(".mp4", substring = true).fetchSemanticsNodes().isNotEmpty()
        }

        runOnUiThread { navigator.navigate(CloudPlaybackRoute(LookCamTopLevelTab.Videos, CAMERA)) }
        val span = hasText(" – ", substring = true)
        waitUntil(timeoutMillis = 15_000) { onAllNodes(span).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(span).onFirst().performClick()
        waitUntil(timeoutMillis = 15_000) { navigator.currentRoute is CloudVideoPlayerRoute }
        val player = navigator.currentRoute as CloudVideoPlayerRoute
        assertEquals(CAMERA, player.deviceId)
        assertTrue(player.urlList.first().contains("/cloud/stream/$CAMERA/"))
        assertEquals(2_000L, player.playlistItemDurationsMs.first())
    }

    private companion object {
        const val CAMERA = "BHCC-111111-OFFLN"
    }
}
