/*
 * Tests of the SD card, IR and alarm settings view models, each built through its Factory over a
 * PPCS repository that shares the AddDeviceTestStack's session manager. The stack is loaded with
 * SETTINGS_CAMERAS. Every test waits with runMainUntil until uiState holds a config, then saves or
 * formats. It then builds a second view model, so the check reads the camera's values rather than
 * the first view model's state. setUp saves both cameras before any test, and tearDown cancels the
 * event collector before closing the stack.
 */
package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.PpcsAlarmSettingsRepository
import com.pelvivio.look_cam.repository.device.PpcsIrSettingsRepository
import com.pelvivio.look_cam.repository.device.PpcsSdCardSettingsRepository
import com.pelvivio.look_cam.repository.device.SdCardInfo
import com.pelvivio.look_cam.repository.device.SdCardStatus
import com.pelvivio.look_cam.ui.device.add.AddDeviceTestStack
import com.pelvivio.look_cam.ui.device.settings.alarm.AlarmSettingsViewModel
import com.pelvivio.look_cam.ui.device.settings.ir.IrSettingsViewModel
import com.pelvivio.look_cam.ui.device.settings.sd.SdCardSettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The SD card, night light and alarm screens' view models as their route entries build them, over the PPCS
 * repositories as ServiceLocator builds them: each shows the camera's values, and a change is what the camera then holds.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceConfigTest {
    private lateinit var stack: AddDeviceTestStack
    private val logger = AddDeviceTestStack.QuietLogger
    /**
     * Coroutines that collect uiEvent run on Dispatchers.Main; cancelling this scope in tearDown
     * stops them before the stack closes.
     */
    private val collector = CoroutineScope(Dispatchers.Main)

    @Before
    fun setUp() {
        stack = AddDeviceTestStack(SETTINGS_CAMERAS)
        // The saved passwords are the ones SETTINGS_CAMERAS gives each camera; runBlocking is
        // needed because setUp is not a suspend function.
        runBlocking {
            stack.deviceRepository.addDevice(AUDIO_CAMERA, "Hall", "123456")
            stack.deviceRepository.addDevice(PLAIN_CAMERA, "Garden", "garden88")
        }
    }

    @After
    fun tearDown() {
        collector.cancel()
        stack.close()
    }

    /**
     * Each call builds a new repository and view model, so a second call loads from the camera
     * instead of reusing earlier state.
     */
    private fun sdViewModel(deviceId: String) =
        SdCardSettingsViewModel.Factory(deviceId, stack.deviceRepository, PpcsSdCardSettingsRepository(logger, stack.sessionManager))
            .create(SdCardSettingsViewModel::class.java)

    @Test
    fun sdCardShowsTheCardAndARecordingChangeIsReadBack() {
        val viewModel = sdViewModel(AUDIO_CAMERA)
        // runMainUntil returns the block's first non-null value, so card is the loaded config.
        val card = stack.runMainUntil { viewModel.uiState.value.config }
        // These numbers are the audio camera's tf entry: totalSpaceMb 30436 and freeSpaceMb 21012,
        // with audioEnabled 1 read as true.
        assertEquals(SdCardInfo(SdCardStatus.Normal, totalMb = 30436, freeMb = 21012), card.info)
        assertEquals(true, card.settings.audio)

        viewModel.save(card.copy(settings = card.settings.copy(audio = false, loopRes = false)))
        // Waiting on isSaving alone could match before the save starts; also requiring audio to be
        // false ties the wait to this save.
        stack.runMainUntil { viewModel.uiState.value.takeIf { !it.isSaving && it.config?.settings?.audio == false } }

        val again = sdViewModel(AUDIO_CAMERA)
        // Comparing the whole settings object also shows that fields the save did not touch kept
        // their values.
        assertEquals(card.settings.copy(audio = false, loopRes = false), stack.runMainUntil { again.uiState.value.config }.settings)
    }

    @Test
    fun formattingEmptiesTheCardAndACameraWithoutOneRefuses() {
        val viewModel = sdViewModel(AUDIO_CAMERA)
        stack.runMainUntil { viewModel.uiState.value.config }
        viewModel.format()
        // The format counts as done when free space reaches total space: 21012 of 30436 MB becomes
        // 30436.
        val formatted = stack.runMainUntil { viewModel.uiState.value.config?.info?.takeIf { it.freeMb == it.totalMb } }
        assertEquals(30436, formatted.freeMb)

        val noCard = sdViewModel(PLAIN_CAMERA)
        val events = mutableListOf<UiEvent>()
        // The collector is started before format, so the event that format emits is gathered into
        // events.
        collector.launch { noCard.uiEvent.collect { events += it } }
        // The plain camera's tf state 0 reads as NoCard, and formatting it answers with the
        // generic failure toast instead of a state change.
        assertEquals(SdCardStatus.NoCard, stack.runMainUntil { noCard.uiState.value.config }.info.status)
        noCard.format()
        assertEquals(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)), stack.runMainUntil { events.firstOrNull() })
    }

    @Test
    fun nightLightAndAlarmChangesAreReadBack() {
        val irRepository = PpcsIrSettingsRepository(logger, stack.sessionManager)
        val ir = IrSettingsViewModel.Factory(AUDIO_CAMERA, stack.deviceRepository, irRepository).create(IrSettingsViewModel::class.java)
        val light = stack.runMainUntil { ir.uiState.value.config }
        assertEquals(0, light.control)
        ir.save(light.copy(control = 2, flag = 1))
        // takeIf turns a config that still shows the old control into null, so runMainUntil keeps
        // waiting.
        stack.runMainUntil { ir.uiState.value.config?.takeIf { it.control == 2 } }
        val irAgain = IrSettingsViewModel.Factory(AUDIO_CAMERA, stack.deviceRepository, irRepository).create(IrSettingsViewModel::class.java)
        // A second view model on the same repository reloads from the camera; the rest of the led
        // entry, such as startTime 1080, must be unchanged.
        assertEquals(light.copy(control = 2, flag = 1), stack.runMainUntil { irAgain.uiState.value.config })

        val alarmRepository = PpcsAlarmSettingsRepository(logger, stack.sessionManager)
        val alarm = AlarmSettingsViewModel.Factory(PLAIN_CAMERA, stack.deviceRepository, alarmRepository)
            .create(AlarmSettingsViewModel::class.java)
        val motion = stack.runMainUntil { alarm.uiState.value.config }
        // Sensitivity 1 comes from the plain camera's alarm entry.
        assertEquals(1, motion.sensitivity)
        alarm.save(motion.copy(flag = 1, sensitivity = 3, pushEnabled = false))
        stack.runMainUntil { alarm.uiState.value.config?.takeIf { it.sensitivity == 3 } }
        val alarmAgain = AlarmSettingsViewModel.Factory(PLAIN_CAMERA, stack.deviceRepository, alarmRepository)
            .create(AlarmSettingsViewModel::class.java)
        // The whole alarm config is compared, so only flag, sensitivity and pushEnabled may differ
        // from what was loaded.
        assertEquals(motion.copy(flag = 1, sensitivity = 3, pushEnabled = false), stack.runMainUntil { alarmAgain.uiState.value.config })
    }
}
