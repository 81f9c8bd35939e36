/*
 * Checks a typed device password against DeviceAccessPasswordPolicy and returns the
 * invalid-password message to show, or null when the input is accepted.
 */
package com.pelvivio.look_cam.ui.device

import android.content.res.Resources

import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.device.DeviceAccessPasswordPolicy

/** 设备密码输入校验：非法返回提示文案，合法返回 `null`。 */
internal suspend fun validatePassword(
    resources: Resources,
    password: String,
): ValidationMessage? = when {
    !DeviceAccessPasswordPolicy.isValidInput(password) ->
        ValidationMessage(resources.getString(R.string.device_add_pwd_invalid).asUiText())
    else -> null
}
