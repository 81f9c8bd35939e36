/*
 * Hosts the Wi-Fi configuration route. It resolves a WifiConfigViewModel from the route's view
 * model store, collects its page state and renders WifiConfigScreen, while a set of effects turns
 * state flags into dialogs and view model actions into navigation. Progress text drives one of two
 * wait dialogs, and the provisioning one offers a return-home action. A pending reconnect timeout
 * opens a decision dialog. Tapping a network goes through openWifiConfig and showWifiConfigDialog,
 * which show a Compose view inside an app dialog behind a SingleFlightAction guard. Dialog handles
 * sit in MutableState holders so that later effects and the dispose step can dismiss and clear
 * them.
 */
package com.pelvivio.look_cam.ui.device.add

import android.content.res.Resources
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.LookCamRoute
import com.pelvivio.look_cam.navigation.WifiConfigRoute
import com.pelvivio.look_cam.navigation.WifiConfigRouteSource
import com.pelvivio.look_cam.repository.device.WifiConfigConnectionMode
import com.pelvivio.look_cam.repository.device.WifiNetworkItem
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.CustomContentDialogRequest
import com.pelvivio.look_cam.ui.dialog.CustomContentDialogWidthPolicy
import com.pelvivio.look_cam.ui.dialog.WaitDialogAction
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog

/**
 * Every holder remembered with route.entryToken as its key is recreated when a new entry of the
 * route arrives, so dialog handles and the single-flight guard are never carried from one entry to
 * the next.
 */
@Composable
fun WifiConfigRouteEntry(
    route: WifiConfigRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit
) {
    val activity = rememberMainActivity()
    val context = LocalContext.current
    val resources = LocalResources.current
    val dialogMaskColor = colorResource(R.color.translucent_black).toArgb()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Only the exact string "device_ap" selects DeviceAp mode; any other value falls back to
    // Default.
    val connectionMode = if (route.connectionMode == "device_ap") {
        WifiConfigConnectionMode.DeviceAp
    } else {
        WifiConfigConnectionMode.Default
    }
    val viewModelFactory = WifiConfigViewModel.Factory(
        route.deviceId,
        ServiceLocator.deviceRepository,
        ServiceLocator.wifiConfigRepository,
        connectionMode
    )
    // The view model lives in the route's own store, keyed by the entry token when there is one.
    val viewModelStore = remember(activity, route.entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    // With a non-blank entry token the view model is stored under that token as its key, so two
    // entries sharing one store get separate instances. Without a token the default class key is
    // used, and entries share one instance.
    val viewModel: WifiConfigViewModel = remember(viewModelStore, route.entryToken, viewModelFactory) {
        val provider = ViewModelProvider.create(viewModelStore, viewModelFactory)
        val entryToken = route.entryToken
        if (!entryToken.isNullOrBlank()) {
            provider[entryToken, WifiConfigViewModel::class]
        } else {
            provider[WifiConfigViewModel::class]
        }
    }
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // A narrow snapshot holding only connectedSsid and items; it is rebuilt only when one of those
    // two values changes.
    val pageState = remember(uiState.value.connectedSsid, uiState.value.items) {
        WifiConfigUiState(
            connectedSsid = uiState.value.connectedSsid,
            items = uiState.value.items
        )
    }
    // isOnboarding is true exactly when the route came from WifiConfigRouteSource.DeviceSettings,
    // and it is passed straight to WifiConfigScreen.
    val isOnboarding = route.source == WifiConfigRouteSource.DeviceSettings
    // A running reconnect countdown wins over any other progress text. With 12 seconds left, the
    // formatted countdown string is used even if progressMessage is set. Only a null countdown
    // lets the page's progressMessage be resolved against the context.
    val progressMessage = uiState.value.reconnectSecondsRemaining?.let {
        resources.getString(R.string.dev_setting_wifi_waiting_countdown, it)
    } ?: uiState.value.progressMessage?.asString(context)
    // Lets only one config dialog open at a time, however fast the taps come. It is released by
    // the dialog's onDismiss and again when this entry is disposed.
    val singleFlightAction = remember(route.entryToken) { SingleFlightAction() }
    // The handles of the config, timeout-decision and stop-waiting dialogs live in MutableState
    // holders, so the effects below and onDispose can dismiss whichever one is open and reset it
    // to null.
    val configDialogHandle = remember(route.entryToken) { mutableStateOf<AppDialogHandle?>(null) }
    val timeoutDialogHandle = remember(route.entryToken) { mutableStateOf<AppDialogHandle?>(null) }
    val provisioningExitDialogHandle = remember(route.entryToken) { mutableStateOf<AppDialogHandle?>(null) }
    val waitDialogTitle = resources.getString(R.string.wait)
    // The plain wait dialog, used for progress outside provisioning; it has no dismiss action.
    val connectWaitDialogController = remember(context, waitDialogTitle) {
        createAppWaitDialog(waitDialogTitle)
    }
    // The wait dialog used during provisioning. Its action opens the stop-waiting confirm instead
    // of leaving at once, so returning home always needs a second choice.
    val provisioningWaitDialogController = remember(context, resources, route.entryToken) {
        createAppWaitDialog(
            message = waitDialogTitle,
            action = WaitDialogAction(
                label = resources.getString(R.string.dev_setting_wifi_return_home),
                onClick = {
                    showProvisioningExitDialog(
                        resources = resources,
                        dialogHandle = provisioningExitDialogHandle,
                        viewModel = viewModel
                    )
                }
            )
        )
    }
    // One lambda serves both the system BackHandler and the screen's own back control, so both
    // follow the rules in handleBack.
    val onBack = {
        handleBack(
            activity = activity,
            uiState = uiState,
            resources = resources,
            provisioningExitDialogHandle = provisioningExitDialogHandle,
            viewModel = viewModel,
            route = route,
            onNavigateUp = onNavigateUp,
            navigationState = navigationState
        )
    }

    // Because the handler is always enabled, system back never skips handleBack while this entry
    // is composed.
    BackHandler(enabled = true, onBack = onBack)
    CollectUiEventsWithLifecycle(viewModel.uiEvent, onUiEvent)
    // onEnter runs once per entry token, not on every recomposition.
    LaunchedEffect(route.entryToken) {
        viewModel.onEnter()
    }
    // Keeps at most one wait dialog visible. A null or blank message closes both. Otherwise the
    // provisioning flag picks which dialog shows the text, and the other dialog is dismissed
    // first.
    LaunchedEffect(
        connectWaitDialogController,
        provisioningWaitDialogController,
        progressMessage,
        uiState.value.isWifiProvisioning
    ) {
        if (progressMessage.isNullOrBlank()) {
            connectWaitDialogController.dismiss()
            provisioningWaitDialogController.dismiss()
        } else if (uiState.value.isWifiProvisioning) {
            connectWaitDialogController.dismiss()
            provisioningWaitDialogController.show(progressMessage)
        } else {
            provisioningWaitDialogController.dismiss()
            connectWaitDialogController.show(progressMessage)
        }
    }
    // When a timeout decision becomes pending, both wait dialogs and the stop-waiting confirm are
    // closed before the decision dialog opens, so only the decision dialog remains. When the flag
    // clears, the decision dialog is dismissed and its handle is dropped.
    LaunchedEffect(uiState.value.isReconnectTimeoutDecisionPending) {
        if (uiState.value.isReconnectTimeoutDecisionPending) {
            connectWaitDialogController.dismiss()
            provisioningWaitDialogController.dismiss()
            provisioningExitDialogHandle.value?.dismiss()
            provisioningExitDialogHandle.value = null
            showReconnectTimeoutDecisionDialog(
                resources = resources,
                viewModel = viewModel,
                dialogHandle = timeoutDialogHandle
            )
        } else {
            timeoutDialogHandle.value?.dismiss()
            timeoutDialogHandle.value = null
        }
    }
    // Once provisioning ends, a stop-waiting confirm that is still open is closed, because its
    // choices only concern provisioning.
    LaunchedEffect(uiState.value.isWifiProvisioning) {
        if (!uiState.value.isWifiProvisioning) {
            provisioningExitDialogHandle.value?.dismiss()
            provisioningExitDialogHandle.value = null
        }
    }
    // Actions are collected only while the lifecycle is at least STARTED. Collection is cancelled
    // below STARTED and starts again on return.
    LaunchedEffect(lifecycleOwner, viewModel.actions) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.actions.collect { action ->
                when (action) {
                    WifiConfigRouteAction.Back -> onNavigateUp()
                    // Finish signals a device status refresh before navigating up, so the change
                    // is posted while this entry still holds the route's tab and device id.
                    WifiConfigRouteAction.Finish -> {
                        notifyDeviceStatusRefresh(
                            navigationState = navigationState,
                            route = route
                        )
                        onNavigateUp()
                    }
                    is WifiConfigRouteAction.OpenDeviceShare -> navigator.navigate(
                        LookCamRoute.DeviceShare(
                            deviceId = action.deviceId,
                            entryTopLevelTab = route.topLevelTab,
                            registrationEntryPoint = route.registrationEntryPoint
                        )
                    )
                }
            }
        }
    }
    // On leaving composition, every dialog this entry may have opened is dismissed and its handle
    // cleared, and the single-flight guard is released.
    DisposableEffect(connectWaitDialogController, provisioningWaitDialogController, singleFlightAction) {
        onDispose {
            connectWaitDialogController.dismiss()
            provisioningWaitDialogController.dismiss()
            configDialogHandle.value?.dismiss()
            configDialogHandle.value = null
            timeoutDialogHandle.value?.dismiss()
            timeoutDialogHandle.value = null
            provisioningExitDialogHandle.value?.dismiss()
            provisioningExitDialogHandle.value = null
            singleFlightAction.release()
        }
    }

    // The arguments are, in order: page state, device id, onboarding flag, back, refresh and item
    // click. The click handler passes the live uiState rather than a value, so openWifiConfig
    // reads connectedSsid at the moment of the tap.
    WifiConfigScreen(
        pageState,
        route.deviceId,
        isOnboarding,
        onBack,
        { viewModel.refreshWifiList() },
        { item ->
            openWifiConfig(
                resources = resources,
                uiState = uiState,
                singleFlightAction = singleFlightAction,
                context = context,
                dialogMaskColor = dialogMaskColor,
                viewModel = viewModel,
                dialogHandle = configDialogHandle,
                item = item
            )
        }
    )
}

/**
 * The order of checks matters. A pending timeout decision swallows back. Provisioning asks for
 * confirmation. Otherwise an open app dialog gets the chance to consume back, and only after that
 * does the route exit.
 */
private fun handleBack(
    activity: MainActivity,
    uiState: androidx.compose.runtime.State<WifiConfigPageState>,
    resources: Resources,
    provisioningExitDialogHandle: MutableState<AppDialogHandle?>,
    viewModel: WifiConfigViewModel,
    route: WifiConfigRoute,
    onNavigateUp: () -> Unit,
    navigationState: LookCamNavigationState
) {
    // Back is ignored while the reconnect timeout decision is pending.
    if (uiState.value.isReconnectTimeoutDecisionPending) {
        return
    }
    // Back during provisioning never leaves directly; it goes through the same stop-waiting
    // confirm as the wait dialog's action.
    if (uiState.value.isWifiProvisioning) {
        showProvisioningExitDialog(
            resources = resources,
            dialogHandle = provisioningExitDialogHandle,
            viewModel = viewModel
        )
    } else if (!consumeDialogBackIfNeeded(activity)) {
        // Reached only when consumeDialogBackIfNeeded returns false; a true result means back was
        // spent on a dialog and the route stays.
        exitForUserNavigateUp(
            route = route,
            pageState = uiState,
            onNavigateUp = onNavigateUp,
            navigationState = navigationState
        )
    }
}

/**
 * A user exit asks for a status refresh only when the page wants one and the route opted in
 * through refreshStatusOnFailedExit. If either is false, the route just navigates up.
 */
private fun exitForUserNavigateUp(
    route: WifiConfigRoute,
    pageState: androidx.compose.runtime.State<WifiConfigPageState>,
    onNavigateUp: () -> Unit,
    navigationState: LookCamNavigationState
) {
    if (pageState.value.shouldRefreshStatusOnExit && route.refreshStatusOnFailedExit) {
        notifyDeviceStatusRefresh(
            navigationState = navigationState,
            route = route
        )
    }
    onNavigateUp()
}

private fun notifyDeviceStatusRefresh(
    navigationState: LookCamNavigationState,
    route: WifiConfigRoute
) {
    // The change is posted to the navigation graph of the route's top-level tab, keyed by device
    // id.
    DeviceListResult.notifyChanged(navigationState.graphHandle(route.topLevelTab), route.deviceId)
}

private fun showReconnectTimeoutDecisionDialog(
    resources: Resources,
    viewModel: WifiConfigViewModel,
    dialogHandle: MutableState<AppDialogHandle?>
) {
    // Any earlier decision dialog is dismissed before a new handle is stored, so repeated triggers
    // never stack two dialogs.
    dialogHandle.value?.dismiss()
    // The first button keeps waiting through continueWaitingForReconnect; the second goes home
    // through returnToDeviceHomeAfterReconnectTimeout.
    dialogHandle.value = ServiceLocator.dialogService.showConfirm(
        ConfirmDialogRequest(
            resources.getString(R.string.dev_setting_wifi_reconnect_timeout_title),
            resources.getString(
                R.string.dev_setting_wifi_reconnect_timeout_message,
                60
            ),
            resources.getString(R.string.dev_setting_wifi_continue_waiting),
            resources.getString(R.string.dev_setting_wifi_return_home),
            { viewModel.continueWaitingForReconnect() },
            { viewModel.returnToDeviceHomeAfterReconnectTimeout() },
            false
        )
    )
}

private fun showProvisioningExitDialog(
    resources: Resources,
    dialogHandle: MutableState<AppDialogHandle?>,
    viewModel: WifiConfigViewModel
) {
    // Does nothing while a confirm is already showing, so a second back press or wait-dialog tap
    // opens no duplicate.
    if (dialogHandle.value?.isShowing == true) {
        return
    }
    dialogHandle.value = ServiceLocator.dialogService.showConfirm(
        ConfirmDialogRequest(
            resources.getString(R.string.dev_setting_wifi_stop_waiting_title),
            resources.getString(R.string.dev_setting_wifi_stop_waiting_message),
            resources.getString(R.string.dev_setting_wifi_continue_waiting),
            resources.getString(R.string.dev_setting_wifi_return_home),
            {
                // Continuing only forgets the handle; provisioning and its wait dialog are left
                // untouched.
                dialogHandle.value = null
            },
            {
                // The handle is cleared before the view model is asked to return home.
                dialogHandle.value = null
                viewModel.returnToDeviceHomeDuringReconnect()
            },
            false
        )
    )
}

/**
 * Tapping the already connected network only shows a toast. SSIDs are compared after trimming, so
 * " Home " matches "Home". A blank SSID or the Other entry always reaches a dialog.
 */
private fun openWifiConfig(
    resources: Resources,
    uiState: androidx.compose.runtime.State<WifiConfigPageState>,
    singleFlightAction: SingleFlightAction,
    context: android.content.Context,
    dialogMaskColor: Int,
    viewModel: WifiConfigViewModel,
    dialogHandle: MutableState<AppDialogHandle?>,
    item: WifiNetworkItem
) = if (!item.isOther &&
    !item.ssid.isBlank() &&
    item.ssid.trim() == uiState.value.connectedSsid.trim()
) {
    ServiceLocator.toaster.show(resources.getString(R.string.dev_setting_wifi_current_badge))
} else {
    // The Other entry opens an empty, editable SSID field. A listed network opens with its SSID
    // fixed.
    if (item.isOther) {
        showWifiConfigDialog(
            singleFlightAction = singleFlightAction,
            context = context,
            dialogMaskColor = dialogMaskColor,
            resources = resources,
            viewModel = viewModel,
            dialogHandle = dialogHandle,
            ssid = "",
            allowEditSsid = true
        )
    } else {
        showWifiConfigDialog(
            singleFlightAction = singleFlightAction,
            context = context,
            dialogMaskColor = dialogMaskColor,
            resources = resources,
            viewModel = viewModel,
            dialogHandle = dialogHandle,
            ssid = item.ssid,
            allowEditSsid = false
        )
    }
}

/**
 * Steps in order: acquire the guard, prefill the password, build the content view, show it, store
 * the handle. If the guard is already held, the call returns without showing anything, and the
 * guard is only freed by onDismiss or the screen's dispose.
 */
private fun showWifiConfigDialog(
    singleFlightAction: SingleFlightAction,
    context: android.content.Context,
    dialogMaskColor: Int,
    resources: Resources,
    viewModel: WifiConfigViewModel,
    dialogHandle: MutableState<AppDialogHandle?>,
    ssid: String,
    allowEditSsid: Boolean
) {
    if (!singleFlightAction.tryAcquire()) {
        return
    }
    // Only a fixed SSID looks up a saved password; the editable dialog starts with an empty
    // password.
    val initialPassword = if (allowEditSsid) {
        ""
    } else {
        ServiceLocator.wifiConfigRepository.getSavedWifiPassword(ssid)
    }
    // handleRef is set only after showCustomContent returns. The cancel and confirm lambdas read
    // it when clicked, so they act on the shown dialog.
    var handleRef: AppDialogHandle? = null
    val dialogView = createDialogComposeView(context) {
        WifiConfigDialogContent(
            initialSsid = ssid,
            allowEditSsid = allowEditSsid,
            initialPassword = initialPassword,
            onCancelClick = { handleRef?.dismiss() },
            onConfirmClick = { ssidInput, pwdInput ->
                val finalSsid = if (allowEditSsid) ssidInput.trim() else ssid
                when {
                    // The SSID is checked first, then the password length. A failed check only
                    // shows a toast and leaves the dialog open with its input.
                    finalSsid.isBlank() -> {
                        ServiceLocator.toaster.show(
                            resources.getString(R.string.settings_wifi_name_required)
                        )
                    }

                    // The password is not trimmed, so spaces count. A 7-character password is
                    // rejected and an 8-character one passes.
                    pwdInput.length < 8 -> {
                        ServiceLocator.toaster.show(
                            resources.getString(R.string.settings_wifi_pwd_short)
                        )
                    }

                    else -> {
                        // The request is sent before the dialog is dismissed; the dismiss then
                        // runs onDismiss, which clears the handle and releases the guard.
                        viewModel.configureWifi(finalSsid, pwdInput)
                        handleRef?.dismiss()
                    }
                }
            }
        )
    }
    // onDismiss resets the handle holder and frees the guard, so the next network tap can open a
    // dialog. contentFactory returns the one prebuilt view.
    handleRef = ServiceLocator.dialogService.showCustomContent(
        CustomContentDialogRequest(
            cancelable = true,
            widthPolicy = CustomContentDialogWidthPolicy.WrapContentCompact,
            maskColor = dialogMaskColor,
            onDismiss = {
                dialogHandle.value = null
                singleFlightAction.release()
            },
            contentFactory = { dialogView }
        )
    )
    // Stored so that the screen's effects and dispose step can close this dialog.
    dialogHandle.value = handleRef
}

/**
 * The view lives outside the screen's composition, so it gets its own theme wrapper. Its
 * composition is disposed when it detaches from the window.
 */
private fun createDialogComposeView(
    context: android.content.Context,
    content: @Composable () -> Unit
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

/**
 * Holds its own SSID, password and visibility state. Cancel and Confirm only report back, and the
 * caller's onConfirmClick does all validation.
 */
@Composable
fun WifiConfigDialogContent(
    initialSsid: String,
    allowEditSsid: Boolean,
    initialPassword: String,
    onCancelClick: () -> Unit,
    onConfirmClick: (String, String) -> Unit,
    modifier: Modifier = Modifier,
    @StringRes confirmTextResId: Int = R.string.global_connect
) {
    // The keys reset the fields when the dialog is built for another SSID or mode; the password
    // also resets when the prefilled password changes.
    var ssidInput by rememberSaveable(initialSsid, allowEditSsid) { mutableStateOf(initialSsid) }
    var passwordInput by rememberSaveable(initialSsid, initialPassword, allowEditSsid) {
        mutableStateOf(initialPassword)
    }
    var passwordVisible by rememberSaveable(initialSsid, allowEditSsid) { mutableStateOf(false) }
    val title = if (allowEditSsid) {
        stringResource(R.string.dev_setting_wifi_other_option)
    } else {
        initialSsid
    }
    // A fixed SSID uses its own name as the title plus a password prompt line. The Other dialog
    // uses a resource title and shows an SSID field instead.
    val promptText = if (allowEditSsid) null else stringResource(R.string.dev_setting_wifi_pwd)
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = LookCamComposeColors.surface,
        shadowElevation = 0.dp
    ) {
        Column(modifier = Modifier.padding(top = 22.dp)) {
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                color = LookCamComposeColors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
            if (promptText != null) {
                Text(
                    text = promptText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 14.dp, end = 20.dp),
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 14.sp
                )
            }
            if (allowEditSsid) {
                WifiConfigDialogTextField(
                    value = ssidInput,
                    placeholder = stringResource(R.string.dev_setting_wifi_name),
                    onValueChange = { ssidInput = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 16.dp, end = 20.dp),
                    imeAction = ImeAction.Next
                )
            }
            // The top gap shrinks to 12dp when an SSID field sits above. Pressing Done on the
            // keyboard submits exactly as Confirm does.
            WifiConfigDialogTextField(
                value = passwordInput,
                placeholder = stringResource(R.string.dev_setting_wifi_pwd),
                onValueChange = { passwordInput = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 20.dp,
                        top = if (allowEditSsid) 12.dp else 16.dp,
                        end = 20.dp,
                        bottom = 18.dp
                    ),
                isPassword = true,
                passwordVisible = passwordVisible,
                onToggleVisibility = { passwordVisible = !passwordVisible },
                imeAction = ImeAction.Done,
                onDone = { onConfirmClick(ssidInput, passwordInput) }
            )
            HorizontalDivider(thickness = 1.dp, color = LookCamComposeColors.divider)
            Row(modifier = Modifier.fillMaxWidth()) {
                TextButton(
                    onClick = onCancelClick,
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp)
                ) { Text(stringResource(R.string.global_cancel)) }
                // A box with only a height and a border draws the line between the two buttons.
                Box(
                    modifier = Modifier
                        .height(56.dp)
                        .border(1.dp, LookCamComposeColors.divider.copy(alpha = 0.8f))
                )
                TextButton(
                    onClick = { onConfirmClick(ssidInput, passwordInput) },
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp)
                ) {
                    Text(
                        text = stringResource(confirmTextResId),
                        color = LookCamComposeColors.themeBlue,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * A single-line field built on a platform EditText inside a bordered row, with an optional
 * visibility toggle. The EditText is created once in factory, and update syncs its text, hint and
 * masking on each recomposition.
 */
@Composable
fun WifiConfigDialogTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onToggleVisibility: (() -> Unit)? = null,
    imeAction: ImeAction = ImeAction.Done,
    onDone: (() -> Unit)? = null
) {
    val textStyle = TextStyle(
        color = LookCamComposeColors.textPrimary,
        fontSize = 16.sp,
        textAlign = TextAlign.Start
    )
    // Read here: the EditText below is built outside composition, where theme colours can't be read.
    val hintColor = LookCamComposeColors.textSecondary.copy(alpha = 0.8f).toArgb()
    Row(
        modifier = modifier
            .height(52.dp)
            .border(
                width = 1.dp,
                color = LookCamComposeColors.divider,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Listeners are attached once in factory and keep onValueChange and onDone from the first
        // composition.
        AndroidView(
            modifier = Modifier
                .weight(1f)
                .height(24.dp)
                .align(Alignment.CenterVertically),
            factory = { context ->
                EditText(context).apply {
                    this.setSingleLine(true)
                    this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    this.setTextColor(textStyle.color.toArgb())
                    this.setHintTextColor(hintColor)
                    this.hint = placeholder
                    this.background = null
                    this.setPadding(0, 0, 0, 0)
                    // Next is used only when asked for; every other ImeAction becomes Done.
                    this.imeOptions =
                        if (imeAction == ImeAction.Next) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
                    // The password variation tells the keyboard this is a password field. The
                    // visible masking comes from transformationMethod, which update keeps in step
                    // with passwordVisible.
                    this.inputType =
                        if (isPassword) {
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        } else {
                            InputType.TYPE_CLASS_TEXT
                        }
                    this.transformationMethod =
                        if (isPassword && !passwordVisible) {
                            PasswordTransformationMethod.getInstance()
                        } else {
                            HideReturnsTransformationMethod.getInstance()
                        }
                    // Every edit reports the whole text, with a null Editable turned into "".
                    this.doAfterTextChanged { text ->
                        onValueChange(text?.toString().orEmpty())
                    }
                    // An editor action equal to the field's own imeOptions calls onDone and is
                    // consumed when onDone is given; any other action falls through to default
                    // handling.
                    this.setOnEditorActionListener { _, actionId, _ ->
                        if (actionId == this.imeOptions && onDone != null) {
                            onDone?.invoke()
                            true
                        } else {
                            false
                        }
                    }
                }
            },
            update = { editText ->
                if (editText.text.toString() != value) {
                    editText.setText(value)
                    editText.setSelection(editText.length())
                }
                editText.hint = placeholder
                editText.transformationMethod =
                    if (isPassword && !passwordVisible) {
                        PasswordTransformationMethod.getInstance()
                    } else {
                        HideReturnsTransformationMethod.getInstance()
                    }
            }
        )
        // The toggle appears only for password fields given a callback. Its icon and label
        // describe the next action: while the password is visible it shows the off icon and the
        // hide text.
        if (isPassword && onToggleVisibility != null) {
            IconButton(
                onClick = onToggleVisibility,
                modifier = Modifier
                    .size(36.dp)
                    .padding(vertical = 8.dp)
            ) {
                Icon(
                    painter = painterResource(
                        if (passwordVisible) R.drawable.ic_visibility_off else R.drawable.ic_visibility
                    ),
                    contentDescription = stringResource(
                        if (passwordVisible) R.string.password_toggle_hide else R.string.password_toggle_show
                    ),
                    tint = LookCamComposeColors.textSecondary
                )
            }
        }
    }
}
