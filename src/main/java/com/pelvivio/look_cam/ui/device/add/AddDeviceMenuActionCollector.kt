/*
 * Carries out the add-device menu's actions one by one, as they are collected from the view model.
 * LAN search and Wi-Fi setup are reached by navigating to their routes, and messages are shown as
 * toasts.
 */
package com.pelvivio.look_cam.ui.device.add

import android.content.Context
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceLanRoute
import com.pelvivio.look_cam.navigation.AddDeviceMenuRoute
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.WifiConfigRoute
import com.pelvivio.look_cam.navigation.WifiConfigRouteSource
import kotlinx.coroutines.flow.FlowCollector

/** Carries out the menu's actions: navigation, the device list's refresh, and messages. */
class AddDeviceMenuActionCollector(
    private val navigator: LookCamNavigator,
    private val routeOwner: AddDeviceMenuRoute,
    private val applicationContext: Context,
) : FlowCollector<AddDeviceMenuAction> {
    override suspend fun emit(value: AddDeviceMenuAction) {
        when (value) {
            is AddDeviceMenuAction.OpenLanSearch -> navigator.navigate(
                AddDeviceLanRoute(modeValue = value.mode.navValue, actionValue = AddDeviceLanSelectionAction.AddOnly.navValue),
            )
            is AddDeviceMenuAction.OpenWifiConfig -> {
                // The saved camera's id is reported to the device list's graph before moving on,
                // so the list knows of it whatever Wi-Fi setup does.
                DeviceListResult.notifyChanged(navigator.graphHandle(routeOwner.topLevelTab), value.deviceId)
                // The Wi-Fi setup is told the camera is reached through its own hotspot.
                navigator.navigate(
                    WifiConfigRoute(deviceId = value.deviceId, source = WifiConfigRouteSource.AddDevice, connectionMode = "device_ap"),
                )
            }
            is AddDeviceMenuAction.ShowMessage -> ServiceLocator.toaster.show(value.message.asString(applicationContext))
        }
    }
}
