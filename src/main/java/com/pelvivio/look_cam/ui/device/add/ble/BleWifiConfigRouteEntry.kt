/*
 * Drives Wi-Fi provisioning of a device reached over BLE. It takes a BleWifiConfigViewModel from
 * the route's view model store, asks for a Wi-Fi scanning permission, and shows the scanned
 * networks through WifiConfigScreen. Tapping a network opens a password dialog, which checks the
 * input before it calls viewModel.submit. The view model's actions flow leads to toasts, dialogs
 * and navigation, and its uiState drives a waiting dialog with a countdown and a timeout choice.
 * The back handler, the up action, the wait dialog's button, the timeout confirm and a
 * Disconnected action all leave through returnToBleScan.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import android.content.Context
import android.content.res.Resources
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.datasource.wifi.PhoneNearbyWifiScanner
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.BleConfigRoute
import com.pelvivio.look_cam.navigation.BleWifiConfigRoute
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.repository.device.WifiNetworkItem
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.device.add.WifiConfigDialogContent
import com.pelvivio.look_cam.ui.device.add.WifiConfigScreen
import com.pelvivio.look_cam.ui.device.add.WifiConfigUiState
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.CustomContentDialogRequest
import com.pelvivio.look_cam.ui.dialog.CustomContentDialogWidthPolicy
import com.pelvivio.look_cam.ui.dialog.MessageDialogRequest
import com.pelvivio.look_cam.ui.dialog.WaitDialogAction
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun BleWifiConfigRouteEntry(
    route: BleWifiConfigRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    navigator: LookCamNavigator,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val scope = rememberCoroutineScope()
    val dialogFrameColor = colorResource(R.color.translucent_black).toArgb()
    // These handles are remembered per entry token, so a new visit starts with no stale dialog
    // references. They let the back handler, disposal and the countdown effect close dialogs that
    // were opened from callbacks.
    val passwordDialogHandle = remember(route.entryToken) { mutableStateOf<AppDialogHandle?>(null) }
    val timeoutDialogHandle = remember(route.entryToken) { mutableStateOf<AppDialogHandle?>(null) }
    // A new factory and scanner are built on every recomposition. When the remember block below
    // re-runs, ViewModelProvider returns the instance already in the store under the same key, so
    // this factory only matters when the view model is first created.
    val viewModelFactory = BleWifiConfigViewModel.Factory(
        deviceId = route.virtualDeviceId,
        sessionStore = ServiceLocator.bleProvisioningSessionStore,
        deviceRepository = ServiceLocator.deviceRepository,
        wifiConfigRepository = ServiceLocator.wifiConfigRepository,
        logger = ServiceLocator.logger,
        scanner = PhoneNearbyWifiScanner(context),
    )
    // The view model lives in the route's own store, keyed by the entry token when there is one.
    val routeActivity = rememberMainActivity()
    // The store comes from the activity's navigator state, not from the navigator parameter.
    val viewModelStore = remember(routeActivity, route.entryToken) {
        routeActivity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    val viewModel = remember(viewModelStore, route.entryToken, viewModelFactory) {
        val provider = ViewModelProvider.create(viewModelStore, viewModelFactory)
        val key = route.entryToken
        // A non-blank entry token becomes the view model key, so separate entries of this route
        // each get their own view model. A null or blank token falls back to the class-based
        // default key, and those entries share one instance.
        if (!key.isNullOrBlank()) {
            provider[key, BleWifiConfigViewModel::class]
        } else {
            provider[BleWifiConfigViewModel::class]
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // This runs once per entry token. Android 13 (TIRAMISU) and later need the nearby Wi-Fi
    // devices permission, while older releases need fine location to get Wi-Fi scan results.
    // refresh runs in the callback whatever the result, so a denial shows the toast and still
    // tries a scan.
    LaunchedEffect(route.entryToken) {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppPermission.NearbyWifiDevices
        } else {
            AppPermission.AccessFineLocation
        }
        ServiceLocator.permissionRequester.request(activity, listOf(permission)) { result ->
            if (result is PermissionResult.Denied) {
                ServiceLocator.toaster.show(resources.getString(R.string.ble_wifi_enable_message))
            }
            viewModel.refresh()
        }
        viewModel.observeConnection()
    }

    // Only Toast events are handled here; other UiEvent kinds are ignored.
    CollectUiEventsWithLifecycle(viewModel.uiEvent) { event ->
        if (event is UiEvent.Toast) {
            ServiceLocator.toaster.show(event.message.asString(context))
        }
    }

    // This is keyed on the view model, so the collection restarts only when a different instance
    // is obtained.
    LaunchedEffect(viewModel) {
        viewModel.actions.collect { action ->
            when (action) {
                // After a successful add, the tab is reselected with replaceExisting, which takes
                // the user off this flow. The device list graph of that tab is then told which
                // device changed.
                BleWifiConfigAction.Added -> {
                    ServiceLocator.toaster.show(resources.getString(R.string.ble_config_success))
                    navigator.selectTopLevel(route.topLevelTab, replaceExisting = true)
                    DeviceListResult.notifyChanged(navigationState.graphHandle(route.topLevelTab), route.virtualDeviceId)
                }

                is BleWifiConfigAction.AddFailed -> {
                    // The cancel button is labelled as a retry and calls retryAdd. The confirm
                    // button only closes the dialog.
                    ServiceLocator.dialogService.showConfirm(
                        ConfirmDialogRequest(
                            title = resources.getString(R.string.global_tip),
                            message = action.message.asString(context),
                            cancelText = resources.getString(R.string.ble_wifi_retry_add),
                            confirmText = resources.getString(R.string.global_ok),
                            onCancel = viewModel::retryAdd,
                        ),
                    )
                }

                // A lost connection resets the view model through returnToList before going back
                // to the BLE scan screen.
                BleWifiConfigAction.Disconnected -> {
                    ServiceLocator.toaster.show(resources.getString(R.string.ble_wifi_disconnected))
                    viewModel.returnToList()
                    returnToBleScan(scope, navigator)
                }

                is BleWifiConfigAction.Failed -> {
                    ServiceLocator.dialogService.showMessage(
                        MessageDialogRequest(
                            title = resources.getString(R.string.global_tip),
                            message = action.message.asString(context),
                            confirmText = resources.getString(R.string.global_ok),
                        ),
                    )
                }

                is BleWifiConfigAction.PasswordRequired -> Unit
            }
        }
    }

    // Both dialogs are dismissed before leaving. The view model reset is left to the
    // DisposableEffect below.
    BackHandler {
        passwordDialogHandle.value?.dismiss()
        timeoutDialogHandle.value?.dismiss()
        returnToBleScan(scope, navigator)
    }

    // The list always ends with an extra entry that has signal 0 and isOther set, so a network
    // that is not in the scan can be typed in by hand.
    WifiConfigScreen(
        state = WifiConfigUiState(
            "",
            items = uiState.networks + WifiNetworkItem(
                ssid = resources.getString(R.string.dev_setting_wifi_other_option),
                signal = 0,
                isOther = true,
            ),
        ),
        deviceId = route.virtualDeviceId,
        showConnectedCard = false,
        onNavigateUp = { returnToBleScan(scope, navigator) },
        onRefreshClick = viewModel::refresh,
        onWifiClick = { item ->
            val candidate = uiState.networks.firstOrNull { it.ssid == item.ssid }
            when {
                // A tap that matches a scanned SSID opens the dialog with that name fixed. If a
                // scanned network has the same label as the extra entry, this branch wins.
                candidate != null -> showPasswordDialog(
                    context = context,
                    dialogFrameColor = dialogFrameColor,
                    resources = resources,
                    viewModel = viewModel,
                    dialogHandle = passwordDialogHandle,
                    ssid = candidate.ssid,
                )

                // An empty ssid makes the dialog show an editable name field with no saved
                // password.
                item.isOther -> showPasswordDialog(
                    context = context,
                    dialogFrameColor = dialogFrameColor,
                    resources = resources,
                    viewModel = viewModel,
                    dialogHandle = passwordDialogHandle,
                    ssid = "",
                )
            }
        },
        showRefreshAction = false,
        titleResId = R.string.ble_config_title,
    )

    // The controller is created once per entry token. The effect below only calls show with a new
    // message or dismiss.
    val waitingController = remember(route.entryToken) {
        createAppWaitDialog(
            message = resources.getString(R.string.ble_config_waiting_network),
            action = WaitDialogAction(
                label = resources.getString(R.string.ble_wifi_return_list),
                onClick = {
                    viewModel.returnToList()
                    returnToBleScan(scope, navigator)
                },
            ),
        )
    }
    // When the screen leaves, every dialog is closed and the view model is reset, so nothing
    // outlives the screen.
    DisposableEffect(viewModel) {
        onDispose {
            passwordDialogHandle.value?.dismiss()
            timeoutDialogHandle.value?.dismiss()
            waitingController.dismiss()
            viewModel.returnToList()
        }
    }
    // This re-runs when the sending flag, the countdown or the finished flag changes. For example,
    // isSending true, countdown 42 and not finished shows the countdown message with 42. A null
    // countdown is shown as 60.
    LaunchedEffect(uiState.isSending, uiState.countdown, uiState.countdownFinished) {
        if (uiState.isSending) {
            val message = if (uiState.countdownFinished) {
                resources.getString(R.string.ble_wifi_waiting_timeout)
            } else {
                resources.getString(R.string.ble_wifi_waiting_countdown, uiState.countdown ?: 60)
            }
            waitingController.show(message)
        } else {
            waitingController.dismiss()
        }
        // The timeout choice depends only on countdownFinished, not on isSending. When the flag
        // clears, for example after continueWaiting restarts the countdown, the else branch closes
        // the dialog and drops its handle.
        if (uiState.countdownFinished) {
            showTimeoutDecision(
                resources = resources,
                dialogHandle = timeoutDialogHandle,
                viewModel = viewModel,
                scope = scope,
                navigator = navigator,
            )
        } else {
            timeoutDialogHandle.value?.dismiss()
            timeoutDialogHandle.value = null
        }
    }
}

/**
 * The session release is launched and not awaited before navigating. This route is popped only if
 * it is on top, and BleConfigRoute is pushed only if the new top is not already one, so calls from
 * several exit paths do not stack duplicate scan screens.
 */
private fun returnToBleScan(scope: CoroutineScope, navigator: LookCamNavigator) {
    scope.launch { ServiceLocator.bleProvisioningSessionStore.release() }
    if (navigator.currentRoute is BleWifiConfigRoute) {
        navigator.goBack()
    }
    if (navigator.currentRoute !is BleConfigRoute) {
        navigator.navigate(BleConfigRoute())
    }
}

private fun showTimeoutDecision(
    resources: Resources,
    dialogHandle: MutableState<AppDialogHandle?>,
    viewModel: BleWifiConfigViewModel,
    scope: CoroutineScope,
    navigator: LookCamNavigator,
) {
    // The effect can re-run while countdownFinished stays true, so this guard stops a second
    // timeout dialog from stacking on the first.
    if (dialogHandle.value?.isShowing == true) return
    // The dialog cannot be cancelled, so the user has to pick a button. Both buttons clear the
    // handle first, so a later timeout can open a fresh dialog.
    dialogHandle.value = ServiceLocator.dialogService.showConfirm(
        ConfirmDialogRequest(
            title = resources.getString(R.string.global_tip),
            message = resources.getString(R.string.ble_wifi_waiting_timeout),
            cancelText = resources.getString(R.string.ble_wifi_continue_waiting),
            confirmText = resources.getString(R.string.ble_wifi_return_list),
            onCancel = {
                dialogHandle.value = null
                viewModel.continueWaiting()
            },
            onConfirm = {
                dialogHandle.value = null
                viewModel.returnToList()
                returnToBleScan(scope, navigator)
            },
            cancelable = false,
        ),
    )
}

/**
 * The dialog body is a ComposeView that is disposed when it leaves the window.
 */
private fun showPasswordDialog(
    context: Context,
    dialogFrameColor: Int,
    resources: Resources,
    viewModel: BleWifiConfigViewModel,
    dialogHandle: MutableState<AppDialogHandle?>,
    ssid: String,
) {
    // The click lambdas capture this variable before it is assigned. It is set from
    // showCustomContent before any button can be pressed.
    var handle: AppDialogHandle? = null
    val content = ComposeView(context).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        setContent {
            LookCamComposeTheme {
                val existingSsid = ssid.isBlank()
                // A blank ssid gives an editable name and no saved password. Otherwise the stored
                // password for that SSID is filled in.
                val savedPassword = if (existingSsid) "" else ServiceLocator.wifiConfigRepository.getSavedWifiPassword(ssid)
                WifiConfigDialogContent(
                    initialSsid = ssid,
                    allowEditSsid = existingSsid,
                    initialPassword = savedPassword,
                    onCancelClick = { handle?.dismiss() },
                    onConfirmClick = { nextSsid, nextPassword ->
                        val trimmedSsid = nextSsid.trim()
                        val passwordBytes = nextPassword.encodeToByteArray().size
                        when {
                            // The checks run in order: blank name, name longer than 32 bytes,
                            // password longer than 64 bytes, password shorter than 8 bytes. Any
                            // failure shows a toast and keeps the dialog open.
                            trimmedSsid.isBlank() -> ServiceLocator.toaster.show(
                                resources.getString(R.string.settings_wifi_name_required),
                            )

                            // Limits count UTF-8 bytes, not characters. An 11-character name
                            // written in a script that takes 3 bytes per character is 33 bytes and
                            // is rejected.
                            trimmedSsid.encodeToByteArray().size > 32 -> ServiceLocator.toaster.show(
                                resources.getString(R.string.ble_config_ssid_too_long),
                            )

                            passwordBytes > 64 -> ServiceLocator.toaster.show(
                                resources.getString(R.string.ble_wifi_password_too_long),
                            )

                            // The password is measured and sent untrimmed, while the SSID is
                            // trimmed. For example, "abc1234" is 7 bytes and gets the too-short
                            // toast.
                            passwordBytes < 8 -> ServiceLocator.toaster.show(
                                resources.getString(R.string.settings_wifi_pwd_short),
                            )

                            else -> {
                                // Dismissing fires onDismiss, which clears the route's handle
                                // before the view model starts sending.
                                handle?.dismiss()
                                viewModel.submit(trimmedSsid, nextPassword)
                            }
                        }
                    },
                    confirmTextResId = R.string.ble_config_start,
                )
            }
        }
    }
    // onDismiss clears the route's handle however the dialog closes, including a tap outside it,
    // since the dialog is cancelable.
    handle = ServiceLocator.dialogService.showCustomContent(
        CustomContentDialogRequest(
            cancelable = true,
            contentFactory = { content },
            widthPolicy = CustomContentDialogWidthPolicy.WrapContentCompact,
            maskColor = dialogFrameColor,
            onDismiss = { dialogHandle.value = null },
        ),
    )
    // Storing the handle lets the back handler and disposal close this dialog.
    dialogHandle.value = handle
}
