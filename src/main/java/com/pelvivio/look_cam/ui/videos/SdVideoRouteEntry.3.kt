package com.pelvivio.look_cam.ui.videos

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageUiState
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.device.DeviceAccessValidator
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Route content: tab 0 shows the embedded cloud storage videos, any other tab
// shows the SD card video list with its remembered callbacks.
@Composable
private fun SdVideoRouteEntryContent(
    cloudStorageViewModel: CloudStorageViewModel,
    sharedSelection: SharedDeviceSelectionStore,
    composeScope: CoroutineScope,
    kickUnauthorized: SingleFlightAction,
    context: Context,
    resources: Resources,
    viewModel: SdVideoViewModel,
    onShowSnackbar: (String) -> Unit,
    accessValidator: DeviceAccessValidator,
    onExit: (Boolean) -> Unit,
    selectedTab: MutableIntState,
    cloudStorageState: State<CloudStorageUiState>,
    uiState: State<SdVideoUiState>,
    storageRefreshTick: State<Long>
) {
    if (selectedTab.intValue == 0) {
        // State values are read only inside the active branch, so changes to the other tab's state
        // do not recompose this content.
        val cloudState = cloudStorageState.value
        // Keyed on every captured value, so the lambda keeps one instance across recompositions
        // yet never holds a stale scope, context or view model.
        val onOpenCloudStorage: () -> Unit = remember(
            composeScope, kickUnauthorized, context, resources, cloudStorageViewModel, sharedSelection
        ) {
            {
                composeScope.launch {
                    kickUnauthorized.run {
                        cloudStorageViewModel.open(context, resources, sharedSelection)
                    }
                }
            }
        }
        EmbeddedCloudStorageVideosContent(cloudState, cloudStorageViewModel, sharedSelection, onOpenCloudStorage)
    } else {
        val sdUiState = uiState.value
        val refreshTick = storageRefreshTick.value
        // Reference to the selection check with its default flag.
        val validateSelection: suspend (String) -> Boolean = remember(accessValidator) {
            { deviceId -> validateSdSelection(accessValidator, deviceId) }
        }
        // Same check with the flag set to true; both lambdas are rebuilt only when accessValidator
        // changes.
        val validateSelectionStrict: suspend (String) -> Boolean = remember(accessValidator) {
            { deviceId -> validateSdSelection(accessValidator, deviceId, true) }
        }
        fun exitRoute() = onExit(true)
        // The reference captures this composition's onExit, and keying on onExit replaces it
        // whenever the caller passes a new callback.
        val onBack = remember(onExit) { ::exitRoute }
        val onRefresh = remember(viewModel) { viewModel::refresh }
        fun reloadSdVideos() {
            composeScope.launch { viewModel.reload(resources) }
        }
        // Keyed on all values reloadSdVideos captures, so a new scope or resources yields a fresh
        // reference.
        val onReload = remember(viewModel, resources, composeScope) { ::reloadSdVideos }
        SdVideoListRouteContent(
            viewModel,
            sdUiState,
            refreshTick,
            onShowSnackbar,
            sharedSelection,
            validateSelection,
            validateSelectionStrict,
            onBack,
            onRefresh,
            onReload
        )
    }
}
