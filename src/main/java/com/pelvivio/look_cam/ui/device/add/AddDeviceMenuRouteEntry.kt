/*
 * Connects the add-device menu route to its view model. The composable builds that view model
 * inside a store owned by this route, collects its UI state and passes screen callbacks to the
 * private helpers below. While a guide mode is set, the current Wi-Fi snapshot is pushed to the
 * view model in three cases: when guide mode starts, on every resume, and on return from the
 * system Wi-Fi settings. A wait dialog follows the AP-connecting flag, and one-shot actions from
 * the view model are collected into the navigator. A back press is resolved in a fixed order: an
 * open dialog first, then guide mode, then navigating up.
 */
package com.pelvivio.look_cam.ui.device.add

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.common.network.ApNetworkDetector
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceRoute
import com.pelvivio.look_cam.navigation.AddDeviceMenuRoute
import com.pelvivio.look_cam.navigation.BleConfigRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog
import kotlinx.coroutines.CoroutineScope

@Composable
fun AddDeviceMenuRouteEntry(
    route: AddDeviceMenuRoute,
    onNavigateUp: () -> Unit,
    navigator: LookCamNavigator
) {
    val activity = rememberMainActivity()
    val context = LocalContext.current
    val resources = LocalResources.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val entryToken = route.entryToken
    val viewModelFactory = AddDeviceMenuViewModel.Factory(
        deviceRepository = ServiceLocator.deviceRepository,
        apDeviceProvisioningRepository = ServiceLocator.apDeviceProvisioningRepository,
        reviewPromptTracker = ServiceLocator.reviewPromptTracker,
        log = ServiceLocator.logger
    )
    // The store is looked up again only when the activity or the entry token changes, so
    // recompositions reuse the same store.
    val viewModelOwner: ViewModelStore = remember(activity, entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    // A non-blank entry token keys the view model so each route entry gets its own instance
    val viewModel = remember(
        viewModelOwner,
        entryToken,
        viewModelFactory
    ) {
        ViewModelProvider.create(viewModelOwner, viewModelFactory).run {
            if (entryToken.isNullOrBlank()) {
                this[AddDeviceMenuViewModel::class]
            } else {
                this[entryToken, AddDeviceMenuViewModel::class]
            }
        }
    }
    // The State object is kept as well as the delegated value so that helpers invoked later read
    // the current state, not a value captured at composition.
    val stateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val state by stateHolder
    val waitDialog = remember(resources) {
        createAppWaitDialog(
            message = resources.getString(R.string.wait)
        )
    }
    // A new SingleFlightAction is created for each entry token and is closed together with the
    // wait dialog when this composable leaves.
    val routeAction = remember(entryToken) { SingleFlightAction() }
    val wifiSettingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The activity result is ignored: whatever the user did in Wi-Fi settings, the network is
        // read again on return.
        refreshGuideNetwork(viewModel, context)
    }

    BackHandler(
        onBack = {
            handleBack(activity, viewModel, onNavigateUp, stateHolder)
        }
    )
    // Dismissing here keeps the wait dialog from staying on screen after the route is gone.
    DisposableEffect(waitDialog, routeAction) {
        onDispose {
            waitDialog.dismiss()
            routeAction.cancel()
        }
    }
    // The check inside the observer reads state through its delegate when the event fires, so a
    // resume while the plain menu is shown does nothing.
    DisposableEffect(lifecycleOwner, state.guideMode) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && state.guideMode != null) {
                refreshGuideNetwork(viewModel, context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // This runs each time guideMode changes, so entering a guide refreshes the network at once. A
    // change back to null skips the refresh.
    LaunchedEffect(state.guideMode) {
        if (state.guideMode != null) refreshGuideNetwork(viewModel, context)
    }
    // The effect restarts whenever the flag flips. True shows the dialog and false dismisses it,
    // so the dialog always matches the flag.
    LaunchedEffect(waitDialog, state.isConnectingApDevice) {
        if (state.isConnectingApDevice) {
            waitDialog.show(resources.getString(R.string.wait))
        } else {
            waitDialog.dismiss()
        }
    }
    // Actions are collected for as long as the view model and navigator stay the same. The route
    // and application context are passed so the collector can act on them.
    LaunchedEffect(viewModel, navigator) {
        viewModel.actions.collect(AddDeviceMenuActionCollector(
            navigator = navigator,
            routeOwner = route,
            applicationContext = context
        ))
    }

    AddDeviceMenuScreen(
        state = state,
        onNavigateUp = { handleBack(activity, viewModel, onNavigateUp, stateHolder) },
        onWifiClick = { openGuide(viewModel, activity, resources, context, AddDeviceLanMode.Wifi) },
        onOnlineClick = { openManual(navigator, AddDeviceEntryMode.Online) },
        onFourGClick = { openManual(navigator, AddDeviceEntryMode.FourG) },
        onApClick = { openGuide(viewModel, activity, resources, context, AddDeviceLanMode.Ap) },
        onBleClick = { navigator.navigate(BleConfigRoute()) },
        onOpenWifiSettingsClick = { openWifiSettingsForGuide(wifiSettingsLauncher, stateHolder) },
        onGuideContinueClick = { handleGuideContinue(coroutineScope, routeAction, viewModel, context) }
    )
}

private fun refreshGuideNetwork(
    model: AddDeviceMenuViewModel,
    context: Context
) {
    // The snapshot is taken at call time, so each refresh reflects the Wi-Fi state at that moment.
    model.refreshGuideNetwork(ApNetworkDetector.currentWifiSnapshot(context))
}

private fun openManual(
    navigator: LookCamNavigator,
    mode: AddDeviceEntryMode
) {
    // The entry mode reaches the destination only as its navValue.
    navigator.navigate(AddDeviceRoute(mode.navValue))
}

private fun openWifiSettingsForGuide(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    state: State<AddDeviceMenuUiState>
) {
    // Outside guide mode the button does nothing, so settings are never opened from the plain
    // menu.
    if (state.value.guideMode == null) return
    launcher.launch(Intent(Settings.ACTION_WIFI_SETTINGS))
}

private fun openGuide(
    model: AddDeviceMenuViewModel,
    activity: MainActivity,
    resources: Resources,
    context: Context,
    mode: AddDeviceLanMode
) {
    // The guide is shown before the permission request, so the screen switches without waiting for
    // the dialog. The network is refreshed on any result, and only a denial also shows a toast.
    model.showGuide(mode)
    ServiceLocator.permissionRequester.request(
        activity = activity,
        permissions = listOf(
            AppPermission.AccessFineLocation,
            AppPermission.AccessCoarseLocation
        ),
        onResult = { result ->
            refreshGuideNetwork(model, context)
            if (result is PermissionResult.Denied) {
                ServiceLocator.toaster.show(
                    resources.getString(R.string.add_menu_ap_location_permission_required)
                )
            }
        }
    )
}

private fun handleGuideContinue(
    coroutineScope: CoroutineScope,
    action: SingleFlightAction,
    model: AddDeviceMenuViewModel,
    context: Context
) {
    // The snapshot is read inside the launched block, so it reflects the network when the work
    // runs, not when the button was tapped.
    coroutineScope.launchSingleFlight(action) {
        model.continueGuide(ApNetworkDetector.currentWifiSnapshot(context))
    }
}

private fun handleBack(
    activity: MainActivity,
    model: AddDeviceMenuViewModel,
    onNavigateUp: () -> Unit,
    state: State<AddDeviceMenuUiState>
) {
    // Order matters here. If a dialog consumes the press, nothing else happens. In guide mode, an
    // AP connection in progress is cancelled and the menu returns instead of leaving the route.
    // Only the plain menu calls onNavigateUp.
    when {
        activity.consumeDialogBackIfNeeded() -> Unit
        state.value.guideMode != null -> {
            model.cancelApConnection()
            model.showMenu()
        }
        else -> onNavigateUp()
    }
}
