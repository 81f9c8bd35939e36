/*
 * Drives AddDeviceViewModel in the Online entry mode over an AddDeviceTestStack that holds one
 * simulated camera, collecting its UI events on the main dispatcher. Each case fills in alias, id
 * and password, submits, and steps the main looper until the submission ends. It then checks the
 * UI state, the last emitted event and what the device repository holds.
 */
package com.pelvivio.look_cam.ui.device.add

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.ImeiDeviceLookupRepository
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

/** Adding a camera by its id through AddDeviceViewModel as AddDeviceRouteEntry builds it, over the app's device list. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceViewModelTest {
    private lateinit var stack: AddDeviceTestStack
    private lateinit var viewModel: AddDeviceViewModel
    /**
     * Every UiEvent the view model emits, appended in order by collector; assertions read the last
     * one.
     */
    private val events = mutableListOf<UiEvent>()
    /**
     * Work launched on Dispatchers.Main is queued on the main looper, so collection only moves
     * forward while runMainUntil steps that looper.
     */
    private val collector = CoroutineScope(Dispatchers.Main)

    @Before
    fun setUp() {
        // The simulated camera's password is 654321, the same one the successful and duplicate
        // submissions use.
        stack = AddDeviceTestStack(
            """{"cameras":[{"did":"BHCC-200001-WIFIA","password":"654321","lan":true,
            "login":{"deviceType":"ipc","timeStatus":1,"timeFlag":1,"audioType":0,"sampleRate":8000}}]}""",
        )
        // Online adds never look up an IMEI; a call would throw IllegalStateException through
        // error.
        val noLookup = object : ImeiDeviceLookupRepository {
            override suspend fun lookupDeviceId(imei: String): AppResult<String> = error("not used")
        }
        viewModel = AddDeviceViewModel.Factory(stack.deviceRepository, noLookup, NoopReviewPromptTracker)
            .create(AddDeviceViewModel::class.java)
        // Collection is launched before setEntryMode and submit, so events emitted from then on
        // land in events once the looper runs.
        collector.launch { viewModel.uiEvent.collect { events += it } }
        // Goes through navValue and fromNavValue, the way the mode arrives from navigation.
        viewModel.setEntryMode(AddDeviceEntryMode.fromNavValue(AddDeviceEntryMode.Online.navValue))
    }

    @After
    fun tearDown() {
        collector.cancel()
        stack.close()
    }

    private fun add(deviceId: String, password: String, alias: String = "") {
        viewModel.onAliasChanged(alias)
        viewModel.onDeviceIdChanged(deviceId)
        viewModel.onPasswordChanged(password)
        viewModel.submit()
        // Steps until isSubmitting is false. A submission refused before any work still costs one
        // 50 ms step, because runMainUntil checks only after stepping.
        stack.runMainUntil { viewModel.uiState.value.takeIf { !it.isSubmitting } }
    }

    @Test
    fun aCameraAddedByItsIdIsSavedAndListedOnline() {
        // The id as printed on the label; the list keeps its short form.
        add("bhcc-200001-wifia", "654321", alias = "Porch")

        // The label form bhcc-200001-wifia is stored as B200001WIFIA: the letters are upper-cased,
        // the dashes dropped and the HCC after the first letter removed.
        val state = viewModel.uiState.value
        assertEquals(true, state.finish)
        assertEquals("B200001WIFIA", state.deviceId)
        // The cast throws ClassCastException if loadDevices returns anything other than Success.
        val devices = (runBlocking { stack.deviceRepository.loadDevices() } as AppResult.Success).data
        assertEquals(listOf("B200001WIFIA" to "Porch"), devices.map { it.deviceId to it.alias })
        // The status comes from the simulated camera through the repository's SDK adapter.
        val status = runBlocking { stack.deviceRepository.checkDeviceStatus("B200001WIFIA") } as AppResult.Success
        assertEquals(DeviceStatus.Online, status.data.status)
    }

    @Test
    fun aMalformedIdAShortPasswordAndADuplicateAreRefused() {
        // An empty id and Z1234 both get the id error; a five-character password gets the password
        // error.
        add("", "654321")
        assertEquals(UiText.Resource(R.string.device_add_id_invalid), viewModel.uiState.value.deviceIdError)
        add("Z1234", "654321")
        assertEquals(UiText.Resource(R.string.device_add_id_invalid), viewModel.uiState.value.deviceIdError)
        add("B200001WIFIA", "12345")
        assertEquals(UiText.Resource(R.string.device_add_pwd_invalid), viewModel.uiState.value.passwordError)
        // None of the three refused submissions reached the repository.
        assertEquals(emptyList<Any>(), (runBlocking { stack.deviceRepository.loadDevices() } as AppResult.Success).data)

        // Adds the camera directly, bypassing the view model, so the next submit finds it already
        // in the list.
        runBlocking { stack.deviceRepository.addDevice("B200001WIFIA", "Porch", "654321") }
        add("B200001WIFIA", "654321")
        // A duplicate does not finish the screen and is reported only as a toast event.
        assertFalse(viewModel.uiState.value.finish)
        assertEquals(UiEvent.Toast(UiText.Resource(R.string.device_already_added)), events.last())
    }
}
