/*
 * Hosts the Photos tab route: it obtains an activity-scoped PhotosViewModel, renders PhotosScreen
 * from its state, and turns screen callbacks into view model calls, dialogs, sharing, album saves
 * or navigation. Route arguments (device id, open-video flag) are applied once per navigation
 * entry. Media deleted in the preview screen is reported back through the entry's saved-state
 * handle and triggers a refresh. Edit mode drives the shared bottom bar and the back button.
 * Dialogs run on coroutines, and the device picker is guarded by a per-entry SingleFlightAction.
 */
package com.pelvivio.look_cam.ui.photos

import android.os.Build
import android.webkit.MimeTypeMap
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.AlertSpecBuilder
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LocalMediaPreviewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.PhotosHomeRoute
import com.pelvivio.look_cam.navigation.PhotosLegacyRoute
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.media.preview.LocalMediaUiActions
import com.pelvivio.look_cam.ui.media.preview.MediaPreviewSession
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * Composes the Photos home for one navigation entry, keyed by route.entryToken, and reports bar
 * and download-center requests to the host through onUiEvent.
 */
@Composable
fun PhotosRouteEntry(
    route: PhotosHomeRoute,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val scope = rememberCoroutineScope()
    val factory = PhotosViewModel.Factory(
        mediaRepository = ServiceLocator.mediaRepository,
        deviceRepository = ServiceLocator.deviceRepository,
        localMediaRefreshInvalidationStore = ServiceLocator.localMediaRefreshInvalidationStore,
    )
    // ViewModelProvider scoped to the activity returns the PhotosViewModel already stored for that
    // activity, so filters and selection outlive this composable and are shared by every entry
    // that uses the same activity.
    val viewModel = remember(activity, factory) {
        ViewModelProvider(activity, factory)[PhotosViewModel::class.java]
    }
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED; callbacks
    // read viewModel.uiState.value instead when they need the newest value at click time.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The entry handle belongs to this navigation entry and is how the preview screen hands
    // results back to this screen.
    val handle = remember(route.entryToken) { navigator.state.entryHandle(route) }
    val store = remember { ServiceLocator.mediaPreviewSessionStore }
    // One guard per entry token; it is shared by the device filter dialog and reset when the entry
    // is disposed.
    val bottomBarAction = remember(route.entryToken) { SingleFlightAction() }
    // Saved across recreation, so a rotation or process restore reruns the route effect without
    // applying the route's device or video intent a second time.
    var boundRouteIntent by rememberSaveable(route.entryToken) { mutableStateOf<String?>(null) }

    // Back is intercepted only in edit mode; an open dialog gets the back press first, and only
    // otherwise does the screen leave edit mode.
    BackHandler(enabled = state.isEditMode) {
        if (consumeDialogBackIfNeeded(activity)) return@BackHandler
        viewModel.exitEditMode()
    }

    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)

    // Also runs on first composition, so the bottom bar is explicitly shown when the screen opens
    // outside edit mode.
    LaunchedEffect(state.isEditMode) {
        if (state.isEditMode) {
            onUiEvent(UiEvent.HideBottomBar(UiEvent.TopLevelTabOwner.PHOTOS))
        } else {
            onUiEvent(UiEvent.ShowBottomBar(UiEvent.TopLevelTabOwner.PHOTOS))
        }
    }

    // On disposal, clears any bottom bar action this tab registered and resets the guard, so a new
    // entry does not find it still marked as running.
    DisposableEffect(bottomBarAction) {
        onDispose {
            onUiEvent(UiEvent.RequestSetBottomBarAction(UiEvent.TopLevelTabOwner.PHOTOS, null))
            bottomBarAction.cancel()
        }
    }

    LegacyViewLifecycleEffect(
        onEvent = { event ->
            if (event == Lifecycle.Event.ON_START) {
                // Called on every ON_START, including returns from background, not only on first
                // display.
                viewModel.onStart()
            }
        },
    )

    LaunchedEffect(handle, viewModel) {
        handle.getStateFlow("mediaPreviewDeletedPaths", arrayListOf<String>()).collectLatest { deletedPaths ->
            // Reload after media was deleted in the preview, then clear the handed-over paths.
            if (deletedPaths.isEmpty()) return@collectLatest
            viewModel.refresh()
            // Writing the empty list re-emits into this collector; the isEmpty check above turns
            // that emission into a no-op instead of a second refresh.
            handle["mediaPreviewDeletedPaths"] = arrayListOf<String>()
        }
    }

    LaunchedEffect(route.deviceId, route.openVideo) {
        val normalizedDeviceId = route.deviceId.trim().ifBlank { null }
        // Deduplication key: deviceId " cam1 " with openVideo true gives "cam1|true"; a blank id
        // with openVideo false gives "|false", which is recorded even though nothing is applied.
        val routeKey = "${route.deviceId.trim()}|${route.openVideo}"
        if (boundRouteIntent == routeKey) return@LaunchedEffect
        boundRouteIntent = routeKey
        // The open-video intent wins and may pass a null device id; without it, a filter is
        // applied only when a non-blank id was given.
        if (route.openVideo) {
            applyInitialDeviceFilter(
                viewModel = viewModel,
                normalizedDeviceId = normalizedDeviceId,
                openVideo = true,
            )
        } else if (normalizedDeviceId != null) {
            applyInitialDeviceFilter(
                viewModel = viewModel,
                normalizedDeviceId = normalizedDeviceId,
                openVideo = false,
            )
        }
    }

    // Legacy navigation and mode switching are ignored while selecting, so the selection state
    // cannot be left behind on another page.
    PhotosScreen(
        state = state,
        onLegacy = {
            if (!viewModel.uiState.value.isEditMode) {
                navigator.navigate(PhotosLegacyRoute)
            }
        },
        onModeSelect = { mode ->
            if (!viewModel.uiState.value.isEditMode) {
                viewModel.selectMode(mode)
            }
        },
        onDownload = {
            openDownloadCenter(onUiEvent)
        },
        onDeviceFilter = {
            showDeviceFilterDialog(
                scope = scope,
                bottomBarAction = bottomBarAction,
                viewModel = viewModel,
                resources = resources,
            )
        },
        onClearDevice = { viewModel.selectDevice(null) },
        onToggleEdit = viewModel::toggleEditMode,
        onSelectAll = viewModel::toggleSelectAll,
        onShare = {
            shareSelectedMedia(
                viewModel = viewModel,
                resources = resources,
                context = context,
                activity = activity,
            )
        },
        onSaveToAlbum = {
            saveSelectedToSystemAlbum(
                viewModel = viewModel,
                resources = resources,
                context = context,
                activity = activity,
            )
        },
        onDeleteSelected = {
            showDeleteSelectedConfirmDialog(
                viewModel = viewModel,
                resources = resources,
                scope = scope,
            )
        },
        onRefresh = viewModel::refresh,
        onLoadMore = viewModel::loadMore,
        onMediaClick = { ui ->
            if (viewModel.uiState.value.isEditMode) {
                // In edit mode a tap toggles selection; otherwise it opens the full-screen preview
                // at the tapped item.
                viewModel.onMediaClick(ui)
            } else {
                openInAppPreview(
                    viewModel = viewModel,
                    store = store,
                    context = context,
                    navigator = navigator,
                    route = route,
                    state = state,
                    ui = ui,
                )
            }
        },
        onMediaLongClick = { ui ->
            viewModel.startSelection(ui)
        },
        onRetry = viewModel::reload,
    )
}

/**
 * Picks between video mode for a device, which may be null, and a plain device filter.
 */
private suspend fun applyInitialDeviceFilter(
    viewModel: PhotosViewModel,
    normalizedDeviceId: String?,
    openVideo: Boolean,
) {
    if (openVideo) {
        viewModel.openVideoMode(normalizedDeviceId)
    } else {
        viewModel.selectDevice(normalizedDeviceId)
    }
}

private fun openDownloadCenter(onUiEvent: (UiEvent) -> Unit) {
    // Asks the host to open the download center, tagged with the Photos tab as owner.
    onUiEvent(
        UiEvent.OpenDownloadCenter(
            ownerTab = UiEvent.TopLevelTabOwner.PHOTOS,
        ),
    )
}

/**
 * Opens a preview session over the current list, then navigates. The session must be stored before
 * navigating so the preview route can find it.
 */
private fun openInAppPreview(
    viewModel: PhotosViewModel,
    store: com.pelvivio.look_cam.ui.media.preview.MediaPreviewSessionStore,
    context: android.content.Context,
    navigator: LookCamNavigator,
    route: PhotosHomeRoute,
    state: PhotosUiState,
    ui: PhotoItemUi,
) {
    val items = viewModel.uiState.value.items
    // Position of the tapped path: paths [a, b, c] and a tap on b give 1; a path no longer in the
    // list gives -1, which is coerced to 0.
    val initialIndex = items.indexOfFirst { it.path == ui.path }.coerceAtLeast(0)
    store.open(
        MediaPreviewSession.fromPhotos(
            items = items,
            sourceLabel = state.selectedDeviceLabel.asString(context),
        ),
    )
    navigator.navigate(
        LocalMediaPreviewRoute(
            topLevelTab = route.topLevelTab,
            mediaPreviewStartIndex = initialIndex,
            mediaPreviewStartPath = ui.path,
            mediaPreviewSource = "photos",
        ),
    )
}

/**
 * Resolves a MIME type by file extension through MimeTypeMap, falling back to generic types when
 * the platform knows none.
 */
private fun guessMimeType(file: File): String {
    val extension = file.extension.lowercase(Locale.ROOT).trim()
    val mapped = if (extension.isNotBlank()) MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) else null
    if (!mapped.isNullOrBlank()) return mapped
    return when (extension) {
        "mov", "mp4", "mkv", "3gp" -> "video/*"
        else -> "image/*"
    }
}

/**
 * Uses the same four extensions as the fallback in guessMimeType; changing one list without the
 * other makes the MIME type and the video flag disagree.
 */
private fun isVideoFile(file: File): Boolean {
    val extension = file.extension.lowercase(Locale.ROOT).trim()
    return extension == "mov" || extension == "mp4" || extension == "mkv" || extension == "3gp"
}

private fun shareMedia(
    context: android.content.Context,
    activity: MainActivity,
    ui: PhotoItemUi,
) {
    // Shares a single item by its path, as offered by the per-item action sheet.
    LocalMediaUiActions.shareMedia(
        context = context,
        activity = activity,
        filePath = ui.path,
    )
}

private fun shareSelectedMedia(
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources,
    context: android.content.Context,
    activity: MainActivity,
) {
    // Toasts and stops when nothing is selected; otherwise all selected paths go out in one share.
    val paths = viewModel.selectedMediaPaths()
    if (paths.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    LocalMediaUiActions.shareMedia(
        context = context,
        activity = activity,
        filePaths = paths,
    )
}

private fun saveSelectedToSystemAlbum(
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources,
    context: android.content.Context,
    activity: MainActivity,
) {
    // Batch save to the system album, run on the activity's lifecycleScope so it is not cancelled
    // when this composable leaves composition.
    val paths = viewModel.selectedMediaPaths()
    if (paths.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    LocalMediaUiActions.saveToSystemAlbum(
        context = context,
        activity = activity,
        scope = activity.lifecycleScope,
        filePaths = paths,
    ) { summary ->
        val message = when {
            // Message choice, for example: 1 saved and 0 failed gives the single success text; 3
            // and 0 gives the batch text with 3; 2 and 1 gives the partial text; 0 saved gives the
            // failure text.
            summary.successCount == 1 && summary.failureCount == 0 ->
                resources.getString(R.string.photos_save_to_album_ok)
            summary.successCount > 1 && summary.failureCount == 0 ->
                resources.getString(R.string.download_center_batch_save_success, summary.successCount)
            summary.successCount > 0 ->
                resources.getString(R.string.download_center_batch_save_partial, summary.successCount, summary.failureCount)
            else -> resources.getString(R.string.photos_save_to_album_failed)
        }
        ServiceLocator.toaster.show(message)
        // Edit mode ends only when at least one file was saved, so a total failure keeps the
        // selection for a retry.
        if (summary.successCount > 0) {
            viewModel.exitEditMode()
        }
    }
}

private fun saveToSystemAlbum(
    resources: android.content.res.Resources,
    activity: MainActivity,
    scope: CoroutineScope,
    context: android.content.Context,
    ui: PhotoItemUi,
) {
    // The path is trimmed before the check, and a directory or missing file stops with a toast
    // before any permission request.
    val file = File(ui.path.trim())
    if (!file.exists() || !file.isFile) {
        ServiceLocator.toaster.show(resources.getString(R.string.global_no_file))
        return
    }

    val mime = guessMimeType(file)
    val isVideo = isVideoFile(file)

    // On API 28 (Android P) and below, writing to shared storage needs WRITE_EXTERNAL_STORAGE, so
    // the save waits for the grant; newer versions save directly.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
        ServiceLocator.permissionRequester.request(
            activity = activity,
            permissions = listOf(AppPermission.WriteExternalStorage),
        ) { result ->
            if (result is PermissionResult.Granted) {
                performSave(scope, resources, context, file, mime, isVideo)
            } else {
                ServiceLocator.toaster.show(resources.getString(R.string.toast_permission_denied))
            }
        }
        return
    }

    performSave(scope, resources, context, file, mime, isVideo)
}

/**
 * Launches the save on the given scope. The saver runs on Dispatchers.IO, and the toast is shown
 * back on the scope's dispatcher.
 */
private fun performSave(
    scope: CoroutineScope,
    resources: android.content.res.Resources,
    context: android.content.Context,
    file: File,
    mime: String,
    isVideo: Boolean,
) {
    scope.launch {
        when (withContext(Dispatchers.IO) { SystemAlbumSaver.saveFileToAlbum(context, file, mime, isVideo) }) {
            is SystemAlbumSaver.SaveToAlbumResult.Success -> {
                ServiceLocator.toaster.show(resources.getString(R.string.photos_save_to_album_ok))
            }
            is SystemAlbumSaver.SaveToAlbumResult.Failure -> {
                ServiceLocator.toaster.show(resources.getString(R.string.photos_save_to_album_failed))
            }
        }
    }
}

/**
 * Shared by single and batch deletion; the confirm button is what yields AlertResult.Confirmed,
 * while cancel or dismissal deletes nothing.
 */
private fun deleteAlertBuilder(resources: android.content.res.Resources, builder: AlertSpecBuilder) {
    builder.title = resources.getString(R.string.media_delete_confirm_title).asUiText()
    builder.message = resources.getString(R.string.media_delete_confirm_message).asUiText()
    builder.confirm(
        id = "delete",
        label = resources.getString(R.string.media_delete),
    )
    builder.cancel(
        id = "cancel",
        label = resources.getString(R.string.global_cancel),
    )
}

/**
 * Deletes one item only after the alert returns Confirmed.
 */
private fun showDeleteConfirmDialog(
    scope: CoroutineScope,
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources,
    ui: PhotoItemUi,
) {
    scope.launch {
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                deleteAlertBuilder(resources = resources, builder = this)
            },
        )
        if (result == AlertResult.Confirmed) {
            viewModel.deletePhoto(ui)
        }
    }
}

private fun showDeleteSelectedConfirmDialog(
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources,
    scope: CoroutineScope,
) {
    // Checks the latest selected count, not the composed snapshot, so a tap right after a
    // selection change sees the current count.
    if (viewModel.uiState.value.selectedCount <= 0) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    scope.launch {
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                deleteAlertBuilder(resources = resources, builder = this)
            },
        )
        if (result == AlertResult.Confirmed) {
            viewModel.deleteSelected()
        }
    }
}

private fun showMediaActionDialog(
    scope: CoroutineScope,
    viewModel: PhotosViewModel,
    store: com.pelvivio.look_cam.ui.media.preview.MediaPreviewSessionStore,
    context: android.content.Context,
    navigator: LookCamNavigator,
    route: PhotosHomeRoute,
    state: PhotosUiState,
    activity: MainActivity,
    resources: android.content.res.Resources,
    ui: PhotoItemUi,
) {
    // List order is the sheet's item order: the selected result index is used directly as the
    // index into this list, so entries must stay aligned.
    val actions = arrayListOf<Pair<Int, () -> Unit>>(
        R.string.media_open to {
            openInAppPreview(
                viewModel = viewModel,
                store = store,
                context = context,
                navigator = navigator,
                route = route,
                state = state,
                ui = ui,
            )
        },
        R.string.media_share to { shareMedia(context, activity, ui) },
        R.string.photos_save_to_album to { saveToSystemAlbum(resources, activity, scope, context, ui) },
        R.string.media_delete to { showDeleteConfirmDialog(scope, viewModel, resources, ui) },
    )
    // The sheet is suspended on scope; the chosen action runs on the same coroutine after the
    // sheet closes.
    scope.launch {
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = ui.name.asUiText()
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                actions.forEachIndexed { index, action ->
                    item(id = "action_$index", label = resources.getString(action.first))
                }
            },
        )
        if (result is ActionSheetResult.ItemSelected) {
            actions[result.index].second()
        }
    }
}

private fun showDeviceFilterDialog(
    scope: CoroutineScope,
    bottomBarAction: SingleFlightAction,
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources,
) {
    // Runs under launchSingleFlight with the per-entry bottomBarAction, the same guard that the
    // dispose effect resets.
    scope.launchSingleFlight(bottomBarAction) {
        // The options are captured once, so the result index maps to the list that was actually
        // shown, even if state changes while the sheet is open.
        val options = viewModel.uiState.value.deviceOptions

        if (options.isEmpty()) {
            ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
            return@launchSingleFlight
        }

        // actionSheet 第 1 项为「全部设备」，再列设备别名
        val labels = buildList {
            add(resources.getString(R.string.media_filter_all_devices))
            for (dev in options) {
                add(formatDeviceOptionLabel(dev.alias, dev.deviceId))
            }
        }
        val currentId = viewModel.uiState.value.selectedDeviceId
        // Preselected row: with options [d1, d2] and d2 selected, indexOfFirst gives 1 and the row
        // is 2; a null or unknown id selects row 0.
        val initialSelected = if (currentId == null) {
            0
        } else {
            val off = options.indexOfFirst { it.deviceId == currentId }
            if (off >= 0) off + 1 else 0
        }
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = resources.getString(R.string.media_filter_select_device).asUiText()
                selectedIndex = initialSelected
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                labels.forEachIndexed { index, label ->
                    item(id = index.toString(), label = label)
                }
            },
        )
        if (result is ActionSheetResult.ItemSelected) {
            // Row 0 clears the filter; row k picks options[k - 1], and an index out of range
            // yields null, which also clears it.
            val deviceId = if (result.index == 0) null else options.getOrNull(result.index - 1)?.deviceId
            viewModel.selectDevice(deviceId)
        }
    }
}
