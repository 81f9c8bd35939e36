/*
 * Handles a request to open a device's live preview. It claims a per-device entry on the view
 * model and validates access against the current status and its timestamp. It then opens the
 * preview, shows a password dialog, or explains why the device is unavailable. The finally block
 * calls finishPreviewEntry on every exit path.
 */
package com.pelvivio.look_cam.ui.device

import android.content.Context
import android.content.res.Resources

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceHomeRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.MessageDialogRequest

internal suspend fun handlePreviewEntry(
    vm: DeviceViewModel,
    deviceId: String,
    deviceAccessValidator: DeviceAccessValidator,
    currentStatus: DeviceStatus,
    currentStatusUpdatedAtMs: Long,
    skipDefaultPasswordPromptOnce: Boolean,
    showModifyDefaultPasswordDialog: (String, Boolean) -> Unit,
    showPasswordErrorDialog: (String) -> Unit,
    context: Context,
    resources: Resources,
    navigator: LookCamNavigator,
    route: DeviceHomeRoute
) {
    try {
        // When beginPreviewEntry returns false the function returns at once, yet the finally block
        // still calls finishPreviewEntry for this deviceId.
        if (!vm.beginPreviewEntry(deviceId)) return
        // 每个分支先结束预览入口状态，再执行跳转或弹窗。
        when (val access = deviceAccessValidator.validateForPreview(deviceId, currentStatus, currentStatusUpdatedAtMs)) {
            is DeviceAccessValidation.Ready -> {
                // Finishing here clears the entry before navigation starts; finally calls
                // finishPreviewEntry again afterwards.
                vm.finishPreviewEntry(deviceId)
                openLivePreview(vm, navigator, route, deviceId)
            }
            // 需要跳过一次默认密码提示时直接进入预览。
            is DeviceAccessValidation.DefaultPassword -> {
                vm.finishPreviewEntry(deviceId)
                if (skipDefaultPasswordPromptOnce) {
                    openLivePreview(vm, navigator, route, deviceId)
                } else {
                    showModifyDefaultPasswordDialog(deviceId, true)
                }
            }
            is DeviceAccessValidation.PasswordError -> {
                vm.finishPreviewEntry(deviceId)
                showPasswordErrorDialog(deviceId)
            }
            is DeviceAccessValidation.Invalid -> {
                vm.finishPreviewEntry(deviceId)
                val message = access.message.asString(context)
                // The status the validator checked picks the presentation: Offline and ConnectOver
                // get a confirm dialog offering reconnect, Connecting only a toast, any other
                // status a plain message dialog.
                when (access.checkedStatus) {
                    DeviceStatus.Offline,
                    DeviceStatus.ConnectOver -> {
                        ServiceLocator.dialogService.showConfirm(
                            ConfirmDialogRequest(
                                title = resources.getString(R.string.global_tip),
                                message = message,
                                confirmText = resources.getString(R.string.device_action_reconnect),
                                cancelText = resources.getString(R.string.global_close),
                                onConfirm = {
                                    vm.reconnectDevice(deviceId)
                                }
                            )
                        )
                    }
                    DeviceStatus.Connecting -> ServiceLocator.toaster.show(message)
                    else -> ServiceLocator.dialogService.showMessage(
                        MessageDialogRequest(
                            title = resources.getString(R.string.global_tip),
                            message = message,
                            confirmText = resources.getString(R.string.global_ok)
                        )
                    )
                }
            }
        }
    } finally {
        // Runs whether the when finished, returned early or threw, so a failing validator or
        // dialog call cannot skip finishPreviewEntry.
        vm.finishPreviewEntry(deviceId)
    }
}
