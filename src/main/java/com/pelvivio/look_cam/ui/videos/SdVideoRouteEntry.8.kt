package com.pelvivio.look_cam.ui.videos

import android.content.Context
import android.content.res.Resources
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun showVideoActionDialog(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    resources: Resources,
    ui: VideoItemUi
) {
    // The state is read once at click time, so the offered actions stay fixed while the sheet is
    // open.
    val currentState = model.uiState.value
    // Each entry pairs a label with its action, and list order is the order shown in the sheet.
    // For a Downloaded video this gives Play, then Delete.
    val actions = ArrayList<Pair<Int, () -> Unit>>(4).apply {
        // Play is offered for a file already downloaded, or when the selected device allows online
        // playback from the card.
        if (ui.status == VideoFileStatus.Downloaded || !isTfOnlinePlaybackUnsupported(currentState.selectedDeviceId)) {
            add(R.string.cloudsd_play to { model.playVideo(ui) })
        }
        when {
            // Queued or Downloading videos get Cancel instead of Download, because this branch is
            // checked first.
            ui.status == VideoFileStatus.Queued || ui.status == VideoFileStatus.Downloading ->
                add(R.string.cloudsd_download_cancel_action to { model.cancelDownload(ui) })

            ui.status.canRequestVideoDownload() ->
                add(R.string.cloudsd_download to { requestDownload(resources, model, ui) })
        }
        add(R.string.media_delete to { showDeleteConfirmDialog(scope, model, resources, ui) })
    }
    scope.launch {
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = ui.name.asUiText()
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                actions.forEachIndexed { index, action ->
                    item("action_$index", resources.getString(action.first))
                }
            }
        )
        if (result is ActionSheetResult.ItemSelected) {
            // The sheet items were built from this same list in the same order, so the selected
            // item's index picks the matching action.
            actions[result.index].second()
        }
    }
}

private fun handleItemClick(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    resources: Resources,
    ui: VideoItemUi
) {
    if (model.uiState.value.isEditMode) {
        model.toggleVideoSelection(ui)
    } else {
        showVideoActionDialog(model, scope, resources, ui)
    }
}

private fun playSelectedVideo(model: SdVideoViewModel, resources: Resources) {
    // Only the first selected video is played, even if several are selected.
    val selected = model.uiState.value.videos.firstOrNull { it.selected }
    if (selected == null) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    model.playVideo(selected)
    model.exitEditMode()
}

private fun downloadSelectedVideo(model: SdVideoViewModel, resources: Resources) {
    val selectedVideos = model.uiState.value.videos.filter { it.selected }
    if (selectedVideos.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    // A single selection takes the same download request path as the per-item sheet. Two or more
    // selections are queued in bulk.
    if (selectedVideos.size == 1) {
        requestDownload(resources, model, selectedVideos.first())
        model.exitEditMode()
        return
    }
    model.enqueueSelectedVideosForDownload()
    model.exitEditMode()
}

private fun showDeviceFilterDialog(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    context: Context,
    resources: Resources,
    sharedSelectionStore: SharedDeviceSelectionStore
) {
    // The device filter cannot be opened while in edit mode.
    if (model.uiState.value.isEditMode) return
    scope.launch {
        val devices = when (val result = ServiceLocator.deviceRepository.loadDevices()) {
            is AppResult.Success -> result.data
            is AppResult.Error -> {
                ServiceLocator.toaster.show(result.message.asString(context))
                return@launch
            }
        }
        if (devices.isEmpty()) {
            ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
            return@launch
        }
        val labels = devices.map { device ->
            formatDeviceOptionLabel(
                alias = device.alias,
                deviceId = device.deviceId
            )
        }
        // Pre-select the currently selected device, falling back to the first one.
        val selectedIndex = devices.indexOfFirst { it.deviceId == model.uiState.value.selectedDeviceId }
            .takeIf { it >= 0 } ?: 0
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = resources.getString(R.string.media_filter_select_device).asUiText()
                this.selectedIndex = selectedIndex
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                labels.forEachIndexed { index, label ->
                    item(index.toString(), label)
                }
            }
        )
        if (result is ActionSheetResult.ItemSelected) {
            // An out-of-range index or a missing id gives a blank id, and a blank id leaves the
            // shared selection unchanged.
            val selectedId = devices.getOrNull(result.index)?.deviceId.orEmpty()
            if (selectedId.isNotBlank()) {
                sharedSelectionStore.setSelection(
                    SharedDeviceSelection.Device(selectedId),
                    SharedSelectionSource.UserVideos
                )
            }
        }
    }
}

internal fun onItemClicked(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    resources: Resources,
    item: VideoItemUi
) {
    if (!model.startSelection(item)) {
        showVideoActionDialog(model, scope, resources, item)
    }
}

internal fun onRetrySelection(
    scope: CoroutineScope,
    selectionAction: SingleFlightAction,
    sharedSelectionStore: SharedDeviceSelectionStore,
    model: SdVideoViewModel,
    onResolveFailed: (String?, String) -> Unit,
    onToastNoticeVisibleChange: (String?, String) -> Unit
) {
    retryCurrentSelectionWithValidation(
        scope,
        selectionAction,
        sharedSelectionStore,
        model,
        onResolveFailed,
        onToastNoticeVisibleChange,
        false
    )
}
