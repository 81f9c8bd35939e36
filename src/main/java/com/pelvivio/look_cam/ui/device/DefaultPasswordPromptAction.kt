/*
 * Shows a tip alert that offers to modify the device password or skip it, with a checkbox drawn in
 * a Compose view. The checkbox value is copied into a plain reference so it outlives the dialog.
 * Once the suspended alert returns, either button saves that value for the device. Confirming then
 * opens device settings, while skipping may start the preview through the caller-supplied
 * attemptPreview callback.
 */
package com.pelvivio.look_cam.ui.device

import android.content.Context
import android.content.res.Resources

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.CustomContentSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.repository.device.DeviceStatus

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/** 默认密码预览提示的宿主动作。 */
internal suspend fun defaultPasswordPromptAction(
    scope: CoroutineScope,
    deviceId: String,
    needPreview: Boolean,
    attemptPreview: Ref.ObjectRef<Function4<String, DeviceStatus?, Long, Boolean, Unit>?>,
    resources: Resources,
    context: Context,
    navigator: LookCamNavigator,
) {
    // Holds the checkbox value outside the Compose view and starts false, so a dialog closed
    // without touching the box saves false.
    val suppressNextTime = Ref.BooleanRef()
    val dialogs = ServiceLocator.dialogs
    val result = dialogs.alert(
        AlertSpec {
            setTitle(resources.getString(R.string.global_tip).asUiText())
            setMessage(resources.getString(R.string.devlist_action_modifypwd_tip).asUiText())
            confirm(
                "modify",
                resources.getString(R.string.global_modify),
            )
            cancel(
                "skip",
                resources.getString(R.string.global_skip),
            )
            setCustomContent(
                CustomContentSpec.ViewContent {
                    createDialogComposeView(context) {
                        // The remembered state only redraws the checkbox; the result handling
                        // below reads the copy written to suppressNextTime.
                        var checked by remember { mutableStateOf(false) }
                        DefaultPasswordPromptOptionContent(
                            checked,
                            {
                                checked = it
                                suppressNextTime.element = it
                            },
                        )
                    }
                },
            )
        },
    )
    // Any result other than the two buttons saves nothing and neither navigates nor previews.
    when (result) {
        AlertResult.Confirmed -> {
            persistDefaultPasswordPromptSuppressed(context, deviceId, suppressNextTime.element)
            navigateToDeviceSettings(navigator, deviceId)
        }
        AlertResult.Cancelled -> {
            persistDefaultPasswordPromptSuppressed(context, deviceId, suppressNextTime.element)
            if (needPreview) {
                // attemptPreview must be filled in before the user skips while needPreview is
                // true; a null reference throws like an unset lateinit property.
                val preview = attemptPreview.element
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property attemptPreview has not been initialized",
                    )
                preview.invoke(deviceId, null, 0L, true)
            }
        }
        else -> Unit
    }
}
