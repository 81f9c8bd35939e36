/*
 * Hosts the edit screen for one saved camera. It builds a DeviceDetailViewModel for the route
 * entry, passes the view model's one-off events to onUiEvent, and wires the screen's field, save
 * and retry callbacks straight to the view model. When the state reports isSaved, it tells the
 * device list in this tab's graph which ids changed and then leaves through onBack.
 */
package com.pelvivio.look_cam.ui.device.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceDetailRoute
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel

/** Editing a saved camera; once saved the screen closes and the device list reloads the camera (old and new id). */
@Composable
fun DeviceDetailRouteEntry(
    route: DeviceDetailRoute,
    state: LookCamNavigationState,
    onBack: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    // The entry token is part of the key, so each visit to this route gets its own view model
    // rather than sharing one with an earlier visit.
    val viewModel = rememberRouteViewModel<DeviceDetailViewModel>(
        route = route,
        key = "device-detail-${route.entryToken}",
        factory = DeviceDetailViewModel.Factory(
            deviceId = route.deviceId,
            repository = ServiceLocator.deviceRepository,
        ),
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    CollectUiEventsWithLifecycle(flow = viewModel.uiEvent, onUiEvent = onUiEvent)
    LaunchedEffect(uiState.isSaved) {
        if (uiState.isSaved) {
            // Both ids are sent because the id field may have been edited. Renaming A1 to B2
            // reloads A1 and B2, and an unchanged id appears twice in the list.
            DeviceListResult.notifyChanged(state.graphHandle(route.topLevelTab), listOf(route.deviceId, uiState.deviceId))
            onBack()
        }
    }
    DeviceDetailScreen(
        state = uiState,
        onNavigateUp = onBack,
        onAliasChanged = viewModel::onAliasChanged,
        onDeviceIdChanged = viewModel::onDeviceIdChanged,
        onPasswordChanged = viewModel::onPasswordChanged,
        onSaveClick = viewModel::save,
        onRetryClick = viewModel::reload,
    )
}
