/*
 * Hosts the cloud file list for one device as a Compose route: it builds a CloudFilesViewModel
 * keyed by the route's entry token, collects its UI state and thumbnail generation, and passes
 * them to CloudFilesScreen with callbacks wired to the view model, dialogs, toaster and media
 * share/save helpers. Every UiEvent it sends is tagged with the owning top-level tab so the host
 * changes the right bottom bar. The bar is hidden while in edit mode and shown again when the
 * entry leaves composition. Delete confirmations run through launchSingleFlight on one remembered
 * SingleFlightAction, which is cancelled on dispose. Each lifecycle ON_START is forwarded to the
 * view model.
 */
package com.pelvivio.look_cam.ui.cloud.files

import android.app.DatePickerDialog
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
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudFilesRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.repository.cloud.LegacyCloudConversionState
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.dialog.showWithLookCamButtonColors
import com.pelvivio.look_cam.ui.download.DownloadSourceType
import com.pelvivio.look_cam.ui.media.preview.LocalMediaUiActions
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun CloudFilesRouteEntry(
    route: CloudFilesRoute,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val activity = rememberMainActivity()
    val scope = rememberCoroutineScope()
    // Remembered per entry token, so a new token yields a new action; the DisposableEffect keyed
    // on it then disposes the old one, which cancels it.
    val action = remember(route.entryToken) { SingleFlightAction() }
    // Used as ownerTab on every bottom-bar and download-center event sent from this entry.
    val owner = route.topLevelTab.toUiEventOwner()
    // Keying on entryToken gives each new entry of the route a fresh view model; every repository
    // the factory needs comes from ServiceLocator.
    val viewModel = rememberRouteViewModel<CloudFilesViewModel>(
        route = route,
        key = route.entryToken,
        factory = CloudFilesViewModel.Factory(
            deviceId = route.deviceId,
            deviceName = route.deviceDisplayName,
            isLocalMode = route.localMode,
            uiEventOwner = owner,
            cloudRepository = ServiceLocator.cloudRepository,
            mediaRepository = ServiceLocator.mediaRepository,
            downloadCenterRepository = ServiceLocator.downloadCenterRepository,
            cloudRefreshInvalidationStore = ServiceLocator.cloudRefreshInvalidationStore,
            localMediaRefreshInvalidationStore = ServiceLocator.localMediaRefreshInvalidationStore,
            legacyCloudDownloadRepository = ServiceLocator.legacyCloudDownloadRepository,
        ),
    )
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val thumbnailStore = remember { ServiceLocator.viewedMediaThumbnailStore }
    // Collected so the screen recomposes when viewed thumbnails change, even though the resolver
    // below reads files directly.
    val thumbnailGeneration by thumbnailStore.generation.collectAsStateWithLifecycle()
    // Returns null when the store has no thumbnail file for the key.
    val thumbnailPathResolver = { destKey: String -> thumbnailStore.thumbnailFile(destKey)?.absolutePath }
    // Only intercepts back in edit mode; an open dialog takes the back press first, and edit mode
    // is left only if no dialog consumed it.
    BackHandler(enabled = state.isEditMode) {
        if (activity.consumeDialogBackIfNeeded()) return@BackHandler
        viewModel.exitEditMode()
    }

    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)

    // Also keyed on localMode and owner, so the bar event is sent again if either changes, not
    // only when edit mode flips.
    LaunchedEffect(state.isEditMode, route.localMode, owner) {
        if (state.isEditMode) {
            onUiEvent(UiEvent.HideBottomBar(ownerTab = owner))
        } else {
            onUiEvent(UiEvent.ShowBottomBar(ownerTab = owner))
        }
    }

    // Showing the bar on dispose keeps it from staying hidden when the entry is left while in edit
    // mode; the cancel stops any pending confirmation coroutine.
    DisposableEffect(action) {
        onDispose {
            onUiEvent(UiEvent.ShowBottomBar(ownerTab = owner))
            action.cancel()
        }
    }

    // Re-registered whenever the lifecycle owner or view model changes. LifecycleRegistry replays
    // events up to the current state, so adding the observer while already started calls onStart
    // once right away.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                viewModel.onStart()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Shares the single-flight action with the batch delete below; only an explicit confirm
    // deletes, while cancel or dismiss does nothing.
    fun showDeleteConfirmDialog(item: CloudFileItemUi) {
        scope.launchSingleFlight(action) {
            val dialogResult = ServiceLocator.dialogs.alert(
                AlertSpec {
                    title = resources.getString(R.string.media_delete_confirm_title).asUiText()
                    message = resources.getString(R.string.media_delete_confirm_message).asUiText()
                    confirm("delete", resources.getString(R.string.media_delete))
                    cancel("cancel", resources.getString(R.string.global_cancel))
                },
            )
            if (dialogResult == AlertResult.Confirmed) {
                viewModel.deleteLocalFile(item)
            }
        }
    }

    // A blank exportable path shows a toast instead of sharing: legacy streams without a converted
    // MP4 ask for conversion first, other items say there is no file.
    fun shareLocalFile(item: CloudFileItemUi) {
        val filePath = exportableLocalPath(item)
        if (filePath.isBlank()) {
            ServiceLocator.toaster.show(
                resources.getString(
                    if (item.isLegacyCsStream()) {
                        R.string.cloud_files_convert_before_export
                    } else {
                        R.string.global_no_file
                    },
                ),
            )
            return
        }
        LocalMediaUiActions.shareMedia(context, activity, filePath)
    }

    // Builds label/callback pairs in display order; the sheet item at index i runs actions[i].
    // Example: a remote legacy stream with no converted path, not converting and a null localPath
    // gives play, convert, download at indices 0, 1, 2.
    fun showFileActions(item: CloudFileItemUi) {
        val actions = ArrayList<Pair<Int, () -> Unit>>()
        actions.add(R.string.cloud_play_file to { viewModel.playFile(item) })
        // Convert is offered only when no converted MP4 exists yet and no conversion is running.
        if (item.format == CloudFileFormat.LegacyCsStream &&
            item.convertedMp4Path.isNullOrBlank() &&
            item.legacyConversionState != LegacyCloudConversionState.Converting
        ) {
            actions.add(R.string.cloud_files_convert_to_mp4 to { viewModel.convertLegacyFile(item) })
        }
        if (exportableLocalPath(item).isNotBlank()) {
            actions.add(R.string.media_share to { shareLocalFile(item) })
        }
        // Local items can be deleted; remote items with no local path can be downloaded.
        if (!route.localMode && item.localPath.isNullOrBlank()) {
            // A non-null but blank localPath passes the outer check yet fails this one, so such an
            // item gets neither a download nor a delete entry.
            if (item.localPath == null) {
                actions.add(
                    (
                        if (item.actionIsPause) {
                            R.string.cloud_pause_download_file
                        } else {
                            R.string.cloud_download_file
                        }
                        ) to { viewModel.handlePrimaryAction(item) },
                )
            }
        } else {
            actions.add(R.string.cloud_delete_file to { showDeleteConfirmDialog(item) })
        }
        // The sheet is shown in the composition scope; item ids are "action_" plus the index,
        // matching positions in actions.
        scope.launch {
            val actionResult = ServiceLocator.dialogs.actionSheet(
                ActionSheetSpec {
                    title = item.name.asUiText()
                    cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                    actions.forEachIndexed { index, (labelRes, _) ->
                        this.item(
                            id = "action_$index",
                            label = resources.getString(labelRes),
                        )
                    }
                },
            )
            // Cancel or dismiss runs no action.
            if (actionResult is ActionSheetResult.ItemSelected) {
                actions[actionResult.index].second()
            }
        }
    }

    // Up navigation first lets an open dialog consume it, then leaves edit mode, and only
    // otherwise navigates away.
    CloudFilesScreen(
        state = state,
        onNavigateUp = {
            if (activity.consumeDialogBackIfNeeded()) return@CloudFilesScreen
            if (state.isEditMode) {
                viewModel.exitEditMode()
            } else {
                onNavigateUp()
            }
        },
        onOpenDownloadCenterClick = {
            onUiEvent(UiEvent.OpenDownloadCenter(ownerTab = owner))
        },
        onCancelAllDownloadsClick = {
            ServiceLocator.downloadCenterRepository.cancelActiveTasks(
                sourceType = DownloadSourceType.Cloud,
                deviceId = route.deviceId,
            )
        },
        onPickDayClick = {
            if (state.isLocalMode) {
                if (state.availableDays.isEmpty()) {
                    ServiceLocator.toaster.show(resources.getString(R.string.cloud_files_no_local_dates))
                    return@CloudFilesScreen
                }
                // The sentinel at index 0 stands for all dates and is passed to selectDay as is.
                // With two available days and state.day equal to the second, selectedIndex is 2;
                // if state.day is not in the list, the sheet preselects index 0.
                val dayOptions = listOf("__all_dates__") + state.availableDays
                val selectedIndex = dayOptions
                    .indexOf(state.day)
                    .takeIf { it >= 0 } ?: 0
                scope.launch {
                    val result = ServiceLocator.dialogs.actionSheet(
                        ActionSheetSpec {
                            title = resources.getString(R.string.cloud_files_date_action).asUiText()
                            this.selectedIndex = selectedIndex
                            cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                            dayOptions.forEachIndexed { index, day ->
                                item(
                                    id = index.toString(),
                                    label = if (day == "__all_dates__") {
                                        resources.getString(R.string.cloud_files_all_dates)
                                    } else {
                                        day
                                    },
                                )
                            }
                        },
                    )
                    if (result is ActionSheetResult.ItemSelected) {
                        dayOptions.getOrNull(result.index)?.let(viewModel::selectDay)
                    }
                }
            } else {
                // Reads state.day by fixed offsets as year (chars 0–3), month (5–6, made 0-based
                // for Calendar) and day (8–9). A shorter string leaves today's date. A parse
                // failure is swallowed but can leave fields already set, for example a year set
                // before the month fails.
                val calendar = Calendar.getInstance()
                runCatching {
                    if (state.day.length >= 10) {
                        calendar.set(Calendar.YEAR, state.day.substring(0, 4).toInt())
                        calendar.set(Calendar.MONTH, state.day.substring(5, 7).toInt() - 1)
                        calendar.set(Calendar.DAY_OF_MONTH, state.day.substring(8, 10).toInt())
                    }
                }
                DatePickerDialog(
                    context,
                    { _, year, month, day ->
                        viewModel.selectDay(String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day))
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH),
                ).showWithLookCamButtonColors()
            }
        },
        onRefresh = viewModel::refresh,
        onLoadMore = viewModel::loadMore,
        onItemClick = { item ->
            if (state.isEditMode) {
                viewModel.toggleFileSelection(item)
            } else {
                showFileActions(item)
            }
        },
        onItemLongClick = { item ->
            if (!viewModel.startSelection(item)) {
                showFileActions(item)
            }
        },
            onActionClick = viewModel::handlePrimaryAction,
            onEditClick = viewModel::toggleEditMode,
            onDoneClick = viewModel::exitEditMode,
            onSelectAllClick = viewModel::toggleSelectAll,
            onDownloadSelectedClick = viewModel::downloadSelected,
            onConvertSelectedClick = viewModel::convertSelectedLegacyFiles,
            onPlaySelectedClick = viewModel::playSelectedLocalFile,
            onShareSelectedClick = {
                val filePaths = viewModel.selectedExportableLocalPaths()
                if (filePaths.isEmpty()) {
                    ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
                } else {
                    LocalMediaUiActions.shareMedia(
                        context = context,
                        activity = activity,
                        filePaths = filePaths,
                    )
                }
            },
            onSaveSelectedClick = {
                val filePaths = viewModel.selectedExportableLocalPaths()
                if (filePaths.isEmpty()) {
                    ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
                } else {
                    // Runs in the activity's lifecycleScope, so saving and the result callback can
                    // outlive this composable.
                    LocalMediaUiActions.saveToSystemAlbum(
                        context = context,
                        activity = activity,
                        scope = activity.lifecycleScope,
                        filePaths = filePaths,
                    ) { summary ->
                        val message = when {
                            summary.successCount == 1 && summary.failureCount == 0 -> {
                                resources.getString(R.string.photos_save_to_album_ok)
                            }
                            summary.successCount > 1 && summary.failureCount == 0 -> {
                                resources.getString(
                                    R.string.download_center_batch_save_success,
                                    summary.successCount,
                                )
                            }
                            summary.successCount > 0 -> {
                                resources.getString(
                                    R.string.download_center_batch_save_partial,
                                    summary.successCount,
                                    summary.failureCount,
                                )
                            }
                            else -> resources.getString(R.string.photos_save_to_album_failed)
                        }
                        ServiceLocator.toaster.show(message)
                        // Edit mode is left only when at least one file was saved, so a full
                        // failure keeps the selection for a retry.
                        if (summary.successCount > 0) {
                            viewModel.exitEditMode()
                        }
                    }
                }
            },
            onDeleteSelectedClick = {
                if (viewModel.uiState.value.selectedCount <= 0) {
                    ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
                    return@CloudFilesScreen
                }
                scope.launchSingleFlight(action) {
                    val dialogResult = ServiceLocator.dialogs.alert(
                        AlertSpec {
                            title = resources.getString(R.string.media_delete_confirm_title).asUiText()
                            message = resources.getString(R.string.media_delete_confirm_message).asUiText()
                            confirm("delete", resources.getString(R.string.media_delete))
                            cancel("cancel", resources.getString(R.string.global_cancel))
                        },
                    )
                    if (dialogResult == AlertResult.Confirmed) {
                        viewModel.deleteSelectedLocalFiles()
                    }
                }
            },
            onRetryClick = viewModel::reload,
            thumbnailGeneration = thumbnailGeneration,
            viewedThumbnailPath = thumbnailPathResolver,
        )
}

/**
 * Legacy streams export only their converted MP4, other items their local path; both are trimmed,
 * and blank means nothing to export.
 */
private fun exportableLocalPath(item: CloudFileItemUi): String {
    return if (item.isLegacyCsStream()) {
        item.convertedMp4Path.orEmpty().trim()
    } else {
        item.localPath.orEmpty().trim()
    }
}

/**
 * Maps each tab one to one onto its event owner; the exhaustive when needs a new branch for any
 * added tab.
 */
private fun LookCamTopLevelTab.toUiEventOwner(): UiEvent.TopLevelTabOwner {
    return when (this) {
        LookCamTopLevelTab.Device -> UiEvent.TopLevelTabOwner.DEVICE
        LookCamTopLevelTab.Photos -> UiEvent.TopLevelTabOwner.PHOTOS
        LookCamTopLevelTab.Videos -> UiEvent.TopLevelTabOwner.VIDEOS
        LookCamTopLevelTab.Message -> UiEvent.TopLevelTabOwner.MESSAGE
        LookCamTopLevelTab.More -> UiEvent.TopLevelTabOwner.MORE
    }
}
