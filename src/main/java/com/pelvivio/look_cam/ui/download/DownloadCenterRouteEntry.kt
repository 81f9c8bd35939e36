/*
 * The entry takes the app-wide repository from ServiceLocator and collects its uiState with the
 * lifecycle. It syncs local videos once, leaves edit mode when disposed, and routes back presses
 * while editing. A row tap picks one action by priority. Batch actions first filter the selected
 * tasks by status, report through ServiceLocator.toaster, and mostly leave edit mode afterwards.
 * Confirmation dialogs suspend in the composition's coroutine scope.
 */
package com.pelvivio.look_cam.ui.download

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DownloadCenterRoute
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.media.preview.LocalMediaUiActions
import kotlinx.coroutines.launch

/**
 * The download center: the app-wide DownloadCenterRepository holds the tasks and the tab, filter
 * and edit selection, so this entry only turns taps into its calls, dialogs and file actions.
 */
@Composable
fun DownloadCenterRouteEntry(
    route: DownloadCenterRoute,
    onBack: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val scope = rememberCoroutineScope()
    // Keyed on route. The effects below are keyed on the repository, so they restart only if a
    // different instance comes back.
    val repository = remember(route) { ServiceLocator.downloadCenterRepository }
    val state by repository.uiState.collectAsStateWithLifecycle()

    // Videos saved on the phone by earlier runs join the history, and history whose file is gone
    // leaves it.
    LaunchedEffect(repository) {
        // Runs once per repository when the entry enters composition, and is cancelled if the
        // entry leaves first.
        repository.syncDownloadedLocalVideos()
    }
    // A selection is not kept for the next visit.
    DisposableEffect(repository) {
        onDispose { repository.setEditMode(false) }
    }
    // The handler is enabled only in edit mode, so otherwise back takes its normal path. An open
    // dialog gets the press first; edit mode ends only when no dialog took it.
    BackHandler(enabled = state.isEditMode) {
        if (activity.consumeDialogBackIfNeeded()) return@BackHandler
        repository.setEditMode(false)
    }

    fun openTask(task: DownloadTaskUi) {
        // A task with no path, or a path of only blanks, is skipped without any message.
        val path = task.localPath?.trim()?.takeIf { it.isNotBlank() } ?: return
        val lower = path.lowercase()
        val mime = if (lower.endsWith(".wav") || lower.endsWith(".mp3")) "audio/*" else "video/*"
        onUiEvent(UiEvent.OpenFile(path, mime))
    }

    fun confirmCancel(task: DownloadTaskUi) {
        // The dialog runs in the composition's scope, so if the screen leaves while it is open,
        // the wait is cancelled and the task is not cancelled.
        scope.launch {
            val result = ServiceLocator.dialogs.alert(
                AlertSpec {
                    title = task.rawDisplayNameOrFallback().asUiText()
                    confirm("cancel_download", resources.getString(R.string.cloudsd_download_cancel_action))
                    cancel("cancel", resources.getString(R.string.global_cancel))
                }
            )
            // Any other answer, dismiss included, leaves the download running.
            if (result == AlertResult.Confirmed) {
                repository.cancelTask(task.taskId)
            }
        }
    }

    // Only Succeeded tasks with a non-blank path count. For example, a selection of one Failed
    // task and one Succeeded task with a blank path gives an empty list.
    fun selectedLocalPaths(): List<String> = state.selectedTasks
        .filter { it.status == DownloadTaskStatus.Succeeded }
        .mapNotNull { it.localPath?.trim()?.takeIf { path -> path.isNotBlank() } }

    DownloadCenterScreen(
        state = state,
        onNavigateUp = onBack,
        onSelectTab = repository::selectTab,
        onSelectHistoryFilter = repository::selectHistoryFilter,
        onTaskClick = { task ->
            when {
                // Order matters. Edit mode takes every tap. Otherwise, a status that supports
                // cancel asks first, Succeeded opens the file, and a retryable task retries. A
                // task matching none of these does nothing.
                state.isEditMode -> repository.toggleTaskSelection(task.taskId)
                task.status.supportsCancel() -> confirmCancel(task)
                task.status == DownloadTaskStatus.Succeeded -> openTask(task)
                task.supportsRetryAction() -> repository.retryTask(task.taskId)
            }
        },
        onTaskLongClick = { task -> repository.startSelection(task.taskId) },
        onEditClick = { repository.setEditMode(true) },
        onDoneClick = { repository.setEditMode(false) },
        onSelectAllClick = repository::toggleSelectAllVisible,
        onPlaySelectedClick = {
            state.selectedTasks.singleOrNull()?.let(::openTask)
            repository.setEditMode(false)
        },
        onShareSelectedClick = {
            val paths = selectedLocalPaths()
            if (paths.isEmpty()) {
                // Shown when no selected task is a succeeded one with a file; nothing is shared
                // then.
                ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
            } else {
                LocalMediaUiActions.shareMedia(context = context, activity = activity, filePaths = paths)
            }
        },
        onSaveSelectedClick = {
            val paths = selectedLocalPaths()
            if (paths.isEmpty()) {
                ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
            } else {
                // This call receives the activity's lifecycleScope, which outlives this
                // composable, rather than scope.
                LocalMediaUiActions.saveToSystemAlbum(
                    context = context,
                    activity = activity,
                    scope = activity.lifecycleScope,
                    filePaths = paths,
                ) { summary ->
                    val message = when {
                        // A worked example of the cases: 1 saved and 0 failed gives the single
                        // message; 3 and 0 give the batch message with 3; 2 and 1, or 1 and 1,
                        // give the partial message; 0 saved gives the failed message.
                        summary.successCount == 1 && summary.failureCount == 0 ->
                            resources.getString(R.string.photos_save_to_album_ok)
                        summary.successCount > 1 && summary.failureCount == 0 ->
                            resources.getString(R.string.download_center_batch_save_success, summary.successCount)
                        summary.successCount > 0 -> resources.getString(
                            R.string.download_center_batch_save_partial,
                            summary.successCount,
                            summary.failureCount,
                        )
                        else -> resources.getString(R.string.photos_save_to_album_failed)
                    }
                    ServiceLocator.toaster.show(message)
                    // When nothing was saved, edit mode and the selection are kept.
                    if (summary.successCount > 0) repository.setEditMode(false)
                }
            }
        },
        onRetrySelectedClick = {
            state.selectedTasks.filter { it.supportsRetryAction() }.forEach { repository.retryTask(it.taskId) }
            repository.setEditMode(false)
        },
        onDeleteSelectedClick = {
            val taskIds = state.selectedTasks.filter { it.status.supportsDelete() }.map { it.taskId }
            if (taskIds.isEmpty()) {
                ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
                // This leaves only the click lambda, so edit mode and the selection stay.
                return@DownloadCenterScreen
            }
            scope.launch {
                val result = ServiceLocator.dialogs.alert(
                    AlertSpec {
                        title = resources.getString(R.string.media_delete_confirm_title).asUiText()
                        message = resources.getString(R.string.media_delete_confirm_message).asUiText()
                        confirm("delete", resources.getString(R.string.media_delete))
                        cancel("cancel", resources.getString(R.string.global_cancel))
                    }
                )
                if (result == AlertResult.Confirmed) {
                    // Only the ids captured before the dialog opened are deleted, even if the
                    // selection changed while it was open.
                    taskIds.forEach(repository::deleteTask)
                    // Edit mode ends only on confirm; a cancel or dismiss keeps the selection.
                    repository.setEditMode(false)
                }
            }
        },
    )
}
