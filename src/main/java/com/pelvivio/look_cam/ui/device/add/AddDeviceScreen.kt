/*
 * Draws the add-device form as stateless Compose UI. AddDeviceScreen reads an AddDeviceUiState,
 * reserves space for system bars and the keyboard, shows the top bar, resolves the error strings,
 * and passes everything to AddDeviceForm. The form builds the alias, device ID and password rows
 * on the shared AddDeviceInputRow layout. It shows the LAN and scan buttons according to the entry
 * mode and enables submit only when validation passes. Every edit and click leaves through the
 * callbacks, so the caller owns the form data; the only local state is the scroll position and the
 * password visibility flag.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.device.DeviceAccessPasswordPolicy
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * 添加设备 Compose 界面。
 *
 * 关键业务事件（局域网添加、扫码、提交、取消）通过参数回调交给调用方处理。
 */
@Composable
fun AddDeviceScreen(
    state: AddDeviceUiState,
    onNavigateUp: () -> Unit,
    onAliasChanged: (String) -> Unit,
    onDeviceIdChanged: (String) -> Unit,
    onPasswordChanged: (String) -> Unit,
    onLanClick: () -> Unit,
    onScanClick: () -> Unit,
    onSubmitClick: () -> Unit,
    onCancelClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 底部留出导航栏与系统手势区域中较大的高度，避免按钮被遮挡。
    val systemBottomPadding = maxOf(
        WindowInsets.navigationBars
            .asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures
            .asPaddingValues().calculateBottomPadding(),
    )

    // The background is applied before the bottom padding, so the background colour also fills the
    // padded strip above the navigation or gesture area.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = systemBottomPadding)
            // 键盘弹出时为输入法让出空间。
            .imePadding(),
    ) {
        // The top bar pads for the status bar itself through applyStatusBarsPadding, which is why
        // the outer column only pads the bottom.
        Column(modifier = Modifier.fillMaxWidth()) {
            LookCamTopBar(
                title = state.title.asStringResource(),
                onBackClick = onNavigateUp,
                applyStatusBarsPadding = true,
                backgroundColor = LookCamComposeColors.themeBlue,
            )
        }
        // The password error comes from two sources. A passwordError in the state wins. If there
        // is none, a non-blank password that fails DeviceAccessPasswordPolicy.isValidInput shows
        // the generic invalid message, recomputed on every recomposition. A blank or all-space
        // password gives null, so an untouched field does not open in the error state.
        AddDeviceForm(
            state = state,
            deviceIdError = state.deviceIdError?.asStringResource(),
            passwordError = state.passwordError?.asStringResource()
                ?: if (state.password.isNotBlank() && !DeviceAccessPasswordPolicy.isValidInput(state.password)) {
                    stringResource(R.string.device_add_pwd_invalid)
                } else {
                    null
                },
            onAliasChanged = onAliasChanged,
            onDeviceIdChanged = onDeviceIdChanged,
            onPasswordChanged = onPasswordChanged,
            onLanClick = onLanClick,
            onScanClick = onScanClick,
            onSubmitClick = onSubmitClick,
            onCancelClick = onCancelClick,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Lays out the input card, the entry-mode buttons, the optional 4G hint and the submit and cancel
 * buttons in one vertically scrolling column. The error strings are already resolved here, so this
 * function only decides what is enabled and what is visible.
 */
@Composable
private fun AddDeviceForm(
    state: AddDeviceUiState,
    deviceIdError: String?,
    passwordError: String?,
    onAliasChanged: (String) -> Unit,
    onDeviceIdChanged: (String) -> Unit,
    onPasswordChanged: (String) -> Unit,
    onLanClick: () -> Unit,
    onScanClick: () -> Unit,
    onSubmitClick: () -> Unit,
    onCancelClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Submitting disables every button, but the text fields take no enabled flag, so they stay
    // editable while a submit is running.
    val controlsEnabled = !state.isSubmitting
    // Submit needs three things: no submit in progress, a device ID with at least one non-space
    // character, and a password accepted by the policy. For example, deviceId = " " trims to empty
    // and keeps the button disabled whatever the password is.
    val submitEnabled = controlsEnabled &&
        state.deviceId.trim().isNotBlank() &&
        DeviceAccessPasswordPolicy.isValidInput(state.password)
    // Only the FourG entry mode changes the layout: it hides the LAN button and shows the scan
    // hint card.
    val isFourGDevice = state.entryMode == AddDeviceEntryMode.FourG

    // 表单可垂直滚动，键盘弹出时仍能滚到底部按钮。
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The three input rows share one outlined card with no elevation, separated by inset
        // dividers.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, LookCamComposeColors.divider),
        ) {
            Column(
                modifier = Modifier.padding(vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The alias row never shows an error because errorText is fixed to null.
                // ImeAction.Next moves focus on to the device ID field.
                AddDeviceTextRow(
                    label = stringResource(R.string.add_dev_name),
                    value = state.alias,
                    errorText = null,
                    onValueChange = onAliasChanged,
                    placeholder = stringResource(R.string.add_dev_name),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                    ),
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    thickness = 0.5.dp,
                    color = LookCamComposeColors.divider,
                )
                // The device ID error shown here comes only from the state; this row runs no local
                // validation of its own.
                AddDeviceTextRow(
                    label = stringResource(R.string.add_dev_uid),
                    value = state.deviceId,
                    errorText = deviceIdError,
                    onValueChange = onDeviceIdChanged,
                    placeholder = stringResource(R.string.add_dev_uid),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                    ),
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    thickness = 0.5.dp,
                    color = LookCamComposeColors.divider,
                )
                // The keyboard Done action checks submitEnabled again, so the keyboard cannot
                // submit while the submit button is disabled.
                AddDevicePasswordRow(
                    label = stringResource(R.string.add_dev_pwd),
                    value = state.password,
                    errorText = passwordError,
                    onValueChange = onPasswordChanged,
                    placeholder = stringResource(R.string.add_dev_pwd),
                    keyboardActions = KeyboardActions(
                        onDone = { if (submitEnabled) onSubmitClick() },
                    ),
                )
            }
        }

        Spacer(modifier = Modifier.height(20.dp))
        // Both buttons have weight 1f. With two buttons each gets half of the row minus the 8dp
        // gap; with one button it takes the full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 4G 设备不走局域网添加 —— 不渲染“局域网添加”按钮，
            // 让“扫描添加”占满整行（weight=1f 撑满父 Row）。
            if (!isFourGDevice) {
                // A minimum height, rather than a fixed one, lets a long label wrap onto a second
                // line without being clipped.
                OutlinedButton(
                    onClick = onLanClick,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 64.dp),
                    enabled = controlsEnabled,
                    shape = RoundedCornerShape(25.dp),
                    border = BorderStroke(1.dp, LookCamComposeColors.themeBlue),
                    contentPadding = ButtonDefaults.TextButtonContentPadding,
                ) {
                    Text(
                        text = stringResource(R.string.device_add_mode_lan_button),
                        color = LookCamComposeColors.themeBlue,
                    )
                }
            }
            // The scan button is always shown and is only disabled while submitting.
            OutlinedButton(
                onClick = onScanClick,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 64.dp),
                enabled = controlsEnabled,
                shape = RoundedCornerShape(25.dp),
                border = BorderStroke(1.dp, LookCamComposeColors.themeBlue),
                contentPadding = ButtonDefaults.TextButtonContentPadding,
            ) {
                Text(
                    text = stringResource(R.string.device_add_mode_scan_button),
                    color = LookCamComposeColors.themeBlue,
                )
            }
        }
        // 4G 设备在扫码按钮下方显示扫码提示卡片。
        if (isFourGDevice) {
            Spacer(modifier = Modifier.height(16.dp))
            // The hint card sits directly under the buttons and only appears for 4G entry.
            AddDeviceFourGScanHintCard()
        }

        Spacer(modifier = Modifier.height(32.dp))
        // The button only gates on validation. onSubmitClick receives no values, so whoever
        // handles it must read the form contents from its own state.
        Button(
            onClick = onSubmitClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = submitEnabled,
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LookCamComposeColors.themeBlue),
        ) {
            Text(text = stringResource(R.string.add_now))
        }

        Spacer(modifier = Modifier.height(12.dp))
        // 与上方按钮一致的圆角 25dp，浅色底、轻描边。
        OutlinedButton(
            onClick = onCancelClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = controlsEnabled,
            shape = RoundedCornerShape(25.dp),
            colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
                containerColor = LookCamComposeColors.themeBlue.copy(alpha = 0.08f),
                contentColor = LookCamComposeColors.themeBlue,
                disabledContainerColor = LookCamComposeColors.surfaceContainerLow,
                disabledContentColor = LookCamComposeColors.textSecondary,
            ),
            border = BorderStroke(1.dp, LookCamComposeColors.themeBlue.copy(alpha = 0.28f)),
        ) {
            Text(text = stringResource(R.string.action_cancel))
        }
    }
}

/**
 * A single-line text field placed in the label layout. An error is shown only when errorText holds
 * a non-blank string, so a whitespace-only message counts as no error.
 */
@Composable
private fun AddDeviceTextRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardOptions: KeyboardOptions,
    modifier: Modifier = Modifier,
    errorText: String? = null,
) {
    // The field is passed as the content slot, so it lands in the right-hand weighted box of the
    // row.
    AddDeviceInputRow(label = label, modifier = modifier) {
        val isError = !errorText.isNullOrBlank()
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(text = placeholder, fontSize = 15.sp) },
            shape = RoundedCornerShape(12.dp),
            trailingIcon = if (value.isNotEmpty()) {
                {
                    // Clearing goes through the same onValueChange as typing, so the state holder
                    // just sees an empty string. The clear button disappears once the value is
                    // empty.
                    IconButton(onClick = { onValueChange("") }) {
                        Text("\u2715", color = LookCamComposeColors.textTertiary, fontSize = 13.sp)
                    }
                }
            } else {
                null
            },
            supportingText = if (isError) {
                { Text(text = errorText.orEmpty()) }
            } else {
                null
            },
            keyboardOptions = keyboardOptions,
            colors = addDeviceTextFieldColors(),
            isError = isError,
        )
    }
}

/**
 * A static card with a title and three lines of 4G scanning guidance, shown on a lightly tinted
 * theme-blue background.
 */
@Composable
private fun AddDeviceFourGScanHintCard(modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = LookCamComposeColors.themeBlue.copy(alpha = 0.06f),
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.device_add_4g_scan_hint_title),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = stringResource(R.string.device_add_4g_scan_hint_location),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
            )
            Text(
                text = stringResource(R.string.device_add_4g_scan_hint_sample),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
            )
            Text(
                text = stringResource(R.string.device_add_4g_scan_hint_steps),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Shows a sample QR image at a fixed height of 96dp, with its width taken from the image's own
 * proportions, and the title underneath.
 */
@Composable
internal fun AddDeviceQrSample(
    title: String,
    @androidx.annotation.DrawableRes imageRes: Int,
    modifier: Modifier = Modifier,
) {
    // The painter is created once and used both to measure the image and to draw it.
    val painter = painterResource(imageRes)
    // For a 200×100 image the ratio is 2f, so the image box is 192dp wide by 96dp tall. The 6dp
    // padding is applied after the size, so the picture is drawn inside that box rather than
    // enlarging it. An unspecified intrinsic size has NaN dimensions, which fail the > 0f test and
    // fall back to 1f.
    val intrinsicSize = painter.intrinsicSize
    // 图片尺寸未知或无效时按正方形显示
    val aspectRatio = if (intrinsicSize.width > 0f && intrinsicSize.height > 0f) {
        intrinsicSize.width / intrinsicSize.height
    } else {
        1f
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Card(
            modifier = Modifier.wrapContentWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, LookCamComposeColors.divider),
        ) {
            // 白底卡片让示例二维码在深色模式下仍保持对比度。
            Image(
                painter = painter,
                contentDescription = title,
                modifier = Modifier
                    .height(96.dp)
                    .aspectRatio(aspectRatio)
                    .padding(6.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // The title is centred, limited to two lines, and ellipsized beyond that.
        Text(
            text = title,
            color = LookCamComposeColors.textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * The password field with a show/hide toggle. Its keyboard actions come from the caller, which
 * decides when Done is allowed to submit.
 */
@Composable
private fun AddDevicePasswordRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    errorText: String?,
    keyboardActions: KeyboardActions,
) {
    // rememberSaveable keeps the visibility choice across configuration changes. The field always
    // starts masked.
    var showPwd by rememberSaveable { mutableStateOf(false) }
    AddDeviceInputRow(label = label) {
        // As in the text row, only a non-blank errorText puts the field into the error state.
        val isPasswordError = !errorText.isNullOrBlank()
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(text = placeholder, fontSize = 15.sp) },
            shape = RoundedCornerShape(12.dp),
            visualTransformation = if (showPwd) VisualTransformation.None else PasswordVisualTransformation(),
            supportingText = if (isPasswordError) {
                { Text(text = errorText.orEmpty()) }
            } else {
                null
            },
            trailingIcon = {
                TextButton(onClick = { showPwd = !showPwd }) {
                    Text(
                        text = stringResource(
                            if (showPwd) R.string.password_toggle_hide else R.string.password_toggle_show,
                        ),
                        color = LookCamComposeColors.themeBlue,
                        fontSize = 12.sp,
                    )
                }
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = keyboardActions,
            colors = addDeviceTextFieldColors(),
            isError = isPasswordError,
        )
    }
}

/**
 * The shared two-column row: a one-line label on the left and the input slot on the right, aligned
 * to the end. The weights split the width 1.1 to 1.4, so the label gets about 44% and the input
 * about 56%.
 */
@Composable
private fun AddDeviceInputRow(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(LookCamComposeColors.surface)
            .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = label,
            color = LookCamComposeColors.textPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            modifier = Modifier
                .weight(1.1f)
                .padding(end = 12.dp),
        )
        Box(modifier = Modifier.weight(1.4f), contentAlignment = Alignment.CenterEnd) {
            content()
        }
    }
}

/**
 * A full-width 44dp row that responds to taps only when enabled, and greys its text when it is
 * not.
 */
@Composable
private fun AddDeviceActionRow(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(LookCamComposeColors.surface)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) LookCamComposeColors.themeBlue else LookCamComposeColors.textSecondary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * An empty full-width box used only for its height.
 */
@Composable
private fun SpacerRow(height: Dp) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
    )
}

/**
 * A 0.5dp divider across the whole width.
 */
@Composable
private fun FullDivider() {
    HorizontalDivider(
        thickness = 0.5.dp,
        color = LookCamComposeColors.divider,
    )
}

/**
 * Has the same thickness as FullDivider but starts 10dp in from the left.
 */
@Composable
private fun InsetDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 10.dp),
        thickness = 0.5.dp,
        color = LookCamComposeColors.divider,
    )
}

/**
 * The container colours are transparent in every state, so the row's surface colour shows through.
 * Focus and error are signalled only by the border and cursor colours.
 */
@Composable
private fun addDeviceTextFieldColors(): androidx.compose.material3.TextFieldColors {
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = LookCamComposeColors.textPrimary,
        unfocusedTextColor = LookCamComposeColors.textPrimary,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        errorContainerColor = Color.Transparent,
        focusedBorderColor = LookCamComposeColors.themeBlue,
        unfocusedBorderColor = LookCamComposeColors.divider,
        errorBorderColor = LookCamComposeColors.error,
        cursorColor = LookCamComposeColors.themeBlue,
    )
}

/**
 * Renders the screen with a default AddDeviceUiState and empty callbacks under the light theme.
 */
@Preview(name = "AddDeviceScreen · Light", showBackground = true, backgroundColor = 0xFFFAFAFA)
@Composable
private fun AddDeviceScreenPreview() {
    LookCamComposeTheme(darkTheme = false) {
        AddDeviceScreen(
            state = AddDeviceUiState(),
            onNavigateUp = {},
            onAliasChanged = {},
            onDeviceIdChanged = {},
            onPasswordChanged = {},
            onLanClick = {},
            onScanClick = {},
            onSubmitClick = {},
            onCancelClick = {},
        )
    }
}
