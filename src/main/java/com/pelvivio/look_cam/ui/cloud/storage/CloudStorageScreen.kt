/*
 * Renders the cloud storage panel from a `CloudStorageUiState` and reports every action through
 * callbacks, keeping no state of its own. A header row shows the device name and a refresh button.
 * The body then picks one of four views in order: no device, loading, error with retry, or the
 * content. The content shows the plan card, the upload switch, the region row and four action
 * rows. `onLifecycleStart` runs each time the lifecycle reaches started.
 */
package com.pelvivio.look_cam.ui.cloud.storage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * The cloud storage panel: the device, its plan and end date, the upload switch, the storage
 * region, and the ways on to buying, order history, playback, files, downloaded videos and
 * deleting recordings.
 */
@Composable
fun CloudStorageScreen(
    state: CloudStorageUiState,
    showDeviceSelector: Boolean,
    onDeviceSelectorClick: () -> Unit,
    onProductClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onRetryClick: () -> Unit,
    onRegionClick: () -> Unit,
    onBuyClick: () -> Unit,
    onBuyPartialVideoClick: () -> Unit,
    onUploadToggle: (Boolean) -> Unit,
    onVideoPlay: () -> Unit,
    onVideoDelete: () -> Unit,
    onRecordsClick: () -> Unit,
    onVideosClick: () -> Unit,
    onOpenDeviceSelectionClick: () -> Unit,
    onLifecycleStart: () -> Unit,
) {
    // Runs on each start event, so returning to this screen calls `onLifecycleStart` again.
    LifecycleStartEffect(Unit) {
        onLifecycleStart()
        // Nothing to undo on stop or disposal.
        onStopOrDispose { }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The row is clickable only when the selector shows. A click fires both callbacks,
            // selector first.
            val deviceRow = if (showDeviceSelector) {
                Modifier.clickable {
                    onDeviceSelectorClick()
                    onOpenDeviceSelectionClick()
                }
            } else {
                Modifier
            }
            Row(deviceRow.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    state.deviceName.ifBlank { stringResource(R.string.global_no_device) },
                    style = MaterialTheme.typography.titleMedium,
                )
                // The drop-down arrow appears only when the row can be tapped.
                if (showDeviceSelector) Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
            }
            // Disabled without a selected device and while a load is running.
            IconButton(onClick = onRefreshClick, enabled = state.selectedDeviceId != null && !state.isLoading) {
                Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.cloud_storage_refresh))
            }
        }
        when {
            // Order matters: the device check comes before loading, so no spinner shows without a
            // device. Error is reached only when not loading.
            !state.hasDevices || state.selectedDeviceId == null ->
                Text(stringResource(R.string.global_no_device_go_video_page))
            state.isLoading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            state.isError -> Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                // Uses the state's message when it has one; otherwise a generic refresh failure.
                Text(state.errorMessage?.text() ?: stringResource(R.string.global_refresh_failed))
                TextButton(onClick = onRetryClick) { Text(stringResource(R.string.global_retry)) }
            }
            else -> CloudStorageContent(
                state, onProductClick, onRegionClick, onBuyClick, onBuyPartialVideoClick, onUploadToggle,
                onVideoPlay, onVideoDelete, onRecordsClick, onVideosClick,
            )
        }
    }
}

@Composable
private fun CloudStorageContent(
    state: CloudStorageUiState,
    onProductClick: () -> Unit,
    onRegionClick: () -> Unit,
    onBuyClick: () -> Unit,
    onBuyPartialVideoClick: () -> Unit,
    onUploadToggle: (Boolean) -> Unit,
    onVideoPlay: () -> Unit,
    onVideoDelete: () -> Unit,
    onRecordsClick: () -> Unit,
    onVideosClick: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.cloud_storage_plan), style = MaterialTheme.typography.titleSmall)
            Text(planStateText(state))
            // The service name line is skipped when blank.
            if (state.serviceName.isNotBlank()) Text(state.serviceName, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onBuyClick) {
                    // Renew when a service exists, buy otherwise. Both go to the same callback.
                    Text(stringResource(if (state.hasService) R.string.cloud_storage_renew else R.string.cloud_storage_buy))
                }
                OutlinedButton(onClick = onProductClick) { Text(stringResource(R.string.cloud_history_title)) }
            }
            // Without a running plan nothing is uploaded; say so and offer the plans.
            if (!state.hasService) {
                // This link appears only when there is no service. It uses its own callback,
                // separate from the main buy button.
                TextButton(onClick = onBuyPartialVideoClick) { Text(stringResource(R.string.cloud_storage_no_plan_hint)) }
            }
        }
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.cloud_storage_upload), modifier = Modifier.weight(1f))
        // Checked mirrors the state, so the switch moves only when state changes. It is disabled
        // while a toggle is in flight.
        Switch(
            checked = state.cloudUploadEnabled,
            onCheckedChange = onUploadToggle,
            enabled = !state.isCloudUploadToggling,
        )
    }
    HorizontalDivider()
    // Not clickable while a region save is running.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !state.isCloudObsRegionSaving, onClick = onRegionClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.cloud_region_dialog_title), modifier = Modifier.weight(1f))
        // Each region value carries its own label resource.
        Text(stringResource(state.cloudObsRegion.labelResId))
    }
    HorizontalDivider()
    // Each action row is a full-width button that passes its click straight through.
    ActionRow(stringResource(R.string.cloud_storage_playback), onVideoPlay)
    ActionRow(stringResource(R.string.cloud_storage_files), onRecordsClick)
    ActionRow(stringResource(R.string.cloud_storage_downloaded), onVideosClick)
    ActionRow(stringResource(R.string.cloud_delete_title), onVideoDelete)
}

@Composable
private fun ActionRow(label: String, onClick: () -> Unit) {
    // The text fills the row, so with default start alignment the label sits at the left instead
    // of centred.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun planStateText(state: CloudStorageUiState): String {
    // Keeps only the part before the first space, dropping any time. With no space the whole
    // string is used.
    val end = state.serviceEndTime.substringBefore(' ')
    // Codes 1, 2 and 3 pick the in-service, ending and ended texts with the end date. Any other
    // value, including 0, shows the no-plan text.
    return when (state.serviceIsTimeout) {
        1 -> stringResource(R.string.cloud_storage_in_service_format, end)
        2 -> stringResource(R.string.cloud_storage_ending_format, end)
        3 -> stringResource(R.string.cloud_storage_ended_format, end)
        else -> stringResource(R.string.cloud_storage_no_plan)
    }
}

/**
 * Resolves `UiText` during composition. Resource arguments are spread as format arguments.
 */
@Composable
private fun UiText.text(): String = when (this) {
    is UiText.Dynamic -> value
    is UiText.Resource -> stringResource(resId, *args.toTypedArray())
}
