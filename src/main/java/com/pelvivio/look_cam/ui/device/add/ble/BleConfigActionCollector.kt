/*
 * Turns a flow of BLE configuration actions into UI effects. Opening Wi-Fi setup navigates to a
 * route that carries the virtual device id. A failed connection resolves its text against Android
 * resources and shows a message dialog through the shared dialog service. A finished provisioning
 * action has no effect here. The factory function only builds the collector from the resources and
 * the navigator.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import android.content.res.Resources

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.BleWifiConfigRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.ui.dialog.MessageDialogRequest

import kotlinx.coroutines.flow.FlowCollector

internal class BleConfigActionCollector(
    private val resources: Resources,
    private val navigator: LookCamNavigator
) : FlowCollector<BleConfigAction> {
    override suspend fun emit(value: BleConfigAction) {
        when (value) {
            is BleConfigAction.OpenWifiConfig ->
                navigator.navigate(BleWifiConfigRoute(value.virtualDeviceId))

            is BleConfigAction.ConnectionFailed -> {
                // The UiText is turned into a plain string here because the dialog request is
                // built from strings returned by getString.
                val message = when (val value = value.message) {
                    is UiText.Dynamic -> value.value
                    is UiText.Resource -> if (value.args.isEmpty()) {
                        resources.getString(value.resId)
                    } else {
                        // The arguments fill the resource's format placeholders.
                        resources.getString(value.resId, *value.args.toTypedArray())
                    }
                }
                ServiceLocator.dialogService.showMessage(
                    MessageDialogRequest(
                        resources.getString(R.string.global_tip),
                        message,
                        resources.getString(R.string.global_ok)
                    )
                )
            }

            is BleConfigAction.ProvisioningFinished -> Unit
        }
    }
}

internal fun bleConfigActionCollector(
    resources: Resources,
    navigator: LookCamNavigator,
): BleConfigActionCollector = BleConfigActionCollector(resources, navigator)
