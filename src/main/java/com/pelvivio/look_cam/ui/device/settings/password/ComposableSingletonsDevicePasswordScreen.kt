/*
 * Supplies one stored composable that draws DevicePasswordScreen in a fixed state: matching new
 * passwords, saving disabled, and every callback a no-op, so interacting with it changes nothing.
 */
package com.pelvivio.look_cam.ui.device.settings.password

import androidx.compose.runtime.Composable

/**
 * As an object property, the lambda is created once and then reused on every access.
 */
internal object ComposableSingletonsDevicePasswordScreen {
    // Sample content showing the password screen with fixed preview values.
    internal val `lambda$1928436076`: @Composable () -> Unit = {
        DevicePasswordScreen(
            state = DevicePasswordUiState(
                label = "123456",
                newPassword = "654321",
                newPasswordConfirm = "654321",
                canSave = false,
            ),
            onHasPasswordChange = {
            },
            onLabelChange = {
            },
            onNewPasswordChange = {
            },
            onNewPasswordConfirmChange = {
            },
            onSubmit = {
            },
            onSubmitCountdownFinished = {
            }
        )
    }
}
