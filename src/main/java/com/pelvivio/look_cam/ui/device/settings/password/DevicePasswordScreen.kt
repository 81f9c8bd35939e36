/*
 * Renders the screen for changing a device's access password from a DevicePasswordUiState, and
 * reports every edit and action back through callbacks instead of holding the values itself. The
 * top-level composable draws a top bar and then exactly one body: a loading indicator, an error
 * panel with retry, or the three-field form. Field errors come from the state first. When the
 * state has none, the new and confirm fields fall back to a local check against
 * DeviceAccessPasswordPolicy. The save button and the keyboard Done action share one enablement
 * rule computed from the same state, so both submit only under identical conditions. The only
 * local state is each field's show/hide flag.
 */
package com.pelvivio.look_cam.ui.device.settings.password

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.device.DeviceAccessPasswordPolicy
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.compose.component.LookCamPrimaryActionButton
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

@Composable
fun DevicePasswordScreen(
    state: DevicePasswordUiState,
    onNavigateUp: () -> Unit,
    onOldPasswordChanged: (String) -> Unit,
    onNewPasswordChanged: (String) -> Unit,
    onConfirmPasswordChanged: (String) -> Unit,
    onSubmitClick: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keep content clear of whichever bottom inset is larger: navigation bar or gesture area.
    val navigationBottomInset = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = navigationBottomInset)
            .imePadding()
    ) {
        // The top bar sits in its own full-width column, so it stays pinned above whichever body
        // the Box below shows.
        Column(modifier = Modifier.fillMaxWidth()) {
            LookCamTopBar(
                title = state.title.asStringResource(),
                onBackClick = onNavigateUp,
                showDivider = true,
                navigationIconTint = LookCamComposeColors.themeBlue
            )
        }

        // Because it follows the top bar in the outer Column, fillMaxSize here takes only the
        // height that remains, and each body centres or scrolls within that area.
        Box(modifier = Modifier.fillMaxSize()) {
            // Branch order matters: isLoading is tested before isError, so a state with both flags
            // set shows the spinner, and the form appears only when neither flag is set.
            when {
                state.isLoading -> DevicePasswordLoading()
                // A null errorMessage becomes an empty string here, which DevicePasswordError then
                // replaces with its generic load-failed text.
                state.isError -> DevicePasswordError(
                    message = state.errorMessage?.asStringResource().orEmpty(),
                    onRetryClick = onRetryClick
                )
                else -> DevicePasswordForm(
                    state = state,
                    oldPasswordError = state.oldPasswordError?.asStringResource(),
                    newPasswordError = state.newPasswordError?.asStringResource()
                        ?: passwordLengthError(state.newPassword),
                    confirmPasswordError = state.confirmPasswordError?.asStringResource()
                        ?: passwordLengthError(state.confirmPassword),
                    onOldPasswordChanged = onOldPasswordChanged,
                    onNewPasswordChanged = onNewPasswordChanged,
                    onConfirmPasswordChanged = onConfirmPasswordChanged,
                    onSubmitClick = onSubmitClick
                )
            }
        }
    }
}

// Blank input shows no error; non-blank input that fails the policy does.
@Composable
private fun passwordLengthError(value: String): String? {
    // isBlank also covers whitespace-only input, so "   " produces no error, even though
    // isSaveEnabled still rejects it when the policy does.
    return if (value.isBlank() || DeviceAccessPasswordPolicy.isValidInput(value)) {
        null
    } else {
        stringResource(R.string.device_add_pwd_invalid)
    }
}

@Composable
private fun DevicePasswordForm(
    state: DevicePasswordUiState,
    oldPasswordError: String?,
    newPasswordError: String?,
    confirmPasswordError: String?,
    onOldPasswordChanged: (String) -> Unit,
    onNewPasswordChanged: (String) -> Unit,
    onConfirmPasswordChanged: (String) -> Unit,
    onSubmitClick: () -> Unit
) {
    // This is computed once per recomposition and captured by the onDone lambda below, so the
    // keyboard action and the save button always agree about whether submitting is allowed.
    val submitEnabled = isSaveEnabled(state)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        LookCamSettingsSectionCard(
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // The old-password field shows only errors the state provides; its non-blank
                // requirement is enforced through the save button's enablement, not through an
                // error message.
                PasswordField(
                    value = state.oldPassword,
                    label = stringResource(R.string.dev_setting_acc_pwd_old_hint),
                    errorText = oldPasswordError,
                    imeAction = ImeAction.Next,
                    onValueChange = onOldPasswordChanged
                )
                Spacer(modifier = Modifier.height(16.dp))
                PasswordField(
                    value = state.newPassword,
                    label = stringResource(R.string.dev_setting_acc_pwd_new_hint),
                    errorText = newPasswordError,
                    imeAction = ImeAction.Next,
                    onValueChange = onNewPasswordChanged
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Done on the last field submits only when the same rule that enables the button
                // passes. Otherwise the key press triggers no submit, which keeps the keyboard
                // from getting around a disabled button.
                PasswordField(
                    value = state.confirmPassword,
                    label = stringResource(R.string.dev_setting_acc_pwd_confirm_hint),
                    errorText = confirmPasswordError,
                    imeAction = ImeAction.Done,
                    onValueChange = onConfirmPasswordChanged,
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (submitEnabled) {
                                onSubmitClick()
                            }
                        }
                    )
                )
            }
        }

        Spacer(modifier = Modifier.height(32.dp))
        LookCamPrimaryActionButton(
            text = stringResource(R.string.device_save),
            enabled = submitEnabled,
            onClick = onSubmitClick
        )
    }
}

@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    errorText: String?,
    imeAction: ImeAction,
    modifier: Modifier = Modifier,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    // rememberSaveable is keyed to each PasswordField call site, so the three fields toggle
    // independently, start hidden, and keep their visibility across configuration changes.
    var isPasswordVisible by rememberSaveable { mutableStateOf(false) }

    // A blank errorText counts as no error for both the supporting text and the error styling, so
    // an empty string neither reserves a supporting-text slot nor turns the field red.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = {
            PasswordVisibilityToggle(
                visible = isPasswordVisible,
                onToggle = { isPasswordVisible = isPasswordVisible.not() }
            )
        },
        supportingText = errorText?.takeIf { it.isNotBlank() }?.let { { Text(it) } },
        isError = !errorText.isNullOrBlank(),
        visualTransformation = if (isPasswordVisible) {
            // The transformation changes only what is drawn; onValueChange still receives the raw
            // characters either way.
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = imeAction
        ),
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = LookCamComposeColors.themeBlue,
            unfocusedBorderColor = LookCamComposeColors.divider
        )
    )
}

@Composable
private fun PasswordVisibilityToggle(
    visible: Boolean,
    onToggle: () -> Unit
) {
    // The label describes the action, not the current state: while the password is hidden the
    // button offers "show", and once it is visible it offers "hide".
    TextButton(onClick = onToggle) {
        Text(
            text = stringResource(
                if (visible) {
                    R.string.password_toggle_hide
                } else {
                    R.string.password_toggle_show
                }
            ),
            color = LookCamComposeColors.themeBlue,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun DevicePasswordLoading() {
    // Loading, retry and load-failed strings come from the base module's R, not the app's R
    // imported at the top.
    val descriptionText = stringResource(com.pelvivio.look_cam.base.R.string.base_loading)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text(
                text = descriptionText,
                modifier = Modifier.padding(top = 12.dp),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp
            )
        }
    }
}

@Composable
private fun DevicePasswordError(message: String, onRetryClick: () -> Unit) {
    val retryText = stringResource(com.pelvivio.look_cam.base.R.string.base_retry)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = message.ifBlank {
                    stringResource(com.pelvivio.look_cam.base.R.string.base_error_load_failed)
                },
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp
            )
            LookCamPrimaryActionButton(
                text = retryText,
                enabled = true,
                onClick = onRetryClick,
                modifier = Modifier.padding(top = 12.dp)
            )
        }
    }
}

/**
 * Every condition must hold. Any loading, in-flight submit or error state disables saving, which
 * also blocks double submission while a request runs. The old password only needs to be non-blank,
 * while the new and confirm values must each pass the policy. They are compared after normalize,
 * so two raw strings that normalize to the same value count as matching.
 */
private fun isSaveEnabled(state: DevicePasswordUiState): Boolean {
    return !state.isLoading &&
        !state.isSubmitting &&
        !state.isError &&
        state.oldPassword.isNotBlank() &&
        DeviceAccessPasswordPolicy.isValidInput(state.newPassword) &&
        DeviceAccessPasswordPolicy.isValidInput(state.confirmPassword) &&
        DeviceAccessPasswordPolicy.normalize(state.newPassword) ==
        DeviceAccessPasswordPolicy.normalize(state.confirmPassword)
}

/**
 * The preview supplies only the three password strings and no-op callbacks; which body it renders,
 * and whether save is enabled, depend on the other defaults of DevicePasswordUiState and on the
 * policy.
 */
@Preview
@Composable
private fun DevicePasswordScreenPreview() {
    LookCamComposeTheme(darkTheme = false) {
        DevicePasswordScreen(
            state = DevicePasswordUiState(
                oldPassword = "12345",
                newPassword = "123456",
                confirmPassword = "123456"
            ),
            onNavigateUp = {},
            onOldPasswordChanged = {},
            onNewPasswordChanged = {},
            onConfirmPasswordChanged = {},
            onSubmitClick = {},
            onRetryClick = {}
        )
    }
}
