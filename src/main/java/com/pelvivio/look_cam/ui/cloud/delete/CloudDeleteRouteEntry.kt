/*
 * Deletes cloud recordings for one device, for a time range or all at once. Both fields start at
 * today from midnight to now, and the user can edit them. Either button first opens a confirmation
 * dialog. Only confirming starts the repository call, in a scope tied to this composition. Success
 * marks the device's cloud data dirty, shows a toast and navigates back; an error shows its
 * message as a toast.
 */
package com.pelvivio.look_cam.ui.cloud.delete

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudDeleteRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Deletes the device's cloud recordings between two times ("yyyy-MM-dd HH:mm:ss", today so far to
 * begin with) or all of them, each after a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudDeleteRouteEntry(
    route: CloudDeleteRoute,
    state: LookCamNavigationState,
    onBack: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // The current time is formatted once and remembered for the screen. Locale.US keeps the digits
    // and separators in plain ASCII, whatever the phone's locale.
    val now = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()) }
    // The begin time is the date part of now plus midnight, so if now ends in 14:05:09, begin is
    // the same day at 00:00:00 and end is the full now. Keyed on entryToken, the value survives
    // recreation and resets on a new visit.
    var beginTime by rememberSaveable(route.entryToken) { mutableStateOf(now.substringBefore(' ') + " 00:00:00") }
    var endTime by rememberSaveable(route.entryToken) { mutableStateOf(now) }
    // Not saveable, so after recreation the buttons start enabled again even if a delete was
    // running.
    var deleting by remember { mutableStateOf(false) }

    // deleting is set before launching, so both buttons disable at once and a second tap cannot
    // start a second delete. It is cleared before the result is handled, so an error toast leaves
    // the buttons usable again. Leaving the screen cancels the scope and the request.
    fun runDelete(block: suspend () -> AppResult<Unit>) {
        deleting = true
        scope.launch {
            val result = block()
            deleting = false
            when (result) {
                is AppResult.Success -> {
                    // Marking the device dirty makes cloud pages that check this store reload,
                    // instead of showing recordings that were deleted.
                    ServiceLocator.cloudRefreshInvalidationStore.markDirty(route.deviceId, PageRefreshReason.MutationSucceeded)
                    onUiEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_delete_success)))
                    onBack()
                }
                is AppResult.Error -> onUiEvent(UiEvent.Toast(result.message))
            }
        }
    }

    // block is only passed into the dialog's confirm action, so cancelling deletes nothing.
    fun confirm(message: String, block: suspend () -> AppResult<Unit>) {
        ServiceLocator.dialogService.showConfirm(
            ConfirmDialogRequest(
                title = resources.getString(R.string.cloud_delete_title),
                message = message,
                confirmText = resources.getString(R.string.cloud_delete_confirm),
                cancelText = resources.getString(R.string.global_cancel),
                onConfirm = { runDelete(block) },
            )
        )
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.cloud_delete_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = beginTime,
                onValueChange = { beginTime = it },
                label = { Text(stringResource(R.string.cloud_delete_begin)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = endTime,
                onValueChange = { endTime = it },
                label = { Text(stringResource(R.string.cloud_delete_end)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Trimming happens at tap time, and the same trimmed strings go into the dialog
            // message and the repository call. The button stays disabled while either field is
            // blank.
            Button(
                enabled = !deleting && beginTime.isNotBlank() && endTime.isNotBlank(),
                onClick = {
                    val begin = beginTime.trim()
                    val end = endTime.trim()
                    confirm(resources.getString(R.string.cloud_delete_range_confirm_format, begin, end)) {
                        ServiceLocator.cloudRepository.deleteCloudFiles(route.deviceId, begin, end)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.cloud_delete_range)) }
            // Deleting everything does not read the time fields, so it is blocked only while a
            // delete is running.
            OutlinedButton(
                enabled = !deleting,
                onClick = {
                    confirm(resources.getString(R.string.cloud_delete_all_confirm)) {
                        ServiceLocator.cloudRepository.deleteAllCloudFiles(route.deviceId)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.cloud_delete_all)) }
        }
    }
}
