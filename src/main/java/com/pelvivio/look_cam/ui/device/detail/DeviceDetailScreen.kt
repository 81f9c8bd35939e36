/*
 * Draws the edit form for a saved camera inside the shared settings page, which shows the loading
 * state and a retry for a failed load. One private DetailField helper draws the single-line fields
 * for name, id and password. Every edit, including the clear button, goes back through the
 * matching callback, so the shown text is whatever DeviceDetailUiState holds. The save button is
 * disabled while a save runs.
 */
package com.pelvivio.look_cam.ui.device.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.compose.component.LookCamPrimaryActionButton
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsPage
import androidx.compose.foundation.layout.Column

/** Editing a saved camera's name, id and password; each field has a button that clears it. */
@Composable
fun DeviceDetailScreen(
    state: DeviceDetailUiState,
    onNavigateUp: () -> Unit,
    onAliasChanged: (String) -> Unit,
    onDeviceIdChanged: (String) -> Unit,
    onPasswordChanged: (String) -> Unit,
    onSaveClick: () -> Unit,
    onRetryClick: () -> Unit,
) {
    // errorText reaches the page as a load error only while hasLoadError is true. Otherwise null
    // is passed, and the form is shown even if errorText holds something.
    DeviceSettingsPage(
        title = stringResource(R.string.device_detail_title),
        onNavigateUp = onNavigateUp,
        isLoading = state.isLoading,
        loadError = state.errorText.takeIf { state.hasLoadError },
        onRetryClick = onRetryClick,
    ) {
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The name field gets null for its error, so it has no error state.
                DetailField(state.alias, onAliasChanged, stringResource(R.string.add_dev_name), null)
                DetailField(state.deviceId, onDeviceIdChanged, stringResource(R.string.add_dev_uid), state.deviceIdError)
                // Only this field asks for a password keyboard; the other two keep the Text
                // default of DetailField.
                DetailField(
                    value = state.password,
                    onValueChange = onPasswordChanged,
                    label = stringResource(R.string.add_dev_pwd),
                    error = state.passwordError,
                    keyboardType = KeyboardType.Password,
                )
            }
        }
        // enabled follows isSaving, so the button cannot start a second save while one is in
        // flight.
        LookCamPrimaryActionButton(
            text = stringResource(R.string.device_save),
            enabled = !state.isSaving,
            onClick = onSaveClick,
        )
    }
}

/**
 * A controlled field: it shows value from the state and reports each change through onValueChange.
 * Typed text appears only after the caller writes it back into the state.
 */
@Composable
private fun DetailField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: UiText?,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // singleLine keeps each value on one line, and the shape and border colours match the app's
    // theme.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = if (value.isEmpty()) null else {
            {
                // Clearing sends an empty string through the same callback as typing, so the view
                // model handles it exactly as if the user had deleted the text by hand.
                IconButton(onClick = { onValueChange("") }) {
                    Icon(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = LookCamComposeColors.textSecondary,
                    )
                }
            }
        },
        supportingText = error?.let { { Text(it.asStringResource()) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = LookCamComposeColors.themeBlue,
            unfocusedBorderColor = LookCamComposeColors.divider,
        ),
    )
}
