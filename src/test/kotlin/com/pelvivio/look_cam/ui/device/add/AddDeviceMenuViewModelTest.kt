/*
 * Builds AddDeviceMenuViewModel over an AddDeviceTestStack seeded with two LAN cameras, the second
 * with password "changed". It checks which action each guide emits for a given
 * WifiNetworkSnapshot. A coroutine on Dispatchers.Main, launched in setUp, gathers actions into a
 * list. continueOn clears that list, runs continueGuide, and then calls stack.runMainUntil until a
 * first action appears. The tests also load the saved devices: one after the hotspot guide
 * succeeds, and none after the refused steps.
 */
package com.pelvivio.look_cam.ui.device.add

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.network.WifiNetworkSnapshot
import com.pelvivio.look_cam.common.network.WifiNetworkType
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.PpcsApDeviceProvisioningRepository
import com.pelvivio.look_cam.review.NoopReviewPromptTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The add-device menu's two guides through AddDeviceMenuViewModel as AddDeviceMenuRouteEntry builds it: the hotspot
 * guide reaches the camera named by the joined hotspot with its factory password, saves it and opens its Wi-Fi step.
 */
@RunWith(RobolectricTestRunner::class)
class AddDeviceMenuViewModelTest {
    /**
     * Rebuilt in setUp for each test with the same two-camera JSON, and closed in tearDown.
     */
    private lateinit var stack: AddDeviceTestStack
    private lateinit var viewModel: AddDeviceMenuViewModel
    private val actions = mutableListOf<AddDeviceMenuAction>()
    /**
     * Plain Dispatchers.Main dispatches, so launching the collector only queues it; it starts once
     * the main looper runs.
     */
    private val collector = CoroutineScope(Dispatchers.Main)

    @Before
    fun setUp() {
        stack = AddDeviceTestStack(
            """{"cameras":[{"did":"BHCC-200001-APCAM","password":"123456","lan":true,
            "login":{"deviceType":"ipc","timeStatus":1,"timeFlag":1,"audioType":0,"sampleRate":8000}},
            {"did":"BHCC-200002-APCAM","password":"changed","lan":true,
            "login":{"deviceType":"ipc","timeStatus":1,"timeFlag":1,"audioType":0,"sampleRate":8000}}]}""",
        )
        viewModel = AddDeviceMenuViewModel.Factory(
            deviceRepository = stack.deviceRepository,
            apDeviceProvisioningRepository = PpcsApDeviceProvisioningRepository(stack.sessionManager, AddDeviceTestStack.QuietLogger),
            reviewPromptTracker = NoopReviewPromptTracker,
            log = AddDeviceTestStack.QuietLogger,
        ).create(AddDeviceMenuViewModel::class.java)
        // The collector is launched after the view model exists and appends every action in
        // arrival order.
        collector.launch { viewModel.actions.collect { actions += it } }
    }

    @After
    fun tearDown() {
        // The collector is cancelled before the stack closes.
        collector.cancel()
        stack.close()
    }

    private fun continueOn(type: WifiNetworkType, ssid: String): AddDeviceMenuAction {
        // Clearing first makes firstOrNull return this call's action, not one left over from an
        // earlier call.
        actions.clear()
        // continueGuide suspends, so it runs under runBlocking.
        runBlocking { viewModel.continueGuide(WifiNetworkSnapshot(type, ssid)) }
        // runMainUntil is handed firstOrNull, which stays null until the collector has received an
        // action.
        return stack.runMainUntil { actions.firstOrNull() }
    }

    @Test
    fun theHotspotGuideSavesTheCameraAndOpensItsWifiStep() {
        viewModel.showGuide(AddDeviceLanMode.Ap)
        // Choosing the Ap guide sets the hotspot title.
        assertEquals(R.string.add_menu_ap_title, viewModel.uiState.value.titleResId)

        // The joined hotspot's name is lowercase here, bhcc-200001-apcam, and the expected action
        // still carries the id B200001APCAM.
        assertEquals(AddDeviceMenuAction.OpenWifiConfig("B200001APCAM"), continueOn(WifiNetworkType.DeviceAp, "bhcc-200001-apcam"))
        // The connecting flag is clear again once the action has arrived.
        assertFalse(viewModel.uiState.value.isConnectingApDevice)
        val devices = (runBlocking { stack.deviceRepository.loadDevices() } as AppResult.Success).data
        // Exactly one device, this camera, is saved.
        assertEquals(listOf("B200001APCAM"), devices.map { it.deviceId })
    }

    @Test
    fun eachGuideRefusesTheWrongNetworkAndAHotspotCameraThatRefusesTheFactoryPassword() {
        viewModel.showGuide(AddDeviceLanMode.Wifi)
        // In the Wifi guide, a snapshot that is not Wi-Fi, with an empty name, yields the
        // not-connected message.
        assertEquals(
            AddDeviceMenuAction.ShowMessage(UiText.Resource(R.string.add_menu_ap_wifi_not_connected)),
            continueOn(WifiNetworkType.NotWifi, ""),
        )
        // An ordinary Wi-Fi network opens the LAN search in Wifi mode and records the network name
        // in the state.
        assertEquals(AddDeviceMenuAction.OpenLanSearch(AddDeviceLanMode.Wifi), continueOn(WifiNetworkType.Wifi, "HomeNet"))
        assertEquals("HomeNet", viewModel.uiState.value.currentWifiName)

        viewModel.showGuide(AddDeviceLanMode.Ap)
        // The name matches a camera id, but the network type is ordinary Wifi, and the Ap guide
        // refuses it.
        assertEquals(
            AddDeviceMenuAction.ShowMessage(UiText.Resource(R.string.add_menu_ap_not_device_hotspot)),
            continueOn(WifiNetworkType.Wifi, "BHCC-200001-APCAM"),
        )
        // The second camera's password is "changed", and the refusal reuses the live-view password
        // message.
        assertEquals(
            AddDeviceMenuAction.ShowMessage(UiText.Resource(R.string.live_view_error_password)),
            continueOn(WifiNetworkType.DeviceAp, "BHCC-200002-APCAM"),
        )
        // Neither refused step saved a device.
        assertEquals(emptyList<Any>(), (runBlocking { stack.deviceRepository.loadDevices() } as AppResult.Success).data)
    }
}
