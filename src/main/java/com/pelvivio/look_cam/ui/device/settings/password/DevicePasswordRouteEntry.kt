/*
 * Entry point of the password change route. It wires DevicePasswordViewModel's state, UI events
 * and route actions to navigation. The two ways out both notify the device list that this camera
 * changed first. When the camera took the new password, the screen just goes back. When the view
 * model sends ExitToDeviceHome, the Device tab is reselected instead.
 */
package com.pelvivio.look_cam.ui.device.settings.password

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.DevicePasswordRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel

/**
 * Changing a camera's password. Once the camera took it the screen closes and the device list reloads the camera;
 * when the outcome is unclear the Device tab goes back to the list.
 */
@Composable
fun DevicePasswordRouteEntry(
    route: DevicePasswordRoute,
    state: LookCamNavigationState,
    onBack: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    // The key carries the entry token; the camera id comes from the route.
    val viewModel = rememberRouteViewModel<DevicePasswordViewModel>(
        route = route,
        key = "device-password-${route.entryToken}",
        factory = DevicePasswordViewModel.Factory(
            deviceId = route.deviceId,
            deviceRepository = ServiceLocator.deviceRepository,
            passwordRepository = ServiceLocator.devicePasswordRepository,
        ),
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    CollectUiEventsWithLifecycle(flow = viewModel.uiEvent, onUiEvent = onUiEvent)
    // Route actions come on their own flow, separate from toasts and other UI events, and are
    // collected only while the lifecycle is active.
    CollectUiEventsWithLifecycle(flow = viewModel.actions) { action ->
        when (action) {
            DevicePasswordRouteAction.ExitToDeviceHome -> {
                // The device list is notified before navigating, so it knows this camera changed
                // even though the screen it sits behind is being replaced.
                DeviceListResult.notifyChanged(state.graphHandle(route.topLevelTab), route.deviceId)
                // Reselects the Device tab with replaceExisting, so the user lands on the list
                // rather than on the hub behind this screen.
                navigator.selectTopLevel(LookCamTopLevelTab.Device, replaceExisting = true)
            }
        }
    }
    // Keyed on the flag, so the effect runs again only when it changes. Going from false to true
    // notifies the list and leaves once.
    LaunchedEffect(uiState.isPasswordUpdated) {
        if (uiState.isPasswordUpdated) {
            DeviceListResult.notifyChanged(state.graphHandle(route.topLevelTab), route.deviceId)
            onBack()
        }
    }
    // Each field edit and the submit go straight to the view model; retry reloads the saved
    // camera.
    DevicePasswordScreen(
        state = uiState,
        onNavigateUp = onBack,
        onOldPasswordChanged = viewModel::onOldPasswordChanged,
        onNewPasswordChanged = viewModel::onNewPasswordChanged,
        onConfirmPasswordChanged = viewModel::onConfirmPasswordChanged,
        onSubmitClick = viewModel::submit,
        onRetryClick = viewModel::reload,
    )
}
