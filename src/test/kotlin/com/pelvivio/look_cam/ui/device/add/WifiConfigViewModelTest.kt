package com.pelvivio.look_cam.ui.device.add

import com.pelvivio.look_cam.repository.device.WifiConfigConnectionMode
import com.pelvivio.look_cam.repository.device.WifiNetworkItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Configuring a camera's Wi-Fi through its hotspot: WifiConfigViewModel as WifiConfigRouteEntry builds it (device_ap
 * mode), against a simulated camera that leaves its network on setWifi and joins the new one only with its password.
 */
@RunWith(RobolectricTestRunner::class)
class WifiConfigViewModelTest {
    private lateinit var stack: AddDeviceTestStack
    private lateinit var viewModel: WifiConfigViewModel
    private val actions = mutableListOf<WifiConfigRouteAction>()
    private val collector = CoroutineScope(Dispatchers.Main)

    @Before
    fun setUp() {
        stack = AddDeviceTestStack(
            """{"cameras":[{"did":"BHCC-200001-WIFIA","password":"123456","lan":true,
            "login":{"deviceType":"ipc","timeStatus":1,"timeFlag":1,"audioType":0,"sampleRate":8000},
            "wifi":{"ssid":"","networks":[{"ssid":"HomeNet","signal":-40,"other":0,"password":"right-pass"},
            {"ssid":"Office","signal":-75,"other":0,"password":"office-pass"},{"ssid":"HomeNet","signal":-60,"other":0}]}}]}""",
        )
        runBlocking { stack.deviceRepository.addDevice(DEVICE, "Porch", "123456") }
        viewModel = WifiConfigViewModel.Factory(DEVICE, stack.deviceRepository, stack.wifiConfigRepository, WifiConfigConnectionMode.DeviceAp)
            .create(WifiConfigViewModel::class.java)
        collector.launch { viewModel.actions.collect { actions += it } }
        viewModel.onEnter()
        stack.runMainUntil { viewModel.uiState.value.items.takeIf { it.isNotEmpty() } }
    }

    @After
    fun tearDown() {
        collector.cancel()
        stack.close()
    }

    @Test
    fun listsTheCameraNetworksThenMovesItAndRemembersThePassword() {
        // Duplicates keep their strongest signal; the list ends with the entry for typing a network.
        assertEquals(
            listOf(WifiNetworkItem("HomeNet", -40), WifiNetworkItem("Office", -75), WifiNetworkItem("", -1, isOther = true)),
            viewModel.uiState.value.items,
        )
        assertEquals("", viewModel.uiState.value.connectedSsid)

        viewModel.configureWifi("HomeNet", "right-pass")
        assertTrue(viewModel.uiState.value.isWifiProvisioning)
        // The main clock runs about as fast as real time here: the camera needs a moment to join.
        stack.runMainUntil(stepMs = 20) { actions.firstOrNull() }

        assertEquals(listOf(WifiConfigRouteAction.Finish), actions)
        assertFalse(viewModel.uiState.value.isWifiProvisioning)
        assertEquals("right-pass", stack.wifiConfigRepository.getSavedWifiPassword("HomeNet"))
        val state = runBlocking { stack.wifiConfigRepository.loadWifiConfig(DEVICE, "123456", WifiConfigConnectionMode.Default) }
        assertEquals("HomeNet", (state as com.pelvivio.look_cam.common.result.AppResult.Success).data.connectedSsid)
    }

    @Test
    fun aWrongWifiPasswordEndsInTheReconnectTimeoutDecision() {
        viewModel.configureWifi("HomeNet", "wrong-pass")
        // The camera never joins, so the 60 s wait runs out (the main clock runs ahead of real time here).
        stack.runMainUntil(stepMs = 1_000) { viewModel.uiState.value.takeIf { it.isReconnectTimeoutDecisionPending } }

        assertEquals(null, viewModel.uiState.value.reconnectSecondsRemaining)
        assertEquals("", stack.wifiConfigRepository.getSavedWifiPassword("HomeNet"))
        assertTrue(actions.isEmpty())

        viewModel.returnToDeviceHomeAfterReconnectTimeout()
        stack.runMainUntil { actions.firstOrNull() }
        assertEquals(listOf(WifiConfigRouteAction.Finish), actions)
    }

    private companion object {
        const val DEVICE = "B200001WIFIA"
    }
}
