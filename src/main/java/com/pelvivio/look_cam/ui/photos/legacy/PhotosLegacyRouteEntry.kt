/*
 * Hosts the legacy photos screen inside Compose. It gets a PhotosViewModel tied to the main
 * activity and handles back presses, returns to the screen and paths deleted in the preview route.
 * It then turns each screen callback into a view model call, a navigation or a dialog. State flows
 * one way: uiState from the view model renders PhotosLegacyScreen, and user actions go back either
 * straight to the view model or through helpers. Those helpers launch coroutines, wait for a
 * ServiceLocator.dialogs result and then call the view model. Opening a preview stores the current
 * photo list in the session store before navigating, and deletions made there come back under the
 * "mediaPreviewDeletedPaths" key of this route's entry handle.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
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
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LocalMediaPreviewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.PhotosLegacyRoute
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivityViewModel
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.media.preview.LocalMediaUiActions
import com.pelvivio.look_cam.ui.media.preview.MediaPreviewSession
import com.pelvivio.look_cam.ui.media.preview.MediaPreviewSessionStore
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import com.pelvivio.look_cam.ui.photos.PhotosUiState
import com.pelvivio.look_cam.ui.photos.PhotosViewModel
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun PhotosLegacyRouteEntry(
    route: PhotosLegacyRoute,
    navigator: LookCamNavigator,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val coroutineScope = rememberCoroutineScope()
    val mediaPreviewSessionStore = remember { ServiceLocator.mediaPreviewSessionStore }
    // Keyed on route.entryToken, so each new entry of this route gets its own SingleFlightAction;
    // the DisposableEffect below clears it when the entry leaves composition.
    val deviceListAction = remember(route.entryToken) { SingleFlightAction() }
    // Remembered per entryToken, so both the deleted-paths collector and its reset write use the
    // handle of this entry.
    val handle = remember(route.entryToken) {
        navigator.state.entryHandle(route)
    }
    val viewModelFactory = PhotosViewModel.Factory(
        mediaRepository = ServiceLocator.mediaRepository,
        deviceRepository = ServiceLocator.deviceRepository,
        localMediaRefreshInvalidationStore = ServiceLocator.localMediaRefreshInvalidationStore
    )
    val viewModel: PhotosViewModel = rememberMainActivityViewModel(viewModelFactory)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // A dialog that consumes the back press wins first. In edit mode back is swallowed entirely:
    // it neither leaves edit mode nor navigates up. The check reads viewModel.uiState.value rather
    // than the delegated uiState so it sees the latest state when the callback runs.
    BackHandler {
        if (consumeDialogBackIfNeeded(activity)) {
            return@BackHandler
        }
        if (!viewModel.uiState.value.isEditMode) {
            onNavigateUp()
        }
    }

    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)

    DisposableEffect(deviceListAction) {
        onDispose { deviceListAction.cancel() }
    }

    // On every ON_START, edit mode is switched off before onStart runs, so a screen that comes
    // back into view always starts out of edit mode.
    LegacyViewLifecycleEffect(
        onEvent = { event ->
        if (event == Lifecycle.Event.ON_START && viewModel.uiState.value.isEditMode) {
            viewModel.toggleEditMode()
        }
        if (event == Lifecycle.Event.ON_START) {
            viewModel.onStart()
        }
    })

    // Deleted paths are applied as a set and the key is then reset to an empty list, so the same
    // paths are not applied twice. The empty value that the reset emits is skipped by the
    // isNotEmpty check.
    LaunchedEffect(handle, viewModel) {
        handle.getStateFlow<ArrayList<String>>("mediaPreviewDeletedPaths", ArrayList())
            .collectLatest { deletedPaths ->
                if (deletedPaths.isNotEmpty()) {
                    viewModel.applyDeletedMediaPaths(deletedPaths.toSet())
                    handle.set("mediaPreviewDeletedPaths", arrayListOf<String>())
                }
            }
    }

    PhotosLegacyScreen(
        uiState = uiState,
        onBackClick = {
            if (!viewModel.uiState.value.isEditMode) {
                onNavigateUp()
            }
        },
        onModeSelect = {
            if (!viewModel.uiState.value.isEditMode) {
                viewModel.selectMode(it)
            }
        },
        onFilterDeviceClick = {
            showDeviceFilterDialog(coroutineScope, deviceListAction, viewModel, resources, { uiState })
        },
        onClearDeviceFilterClick = {
            viewModel.selectDevice(null)
        },
        onRefresh = viewModel::refresh,
        onLoadMore = viewModel::loadMore,
        onPhotoClick = { photo ->
            openInAppPreview(
                viewModel = viewModel,
                mediaPreviewSessionStore = mediaPreviewSessionStore,
                context = context,
                navigator = navigator,
                route = route,
                currentUiState = { uiState },
                photo = photo
            )
        },
        onPhotoLongClick = { photo ->
            showMediaActionDialog(coroutineScope, context, activity, viewModel, resources, photo)
        },
        onRetry = viewModel::reload
    )
}

private fun openInAppPreview(
    viewModel: PhotosViewModel,
    mediaPreviewSessionStore: MediaPreviewSessionStore,
    context: android.content.Context,
    navigator: LookCamNavigator,
    route: PhotosLegacyRoute,
    currentUiState: () -> PhotosUiState,
    photo: PhotoItemUi
) {
    // Uses the view model's live item list, not the composed snapshot. A path missing from the
    // list gives -1, which coerceAtLeast turns into 0, so the preview opens at the first item.
    val photos = viewModel.uiState.value.items
    val currentIndex = photos.indexOfFirst { it.path == photo.path }.coerceAtLeast(0)
    // The session must be opened before navigating, because the preview route receives only an
    // index and key, not the list itself.
    mediaPreviewSessionStore.open(
        MediaPreviewSession.fromPhotos(
            items = photos,
            sourceLabel = currentUiState().selectedDeviceLabel.asString(context)
        )
    )
    navigator.navigate(
        LocalMediaPreviewRoute(
            topLevelTab = route.topLevelTab,
            mediaPreviewStartIndex = currentIndex,
            mediaPreviewStartPath = photo.path,
            mediaPreviewSource = "photos"
        )
    )
}

/**
 * Deletes only on AlertResult.Confirmed; cancelling or any other result leaves the photo
 * untouched.
 */
private fun showDeleteConfirmDialog(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources,
    photo: PhotoItemUi
) {
    coroutineScope.launch {
        val confirmed = ServiceLocator.dialogs.alert(
            spec = AlertSpec {
                title = resources.getString(R.string.media_delete_confirm_title).asUiText()
                message = resources.getString(R.string.media_delete_confirm_message).asUiText()
                confirm("delete", resources.getString(R.string.media_delete))
                cancel("cancel", resources.getString(R.string.global_cancel))
            }
        )
        if (confirmed == AlertResult.Confirmed) {
            viewModel.deletePhoto(photo)
        }
    }
}

private fun showMediaActionDialog(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    activity: MainActivity,
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources,
    photo: PhotoItemUi
) {
    // The list order is the sheet order: item i shows labels[i] and selecting it runs actions[i].
    // For example, index 2 opens the delete confirmation.
    val actions = arrayListOf<Pair<Int, () -> Unit>>(
        R.string.media_share to { LocalMediaUiActions.shareMedia(context, activity, photo.path) },
        R.string.photos_save_to_album to {
            LocalMediaUiActions.saveToSystemAlbum(
                context, activity, activity.lifecycleScope, photo.path
            )
        },
        R.string.media_delete to {
            showDeleteConfirmDialog(coroutineScope, viewModel, resources, photo)
        }
    )
    coroutineScope.launch {
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = photo.name.asUiText()
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                actions.forEachIndexed { index, (labelResId, _) ->
                    item("action_$index", resources.getString(labelResId))
                }
            }
        )
        if (result is ActionSheetResult.ItemSelected) {
            // The action runs only after the sheet has closed. The delete entry therefore opens a
            // second dialog rather than deleting right away.
            actions[result.index].second()
        }
    }
}

private fun showDeviceFilterDialog(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    deviceListAction: SingleFlightAction,
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources,
    currentUiState: () -> PhotosUiState
) {
    // Runs through launchSingleFlight with this entry's shared SingleFlightAction, which is the
    // same action the DisposableEffect clears.
    coroutineScope.launchSingleFlight(deviceListAction) {
        val devices = viewModel.uiState.value.deviceOptions
        // With no known devices a toast is shown and no sheet opens.
        if (devices.isEmpty()) {
            ServiceLocator.toaster.show(
                resources.getString(R.string.global_no_device_go_video_page)
            )
            return@launchSingleFlight
        }
        val labels = buildList {
            add(resources.getString(R.string.media_filter_all_devices))
            devices.forEach { add(formatDeviceOptionLabel(it.alias, it.deviceId)) }
        }
        // Index 0 is the "all devices" entry, so device entries are shifted by one.
        val selectedIndex = currentUiState().selectedDeviceId?.let { selectedId ->
            devices.indexOfFirst { it.deviceId == selectedId } + 1
        }?.coerceAtLeast(0) ?: 0
        // With devices A and B and B selected, selectedIndex is 1 + 1 = 2. An id no longer in the
        // list gives -1 + 1 = 0, which highlights the all-devices entry.
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = resources.getString(R.string.media_filter_select_device).asUiText()
                this.selectedIndex = selectedIndex
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                labels.forEachIndexed { index, label -> item(index.toString(), label) }
            }
        )
        if (result is ActionSheetResult.ItemSelected) {
            // Index 0 clears the filter with null. Other indices shift back by one into devices,
            // and getOrNull also yields null for an index past the end.
            val deviceId = if (result.index == 0) null else devices.getOrNull(result.index - 1)?.deviceId
            viewModel.selectDevice(deviceId)
        }
    }
}
