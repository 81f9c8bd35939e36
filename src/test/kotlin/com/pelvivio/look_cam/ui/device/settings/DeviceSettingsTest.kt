/*
 * Tests of the device settings hub, its capability policy, the destroy-password validator and the
 * edit screen, over the cameras in SETTINGS_CAMERAS. setUp saves the audio camera, runs a status
 * check and builds DeviceSettingsViewModel with a maintenance repository. It starts collectors
 * that copy the hub's actions and ui events into lists, then waits until capabilities are known.
 * Tests call hub methods and wait with runMainUntil on those lists or on uiState. They check
 * results through the device repository and through fresh logins on the session manager.
 */
package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.repository.device.DeviceDetail
import com.pelvivio.look_cam.repository.device.PpcsDeviceMaintenanceRepository
import com.pelvivio.look_cam.repository.device.PpcsDevicePasswordRepository
import com.pelvivio.look_cam.repository.device.PpcsIrSettingsRepository
import com.pelvivio.look_cam.ui.device.add.AddDeviceTestStack
import com.pelvivio.look_cam.ui.device.detail.DeviceDetailViewModel
import com.pelvivio.look_cam.ui.device.settings.password.DevicePasswordViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An audio camera with an SD card (app id [AUDIO_CAMERA]) and a plain one without ([PLAIN_CAMERA]). */
internal const val SETTINGS_CAMERAS = """{"cameras":[
  {"did":"BHCC-300001-SETAA","password":"123456","lan":true,
   "login":{"deviceType":"ipcaudio","timeStatus":1,"timeFlag":1,"audioType":0,"sampleRate":8000},
   "led":{"control":0,"startTime":1080,"endTime":360,"flag":0,"twoTime":0,"twoEnd":0},
   "tf":{"state":1,"totalSpaceMb":30436,"freeSpaceMb":21012,"openResEnabled":1,"alarmResEnabled":1,"loopResEnabled":1,
     "audioEnabled":1,"videoRes":1,"videoCycleSeconds":60},
   "files":[{"name":"a.mp4","path":"/mnt/sd/a.mp4","sizeBytes":1024,"timeSeconds":1717243200,"durationMs":1000}]},
  {"did":"CHCC-300002-SETBB","password":"garden88","lan":true,
   "login":{"deviceType":"ipc","timeStatus":1,"timeFlag":1,"audioType":0,"sampleRate":8000},
   "alarm":{"mailEnabled":0,"timeEnabled":0,"startTime":0,"endTime":0,"flag":0,"twoEnabled":0,"twoTime":0,"twoEnd":0,
     "audioEnabled":0,"pushEnabled":1,"osdEnabled":0,"intervalSeconds":120,"recordSeconds":60,"sensitivity":1},
   "tf":{"state":0}}]}"""
/**
 * These ids are internal, so the other test classes in this package use the same two cameras.
 */
internal const val AUDIO_CAMERA = "B300001SETAA"
internal const val PLAIN_CAMERA = "C300002SETBB"

/**
 * The settings hub (DeviceSettingsViewModel as DeviceSettingsRouteEntry builds it, with the maintenance repository as
 * ServiceLocator builds it), its capability policy and destroy-password check, and the camera edit screen.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSettingsTest {
    private lateinit var stack: AddDeviceTestStack
    private lateinit var viewModel: DeviceSettingsViewModel
    /**
     * Filled only by the collectors launched in setUp; a test reads them after runMainUntil has
     * waited for the entry it needs.
     */
    private val actions = mutableListOf<DeviceSettingsAction>()
    private val events = mutableListOf<UiEvent>()
    private val collector = CoroutineScope(Dispatchers.Main)

    @Before
    fun setUp() {
        stack = AddDeviceTestStack(SETTINGS_CAMERAS)
        runBlocking {
            stack.deviceRepository.addDevice(AUDIO_CAMERA, "Hall", "123456")
            // The status check learns the camera's type from its login.
            stack.deviceRepository.checkDeviceStatus(AUDIO_CAMERA)
        }
        val maintenance = PpcsDeviceMaintenanceRepository(AddDeviceTestStack.QuietLogger, stack.sessionManager, stack.deviceRepository)
        viewModel = DeviceSettingsViewModel.Factory(AUDIO_CAMERA, stack.deviceRepository, maintenance)
            .create(DeviceSettingsViewModel::class.java)
        // Both collectors start before any hub call, so actions and events from later calls are
        // collected.
        collector.launch { viewModel.actions.collect { actions += it } }
        collector.launch { viewModel.uiEvent.collect { events += it } }
        // capabilities stay null until the hub has resolved them, so tests start with them known.
        stack.runMainUntil { viewModel.uiState.value.capabilities }
    }

    @After
    fun tearDown() {
        collector.cancel()
        stack.close()
    }

    @Test
    fun thePolicyOffersNightLightToCamerasDestroyToAudioDevicesAndImeiTo4g() {
        val policy = LegacyDeviceSettingsCapabilityPolicy()
        // deviceType "ipc" without 4G gets only the IR entry.
        assertEquals(
            DeviceSettingsCapabilities(isAudioDevice = false, showImei = false, showIr = true, showDestroyDevice = false),
            policy.resolve(DeviceDetail("C1", "", "", deviceType = "ipc")),
        )
        // "IPCAUDIO" in capitals is still treated as audio, while the data gives "ipcaudio";
        // expectedFourG adds the IMEI entry, and the audio type swaps IR for destroy.
        assertEquals(
            DeviceSettingsCapabilities(isAudioDevice = true, showImei = true, showIr = false, showDestroyDevice = true),
            policy.resolve(DeviceDetail("B1", "", "", deviceType = "IPCAUDIO", expectedFourG = true)),
        )
        // The hub asks the policy about the saved camera: an audio camera without 4G.
        assertEquals(
            DeviceSettingsCapabilities(isAudioDevice = true, showImei = false, showIr = false, showDestroyDevice = true),
            viewModel.uiState.value.capabilities,
        )
        // Clicking the destroy item forwards ConfirmDestroyDevice unchanged as the only action.
        viewModel.onItemClick(DeviceSettingsAction.ConfirmDestroyDevice)
        stack.runMainUntil { actions.firstOrNull() }
        assertEquals(listOf<DeviceSettingsAction>(DeviceSettingsAction.ConfirmDestroyDevice), actions)
    }

    @Test
    fun resetRestoresTheCameraAndRebootRestartsIt() {
        val ir = PpcsIrSettingsRepository(AddDeviceTestStack.QuietLogger, stack.sessionManager)
        // IR control is set to 2 on the camera first, so reset has a change to undo.
        val changed = runBlocking { ir.load(AUDIO_CAMERA, "123456") as AppResult.Success }.data.copy(control = 2)
        runBlocking { ir.save(AUDIO_CAMERA, "123456", changed) }

        viewModel.resetFactory()
        stack.runMainUntil { actions.firstOrNull() }
        // The reset toast is the last event, read once the first action has arrived.
        assertEquals(UiEvent.Toast(UiText.Resource(R.string.dev_setting_reset_success)), events.last())
        // Back from its restart, the camera has the data file's settings again.
        val restored = stack.runMainUntil(stepMs = 200) { (runBlocking { ir.load(AUDIO_CAMERA, "123456") } as? AppResult.Success)?.data }
        // Control 0 is the value in the audio camera's led entry.
        assertEquals(0, restored.control)

        viewModel.reboot()
        stack.runMainUntil { actions.getOrNull(1) }
        // Reset and reboot each emit one RefreshStatusOnNavigateUp, in that order.
        assertEquals(List(2) { DeviceSettingsAction.RefreshStatusOnNavigateUp }, actions)
    }

    @Test
    fun destroyNeedsTheCameraPasswordThenRemovesTheCamera() {
        // The validator is built from resources alone, so it cannot compare input with the
        // camera's password; destroyDevice does that, refusing "999999" below.
        val validator = DestroyPasswordValidator(stack.app.resources)
        assertEquals(
            stack.app.getString(R.string.device_add_pwd_invalid),
            (runBlocking { validator("12345") }!!.text as com.pelvivio.dialog.api.UiText.Raw).value,
        )
        assertNull(runBlocking { validator("123456") })

        viewModel.destroyDevice(passwordToken = "999999")
        stack.runMainUntil { events.firstOrNull() }
        assertEquals(UiEvent.Toast(UiText.Resource(R.string.dev_setting_acc_pwd_error)), events.first())
        // A wrong password ends with the account password error toast and leaves finish false, so
        // the hub stays open.
        assertFalse(viewModel.uiState.value.finish)

        viewModel.destroyDevice(passwordToken = "123456")
        stack.runMainUntil { viewModel.uiState.value.finish.takeIf { it } }
        // After a successful destroy the repository no longer has the camera.
        assertTrue(runBlocking { stack.deviceRepository.loadDeviceDetail(AUDIO_CAMERA) } is AppResult.Error)
        // Logins are retried every 200 ms until one fails; the camera is then expected to report
        // Offline.
        val reconnect = stack.runMainUntil(stepMs = 200) {
            runBlocking {
                stack.sessionManager.connect(PpcsSessionConnectRequest(AUDIO_CAMERA, "123456", allowWarmSessionReuse = false))
            } as? PpcsSessionConnectResult.Failure
        }
        assertEquals(PpcsSessionState.Offline, reconnect.state)
    }

    @Test
    fun aPasswordChangedOnThePasswordPageIsTheOneTheOpenHubUses() {
        val passwordRepository = PpcsDevicePasswordRepository(AddDeviceTestStack.QuietLogger, stack.sessionManager, stack.deviceRepository)
        val passwordPage = DevicePasswordViewModel.Factory(AUDIO_CAMERA, stack.deviceRepository, passwordRepository)
            .create(DevicePasswordViewModel::class.java)
        // The password page is built while the hub from setUp is already open and loaded.
        stack.runMainUntil { passwordPage.uiState.value.takeIf { !it.isLoading } }
        passwordPage.onOldPasswordChanged("123456")
        passwordPage.onNewPasswordChanged("frontdoor9")
        passwordPage.onConfirmPasswordChanged("frontdoor9")
        passwordPage.submit()
        stack.runMainUntil { passwordPage.uiState.value.isPasswordUpdated.takeIf { it } }

        // Back on the hub, loaded before the change: the camera restarts, then is destroyed with its new password.
        viewModel.reboot()
        // The hub, loaded before the change, still reboots the camera, as its success toast shows.
        assertEquals(UiEvent.Toast(UiText.Resource(R.string.dev_setting_reboot_success)), stack.runMainUntil { events.firstOrNull() })
        // The camera goes offline a moment after the command and comes back about a second later.
        fun login() = runBlocking {
            stack.sessionManager.connect(PpcsSessionConnectRequest(AUDIO_CAMERA, "frontdoor9", allowWarmSessionReuse = false))
        }
        // The first wait ends on a failed login while the camera is down and the second on a
        // successful one once it is back, so destroy runs against a running camera.
        stack.runMainUntil(stepMs = 200) { login() as? PpcsSessionConnectResult.Failure }
        stack.runMainUntil(stepMs = 200) { login() as? PpcsSessionConnectResult.Success }
        // destroyDevice with the new password must finish the hub.
        viewModel.destroyDevice(passwordToken = "frontdoor9")
        stack.runMainUntil { viewModel.uiState.value.finish.takeIf { it } }
    }

    @Test
    fun theImeiIsSetAndKeptThenUnbindRemovesTheCamera() {
        viewModel.setImei("860000000000017")
        // The wait ends once the hub's imei is non-empty.
        stack.runMainUntil { viewModel.uiState.value.imei.takeIf { it.isNotEmpty() } }
        val detail = runBlocking { stack.deviceRepository.loadDeviceDetail(AUDIO_CAMERA) as AppResult.Success }.data
        // The IMEI is also kept in the saved device detail.
        assertEquals("860000000000017", detail.imei)

        viewModel.delete()
        stack.runMainUntil { viewModel.uiState.value.finish.takeIf { it } }
        // delete finishes the hub and removes the camera, so loading its detail is an error.
        assertTrue(runBlocking { stack.deviceRepository.loadDeviceDetail(AUDIO_CAMERA) } is AppResult.Error)
    }

    @Test
    fun theEditScreenSavesANewNameAndPassword() {
        val detail = DeviceDetailViewModel.Factory(AUDIO_CAMERA, stack.deviceRepository).create(DeviceDetailViewModel::class.java)
        stack.runMainUntil { detail.uiState.value.takeIf { !it.isLoading } }
        // The edit screen loads the alias saved in setUp.
        assertEquals("Hall", detail.uiState.value.alias)
        detail.onAliasChanged("Front door")
        detail.onPasswordChanged("abc")
        detail.save()
        // A three-character password is refused straight away, with the same invalid-password text
        // used when adding a device.
        assertEquals(UiText.Resource(R.string.device_add_pwd_invalid), detail.uiState.value.passwordError)

        detail.onPasswordChanged("abcdef")
        detail.save()
        stack.runMainUntil { detail.uiState.value.isSaved.takeIf { it } }
        val saved = runBlocking { stack.deviceRepository.loadDeviceDetail(AUDIO_CAMERA) as AppResult.Success }.data
        // The alias and the six-character password are both saved in one record.
        assertEquals("Front door" to "abcdef", saved.alias to saved.password)
    }
}
