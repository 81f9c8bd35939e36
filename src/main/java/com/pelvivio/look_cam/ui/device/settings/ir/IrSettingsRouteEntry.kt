/*
 * Entry point of the night light route for one camera. It builds or reuses the route's
 * IrSettingsViewModel and draws IrSettingsScreen from its state. The view model's one-off UI
 * events go up to onUiEvent. Retry and each setting change are forwarded to reload and save.
 */
package com.pelvivio.look_cam.ui.device.settings.ir

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.IrSettingsRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel

/** The night light screen of a camera. */
@Composable
fun IrSettingsRouteEntry(
    route: IrSettingsRoute,
    state: LookCamNavigationState,
    onBack: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    // The key includes the entry token, so entries with different tokens ask for different view
    // models. The repositories come from ServiceLocator, the camera id from the route.
    val viewModel = rememberRouteViewModel<IrSettingsViewModel>(
        route = route,
        key = "ir-settings-${route.entryToken}",
        factory = IrSettingsViewModel.Factory(
            deviceId = route.deviceId,
            deviceRepository = ServiceLocator.deviceRepository,
            repository = ServiceLocator.irSettingsRepository,
        ),
    )
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    CollectUiEventsWithLifecycle(flow = viewModel.uiEvent, onUiEvent = onUiEvent)
    // Every change reaches save as a complete IrSettings copy built by the screen.
    IrSettingsScreen(
        state = uiState,
        onNavigateUp = onBack,
        onRetryClick = viewModel::reload,
        onSettingsChange = viewModel::save,
    )
}
