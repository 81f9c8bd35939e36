/*
 * Shows a camera's night light settings from a DeviceConfigUiState<IrSettings>: a mode choice, a
 * schedule switch and the scheduled window. Each control sends onSettingsChange a copy of the
 * loaded settings with one field changed. Every control is disabled while a save runs.
 */
package com.pelvivio.look_cam.ui.device.settings.ir

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.device.IrSettings
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.device.settings.DeviceConfigUiState
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsChoiceRow
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsDivider
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsPage
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsRow
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsSwitchRow
import com.pelvivio.look_cam.ui.device.settings.formatMinuteOfDay

/** The night light: automatic, always on or off, and whether it follows the camera's schedule. */
@Composable
fun IrSettingsScreen(
    state: DeviceConfigUiState<IrSettings>,
    onNavigateUp: () -> Unit,
    onRetryClick: () -> Unit,
    onSettingsChange: (IrSettings) -> Unit,
) {
    // Null until loaded; loading and error states are passed to the page only while it is null.
    val settings = state.config
    DeviceSettingsPage(
        title = stringResource(R.string.dev_setting_ir_title),
        onNavigateUp = onNavigateUp,
        isLoading = state.isLoading && settings == null,
        loadError = state.loadError.takeIf { settings == null },
        onRetryClick = onRetryClick,
    ) {
        if (settings == null) return@DeviceSettingsPage
        // Shared by every control below; while a save is in flight no new copy can be built from
        // settings that are about to change.
        val enabled = !state.isSaving
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            // The stored control value is the number paired with each label: 0 automatic, 1 always
            // on, 2 off.
            DeviceSettingsChoiceRow(
                label = stringResource(R.string.dev_setting_ir_mode),
                options = listOf(
                    0 to stringResource(R.string.dev_setting_ir_auto),
                    1 to stringResource(R.string.dev_setting_ir_on),
                    2 to stringResource(R.string.dev_setting_ir_off),
                ),
                selected = settings.control,
                enabled = enabled,
                onSelect = { onSettingsChange(settings.copy(control = it)) },
            )
        }
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            // Only flag 1 shows the schedule as on; toggling writes 1 or 0.
            DeviceSettingsSwitchRow(stringResource(R.string.dev_setting_schedule), settings.flag == 1, enabled) {
                onSettingsChange(settings.copy(flag = if (it) 1 else 0))
            }
            DeviceSettingsDivider()
            // Read-only row with a click that does nothing. The start and end times are formatted
            // by formatMinuteOfDay and joined by an en dash.
            DeviceSettingsRow(
                label = stringResource(R.string.dev_setting_schedule_time),
                onClick = {},
                value = "${formatMinuteOfDay(settings.startTime)} – ${formatMinuteOfDay(settings.endTime)}",
            )
        }
    }
}
