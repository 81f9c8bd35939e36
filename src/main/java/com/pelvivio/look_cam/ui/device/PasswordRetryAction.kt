/*
 * Asks for the device password again after a password error, checking the entry with
 * validatePassword and showing messages the dialog reports as toasts. Only a confirmed entry goes
 * on, and its trimmed text is sent to the device repository. On success the view model's preview
 * entry is finished and live preview opens. On failure the repository's error text is toasted and
 * nothing else happens.
 */
package com.pelvivio.look_cam.ui.device

import android.content.Context
import android.content.res.Resources
import android.text.InputType

import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.input
import com.pelvivio.dialog.api.result.InputResult
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceHomeRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator

import kotlinx.coroutines.CoroutineScope

/** 密码错误重试弹窗的宿主动作。 */
internal suspend fun passwordRetryAction(
    scope: CoroutineScope,
    deviceId: String,
    vm: DeviceViewModel,
    context: Context,
    resources: Resources,
    dialogMaskColor: Int,
    navigator: LookCamNavigator,
    route: DeviceHomeRoute,
) {
    val dialogs = ServiceLocator.dialogs
    val result = dialogs.input(
        InputSpec {
            setTitle(resources.getString(R.string.password_error_dialog_title).asUiText())
            setMessage(resources.getString(R.string.password_error_dialog_message).asUiText())
            setMaskColor(dialogMaskColor)
            field {
                setHint(resources.getString(R.string.password_error_dialog_password_hint).asUiText())
                setInputType(
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD,
                )
                // Validation runs on the text the dialog hands over; trimming applies only to the
                // confirmed value below, so " abc " is saved as "abc".
                setValidator { password -> validatePassword(resources, password) }
            }
            confirm(
                "ok",
                resources.getString(R.string.password_error_dialog_confirm_retry),
            )
            cancel(
                "cancel",
                resources.getString(R.string.global_cancel),
            )
        },
        { message ->
            ServiceLocator.toaster.show(resolveUiText(message.text, resources))
        },
    )
    // Empty when the dialog was not confirmed, but that case returns on the next line before the
    // value is used.
    val password = (result as? InputResult.Confirmed)?.value?.trim().orEmpty()
    if (result !is InputResult.Confirmed) return
    when (
        val updateResult = ServiceLocator.deviceRepository.updateDevicePassword(deviceId, password)
    ) {
        is AppResult.Success -> {
            // Closes this device's preview entry in the view model first, then opens live preview
            // on the same route.
            vm.finishPreviewEntry(deviceId)
            openLivePreview(vm, navigator, route, deviceId)
        }
        is AppResult.Error ->
            ServiceLocator.toaster.show(updateResult.message.asString(context))
    }
}
