/*
 * Entry point of the alarm settings route for one camera. It builds or reuses the route's
 * AlarmSettingsViewModel and shows AlarmSettingsScreen from its state. The view model's one-off UI
 * events are passed up to onUiEvent. Retry and every setting change go straight back to the view
 * model.
 */
package com.pelvivio.look_cam.ui.device.settings.alarm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AlarmSettingsRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel

/** The alarm screen of a camera. */
@Composable
fun AlarmSettingsRouteEntry(
    route: AlarmSettingsRoute,
    state: LookCamNavigationState,
    onBack: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    // The key includes the route's entry token, so entries with different tokens ask for different
    // view models. The factory takes the camera id from the route and both repositories from
    // ServiceLocator.
    val viewModel = rememberRouteViewModel<AlarmSettingsViewModel>(
        route = route,
        key = "alarm-settings-${route.entryToken}",
        factory = AlarmSettingsViewModel.Factory(
            deviceId = route.deviceId,
            deviceRepository = ServiceLocator.deviceRepository,
            repository = ServiceLocator.alarmSettingsRepository,
        ),
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and picks
    // up the latest state when it resumes.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    CollectUiEventsWithLifecycle(flow = viewModel.uiEvent, onUiEvent = onUiEvent)
    // Each change arrives as a whole AlarmSettings object and is handed to save as is; retry
    // re-runs the load.
    AlarmSettingsScreen(
        state = uiState,
        onNavigateUp = onBack,
        onRetryClick = viewModel::reload,
        onSettingsChange = viewModel::save,
    )
}
