package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
private fun SdVideoListRouteContent(
    vm: SdVideoViewModel,
    state: SdVideoUiState,
    thumbnailGeneration: Long,
    viewedThumbnailPath: (String) -> String?,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    validateSelection: suspend (String) -> DeviceFilterAccessValidation,
    validateSelectionForRetry: suspend (String) -> DeviceFilterAccessValidation,
    onOpenDownloadCenterClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // remember keeps one instance across recompositions.
    val retryAction = remember {
        SingleFlightAction()
    }

    // Replay the stored selection first, then follow every later change of the shared selection.
    LaunchedEffect(vm, sharedDeviceSelectionStore) {
        val restored = syncSharedSelection(
            vm,
            validateSelection,
            sharedDeviceSelectionStore,
            sharedDeviceSelectionStore.currentSelection()
        )
        // state is the value from when this effect launched, since the effect is keyed only on vm
        // and the store.
        if (!restored && state.deviceOptions.isEmpty()) {
            ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
        }
        // collectLatest cancels an unfinished sync when a newer selection arrives, so only the
        // latest selection is applied.
        sharedDeviceSelectionStore.selectionFlow.collectLatest { selection ->
            syncSharedSelection(
                vm,
                validateSelection,
                sharedDeviceSelectionStore,
                selection
            )
        }
    }

    DisposableEffect(vm) {
        // Runs when vm changes or this content leaves composition, ending downloads tied to this
        // screen.
        onDispose { vm.cancelLifecycleBoundDownloads() }
    }

    val cancelAllDownloads = vm::cancelAllSdDownloads
    val onToggleEdit = vm::toggleEditMode
    val onLoadMore = vm::loadMore
    val onCancelDownload = vm::cancelDownload
    val onShowDeviceFilter = {
        showDeviceFilterDialog(
            vm = vm,
            scope = scope,
            context = context,
            resources = resources,
            sharedDeviceSelectionStore = sharedDeviceSelectionStore
        )
    }
    val onPlay = { playSelectedVideo(vm, resources) }
    val onDownload = { downloadSelectedVideo(vm, resources) }
    val onRefresh = {
        handleRefresh(
            vm = vm,
            scope = scope,
            retryAction = retryAction,
            sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            validateSelectionForRetry = validateSelectionForRetry,
            validateSelection = validateSelection
        )
    }
    val onClick = { item: VideoItemUi ->
        handleItemClick(
            vm = vm,
            scope = scope,
            resources = resources,
            item = item
        )
    }
    val onItem = { item: VideoItemUi ->
        if (vm.allFlag) {
            vm.playDirect(item.videoEntity.deviceId, item.videoEntity.fileName)
        } else {
            scope.launch {
                val media = vm.tryDownloadVideoToCache(item.videoEntity.deviceId, item.videoEntity.fileName)
                if (media != null) {
                    vm.showVideoPreview(item, media)
                } else if (!vm.uiState.value.isOperating) {
                    ServiceLocator.toaster.show(resources.getString(R.string.video_ui_download_failed))
                }
            }
        }
        Unit
    }
    val onRetry = {
        scope.launch {
            // Retries go through the remembered retryAction, the same instance handed to
            // handleRefresh, so refresh and retry share one gate.
            retryAction.run {
                val current = sharedDeviceSelectionStore.currentSelection()
                val validation = validateSelectionForRetry(current.deviceId).also { result ->
                    if (result is DeviceFilterAccessValidation.Invalid) {
                        // Revokes only if the store still holds the selection that was validated,
                        // so a selection changed during the suspend call is left alone.
                        sharedDeviceSelectionStore.revokeIfCurrent(
                            expectedSelection = current,
                            expectedScene = result.scene
                        )
                    }
                }
                // Any result other than Valid re-syncs from whatever selection the store now
                // holds, which may just have been revoked, and skips the refresh.
                if (validation != DeviceFilterAccessValidation.Valid) {
                    syncSharedSelection(
                        vm,
                        validateSelection,
                        sharedDeviceSelectionStore,
                        sharedDeviceSelectionStore.currentSelection()
                    )
                    return@run
                }
                vm.refresh()
            }
        }
        Unit
    }

    // 桥接到纯 UI 屏幕
    SdVideoListScreen(
        state = state,
        materializedThumbnailGeneration = thumbnailGeneration,
        materializedThumbnailFilePath = viewedThumbnailPath,
        onShowDeviceFilter = onShowDeviceFilter,
        onOpenDownloadCenter = onOpenDownloadCenterClick,
        onCancelAllDownloads = cancelAllDownloads,
        onToggleEdit = onToggleEdit,
        onSelectAll = onSelectAllClick,
        onPlaySelected = onPlay,
        onDownloadSelected = onDownload,
        onDeleteSelected = onDeleteSelectedClick,
        onRefresh = onRefresh,
        onLoadMore = onLoadMore,
        onItemClick = onClick,
        onItem = onItem,
        onCancelDownload = onCancelDownload,
        onRetry = onRetry
    )
}
