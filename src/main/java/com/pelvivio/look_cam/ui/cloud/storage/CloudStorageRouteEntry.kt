/*
 * Hosts the cloud storage panel for the device a route names. It builds a `CloudStorageViewModel`
 * per entry from `ServiceLocator` dependencies, collects the view model's state and one-off
 * events, and wires each screen callback to a view model method. It also watches the entry's
 * saved-state handle for a device id set after a plan change, switches the view model to that
 * device and clears the value.
 */
package com.pelvivio.look_cam.ui.cloud.storage

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudStorageRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.NavArgs
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.videos.showCloudRegionDialog

/** The cloud storage panel of the camera a route names (opened from the camera's row). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudStorageRouteEntry(
    route: CloudStorageRoute,
    state: LookCamNavigationState,
    onBack: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    // Needed by the region dialog, which is built outside composition in the click handler.
    val resources = LocalResources.current
    // Keyed by `entryToken`, so a new entry of this route gets a fresh view model. A blank
    // `cloudEntry` falls back to "device" as the context.
    val viewModel = rememberRouteViewModel<CloudStorageViewModel>(
        route = route,
        key = "cloud-storage-${route.entryToken}",
        factory = CloudStorageViewModel.Factory(
            deviceId = route.deviceId,
            context = route.cloudEntry.ifBlank { "device" },
            topLevelTabOwner = UiEvent.TopLevelTabOwner.DEVICE,
            cloudRepository = ServiceLocator.cloudRepository,
            deviceRepository = ServiceLocator.deviceRepository,
            mediaOperatePrefs = ServiceLocator.mediaOperatePrefs,
            cloudRefreshInvalidationStore = ServiceLocator.cloudRefreshInvalidationStore,
        ),
    )
    // Collection pauses while the lifecycle is below started and resumes with the latest state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Events are forwarded to the caller's handler only while the lifecycle is started.
    CollectUiEventsWithLifecycle(flow = viewModel.uiEvent, onUiEvent = onUiEvent)
    // A purchase made from here hands back the device whose plan changed.
    val entryHandle = remember(route.entryToken) { state.entryHandle(route) }
    // The handle is remembered per entry token, so the collection restarts only for a new entry.
    LaunchedEffect(entryHandle) {
        // The default is empty, and a blank value means there is nothing to handle.
        entryHandle.getStateFlow(NavArgs.CLOUD_SERVICE_CHANGED_DEVICE_ID, "").collect { changed ->
            if (changed.isBlank()) return@collect
            viewModel.switchDevice(changed)
            // Removed after switching so the same id is acted on only once.
            entryHandle.remove<String>(NavArgs.CLOUD_SERVICE_CHANGED_DEVICE_ID)
        }
    }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.cloud_storage_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // The route fixes the device, so the selector is hidden and its callbacks do nothing.
            // Refresh and retry both call `refresh`, and both buy buttons open the same buy flow.
            CloudStorageScreen(
                state = uiState,
                showDeviceSelector = false,
                onDeviceSelectorClick = {},
                onProductClick = viewModel::openCloudHistory,
                onRefreshClick = viewModel::refresh,
                onRetryClick = viewModel::refresh,
                // The same region choice, asked to confirm, as on the Videos tab.
                onRegionClick = { showCloudRegionDialog(resources, uiState, viewModel) },
                onBuyClick = viewModel::openCloudBuy,
                onBuyPartialVideoClick = viewModel::openCloudBuy,
                onUploadToggle = viewModel::setCloudUploadEnabled,
                onVideoPlay = viewModel::openCloudPlayback,
                onVideoDelete = viewModel::openCloudDelete,
                onRecordsClick = viewModel::openCloudFiles,
                onVideosClick = viewModel::openDownloadedVideos,
                onOpenDeviceSelectionClick = {},
                onLifecycleStart = viewModel::onStart,
            )
        }
    }
}
