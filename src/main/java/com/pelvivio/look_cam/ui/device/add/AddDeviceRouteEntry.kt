/*
 * Connects the add-device screen to navigation and scanning. It gets an AddDeviceViewModel from a
 * view model store tied to this route and gives it the route's entry mode and any scan results
 * from CaptureActivity. It then draws AddDeviceScreen with callbacks into that view model. Changes
 * in uiState drive two effects: one shows the wait dialog while submitting, the other reports the
 * added device to the device list and navigates up once finish is set. The camera permission must
 * be granted before CaptureActivity is launched.
 */
package com.pelvivio.look_cam.ui.device.add

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceLanRoute
import com.pelvivio.look_cam.navigation.AddDeviceRoute
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog

@Suppress("FunctionName")
@Composable
fun AddDeviceRouteEntry(
    route: AddDeviceRoute,
    navigator: LookCamNavigator,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val waitText = resources.getString(R.string.wait)
    // A new controller is built only when the context or wait text changes; the DisposableEffect
    // keyed on it dismisses the previous one.
    val dialogController = remember(context, waitText) { createAppWaitDialog(waitText) }

    val entryToken = route.entryToken
    val factory = AddDeviceViewModel.Factory(
        repository = ServiceLocator.deviceRepository,
        imeiLookupRepository = ServiceLocator.imeiDeviceLookupRepository,
        reviewPromptTracker = ServiceLocator.reviewPromptTracker,
    )
    // Route-scoped view model, keyed by the entry token when one is present
    val routeActivity = rememberMainActivity()
    // The store is looked up from the navigator's state for this route and is fetched again only
    // when the activity or entry token changes.
    val routeStore = remember(routeActivity, route.entryToken) {
        routeActivity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    val viewModel: AddDeviceViewModel = remember(routeStore, entryToken, factory) {
        val provider = ViewModelProvider.create(routeStore, factory)
        // A non-blank token is used as the provider key, so two entries sharing one store get
        // separate view models. A null or blank token falls back to the default class key. The
        // store keeps the instance, so a rebuilt provider returns the same view model for the same
        // key.
        if (!entryToken.isNullOrBlank()) {
            provider[entryToken, AddDeviceViewModel::class]
        } else {
            provider[AddDeviceViewModel::class]
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The guard is saveable so a restored screen does not report finish a second time.
    // wasSubmitting is only remembered, and onDispose resets it.
    var handledFinish by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    var wasSubmitting by remember(route.entryToken) { mutableStateOf(false) }

    val scanLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // A cancelled result, or one whose "result" extra is missing or blank, is ignored.
        val scanned = result.data?.getStringExtra("result").orEmpty().trim()
        if (scanned.isBlank()) return@rememberLauncherForActivityResult
        val scannedImei = result.data?.getStringExtra("lookup_imei").orEmpty().trim()
        val scannedIccid = result.data?.getStringExtra("lookup_iccid").orEmpty().trim()
        // The scanned identity is cached only when the IMEI or the ICCID is present, and always
        // before onScanResult runs.
        if (scannedImei.isNotBlank() || scannedIccid.isNotBlank()) {
            viewModel.cacheScannedNetworkIdentity(
                scannedValue = scanned,
                imei = scannedImei,
                iccid = scannedIccid,
            )
        }
        viewModel.onScanResult(scanned)
    }

    BackHandler {
        // An open dialog takes the back press first, so back closes the dialog without leaving the
        // screen.
        if (activity.consumeDialogBackIfNeeded()) return@BackHandler
        onNavigateUp()
    }

    // The entry mode is applied again whenever the route's entry mode changes.
    LaunchedEffect(route.entryMode) {
        viewModel.setEntryMode(AddDeviceEntryMode.fromNavValue(route.entryMode))
    }
    // Example: finish becomes true while handledFinish is false. The flag is set, the device id is
    // posted to the graph of route.topLevelTab, and the screen navigates up. Any later run sees
    // the flag set and does nothing.
    LaunchedEffect(uiState.finish, uiState.deviceId, handledFinish) {
        if (uiState.finish && !handledFinish) {
            handledFinish = true
            DeviceListResult.notifyChanged(
                handle = navigator.graphHandle(route.topLevelTab),
                deviceId = uiState.deviceId,
            )
            onNavigateUp()
        }
    }
    // The dialog reacts only to transitions. It is shown when submitting goes from false to true
    // and dismissed when it goes from true to false, so repeated runs with the same value do
    // nothing.
    LaunchedEffect(uiState.isSubmitting, waitText) {
        when {
            uiState.isSubmitting && !wasSubmitting -> {
                wasSubmitting = true
                dialogController.show(waitText)
            }
            !uiState.isSubmitting && wasSubmitting -> {
                wasSubmitting = false
                dialogController.dismiss()
            }
        }
    }
    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)
    // Leaving the composition always dismisses the dialog and clears the flag, so the wait dialog
    // does not stay on screen.
    DisposableEffect(dialogController) {
        onDispose {
            dialogController.dismiss()
            wasSubmitting = false
        }
    }

    AddDeviceScreen(
        state = uiState,
        onNavigateUp = onNavigateUp,
        onAliasChanged = viewModel::onAliasChanged,
        onDeviceIdChanged = viewModel::onDeviceIdChanged,
        onPasswordChanged = viewModel::onPasswordChanged,
        onLanClick = {
            navigator.navigate(
                AddDeviceLanRoute(
                    modeValue = AddDeviceLanMode.Wifi.navValue,
                    actionValue = AddDeviceLanSelectionAction.AddOnly.navValue,
                ),
            )
        },
        onScanClick = {
            ServiceLocator.permissionRequester.request(activity, listOf(AppPermission.Camera)) { result ->
                when (result) {
                    PermissionResult.Granted -> {
                        // The flag tells the capture screen whether the current entry mode is
                        // FourG, read when the permission is granted.
                        val intent = Intent(context, CaptureActivity::class.java).apply {
                            putExtra(
                                "capture.isFourGMode",
                                uiState.entryMode == AddDeviceEntryMode.FourG,
                            )
                        }
                        scanLauncher.launch(intent)
                    }
                    is PermissionResult.Denied -> {
                        // Any kind of denial only shows a toast and does not launch the scanner.
                        ServiceLocator.toaster.show(resources.getString(R.string.toast_permission_denied))
                    }
                }
            }
        },
        onSubmitClick = viewModel::submit,
        onCancelClick = onNavigateUp,
    )
}
