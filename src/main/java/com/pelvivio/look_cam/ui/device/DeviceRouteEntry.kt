/*
 * Builds the device home route: it creates the DeviceViewModel, passes its state to DeviceScreen,
 * and turns row clicks into navigation, dialogs and ad calls. A preview click runs a Wi-Fi
 * preflight check, then an optional default-password prompt, then opens live view. A retry from
 * the Wi-Fi guide reloads the device detail and runs the same chain again. Most per-entry state is
 * remembered under route.entryToken, so a new token starts fresh single-flight guards, ad binder
 * and network registration. Disposal and the ON_STOP event release network observation and the
 * feed ad binder. Device id lists left on the back-stack graph handle are sent to the view model
 * and then cleared.
 */
package com.pelvivio.look_cam.ui.device

import android.content.Context
import android.content.res.Resources
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.king.zxing.util.CodeUtils
import com.pelvivio.dialog.api.UiText
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ads.AdsPlusInitializer
import com.pelvivio.look_cam.ads.DeviceFeedAdBinder
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.base.network.NetworkAvailabilityRegistration
import com.pelvivio.look_cam.base.network.NetworkSnapshot
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceMenuRoute
import com.pelvivio.look_cam.navigation.DeviceDetailRoute
import com.pelvivio.look_cam.navigation.DeviceHomeRoute
import com.pelvivio.look_cam.navigation.DeviceSettingsRoute
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.MultiPreviewRoute
import com.pelvivio.look_cam.navigation.WebViewRoute
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.isSimPlanEligibleIccid
import com.pelvivio.look_cam.repository.device.normalizeSimPlanIccid
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.dialog.ActionMenuDialogRequest
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.DialogActionItem
import com.pelvivio.look_cam.ui.dialog.DialogViewFactory
import com.pelvivio.look_cam.ui.dialog.MessageDialogRequest
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

@Composable
fun DeviceRouteEntry(
    route: DeviceHomeRoute,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val density = LocalDensity.current
    val adBackgroundColor = colorResource(id = R.color.translucent_black).toArgb()
    val activity = rememberMainActivity()
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    // Keyed on entryToken so the preloaded list is consumed once per route entry; recompositions
    // reuse the stored result instead of consuming the store again.
    val preloadedDevices = remember(route.entryToken) {
        ServiceLocator.startupBootstrapStore.consumePreloadedDevices()
    }
    val viewModel: DeviceViewModel = rememberRouteViewModel(
        route = route,
        key = route.entryToken,
        factory = DeviceViewModel.Factory(
            repository = ServiceLocator.deviceRepository,
            lanSearchRepository = ServiceLocator.lanSearchRepository,
            sessionManager = ServiceLocator.ppcsSessionManager,
            deviceUsageStore = ServiceLocator.deviceUsageStore,
            reviewPromptTracker = ServiceLocator.reviewPromptTracker,
            logger = ServiceLocator.logger,
            deviceStatusRefreshScheduler = ServiceLocator.homeDeviceStatusRefreshScheduler,
            preloadedDevices = preloadedDevices,
        ),
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The handle belongs to this tab's navigation graph; the LaunchedEffects below read result
    // keys from it.
    val graphHandle = remember(route.entryToken) {
        navigator.state.graphHandle(route.topLevelTab)
    }
    val preflightValidator = remember {
        DeviceAccessValidator(
            deviceRepository = ServiceLocator.deviceRepository,
            ppcsAccessChecker = ServiceLocator.ppcsAccessChecker,
            logger = ServiceLocator.logger,
        )
    }
    // Preview retries, row actions and QR sharing each get their own guard object, so a run on one
    // guard does not tie up the other two. The dispose effect below cancels all three.
    val previewSingleFlight = remember(route.entryToken) { SingleFlightAction() }
    val rowActionSingleFlight = remember(route.entryToken) { SingleFlightAction() }
    val deviceQrSingleFlight = remember(route.entryToken) { SingleFlightAction() }
    // Stays null until the first ad container binds; it is created lazily from the activity.
    var feedAdBinder by remember(route.entryToken) { mutableStateOf<DeviceFeedAdBinder?>(null) }
    var networkRegistration by remember(route.entryToken) {
        mutableStateOf<NetworkAvailabilityRegistration?>(null)
    }
    var currentNetworkSnapshot by remember(route.entryToken) {
        mutableStateOf<NetworkSnapshot?>(null)
    }

    // Creates the binder on the first call and reuses it after that, so every ad container the
    // list binds goes through one binder instance.
    fun bindFeedAdContainer(container: ViewGroup) {
        var binder = feedAdBinder
        if (binder == null) {
            binder = activity.deviceHomeFeedAdBinder()
            feedAdBinder = binder
        }
        binder.bind(container)
    }

    // Can be called more than once: the null-safe unregister and the null reset make repeat calls
    // do nothing more. It also clears the last snapshot so a stale value is not kept across a
    // stop.
    fun stopObservingNetworkAvailability() {
        networkRegistration?.unregister()
        networkRegistration = null
        currentNetworkSnapshot = null
    }

    // The registration check keeps a second ON_START from adding a second listener. The current
    // snapshot is read first so there is a value before any callback fires.
    fun startObservingNetworkAvailability() {
        if (networkRegistration != null) {
            return
        }
        currentNetworkSnapshot = ServiceLocator.networkAvailabilityMonitor.currentSnapshot()
        // The callback hops onto the composition's coroutine scope before writing Compose state.
        networkRegistration = ServiceLocator.networkAvailabilityMonitor.register { snapshot ->
            coroutineScope.launch {
                // Only publish snapshots while the screen is at least started.
                if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    currentNetworkSnapshot = snapshot
                }
            }
        }
    }

    DisposableEffect(route.entryToken) {
        // Marks device home as visible while this entry is composed. The flag is reset on dispose,
        // or when entryToken changes and the effect restarts.
        ServiceLocator.setDeviceHomeVisible(visible = true)
        onDispose {
            ServiceLocator.setDeviceHomeVisible(visible = false)
        }
    }

    // Hosts Compose content inside a view-based dialog. DisposeOnDetachedFromWindow releases the
    // composition when the dialog view is detached.
    fun createDialogComposeView(
        content: @Composable () -> Unit,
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

    // Records the open before navigating, so the usage is logged even though this route then
    // leaves the screen.
    fun openLivePreview(deviceId: String) {
        viewModel.recordPreviewOpened(deviceId = deviceId)
        navigator.navigate(LiveViewRoute(route.topLevelTab, deviceId))
    }

    fun navigateToDeviceDetail(deviceId: String) {
        navigator.navigate(DeviceDetailRoute(deviceId = deviceId))
    }

    fun navigateToDeviceSettings(deviceId: String) {
        navigator.navigate(DeviceSettingsRoute(deviceId = deviceId))
    }

    // Writes only when the user ticked "don't remind again". Success needs no feedback; a failed
    // write is shown as a toast but does not stop the caller from navigating.
    suspend fun persistDefaultPasswordPromptSuppressed(
        deviceId: String,
        dontRemindAgain: Boolean,
    ) {
        if (!dontRemindAgain) {
            return
        }
        val repository = ServiceLocator.deviceRepository
        when (
            val result = repository.updateDefaultPasswordPromptSuppressed(
                deviceId = deviceId,
                suppressed = true,
            )
        ) {
            is AppResult.Success -> Unit
            is AppResult.Error -> {
                ServiceLocator.toaster.show(message = result.message.asString(context))
            }
        }
    }

    // Declared up front because the preview callbacks refer to each other.
    lateinit var retryPreview: (String, Boolean) -> Unit
    // Each of these three lambdas refers to at least one of the others, and they are only invoked
    // from callbacks, so every one is assigned before its first call.
    lateinit var openPreviewWithPasswordCheck: (String) -> Unit
    lateinit var attemptPreview: (String, DeviceStatus, Long, Boolean) -> Unit

    // Used by the Wi-Fi guide's retry. It loads the device detail again so the check runs on a
    // fresh status and timestamp instead of the row's older values.
    retryPreview = { deviceId, allowWifiWithoutGuard ->
        coroutineScope.launchSingleFlight(singleFlight = previewSingleFlight) {
            // If the detail cannot be loaded, the retry ends with a toast and no preview is
            // attempted.
            when (val detail = ServiceLocator.deviceRepository.loadDeviceDetail(deviceId)) {
                is AppResult.Success -> attemptPreview(
                    deviceId,
                    detail.data.status,
                    detail.data.statusUpdatedAtMs,
                    allowWifiWithoutGuard,
                )
                is AppResult.Error -> ServiceLocator.toaster.show(message = detail.message.asString(context))
            }
        }
    }

    // Runs under the row-action guard, so taps that come in while the password prompt is open are
    // gated by the same guard object.
    openPreviewWithPasswordCheck = { deviceId ->
        coroutineScope.launchSingleFlight(singleFlight = rowActionSingleFlight) {
            if (!viewModel.shouldPromptDefaultPassword(deviceId)) {
                openLivePreview(deviceId)
                return@launchSingleFlight
            }
            val decision = showDefaultPasswordPrompt(
                context = context,
                resources = resources,
                scrimColor = adBackgroundColor,
            )
            // The suppression is saved before navigating, whichever choice the user made, so
            // "don't remind again" is kept even when they go on to change the password.
            persistDefaultPasswordPromptSuppressed(deviceId, decision.dontRemindAgain)
            if (decision.changePassword) {
                navigateToDeviceSettings(deviceId)
            } else {
                openLivePreview(deviceId)
            }
        }
    }

    // This step has no single-flight guard itself. The guards sit on retryPreview and
    // openPreviewWithPasswordCheck, which it calls before and after the Wi-Fi check.
    attemptPreview = { deviceId, displayStatus, displayStatusUpdatedAtMs, allowWifiWithoutGuard ->
        coroutineScope.launch {
            val granted = preflightValidator.ensureWifiConfiguredOrGuide(
                deviceId = deviceId,
                status = displayStatus,
                statusUpdatedAtMs = displayStatusUpdatedAtMs,
                allowWithoutGuideConfirmation = allowWifiWithoutGuard,
                resources = resources,
                context = context,
                toaster = ServiceLocator.toaster,
                navigateToWifiGuide = { params ->
                    navigator.navigate(params)
                },
                onRetry = { retryPreview(deviceId, true) },
            )
            if (granted) {
                openPreviewWithPasswordCheck(deviceId)
            }
        }
    }

    // The first attempt passes false for allowWifiWithoutGuard, so the Wi-Fi guide confirmation
    // can be shown.
    fun handlePreviewClick(item: DeviceRowUi) {
        if (uiState.isPreviewEntryBlocked()) {
            return
        }
        // A row whose raw status is Connecting keeps Connecting for the check, whatever
        // resolvedStatus says. For example, status Connecting with resolvedStatus Offline passes
        // Connecting, while status Offline with resolvedStatus Online passes Online.
        val displayStatus = if (item.status == DeviceStatus.Connecting) item.status else item.resolvedStatus
        attemptPreview(item.deviceId, displayStatus, item.statusUpdatedAtMs, false)
    }

    fun showDeviceActions(item: DeviceRowUi) {
        coroutineScope.launch {
            // The ICCID comes from a fresh detail load. If the load fails it becomes an empty
            // string, and that value still goes through the SIM-plan eligibility check below.
            val iccid = when (
                val detail = ServiceLocator.deviceRepository.loadDeviceDetail(item.deviceId)
            ) {
                is AppResult.Success -> detail.data.iccid
                is AppResult.Error -> ""
            }
            // The menu order is Edit, Delete, Reconnect, then SIM plan if eligible, then QR code,
            // then Remote settings if the device is online.
            val actions = mutableListOf(
                DialogActionItem(resources.getString(R.string.device_action_edit)) {
                    coroutineScope.launch {
                        // Edit checks device access first and navigates only when access is
                        // granted.
                        val granted = preflightValidator.ensureDeviceAccessible(
                            deviceId = item.deviceId,
                            context = context,
                        )
                        if (granted) {
                            navigateToDeviceDetail(item.deviceId)
                        }
                    }
                },
                DialogActionItem(resources.getString(R.string.device_action_delete)) {
                    // Deleting needs a second confirmation; only onConfirm calls the view model.
                    ServiceLocator.dialogService.showConfirm(
                        request = ConfirmDialogRequest(
                            title = resources.getString(R.string.device_delete_confirm_title),
                            message = resources.getString(R.string.device_delete_confirm_message),
                            confirmText = resources.getString(R.string.global_delete),
                            cancelText = resources.getString(R.string.global_cancel),
                            onConfirm = {
                                viewModel.deleteDevice(deviceId = item.deviceId)
                            },
                        ),
                    )
                },
                DialogActionItem(resources.getString(R.string.device_action_reconnect)) {
                    viewModel.reconnectDevice(deviceId = item.deviceId)
                },
            )
            if (isSimPlanEligibleIccid(iccid)) {
                actions.add(
                    DialogActionItem(resources.getString(R.string.device_action_sim_plan)) {
                        navigator.navigate(
                            WebViewRoute(
                                topLevelTab = route.topLevelTab,
                                titleResId = R.string.device_action_sim_plan,
                                url = resources.getString(R.string.sim_card_h5_url) +
                                    normalizeSimPlanIccid(iccid),
                            ),
                        )
                    },
                )
            }
            actions.add(
                DialogActionItem(resources.getString(R.string.device_action_qr_code)) {
                    // The 200dp size is converted to pixels for the current density; at density
                    // 3.0 that gives a 600 px square bitmap.
                    val qrCodeSizePx = with(density) {
                        200.dp.roundToPx()
                    }
                    // The bitmap is built when the menu item is tapped, before the dialog opens.
                    // It encodes the raw device id, not the display name.
                    val qrBitmap = CodeUtils.createQRCode(item.deviceId, qrCodeSizePx)
                    val displayName = item.alias.ifBlank { item.deviceId }
                    val deviceIdText = resources.getString(R.string.device_qr_dialog_id_label)
                    ServiceLocator.dialogService.showMessage(
                        request = MessageDialogRequest(
                            title = resources.getString(R.string.device_action_qr_code),
                            message = "",
                            confirmText = resources.getString(R.string.global_ok),
                            cancelText = resources.getString(R.string.media_share),
                            onNegativeClick = {
                                coroutineScope.launchSingleFlight(
                                    singleFlight = deviceQrSingleFlight,
                                ) {
                                    // Sharing runs under its own guard, so repeated Share taps are
                                    // gated by that guard.
                                    val shareResult = activity.shareDeviceQrCode(
                                        context = context,
                                        displayName = displayName,
                                        deviceId = item.deviceId,
                                        idLabel = deviceIdText,
                                    )
                                    // A toast appears only when the share result has an error
                                    // message that resolves to non-blank text.
                                    shareResult.errorMessage
                                        ?.asString(context)
                                        ?.takeIf(String::isNotBlank)
                                        ?.let { message ->
                                            ServiceLocator.toaster.show(message = message)
                                        }
                                }
                                true
                            },
                            contentFactory = DialogViewFactory {
                                createDialogComposeView {
                                    DeviceQrDialogContent(
                                        displayName = displayName,
                                        deviceId = item.deviceId,
                                        qrBitmap = qrBitmap,
                                    )
                                }
                            },
                        ),
                    )
                },
            )
            // Remote settings is offered only when resolvedStatus is Online, not for any other
            // status.
            if (item.resolvedStatus == DeviceStatus.Online) {
                actions.add(
                    DialogActionItem(resources.getString(R.string.device_action_remote_settings)) {
                        navigateToDeviceSettings(item.deviceId)
                    },
                )
            }
            ServiceLocator.dialogService.showActionMenu(
                request = ActionMenuDialogRequest(
                    title = item.alias.ifBlank { item.deviceId },
                    items = actions,
                    cancelLabel = resources.getString(R.string.global_cancel),
                ),
            )
        }
    }

    CollectUiEventsWithLifecycle(
        flow = viewModel.uiEvent,
        onUiEvent = onUiEvent,
    )

    // The keys are the entry-scoped guards, so this cleanup runs when the route leaves composition
    // or the entryToken changes. It cancels in-flight work, stops network observation and unbinds
    // the feed ad.
    DisposableEffect(previewSingleFlight, rowActionSingleFlight, deviceQrSingleFlight) {
        onDispose {
            previewSingleFlight.cancel()
            rowActionSingleFlight.cancel()
            deviceQrSingleFlight.cancel()
            stopObservingNetworkAvailability()
            feedAdBinder?.unbind()
            feedAdBinder = null
        }
    }

    // Network observation follows the start and stop events: it begins on ON_START and ends on
    // ON_STOP, and onHomeVisible is called on every ON_START.
    LegacyViewLifecycleEffect(
        onEvent = { event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    startObservingNetworkAvailability()
                    viewModel.onHomeVisible()
                }
                Lifecycle.Event.ON_STOP -> {
                    stopObservingNetworkAvailability()
                }
                else -> Unit
            }
        },
        onDispose = {
            stopObservingNetworkAvailability()
            feedAdBinder = null
        },
    )

    // Consent is gathered once per entry. A consent error is only logged, and the ad binder is
    // still refreshed without a forced reload.
    LaunchedEffect(route.entryToken) {
        ServiceLocator.consentManager.gatherConsent(activity = activity) { error ->
            error?.let {
                ServiceLocator.logger.w(
                    tag = "Consent",
                    message = "gatherConsent failed: ${it.message}",
                    throwable = it,
                )
            }
            feedAdBinder?.refreshForConsent(forceReload = false)
        }
        // take(1) ends collection after the first initialization event. That event forces an ad
        // reload and asks the binder to show or load an ad, if a binder exists by then.
        AdsPlusInitializer.initEvents.take(1).collect {
            feedAdBinder?.let { binder ->
                binder.refreshForConsent(forceReload = true)
                binder.ensureDisplayedOrLoad()
            }
        }
    }

    // Receives device ids written to this graph's handle under "affected_device_ids" and passes
    // them to the view model as a set.
    LaunchedEffect(graphHandle, viewModel) {
        graphHandle.getStateFlow(
            key = "affected_device_ids",
            initialValue = arrayListOf<String>(),
        ).collectLatest { deviceIds ->
            val requested = deviceIds
            viewModel.updateRequestedDeviceIds(requested.toSet())
            // The key is reset to an empty list after a non-empty value, so the same ids are not
            // handled twice. For example, ["A","B"] sends {A,B}, then the reset emits [] and the
            // view model gets an empty set. Nothing is written when the list is already empty.
            if (requested.isNotEmpty()) {
                graphHandle["affected_device_ids"] = arrayListOf<String>()
            }
        }
    }

    // Works the same way as the affected-ids collector above, but for the "thumbnail_device_ids"
    // key and the thumbnail request set.
    LaunchedEffect(graphHandle, viewModel) {
        graphHandle.getStateFlow(
            key = "thumbnail_device_ids",
            initialValue = arrayListOf<String>(),
        ).collectLatest { deviceIds ->
            val requested = deviceIds
            viewModel.updateRequestedThumbnailIds(requested.toSet())
            if (requested.isNotEmpty()) {
                graphHandle["thumbnail_device_ids"] = arrayListOf<String>()
            }
        }
    }

    // Row interaction is disabled whenever preview entry is blocked; handlePreviewClick checks the
    // same flag again when a click gets through.
    DeviceScreen(
        state = uiState,
        deviceInteractionEnabled = !uiState.isPreviewEntryBlocked(),
        onNavigateMultiPreview = { navigator.navigate(MultiPreviewRoute) },
        onAddDeviceClick = { navigator.navigate(AddDeviceMenuRoute) },
        onRefresh = {
            viewModel.refresh()
            feedAdBinder?.ensureDisplayedOrLoad()
        },
        onVisibleRangeChanged = viewModel::onVisibleRangeChanged,
        onDeviceClick = ::handlePreviewClick,
        onActionsClick = ::showDeviceActions,
        onCloudClick = { device -> viewModel.onCloudClick(deviceId = device.deviceId) },
        onTimeFlagClick = { device -> viewModel.sendTimeFlag(deviceId = device.deviceId) },
        onRetryClick = { viewModel.reload() },
        onFeedAdBind = ::bindFeedAdContainer,
        onFeedAdResume = { container -> feedAdBinder?.onResume(container) },
        onFeedAdPause = { container -> feedAdBinder?.onPause(container) },
        onFeedAdDispose = { container -> feedAdBinder?.unbind(container) },
    )
}

/**
 * Turns a UiText into a string: Raw returns its text as is, and Res formats the string resource
 * with its args spread in as format arguments.
 */
private fun UiText.resolveUiText(
    resources: Resources,
): String = when (this) {
    is UiText.Raw -> value
    is UiText.Res -> resources.getString(resId, *args.toTypedArray())
}
