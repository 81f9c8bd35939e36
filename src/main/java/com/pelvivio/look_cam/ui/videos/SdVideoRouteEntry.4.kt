package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalResources
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageScreen
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageUiState
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import kotlinx.coroutines.flow.collectLatest

// Wires the embedded cloud storage screen to its view model and the shared device selection.
@Composable
private fun EmbeddedCloudStorageVideosContent(
    state: CloudStorageUiState,
    vm: CloudStorageViewModel,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    onFilterClick: () -> Unit,
) {
    // Read during composition because the region click lambda runs outside it, where
    // LocalResources.current cannot be read.
    val resources = LocalResources.current
    // Apply the current shared selection, write back a resolved one if it differs, then follow later changes.
    LaunchedEffect(vm, sharedDeviceSelectionStore) {
        val initialSelection = sharedDeviceSelectionStore.currentSelection()
        val resolution = vm.applySharedSelection(initialSelection)
        val writeBackSelection = resolution.writeBackSelection
        // Writes back only a non-null selection that differs from the one just applied, so an
        // already resolved selection is not stored again.
        if (writeBackSelection != null && writeBackSelection != initialSelection) {
                // Falls back to VideosAutoResolve when the resolution names no source.
                sharedDeviceSelectionStore.setSelection(writeBackSelection, resolution.writeBackSource ?: SharedSelectionSource.VideosAutoResolve)
        }
        // collectLatest cancels the handling of an earlier selection that is still running once a
        // newer one arrives.
        sharedDeviceSelectionStore.selectionFlow.collectLatest { selection ->
            val nextResolution = vm.applySharedSelection(selection)
            val nextWriteBackSelection = nextResolution.writeBackSelection
            if (nextWriteBackSelection != null && nextWriteBackSelection != selection) {
                sharedDeviceSelectionStore.setSelection(nextWriteBackSelection, nextResolution.writeBackSource ?: SharedSelectionSource.VideosAutoResolve)
            }
        }
    }
    CloudStorageScreen(
        state = state,
        showDeviceSelector = true,
        onDeviceSelectorClick = {},
        onProductClick = vm::openCloudHistory,
        onRefreshClick = vm::refresh,
        onRetryClick = { vm.refresh() },
        onRegionClick = {
            showCloudRegionDialog(resources, state, vm)
        },
        onBuyClick = vm::openCloudBuy,
        onBuyPartialVideoClick = vm::openCloudBuy,
        onUploadToggle = vm::setCloudUploadEnabled,
        onVideoPlay = vm::openCloudPlayback,
        onVideoDelete = vm::openCloudDelete,
        onRecordsClick = vm::openCloudFiles,
        onVideosClick = vm::openDownloadedVideos,
        onOpenDeviceSelectionClick = onFilterClick,
        onLifecycleStart = {},
    )
}
