/*
 * Entry point of the SD card route for one camera. It shows SdCardSettingsScreen from
 * SdCardSettingsViewModel's state and forwards the view model's UI events. Record setting changes
 * are merged into the loaded card state before saving. Formatting goes through a confirmation
 * dialog first, and only a confirmed dialog calls format.
 */
package com.pelvivio.look_cam.ui.device.settings.sd

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.SdCardSettingsRoute
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel

/** The SD card screen of a camera; formatting is asked to confirm first. */
@Composable
fun SdCardSettingsRouteEntry(
    route: SdCardSettingsRoute,
    state: LookCamNavigationState,
    onBack: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    // Read during composition so the coroutine below can build dialog strings; composition locals
    // cannot be read from inside it.
    val resources = LocalResources.current
    // The key includes the entry token; the factory takes the repositories from ServiceLocator.
    val viewModel = rememberRouteViewModel<SdCardSettingsViewModel>(
        route = route,
        key = "sd-settings-${route.entryToken}",
        factory = SdCardSettingsViewModel.Factory(
            deviceId = route.deviceId,
            deviceRepository = ServiceLocator.deviceRepository,
            repository = ServiceLocator.sdCardSettingsRepository,
        ),
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Tied to this composition; its coroutines, including an open confirmation, end when the entry
    // leaves.
    val coroutineScope = rememberCoroutineScope()
    // Remembered per entry token, so every format tap in this entry goes through the same
    // single-flight action.
    val formatConfirmAction = remember(route.entryToken) { SingleFlightAction() }
    CollectUiEventsWithLifecycle(flow = viewModel.uiEvent, onUiEvent = onUiEvent)
    // Cancels the confirmation action when the entry leaves composition.
    DisposableEffect(formatConfirmAction) {
        onDispose { formatConfirmAction.cancel() }
    }
    SdCardSettingsScreen(
        state = uiState,
        onNavigateUp = onBack,
        onRetryClick = viewModel::reload,
        onSettingsChange = { settings -> uiState.config?.let { viewModel.save(it.copy(settings = settings)) } },
        onFormatClick = {
            launchSingleFlight(scope = coroutineScope, action = formatConfirmAction) {
                // Suspends until the dialog returns a result.
                val result = ServiceLocator.dialogs.alert(
                    AlertSpec {
                        title = resources.getString(R.string.global_tip).asUiText()
                        message = resources.getString(R.string.dev_setting_sd_format_tip).asUiText()
                        confirm("confirm", resources.getString(R.string.dev_setting_sd_format))
                        cancel("cancel", resources.getString(R.string.global_cancel))
                    }
                )
                // Only an explicit confirm formats; cancelling or any other result does nothing.
                if (result == AlertResult.Confirmed) {
                    viewModel.format()
                }
            }
        },
    )
}
