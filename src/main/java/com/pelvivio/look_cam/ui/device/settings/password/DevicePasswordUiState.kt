package com.pelvivio.look_cam.ui.device.settings.password

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * The password form: the three fields and their errors, loading the saved camera, the change in flight, and
 * [isPasswordUpdated] once the camera took the new password. [isEmpty] with [loadError] is a screen that could not
 * load, shown as the error with a retry.
 */
data class DevicePasswordUiState(
    val deviceId: String = "",
    val title: UiText = UiText.Resource(R.string.dev_setting_acc_pwd_title),
    val oldPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val oldPasswordError: UiText? = null,
    val newPasswordError: UiText? = null,
    val confirmPasswordError: UiText? = null,
    val isLoading: Boolean = false,
    val isSubmitting: Boolean = false,
    val isEmpty: Boolean = false,
    val loadError: UiText? = null,
    val isPasswordUpdated: Boolean = false,
) {
    val isError: Boolean get() = isEmpty && loadError != null
    val errorMessage: UiText? get() = loadError
}
