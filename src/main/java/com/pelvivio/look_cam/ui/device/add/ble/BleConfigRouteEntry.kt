/*
 * Runs the Bluetooth Wi-Fi setup screen. It builds a view model keyed on the route's entry token,
 * collects its UI state, and turns that state into dialogs shown through the dialog service: an
 * enable-Bluetooth prompt, a credentials form, a wait dialog with a cancel button and a
 * stop-waiting confirmation. On entry and on rescan, permissions are checked before scanning
 * starts. Each dialog handle is kept in remembered MutableState so that effects, callbacks and
 * disposal can dismiss it. A single-flight guard allows at most one credentials dialog at a time,
 * and leaving the composition notifies the view model and closes every dialog.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.ble.BlePermission
import com.pelvivio.look_cam.ble.BlePermissions
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.BleConfigRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.CustomContentDialogRequest
import com.pelvivio.look_cam.ui.dialog.CustomContentDialogWidthPolicy
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.dialog.WaitDialogAction
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog

/**
 * System back and the toolbar up action both go through handleBackAction. Every dialog here is
 * shown imperatively from effects or callbacks, not as composable children, so each one must be
 * dismissed explicitly.
 */
@Composable
fun BleConfigRouteEntry(
    route: BleConfigRoute,
    onNavigateUp: () -> Unit,
    navigator: LookCamNavigator,
) {
    val activity = rememberMainActivity()
    val context = LocalContext.current
    val resources = LocalResources.current
    val overlayColor = colorResource(R.color.translucent_black).toArgb()
    // The entry token keys the view model and every remembered handle, guard and wait dialog, so a
    // new token starts with fresh objects.
    val entryToken = route.entryToken
    // The factory gets its provisioner, session store, repository and logger from ServiceLocator,
    // and entryToken is passed as the key.
    val viewModel: BleConfigViewModel = rememberRouteViewModel(
        route = route,
        key = entryToken,
        factory = BleConfigViewModel.Factory(
            provisioner = ServiceLocator.bleWifiProvisioner,
            sessionStore = ServiceLocator.bleProvisioningSessionStore,
            deviceRepository = ServiceLocator.deviceRepository,
            logger = ServiceLocator.logger,
        ),
    )
    // Callbacks and effects read uiStateHost.value when they run instead of capturing a value, so
    // a click handled later still sees the current state.
    val uiStateHost = viewModel.uiState.collectAsStateWithLifecycle()
    // This is resolved on every composition and is null when there is no statusMessage. It
    // supplies the wait dialog's text and is one of that effect's keys.
    val progressText = uiStateHost.value.statusMessage?.asStringResource()
    // Keyed only on the fields the screen shows. Changes to statusMessage, credentialDevice or
    // bluetoothOff do not build a new BleConfigUiState.
    val uiState = remember(
        uiStateHost.value.isScanning,
        uiStateHost.value.devices,
        uiStateHost.value.scanFailed,
        uiStateHost.value.connectingDevice,
        uiStateHost.value.isProvisioning,
            ) {
                // isBusy merges two fields. For example, connectingDevice set with isProvisioning
                // false still gives isBusy true.
                BleConfigUiState(
                    isScanning = uiStateHost.value.isScanning,
                    devices = uiStateHost.value.devices,
                    scanFailed = uiStateHost.value.scanFailed,
                    isBusy = uiStateHost.value.connectingDevice != null ||
                        uiStateHost.value.isProvisioning,
                )
            }
    // The credentials effect opens a dialog only when tryAcquire succeeds. Every path that closes
    // or drops that dialog calls release, so a later credentialDevice can open a new one.
    val credentialDialogGuard = remember(entryToken) {
        SingleFlightAction()
    }
    // Kept so that the credentials effect's null branch and onDispose can dismiss the dialog that
    // is open.
    val credentialDialogHandle = remember(entryToken) {
        mutableStateOf<AppDialogHandle?>(null)
    }
    // Cleared when either confirm button is pressed, when provisioning ends and on dispose.
    // showStopWaitingDialog reads it to avoid stacking a second copy.
    val stopWaitingDialogHandle = remember(entryToken) {
        mutableStateOf<AppDialogHandle?>(null)
    }
    // showEnableBluetoothDialog checks isShowing on this handle before opening another prompt.
    val bluetoothDialogHandle = remember(entryToken) {
        mutableStateOf<AppDialogHandle?>(null)
    }
    // The result code is ignored, so any return from Bluetooth settings reruns the permission
    // check. This calls viewModel.startScan directly and does not recheck whether the adapter is
    // on.
    val bluetoothSettingsLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) {
        ServiceLocator.logger.d(TAG, "ble.bluetooth.settings.return")
        ensureBlePermission(
            context = context,
            activity = activity,
            resources = resources,
            onReady = viewModel::startScan,
        )
    }
    // Only RESULT_OK continues to the permission check and scan. A rejection is logged and nothing
    // else happens until bluetoothOff turns true again or the user taps rescan.
    val bluetoothEnableLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            ServiceLocator.logger.d(TAG, "ble.bluetooth.enabled")
            ensureBlePermission(
                context = context,
                activity = activity,
                resources = resources,
                onReady = viewModel::startScan,
            )
        } else {
            ServiceLocator.logger.d(TAG, "ble.bluetooth.enable.rejected resultCode=${result.resultCode}")
        }
    }
    // The wait dialog outlives recompositions, so its cancel button reads the latest handler.
    val waitDialogCancelAction = rememberUpdatedState<() -> Unit> {
        // During provisioning the cancel button asks for confirmation instead of aborting.
        // Otherwise it cancels the current connection attempt.
        if (uiStateHost.value.isProvisioning) {
            showStopWaitingDialog(
                resources = resources,
                dialogHandle = stopWaitingDialogHandle,
                viewModel = viewModel,
            )
        } else {
            viewModel.cancelConnecting()
        }
    }
    // Built once per token, context and resources. The effect keyed on it later shows or dismisses
    // it, and its button reads waitDialogCancelAction.value at the moment of the click.
    val connectingWaitDialog = remember(entryToken, context, resources) {
        createAppWaitDialog(
            message = resources.getString(R.string.wait),
            action = WaitDialogAction(resources.getString(R.string.global_cancel)) {
                waitDialogCancelAction.value()
            },
        )
    }

    // The first permission check runs once per entry token. On success it starts scanning
    // directly, without the adapter-enabled check that the rescan path performs.
    LaunchedEffect(entryToken) {
        ensureBlePermission(
            context = context,
            activity = activity,
            resources = resources,
            onReady = viewModel::startScan,
        )
    }

    // Reruns each time bluetoothOff changes but acts only when it becomes true.
    // showEnableBluetoothDialog skips itself if its dialog is already showing.
    LaunchedEffect(uiStateHost.value.bluetoothOff) {
        if (uiStateHost.value.bluetoothOff) {
            showEnableBluetoothDialog(
                resources = resources,
                dialogHandle = bluetoothDialogHandle,
                launcher = bluetoothEnableLauncher,
                settingsLauncher = bluetoothSettingsLauncher,
            )
        }
    }

    // Keyed on objects remembered per token, so onDispose runs when the screen leaves or those
    // objects are rebuilt. The view model is told first, then every dialog is dismissed and its
    // handle cleared, and the guard is released last so that no later open is blocked.
    DisposableEffect(connectingWaitDialog, credentialDialogGuard) {
        onDispose {
            viewModel.onLeave()
            credentialDialogHandle.value?.dismiss()
            credentialDialogHandle.value = null
            bluetoothDialogHandle.value?.dismiss()
            bluetoothDialogHandle.value = null
            stopWaitingDialogHandle.value?.dismiss()
            stopWaitingDialogHandle.value = null
            connectingWaitDialog.dismiss()
            credentialDialogGuard.release()
        }
    }

    // A non-null credentialDevice opens the credentials dialog and null closes it. The guard stops
    // a recomposition that keeps the same device from opening a second one.
    LaunchedEffect(uiStateHost.value.credentialDevice) {
        if (uiStateHost.value.credentialDevice != null) {
            if (credentialDialogGuard.tryAcquire()) {
                // Declared before the view so the form's click lambdas can capture it. It is
                // assigned only after showCustomContent returns, and handle?.dismiss does nothing
                // while it is still null.
                var handle: AppDialogHandle? = null
                // The view is created eagerly and handed over through contentFactory, so the
                // dialog shows this exact instance.
                val dialogView = createDialogComposeView(
                    context = context,
                    content = {
                        BleCredentialsDialogContent(
                            onCancelClick = { handle?.dismiss() },
                            onConfirmClick = { ssid, password ->
                                val normalizedSsid = ssid.trim()
                                when {
                                    // Checks run in order: SSID first, then password length, then
                                    // the provisioning call. For example, the SSID "  Home " is
                                    // trimmed to "Home", an empty password is accepted, and
                                    // "abc123" has 6 characters, fewer than 8, so it gets a toast.
                                    normalizedSsid.isBlank() -> {
                                        ServiceLocator.toaster.show(
                                            resources.getString(R.string.settings_wifi_name_required),
                                        )
                                    }

                                    password.isNotEmpty() && password.length < MIN_PASSWORD_LENGTH -> {
                                        ServiceLocator.toaster.show(
                                            resources.getString(R.string.settings_wifi_pwd_short),
                                        )
                                    }

                                    // provision returns a Boolean, and the dialog closes only on
                                    // true. On false the when has no matching branch, so the form
                                    // stays open with the values the user typed.
                                    viewModel.provision(
                                        ssid = normalizedSsid,
                                        password = password,
                                    ) -> {
                                        handle?.dismiss()
                                    }
                                }
                            },
                        )
                    },
                )
                // onDismiss clears the stored handle, releases the guard and tells the view model,
                // so each dismissal the dialog service reports undoes the open steps.
                handle = ServiceLocator.dialogService.showCustomContent(
                    request = CustomContentDialogRequest(
                        cancelable = true,
                        contentFactory = { dialogView },
                        widthPolicy = CustomContentDialogWidthPolicy.WrapContentCompact,
                        maskColor = overlayColor,
                        onDismiss = {
                            credentialDialogHandle.value = null
                            credentialDialogGuard.release()
                            viewModel.dismissCredentials()
                        },
                    ),
                )
                credentialDialogHandle.value = handle
            }
        } else {
            // The dialog is dismissed only if it is still showing. The handle is cleared and the
            // guard released either way, so a dialog that was already closed still frees the
            // guard.
            credentialDialogHandle.value?.takeIf(AppDialogHandle::isShowing)?.dismiss()
            credentialDialogHandle.value = null
            credentialDialogGuard.release()
        }
    }

    // The wait dialog is visible only while connecting or provisioning and only with non-blank
    // text. For example, isProvisioning true with a null statusMessage dismisses it. A change in
    // progressText calls show again with the new message.
    LaunchedEffect(
        connectingWaitDialog,
        uiStateHost.value.isProvisioning,
        uiStateHost.value.connectingDevice,
        progressText,
    ) {
        if ((uiStateHost.value.isProvisioning || uiStateHost.value.connectingDevice != null) &&
            !progressText.isNullOrBlank()
        ) {
            connectingWaitDialog.show(progressText)
        } else {
            connectingWaitDialog.dismiss()
        }
    }

    // Once provisioning ends, a pending stop-waiting question no longer applies, so it is closed.
    LaunchedEffect(uiStateHost.value.isProvisioning) {
        if (!uiStateHost.value.isProvisioning) {
            stopWaitingDialogHandle.value?.dismiss()
            stopWaitingDialogHandle.value = null
        }
    }

    // Collects the view model's one-time actions for as long as this view model and navigator pair
    // stays the same.
    LaunchedEffect(viewModel, navigator) {
        viewModel.actions.collect(
            bleConfigActionCollector(
                resources = resources,
                navigator = navigator,
            ),
        )
    }

    // Back steps through the cases in priority order: confirm stopping provisioning, cancel a
    // connection, let an open app dialog consume the press, and only then navigate up.
    fun handleBackAction() {
        if (uiStateHost.value.isProvisioning) {
            showStopWaitingDialog(
                resources = resources,
                dialogHandle = stopWaitingDialogHandle,
                viewModel = viewModel,
            )
        } else if (uiStateHost.value.connectingDevice != null) {
            viewModel.cancelConnecting()
        } else if (!consumeDialogBackIfNeeded(activity)) {
            onNavigateUp()
        }
    }

    // The handler is always enabled, so every system back press goes through handleBackAction,
    // including presses while a wait dialog is up.
    BackHandler {
        handleBackAction()
    }

    // Rescan uses the startScan helper, which also checks that the adapter is enabled. A device
    // tap goes straight to the view model.
    BleConfigScreen(
        state = uiState,
        onNavigateUp = {
            handleBackAction()
        },
        onRescanClick = {
            startScan(
                viewModel = viewModel,
                context = context,
                resources = resources,
                bluetoothDialogHandle = bluetoothDialogHandle,
                bluetoothEnableLauncher = bluetoothEnableLauncher,
                settingsLauncher = bluetoothSettingsLauncher,
                activity = activity,
            )
        },
        onDeviceClick = viewModel::selectDevice,
    )
}

/**
 * The form hands raw SSID and password values to onConfirmClick, and the caller does the trimming
 * and validation. Its fields use rememberSaveable inside the dialog's own ComposeView.
 */
@Composable
private fun BleCredentialsDialogContent(
    onCancelClick: () -> Unit,
    onConfirmClick: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var ssid by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    Surface(
        modifier = modifier
            .widthIn(min = 280.dp, max = 360.dp)
            .heightIn(min = 280.dp),
        shape = RoundedCornerShape(24.dp),
        color = LookCamComposeColors.surface,
    ) {
        Column(modifier = Modifier.padding(top = 22.dp)) {
            Text(
                text = stringResource(R.string.ble_config_wifi_info_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                color = LookCamComposeColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Next moves to the password field, and this field submits nothing itself.
            BleDialogTextField(
                value = ssid,
                placeholder = stringResource(R.string.dev_setting_wifi_name),
                onValueChange = { ssid = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 16.dp, end = 20.dp),
                imeAction = ImeAction.Next,
            )
            // The keyboard Done action submits exactly as the Confirm button does, with the same
            // values and the same validation.
            BleDialogTextField(
                value = password,
                placeholder = stringResource(R.string.dev_setting_wifi_pwd),
                onValueChange = { password = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 18.dp),
                isPassword = true,
                passwordVisible = passwordVisible,
                onToggleVisibility = { passwordVisible = !passwordVisible },
                keyboardActions = KeyboardActions(onDone = { onConfirmClick(ssid, password) }),
            )
            HorizontalDivider(
                thickness = 1.dp,
                color = LookCamComposeColors.divider,
            )
            // Two cells of equal weight, each 56dp tall. Confirm is wrapped in a Box so that its
            // button is centred rather than stretched.
            Row(modifier = Modifier.fillMaxWidth()) {
                TextButton(
                    onClick = onCancelClick,
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp),
                ) {
                    // Called from the cancel button's content slot with that slot's RowScope as
                    // receiver.
                    bleConfigCancelLabel()
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    TextButton(onClick = { onConfirmClick(ssid, password) }) {
                        bleConfigConfirmLabel()
                    }
                }
            }
        }
    }
}

/**
 * A single-line field 48dp high on a rounded background. For password fields, text is masked
 * unless passwordVisible is true.
 */
@Composable
private fun BleDialogTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onToggleVisibility: (() -> Unit)? = null,
    imeAction: ImeAction = ImeAction.Done,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    Row(
        modifier = modifier.height(48.dp)
            .background(LookCamComposeColors.background, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = LookCamComposeColors.textPrimary, fontSize = 16.sp),
                visualTransformation = if (isPassword && !passwordVisible) {
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
                    imeAction = imeAction,
                ),
                keyboardActions = keyboardActions,
                singleLine = true,
            )
            // The placeholder sits in the same Box on top of the empty field and disappears once
            // any character is typed.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 16.sp,
                )
            }
        }
        // The toggle appears only for password fields that have a callback. Its icon and
        // description name the action a tap will take, not the current state.
        if (isPassword && onToggleVisibility != null) {
            IconButton(
                onClick = onToggleVisibility,
                modifier = Modifier.size(32.dp),
            ) {
                Icon(
                    painter = painterResource(
                        if (passwordVisible) R.drawable.ic_visibility_off else R.drawable.ic_visibility,
                    ),
                    contentDescription = stringResource(
                        if (passwordVisible) R.string.password_toggle_hide else R.string.password_toggle_show,
                    ),
                    modifier = Modifier.size(20.dp),
                    tint = LookCamComposeColors.textSecondary,
                )
            }
        }
    }
}

/**
 * When nothing is missing, onReady runs at once in the caller's frame. Otherwise the full required
 * list is requested, not only the missing entries. onReady runs only on Granted, and a denial ends
 * with a toast.
 */
private fun ensureBlePermission(
    context: Context,
    activity: MainActivity,
    resources: android.content.res.Resources,
    onReady: () -> Unit,
) {
    val missing = BlePermissions.missing(context)
    ServiceLocator.logger.d(
        TAG,
        "ble.permission.check sdk=${Build.VERSION.SDK_INT} required=${BlePermissions.required().joinToString()} missing=${missing.joinToString()}",
    )

    if (missing.isEmpty()) {
        onReady()
        return
    }

    ServiceLocator.permissionRequester.request(
        activity = activity,
        permissions = BlePermissions.required().map(BlePermission::toAppPermission),
    ) { result ->
        when (result) {
            PermissionResult.Granted -> {
                ServiceLocator.logger.d(TAG, "ble.permission.granted")
                onReady()
            }

            is PermissionResult.Denied -> {
                ServiceLocator.logger.w(
                    TAG,
                    "ble.permission.denied neverAskAgain=${result.neverAskAgain} denied=${result.deniedPermissions.joinToString()}",
                )
                ServiceLocator.toaster.show(resources.getString(R.string.ble_config_permission_required))
            }
        }
    }
}

/**
 * launch can throw if no activity handles the intent. The failure is logged, and this is the last
 * fallback.
 */
private fun openBluetoothSettings(launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>) {
    runCatching {
        launcher.launch(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }.onFailure { throwable ->
        ServiceLocator.logger.w(TAG, "ble.bluetooth.settings.unavailable", throwable)
    }
}

/**
 * Returns early if a prompt is already showing, so repeated triggers do not stack. Confirm clears
 * the handle before launching, and the settings screen opens only if the enable request itself
 * threw.
 */
private fun showEnableBluetoothDialog(
    resources: android.content.res.Resources,
    dialogHandle: MutableState<AppDialogHandle?>,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>,
    settingsLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    if (dialogHandle.value?.isShowing == true) {
        return
    }
    dialogHandle.value = ServiceLocator.dialogService.showConfirm(
        request = ConfirmDialogRequest(
            title = resources.getString(R.string.ble_config_bluetooth_required_title),
            message = resources.getString(R.string.ble_config_bluetooth_required_message),
            confirmText = resources.getString(R.string.ble_config_bluetooth_required_confirm),
            cancelText = resources.getString(R.string.global_cancel),
            onConfirm = {
                dialogHandle.value = null
                val launched = runCatching {
                    launcher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                }.isSuccess
                ServiceLocator.logger.d(TAG, "ble.bluetooth.enable.request launched=$launched")
                if (!launched) {
                    openBluetoothSettings(settingsLauncher)
                }
            },
            onCancel = { dialogHandle.value = null },
            cancelable = true,
        ),
    )
}

/**
 * Permission comes first, then adapter state. A missing manager or adapter, or any exception while
 * reading it, counts as disabled and shows the enable prompt instead of scanning.
 */
private fun startScan(
    viewModel: BleConfigViewModel,
    context: Context,
    resources: android.content.res.Resources,
    bluetoothDialogHandle: MutableState<AppDialogHandle?>,
    bluetoothEnableLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>,
    settingsLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>,
    activity: MainActivity,
) {
    ensureBlePermission(context, activity, resources) {
        val bluetoothEnabled = runCatching {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.adapter?.isEnabled == true
        }.getOrDefault(false)
        if (bluetoothEnabled) {
            viewModel.startScan()
        } else {
            showEnableBluetoothDialog(
                resources = resources,
                dialogHandle = bluetoothDialogHandle,
                launcher = bluetoothEnableLauncher,
                settingsLauncher = settingsLauncher,
            )
        }
    }
}

/**
 * The dialog is not cancelable, so the user must pick a button. Confirm means keep waiting and
 * only clears the handle. Cancel leaves provisioning through returnToDeviceListDuringProvisioning.
 */
private fun showStopWaitingDialog(
    resources: android.content.res.Resources,
    dialogHandle: MutableState<AppDialogHandle?>,
    viewModel: BleConfigViewModel,
) {
    if (dialogHandle.value?.isShowing == true) {
        return
    }
    dialogHandle.value = ServiceLocator.dialogService.showConfirm(
        request = ConfirmDialogRequest(
            title = resources.getString(R.string.ble_config_stop_waiting_title),
            message = resources.getString(R.string.ble_config_stop_waiting_message),
            confirmText = resources.getString(R.string.dev_setting_wifi_continue_waiting),
            cancelText = resources.getString(R.string.ble_config_return_list),
            onConfirm = { dialogHandle.value = null },
            onCancel = {
                dialogHandle.value = null
                viewModel.returnToDeviceListDuringProvisioning()
            },
            cancelable = false,
        ),
    )
}

/**
 * This when has no else, so it compiles only while every BlePermission case is mapped. A new case
 * must be added here.
 */
private fun BlePermission.toAppPermission(): AppPermission {
    return when (this) {
        BlePermission.Scan -> AppPermission.BluetoothScan
        BlePermission.Connect -> AppPermission.BluetoothConnect
        BlePermission.FineLocation -> AppPermission.AccessFineLocation
    }
}

/**
 * The view is disposed when its dialog window detaches, which ties the composition to the dialog's
 * life. It is wrapped in the theme because it sits outside the screen's own composition.
 */
private fun createDialogComposeView(
    context: Context,
    content: @androidx.compose.runtime.Composable () -> Unit,
): ComposeView {
    return ComposeView(context).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        setContent {
            LookCamComposeTheme {
                content()
            }
        }
    }
}

private const val TAG = "BleConfigRoute"
/**
 * This matches the 8-character minimum for a WPA passphrase. An empty password skips this check.
 */
private const val MIN_PASSWORD_LENGTH = 8

/**
 * Invoked with the enclosing RowScope as receiver, which it passes on unchanged.
 */
@Composable
private fun RowScope.bleConfigCancelLabel() = ComposableSingletonsBleConfigRouteEntryKt.`lambda$_1317348328`(this)

/**
 * Invoked with the enclosing RowScope as receiver, which it passes on unchanged.
 */
@Composable
private fun RowScope.bleConfigConfirmLabel() = ComposableSingletonsBleConfigRouteEntryKt.`lambda$512256786`(this)
