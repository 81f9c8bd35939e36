package com.pelvivio.look_cam.ui.device

import android.content.Context
import android.content.res.Resources
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.toast.AppToaster
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamRoute
import com.pelvivio.look_cam.navigation.WifiConfigRoute
import com.pelvivio.look_cam.navigation.WifiConfigRouteSource
import com.pelvivio.look_cam.repository.device.DeviceStatus

/**
 * The device list's check before a preview opens. A camera that can be reached goes on (a wrong
 * password is the live view's to ask for again). An offline camera may have lost its Wi-Fi, so the
 * user is offered the Wi-Fi guide or another try; with allowWithoutGuideConfirmation (a retry)
 * only its message shows. Any other failure shows its message.
 */
internal suspend fun DeviceAccessValidator.ensureWifiConfiguredOrGuide(
    deviceId: String,
    status: DeviceStatus,
    statusUpdatedAtMs: Long,
    allowWithoutGuideConfirmation: Boolean,
    resources: Resources,
    context: Context,
    toaster: AppToaster,
    navigateToWifiGuide: (LookCamRoute) -> Unit,
    onRetry: () -> Unit,
): Boolean {
    val access = validateForPreview(deviceId, status, statusUpdatedAtMs)
    if (access !is DeviceAccessValidation.Invalid) return true
    val message = access.message.asString(context)
    if (access.status != DeviceStatus.Offline || allowWithoutGuideConfirmation) {
        toaster.show(message)
        return false
    }
    val answer = ServiceLocator.dialogs.alert(
        AlertSpec {
            setTitle(resources.getString(R.string.global_tip).asUiText())
            setMessage(message.asUiText())
            confirm("wifi", resources.getString(R.string.device_action_wifi_guide))
            cancel("retry", resources.getString(R.string.global_retry))
        },
    )
    when (answer) {
        AlertResult.Confirmed -> navigateToWifiGuide(
            WifiConfigRoute(deviceId = deviceId, source = WifiConfigRouteSource.DeviceSettings, reconfigure = true),
        )
        AlertResult.Cancelled -> onRetry()
        AlertResult.Dismissed -> Unit
    }
    return false
}

/** Editing needs only a camera that can be loaded; otherwise its message is shown. */
internal suspend fun DeviceAccessValidator.ensureDeviceAccessible(
    deviceId: String,
    context: Context,
): Boolean = when (val validation = validateForEdit(deviceId)) {
    is DeviceEditAccessValidation.Allowed -> true
    is DeviceEditAccessValidation.Blocked -> {
        ServiceLocator.toaster.show(validation.message.asString(context))
        false
    }
}
