package com.pelvivio.look_cam.ui.videos

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageUiState
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.device.DeviceAccessValidator
import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.media.thumbnail.ViewedMediaThumbnailStore
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun pageIndex(pageState: MutableIntState): Int = pageState.intValue

private fun newPageState(): MutableIntState = mutableIntStateOf(0)

private fun renderChrome(
    pageState: MutableIntState,
    sdState: State<SdVideoUiState>,
    cloudState: State<CloudStorageUiState>,
): SdVideoChromeState {
    val isSdPageActive = pageIndex(pageState) == 1
    val isSdPageEditMode = isSdPageActive && sdState.sdVideoStateOf().isEditMode
    // True whenever the SD page is not in edit mode, including while the cloud page is shown, so
    // it never blocks cloud actions.
    val sdInteractionsLockedByEdit = !isSdPageEditMode
    // Page 0 is gated by the cloud busy flags and any other page by the SD flags, so only the
    // visible page's loading state counts.
    val sdActionsEnabled = sdInteractionsLockedByEdit && (
        if (pageIndex(pageState) == 0) {
            !cloudState.cloudStorageStateOf().isLoading &&
                !cloudState.cloudStorageStateOf().isRefreshing &&
                !cloudState.cloudStorageStateOf().isCloudUploadToggling &&
                !cloudState.cloudStorageStateOf().isCloudObsRegionSaving
        } else {
            !sdState.sdVideoStateOf().isLoading &&
                !sdState.sdVideoStateOf().isRefreshing &&
                !sdState.sdVideoStateOf().isEditMode
        }
        )

    return SdVideoChromeState(
        pageIndex = pageIndex(pageState),
        isSdPageEditMode = isSdPageEditMode,
        sdInteractionsLockedByEdit = sdInteractionsLockedByEdit,
        sdFilterActionsEnabled = pageIndex(pageState) == 0 || (
            isSdPageActive && !sdState.sdVideoStateOf().isRefreshing && sdState.sdVideoStateOf().deviceOptions.isNotEmpty()
            ),
        sdActionsEnabled = sdActionsEnabled,
    )
}

private fun handleLeftActionClick(
    cloudVm: CloudStorageViewModel,
    sdVm: SdVideoViewModel,
    pageState: MutableIntState,
    sdState: State<SdVideoUiState>,
) {
    if (pageIndex(pageState) == 0) {
        cloudVm.openCloudHistory()
    } else if (pageIndex(pageState) == 1) {
        val canOpenDeviceFilter = !sdState.sdVideoStateOf().isRefreshing && sdState.sdVideoStateOf().deviceOptions.isNotEmpty()
        if (canOpenDeviceFilter) {
            sdVm.onLeftActionClick()
        }
    }
}

private fun openDownloadCenter(onEvent: (UiEvent) -> Unit) {
    onEvent(UiEvent.OpenDownloadCenter(UiEvent.TopLevelTabOwner.VIDEOS))
}

private fun selectPage(
    cloudVm: CloudStorageViewModel,
    sdVm: SdVideoViewModel,
    pageState: MutableIntState,
    sdState: State<SdVideoUiState>,
    index: Int,
) {
    // Switching to the cloud page is ignored while the SD page is in edit mode, so the selection
    // is never left behind on a hidden page.
    if (pageIndex(pageState) == 1 && sdState.sdVideoStateOf().isEditMode && index == 0) return
    setPageIndex(pageState, index)
    // Reselecting the current page also calls onStart again.
    if (index == 0) cloudVm.onStart() else sdVm.onStart()
}

private suspend fun validateSdSelection(
    validator: DeviceAccessValidator,
    alias: String?,
    retryOnline: Boolean = false,
): DeviceFilterAccessValidation {
    val normalizedAlias = alias?.trim().orEmpty()
    // A blank selection means no device filter.
    if (normalizedAlias.isBlank()) return DeviceFilterAccessValidation.AllDevices
    // retryOnline only picks which validator call is used. A blank alias returns AllDevices
    // earlier either way.
    return if (retryOnline) {
        validator.validateForOnlineRetry(normalizedAlias)
    } else {
        validator.validateForOnlineFilter(normalizedAlias)
    }
}

private fun showDeleteSelectedConfirmDialog(
    sdVm: SdVideoViewModel,
    resources: Resources,
    scope: CoroutineScope,
) {
    val selectedCount = sdVm.uiState.value.selectedCount
    // A count of zero or less shows a toast and opens no dialog.
    if (selectedCount <= 0) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    scope.launch {
        // Only a confirmed result deletes. Cancel or any other result leaves the selection
        // untouched.
        val confirmed = ServiceLocator.dialogs.alert(
            AlertSpec {
                setTitle(resources.getString(R.string.cloudsd_action_delete).asUiText())
                setMessage(resources.getString(R.string.cloudsd_delete_selected_confirm).asUiText())
                confirm(id = "delete", label = resources.getString(R.string.cloudsd_action_delete))
                cancel(id = "cancel", label = resources.getString(R.string.global_cancel))
            },
        ) == AlertResult.Confirmed
        if (confirmed) {
            sdVm.deleteSelectedVideos()
        }
    }
}

private fun showCloudDeviceFilterDialog(
    scope: CoroutineScope,
    action: SingleFlightAction,
    context: Context,
    resources: Resources,
    cloudVm: CloudStorageViewModel,
    sharedSelectionStore: SharedDeviceSelectionStore,
) {
    launchSingleFlight(scope, action) {
        when (val result = ServiceLocator.deviceRepository.loadDevices()) {
            is AppResult.Success -> {
                if (result.data.isEmpty()) {
                    ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
                    return@launchSingleFlight
                }
                val cloudState = cloudVm.uiState.value
                val options = result.data.map { formatDeviceOptionLabel(it.alias, it.deviceId) }
                // Preselects the current device, or the first one when it is not listed. For
                // example, with devices [A, B] and B selected the index is 1, and with C selected
                // it is 0.
                val selectedIndex = result.data
                    .indexOfFirst { it.deviceId == cloudState.selectedDeviceId }
                    .takeIf { it >= 0 }
                    ?: 0
                val index = (
                    ServiceLocator.dialogs.actionSheet(
                        ActionSheetSpec {
                            setTitle(resources.getString(R.string.media_filter_select_device).asUiText())
                            setSelectedIndex(selectedIndex)
                            setCancelLabel(resources.getString(R.string.global_cancel).asUiText())
                            // Item ids are positions, and the picked index is read back from
                            // result.data, so options must keep the same order as result.data.
                            options.forEachIndexed { selectionIndex, option ->
                                item(id = selectionIndex.toString(), label = option)
                            }
                        },
                    ) as? ActionSheetResult.ItemSelected
                    )?.index ?: return@launchSingleFlight
                // An index out of range or a blank deviceId ends the flow without changing
                // anything.
                val master = result.data.getOrNull(index)?.deviceId?.takeIf { it.isNotBlank() } ?: return@launchSingleFlight
                cloudVm.selectDevice(master)
                // The store is updated only after the cloud view model has taken the new device.
                sharedSelectionStore.setSelection(
                    selection = SharedDeviceSelection.Device(master),
                    source = SharedSelectionSource.UserVideos,
                )
            }
            is AppResult.Error -> ServiceLocator.toaster.show(result.message.asString(context))
        }
    }
}

private fun thumbnailPathFor(
    thumbnailStore: ViewedMediaThumbnailStore,
    key: String,
): String? {
    return thumbnailStore.thumbnailFile(key)?.absolutePath
}

private fun consumeBackOrExitEditMode(activity: MainActivity, sdVm: SdVideoViewModel) {
    // An open dialog takes the back press first. Edit mode is exited only when no dialog consumed
    // it.
    if (consumeDialogBackIfNeeded(activity)) return
    sdVm.exitEditMode()
}

private fun DisposableEffectScope.createLifecycleEffect(
    owner: LifecycleOwner,
    cloudVm: CloudStorageViewModel,
    sdVm: SdVideoViewModel,
    pageState: MutableIntState,
): DisposableEffectResult {
    val observer = SdVideoLifecycleObserver(cloudVm, sdVm, pageState)

    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps it from outliving the effect and calling into the
    // view models.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

private class SdVideoLifecycleObserver(
    private val cloudVm: CloudStorageViewModel,
    private val sdVm: SdVideoViewModel,
    private val pageState: MutableIntState,
) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        if (event != Lifecycle.Event.ON_START) return
        // Only the page currently shown is restarted, and any index other than 0 counts as the SD
        // page.
        if (pageIndex(pageState) == 0) cloudVm.onStart() else sdVm.onStart()
    }
}
