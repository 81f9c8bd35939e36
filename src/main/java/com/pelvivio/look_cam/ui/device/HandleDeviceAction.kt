/*
 * Routes a tap on a device row: the validator decides whether the device may be edited, then the
 * code either navigates to its detail screen or toasts the localized blocked reason.
 */
package com.pelvivio.look_cam.ui.device

import android.content.Context

import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamNavigator

internal suspend fun handleDeviceAction(
    validator: DeviceAccessValidator,
    item: DeviceRowUi,
    context: Context,
    navigator: LookCamNavigator
) {
    when (val validation = validator.validateForEdit(item.deviceId)) {
        is DeviceEditAccessValidation.Allowed -> navigateToDeviceDetail(navigator, item.deviceId)
        is DeviceEditAccessValidation.Blocked -> ServiceLocator.toaster.show(
            validation.message.asString(context)
        )
    }
}
