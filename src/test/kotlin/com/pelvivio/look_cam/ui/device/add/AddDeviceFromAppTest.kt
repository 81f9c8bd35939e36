/*
 * Runs MainActivity under Robolectric through Compose UI tests, over the app's ServiceLocator
 * graph. It covers adding a camera by typed id from the add menu, picking one from the LAN search
 * list, and opening the Bluetooth config screen. Outcomes are checked through the saved device ids
 * from ServiceLocator.deviceRepository, through visible text, and through the navigator's current
 * route. The Bluetooth test prepares permissions, adapter state and the startup provider before it
 * starts its own compose test, because those must be in place before the activity launches.
 */
package com.pelvivio.look_cam.ui.device.add

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceLanRoute
import com.pelvivio.look_cam.navigation.BleConfigRoute
import com.pelvivio.look_cam.navigation.DeviceHomeRoute
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Adding cameras from the app's start, with the simulated cameras of stubs/data/ppcs-cameras.json: by id from the
 * add-device menu, and from the LAN search list.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AddDeviceFromAppTest {
    /**
     * The call blocks on loadDevices; the cast throws if the result is not Success, so a load
     * error fails inside the waitUntil that calls this.
     */
    private fun savedIds(): List<String> =
        (runBlocking { ServiceLocator.deviceRepository.loadDevices() } as AppResult.Success).data.map { it.deviceId }

    @Test
    fun theMenuLeadsToAddingACameraByIdAndTheListShowsIt() = runAndroidComposeUiTest<MainActivity> {
        // activity is nullable here, and !! throws if no activity was created.
        val app = activity!!
        // The add menu is opened through the add button's content description.
        onNodeWithContentDescription(app.getString(R.string.device_add)).performClick()
        // Scrolling first makes the menu item reachable when it lies off screen.
        onNodeWithText(app.getString(R.string.add_menu_online)).performScrollTo().performClick()
        // Waiting for idle lets the add screen's text fields exist before they are collected
        // below.
        waitForIdle()
        // The alias, id and password fields, in this order.
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Porch")
        // The id is typed as BHCC-123456-ABCDE, and the wait below expects it saved as
        // B123456ABCDE.
        fields[1].performTextInput("BHCC-123456-ABCDE")
        fields[2].performTextInput("123456")
        onNodeWithText(app.getString(R.string.add_now)).performScrollTo().performClick()

        // The comparison is list equality, so any other saved device also keeps this wait from
        // ending.
        waitUntil(timeoutMillis = 10_000) { savedIds() == listOf("B123456ABCDE") }
        // The add screen returns to the menu; leaving the menu shows the list with the new camera.
        waitForIdle()
        // The back press runs on the UI thread, where the dispatcher must be called.
        runOnUiThread { app.onBackPressedDispatcher.onBackPressed() }
        // The wait passes once any node shows the alias typed above.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Porch")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aCameraFoundOnTheLanIsAddedAndTheDeviceTabShown() = runAndroidComposeUiTest<MainActivity> {
        val app = activity!!
        runOnUiThread {
            // The test goes straight to the LAN search route in Wifi mode with the AddOnly action,
            // skipping the menu.
            app.requireLookCamNavigator().navigate(
                AddDeviceLanRoute(modeValue = AddDeviceLanMode.Wifi.navValue, actionValue = AddDeviceLanSelectionAction.AddOnly.navValue),
            )
        }
        // The wait lasts until the search list shows the camera's id.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("B123456ABCDE")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("B123456ABCDE").performClick()

        // Membership is used here, not equality, so other saved devices do not matter.
        waitUntil(timeoutMillis = 10_000) { "B123456ABCDE" in savedIds() }
        // Adding from the list must also move navigation to DeviceHomeRoute.
        waitUntil(timeoutMillis = 10_000) { app.requireLookCamNavigator().currentRoute is DeviceHomeRoute }
    }

    @Test
    fun theBluetoothScreenStartsScanning() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The three permissions are granted before the activity starts.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        // The shadow adapter reports Bluetooth as on.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setState(BluetoothAdapter.STATE_ON)
        // Android starts the manifest's providers before the app; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.pelvivio.look_cam.androidx-startup")
        runAndroidComposeUiTest<MainActivity> {
            runOnUiThread { activity!!.requireLookCamNavigator().navigate(BleConfigRoute()) }
            // No camera answers here: the scan runs on, so neither its failure nor its empty result shows.
            Thread.sleep(1_000)
            // Waiting for idle lets Compose draw whatever state the scan produced before the
            // checks.
            waitForIdle()
            // An empty node list means the scan-failed text is not shown.
            assertTrue(onAllNodes(hasText(app.getString(R.string.ble_config_scan_failed))).fetchSemanticsNodes().isEmpty())
            assertTrue(onAllNodes(hasText(app.getString(R.string.ble_config_empty))).fetchSemanticsNodes().isEmpty())
        }
    }
}
