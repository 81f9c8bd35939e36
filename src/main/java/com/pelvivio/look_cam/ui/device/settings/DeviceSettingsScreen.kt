/*
 * Draws the camera settings hub from a DeviceSettingsUiState and reports every tap as a
 * DeviceSettingsAction through onActionClick; the screen runs no command itself. Nothing below the
 * page header is drawn until capabilities are loaded. Once they are, the three section cards are
 * built in a fixed order: configuration pages, restart commands, then the commands that remove the
 * camera. The optional rows for night light, IMEI and destroy come from those capabilities.
 */
package com.pelvivio.look_cam.ui.device.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard

/**
 * The settings hub: the camera's sub-screens, then its maintenance commands. Night light, IMEI and destroy appear
 * only where the capability policy offers them; every tap goes to [onActionClick].
 */
@Composable
fun DeviceSettingsScreen(
    uiState: DeviceSettingsUiState,
    onNavigateUp: () -> Unit,
    onActionClick: (DeviceSettingsAction) -> Unit,
    onRetryLoadClick: () -> Unit,
) {
    // Read once into a local val so the null check below smart-casts it inside the content lambda.
    val capabilities = uiState.capabilities
    // The page is given the loading flag and load error only while capabilities are null. A later
    // reload that fails or spins therefore leaves the loaded rows on screen instead of replacing
    // them.
    DeviceSettingsPage(
        title = uiState.displayName,
        onNavigateUp = onNavigateUp,
        isLoading = uiState.isLoading && capabilities == null,
        loadError = uiState.loadError.takeIf { capabilities == null },
        onRetryClick = onRetryLoadClick,
    ) {
        // With no capabilities there is nothing to list yet; the page shows only what it was given
        // for loading or error.
        if (capabilities == null) return@DeviceSettingsPage
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            DeviceSettingsRow(stringResource(R.string.dev_setting_wifi_title), { onActionClick(DeviceSettingsAction.OpenWifi) })
            DeviceSettingsDivider()
            DeviceSettingsRow(
                stringResource(R.string.dev_setting_acc_pwd_title),
                { onActionClick(DeviceSettingsAction.OpenAccessPassword) },
            )
            DeviceSettingsDivider()
            DeviceSettingsRow(stringResource(R.string.dev_setting_sd_title), { onActionClick(DeviceSettingsAction.OpenSdCardSettings) })
            // Each optional row brings its own leading divider so the card never gets a stray
            // divider. With showIr false the card runs Wi-Fi, password, SD, alarm with three
            // dividers between them.
            if (capabilities.showIr) {
                DeviceSettingsDivider()
                DeviceSettingsRow(stringResource(R.string.dev_setting_ir_title), { onActionClick(DeviceSettingsAction.OpenIrSettings) })
            }
            DeviceSettingsDivider()
            DeviceSettingsRow(
                stringResource(R.string.dev_setting_alarm_title),
                { onActionClick(DeviceSettingsAction.OpenAlarmSettings) },
            )
            if (capabilities.showImei) {
                DeviceSettingsDivider()
                DeviceSettingsRow(
                    label = stringResource(R.string.device_settings_imei_title),
                    onClick = { onActionClick(DeviceSettingsAction.EditImei(uiState.imei)) },
                    value = uiState.imei,
                )
            }
        }
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            DeviceSettingsRow(stringResource(R.string.dev_setting_reboot), { onActionClick(DeviceSettingsAction.ConfirmReboot) })
            DeviceSettingsDivider()
            DeviceSettingsRow(stringResource(R.string.dev_setting_reset), { onActionClick(DeviceSettingsAction.ConfirmResetFactory) })
        }
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            // Here the divider trails the destroy row, so the delete row has a divider above it
            // only when destroy is shown.
            if (capabilities.showDestroyDevice) {
                DeviceSettingsRow(
                    label = stringResource(R.string.dev_setting_destroy_device),
                    onClick = { onActionClick(DeviceSettingsAction.ConfirmDestroyDevice) },
                    destructive = true,
                )
                DeviceSettingsDivider()
            }
            DeviceSettingsRow(
                label = stringResource(R.string.dev_setting_delete_device),
                onClick = { onActionClick(DeviceSettingsAction.ConfirmUnbind) },
                destructive = true,
            )
        }
    }
}
