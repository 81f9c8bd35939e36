package com.pelvivio.look_cam.ui.cloud

import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runAndroidComposeUiTest
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.stubs.vendor.VendorServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cloud pages of the stand-in's cameras in the running app, against the stand-in cloud. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CloudVideosAppTest {
    @Before
    fun startCloud() {
        VendorServer.start()
        // The stand-in's three cameras, saved as a user who added them would have (README start).
        runBlocking {
            for ((camera, password) in listOf("B123456ABCDE" to "123456", "C654321FGHIJ" to "garden88", CAMERA to "123456")) {
                ServiceLocator.deviceRepository.addDevice(camera, camera, password)
            }
        }
    }

    @After
    fun stopCloud() {
        VendorServer.stop()
    }

    private val AndroidComposeUiTest<MainActivity>.navigator get() = activity!!.requireLookCamNavigator()

    @Test
    fun eachCamerasCloudIconOnTheDeviceTabShowsItsPlanAndFiles() = runAndroidComposeUiTest<MainActivity> {
        val awaitText = { text: String ->
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        val cloudIcon = { camera: String -> hasContentDescription("Cloud recordings") and hasAnyAncestor(hasText(camera)) }
        val expected = listOf(
            "B123456ABCDE" to "In service until", "C654321FGHIJ" to "No cloud plan", CAMERA to "Ends soon, on",
        )
        for ((camera, plan) in expected) {
            awaitText(camera)
            onNode(cloudIcon(camera)).performScrollTo().performClick()
            awaitText(plan)
            if (camera != "C654321FGHIJ") awaitText("All-day recording, 7 days")
            if (camera != CAMERA) runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
        }
        // The camera records a 2 s clip every 30 minutes from 00:00:05, so today has at least one.
        onNodeWithText("Cloud files").performScrollTo().performClick()
        awaitText(".mp4")
    }

    @Test
    fun theTimelinePlaysAChosenSpan() = runAndroidComposeUiTest<MainActivity> {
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
        const val CAMERA = "B111111OFFLN"
    }
}
