/*
 * Tests of DevicePasswordViewModel for the audio camera. setUp saves the camera with the password
 * SETTINGS_CAMERAS gives it and waits until the view model stops loading. Each test then types
 * three fields through fill and calls submit. It checks the outcome in the ui state, in the device
 * repository and in fresh logins made by login.
 */
package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.repository.device.PpcsDevicePasswordRepository
import com.pelvivio.look_cam.ui.device.add.AddDeviceTestStack
import com.pelvivio.look_cam.ui.device.settings.password.DevicePasswordViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Changing a camera's password: DevicePasswordViewModel as DevicePasswordRouteEntry builds it, against the PPCS stand-in. */
@RunWith(RobolectricTestRunner::class)
class DevicePasswordTest {
    private lateinit var stack: AddDeviceTestStack
    private lateinit var viewModel: DevicePasswordViewModel

    @Before
    fun setUp() {
        stack = AddDeviceTestStack(SETTINGS_CAMERAS)
        runBlocking { stack.deviceRepository.addDevice(AUDIO_CAMERA, "Hall", "123456") }
        val passwordRepository = PpcsDevicePasswordRepository(AddDeviceTestStack.QuietLogger, stack.sessionManager, stack.deviceRepository)
        viewModel = DevicePasswordViewModel.Factory(AUDIO_CAMERA, stack.deviceRepository, passwordRepository)
            .create(DevicePasswordViewModel::class.java)
        // takeIf maps a still-loading state to null, so the tests start only once the initial load
        // is done.
        stack.runMainUntil { viewModel.uiState.value.takeIf { !it.isLoading } }
    }

    @After
    fun tearDown() = stack.close()

    @Test
    fun theNewPasswordIsSavedAndTheCameraTakesOnlyIt() {
        fill(old = "123456", new = "654321", confirm = "654321")
        viewModel.submit()
        // isPasswordUpdated.takeIf { it } is null while false, so the wait ends only when the
        // change is reported.
        stack.runMainUntil { viewModel.uiState.value.isPasswordUpdated.takeIf { it } }

        val saved = runBlocking { stack.deviceRepository.loadDeviceDetail(AUDIO_CAMERA) }
        assertEquals("654321", (saved as com.pelvivio.look_cam.common.result.AppResult.Success).data.password)
        assertEquals(true, login("654321") is PpcsSessionConnectResult.Success)
        // The old password now fails with PasswordError, so the camera itself changed, not only
        // the saved record.
        assertEquals(PpcsSessionState.PasswordError, (login("123456") as PpcsSessionConnectResult.Failure).state)
    }

    @Test
    fun aWrongCurrentPasswordATooShortOneAndAMismatchAreRefused() {
        fill(old = "111111", new = "654321", confirm = "654321")
        viewModel.submit()
        // These errors are read straight after submit with no wait, so each refusal is set before
        // submit returns; "111111" fails because it is not the saved "123456".
        assertEquals(UiText.Resource(R.string.dev_setting_acc_pwd_error), viewModel.uiState.value.oldPasswordError)

        // Five characters are refused as too short, while six are accepted elsewhere in these
        // tests.
        fill(old = "123456", new = "12345", confirm = "12345")
        viewModel.submit()
        assertEquals(UiText.Resource(R.string.device_add_pwd_invalid), viewModel.uiState.value.newPasswordError)

        fill(old = "123456", new = "654321", confirm = "654322")
        viewModel.submit()
        assertEquals(UiText.Resource(R.string.dev_setting_acc_pwd_confirm_mismatch), viewModel.uiState.value.confirmPasswordError)

        // None of the refused attempts starts a submission, and the camera still accepts its
        // original password.
        assertFalse(viewModel.uiState.value.isSubmitting)
        assertEquals(true, login("123456") is PpcsSessionConnectResult.Success)
    }

    private fun fill(old: String, new: String, confirm: String) {
        viewModel.onOldPasswordChanged(old)
        viewModel.onNewPasswordChanged(new)
        viewModel.onConfirmPasswordChanged(confirm)
    }

    /**
     * Warm session reuse is disallowed, so every call is a new login that the camera checks
     * against the given password.
     */
    private fun login(password: String) = runBlocking {
        stack.sessionManager.connect(PpcsSessionConnectRequest(AUDIO_CAMERA, password, allowWarmSessionReuse = false))
    }
}
