/*
 * Shows a camera's SD card from a DeviceConfigUiState<SdCardState>, which pairs card info with
 * record settings. The status and capacity card is read-only. The record card's switches each send
 * onSettingsChange a copy of the record settings with one field changed. The format row only
 * reports the tap through onFormatClick; confirming and running the format are left to the caller.
 * Changes and formatting are disabled while a save runs.
 */
package com.pelvivio.look_cam.ui.device.settings.sd

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.device.SdCardState
import com.pelvivio.look_cam.repository.device.SdCardStatus
import com.pelvivio.look_cam.repository.device.SdRecordSettings
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.device.settings.DeviceConfigUiState
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsDivider
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsPage
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsRow
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsSwitchRow

/** The SD card: its state and capacity, what the camera records to it, and formatting it. */
@Composable
fun SdCardSettingsScreen(
    state: DeviceConfigUiState<SdCardState>,
    onNavigateUp: () -> Unit,
    onRetryClick: () -> Unit,
    onSettingsChange: (SdRecordSettings) -> Unit,
    onFormatClick: () -> Unit,
) {
    // Null until the first load; loading and error states reach the page only while it is null.
    val card = state.config
    DeviceSettingsPage(
        title = stringResource(R.string.dev_setting_sd_title),
        onNavigateUp = onNavigateUp,
        isLoading = state.isLoading && card == null,
        loadError = state.loadError.takeIf { card == null },
        onRetryClick = onRetryClick,
    ) {
        if (card == null) return@DeviceSettingsPage
        val settings = card.settings
        // Used by the switches and by the format row's own check below.
        val enabled = !state.isSaving
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            DeviceSettingsRow(
                label = stringResource(R.string.dev_setting_sd_status),
                onClick = {},
                value = stringResource(
                    when (card.info.status) {
                        SdCardStatus.Normal -> R.string.dev_setting_sd_status_normal
                        SdCardStatus.NoCard -> R.string.dev_setting_sd_status_no_card
                        SdCardStatus.Abnormal -> R.string.dev_setting_sd_status_abnormal
                    },
                ),
            )
            // Total and free rows appear only when the camera reported those sizes; each brings
            // its own leading divider.
            card.info.totalMb?.let { totalMb ->
                DeviceSettingsDivider()
                // Megabytes are divided by 1024 for the size string; 30720 MB passes 30.0.
                DeviceSettingsRow(stringResource(R.string.dev_setting_sd_total), {}, stringResource(R.string.dev_setting_sd_size_gb, totalMb / 1024f))
            }
            card.info.freeMb?.let { freeMb ->
                DeviceSettingsDivider()
                DeviceSettingsRow(stringResource(R.string.dev_setting_sd_free), {}, stringResource(R.string.dev_setting_sd_size_gb, freeMb / 1024f))
            }
        }
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            // Each switch copies the current record settings with one field changed; the route
            // entry merges the result back into the card state.
            DeviceSettingsSwitchRow(stringResource(R.string.dev_setting_sd_record_always), settings.openRes, enabled) {
                onSettingsChange(settings.copy(openRes = it))
            }
            DeviceSettingsDivider()
            DeviceSettingsSwitchRow(stringResource(R.string.dev_setting_sd_record_alarm), settings.alarmRes, enabled) {
                onSettingsChange(settings.copy(alarmRes = it))
            }
            DeviceSettingsDivider()
            DeviceSettingsSwitchRow(stringResource(R.string.dev_setting_sd_record_loop), settings.loopRes, enabled) {
                onSettingsChange(settings.copy(loopRes = it))
            }
            DeviceSettingsDivider()
            DeviceSettingsSwitchRow(stringResource(R.string.dev_setting_sd_record_audio), settings.audio, enabled) {
                onSettingsChange(settings.copy(audio = it))
            }
        }
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            // This row takes no enabled flag, so the click itself checks it; a tap during a save
            // is ignored.
            DeviceSettingsRow(
                label = stringResource(R.string.dev_setting_sd_format),
                onClick = { if (enabled) onFormatClick() },
                destructive = true,
            )
        }
    }
}
