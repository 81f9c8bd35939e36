package com.pelvivio.look_cam.ui.device.multi

import android.content.Context
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceSettingsRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator

// ─────────────────────────────────────────────────────────────────────────────
// 密码更新辅助（updatePasswordAndNavigate）
// ─────────────────────────────────────────────────────────────────────────────

private suspend fun updatePasswordAndNavigate(
    deviceId: String,
    newPwd: String,
    navigator: LookCamNavigator,
    context: Context
) {
    // Opens the device settings only after the password update succeeds; on an error there is no
    // navigation, and the error message, resolved through the context, is shown instead.
    when (val res = ServiceLocator.deviceRepository.updateDevicePassword(deviceId, newPwd)) {
        is AppResult.Success -> navigator.navigate(DeviceSettingsRoute(deviceId))
        is AppResult.Error -> ServiceLocator.toaster.show(res.message.asString(context))
    }
}
