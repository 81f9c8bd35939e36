/*
 * Shows a camera's motion-alarm settings from a DeviceConfigUiState<AlarmSettings> in three cards:
 * detection and sensitivity, what an alarm triggers, and the schedule. Every control builds a full
 * copy of the loaded settings with one field changed and passes it to onSettingsChange. Saving is
 * left to the caller. All controls are disabled while a save is in flight.
 */
package com.pelvivio.look_cam.ui.device.settings.alarm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.device.AlarmSettings
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.device.settings.DeviceConfigUiState
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsChoiceRow
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsDivider
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsPage
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsRow
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsSwitchRow
import com.pelvivio.look_cam.ui.device.settings.formatMinuteOfDay

/** Motion alarms: on or off, how sensitive, what an alarm does, and whether they follow the schedule. */
@Composable
fun AlarmSettingsScreen(
    state: DeviceConfigUiState<AlarmSettings>,
    onNavigateUp: () -> Unit,
    onRetryClick: () -> Unit,
    onSettingsChange: (AlarmSettings) -> Unit,
) {
    // Null until the first load succeeds; the loading and error states below only apply before
    // that.
    val settings = state.config
    DeviceSettingsPage(
        title = stringResource(R.string.dev_setting_alarm_title),
        onNavigateUp = onNavigateUp,
        isLoading = state.isLoading && settings == null,
        loadError = state.loadError.takeIf { settings == null },
        onRetryClick = onRetryClick,
    ) {
        if (settings == null) return@DeviceSettingsPage
        // One flag for every control, so no second change can start from settings that a running
        // save is about to replace.
        val enabled = !state.isSaving
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            // flag is an Int and only 1 counts as on. Any other value shows the switch off, and
            // switching it on writes 1 back.
            DeviceSettingsSwitchRow(stringResource(R.string.dev_setting_alarm_motion), settings.flag == 1, enabled) {
                onSettingsChange(settings.copy(flag = if (it) 1 else 0))
            }
            DeviceSettingsDivider()
            // The stored sensitivity is the number paired with each label: 1 low, 2 medium, 3
            // high.
            DeviceSettingsChoiceRow(
                label = stringResource(R.string.dev_setting_alarm_sensitivity),
                options = listOf(
                    1 to stringResource(R.string.dev_setting_alarm_sensitivity_low),
                    2 to stringResource(R.string.dev_setting_alarm_sensitivity_medium),
                    3 to stringResource(R.string.dev_setting_alarm_sensitivity_high),
                ),
                selected = settings.sensitivity,
                enabled = enabled,
                onSelect = { onSettingsChange(settings.copy(sensitivity = it)) },
            )
        }
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            DeviceSettingsSwitchRow(stringResource(R.string.dev_setting_alarm_sound), settings.soundEnabled, enabled) {
                onSettingsChange(settings.copy(soundEnabled = it))
            }
            DeviceSettingsDivider()
            DeviceSettingsSwitchRow(stringResource(R.string.dev_setting_alarm_push), settings.pushEnabled, enabled) {
                onSettingsChange(settings.copy(pushEnabled = it))
            }
            DeviceSettingsDivider()
            DeviceSettingsSwitchRow(stringResource(R.string.dev_setting_alarm_osd), settings.osdEnabled, enabled) {
                onSettingsChange(settings.copy(osdEnabled = it))
            }
        }
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            DeviceSettingsSwitchRow(stringResource(R.string.dev_setting_schedule), settings.timeEnabled, enabled) {
                onSettingsChange(settings.copy(timeEnabled = it))
            }
            DeviceSettingsDivider()
            // The schedule window is shown only; its click does nothing. Both ends go through
            // formatMinuteOfDay and are joined by an en dash.
            DeviceSettingsRow(
                label = stringResource(R.string.dev_setting_schedule_time),
                onClick = {},
                value = "${formatMinuteOfDay(settings.timeStart)} – ${formatMinuteOfDay(settings.timeEnd)}",
            )
        }
    }
}
