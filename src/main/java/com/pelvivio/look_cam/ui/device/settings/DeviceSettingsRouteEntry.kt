/*
 * Hosts the device settings route: it obtains a DeviceSettingsViewModel from the route's own
 * ViewModelStore, shows its state through DeviceSettingsScreen, and turns the actions the
 * ViewModel emits into navigation or confirmation dialogs. Screen clicks go to
 * viewModel.onItemClick, come back on viewModel.actions, and are dispatched by handleAction while
 * the lifecycle is at least STARTED. Confirmed dialogs call back into the ViewModel, whose
 * isSubmitting and finish flags drive the shared wait dialog and the final pop back. The wait
 * dialog controller, the five SingleFlightAction instances and the lastSubmitting flag are all
 * released together when the composable leaves composition.
 */
package com.pelvivio.look_cam.ui.device.settings

import android.content.res.Resources
import android.text.InputType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.input
import com.pelvivio.dialog.api.UiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.result.InputResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AlarmSettingsRoute
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.DevicePasswordRoute
import com.pelvivio.look_cam.navigation.DeviceSettingsRoute
import com.pelvivio.look_cam.navigation.IrSettingsRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.SdCardSettingsRoute
import com.pelvivio.look_cam.navigation.WifiConfigRoute
import com.pelvivio.look_cam.navigation.WifiConfigRouteSource
import com.pelvivio.look_cam.navigation.WifiConfigSuccessExit
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog

/**
 * 设置链路入口宿主：
 * - 统一持有顶级 bundle 下的 [DeviceSettingsViewModel]；
 * - 统一收口 UiEvent/Action 消费与路由导航；
 * - 控制器与单飞事务在生命周期内创建并释放。
 */
@Composable
internal fun DeviceSettingsRouteEntry(
    route: DeviceSettingsRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit
) {
    // Values read from composition locals; resources supplies every dialog string below, and
    // dialogMaskColor is converted once to an ARGB int because the input dialogs take a plain
    // colour value.
    val context = LocalContext.current
    val resources = LocalResources.current
    val dialogMaskColor = colorResource(id = R.color.translucent_black).toArgb()
    val lifecycleOwner = LocalLifecycleOwner.current
    val globalWaitText = resources.getString(R.string.wait)

    // 等待弹窗控制器：随上下文与等待文案重建。
    val dialogController = remember(context, globalWaitText) {
        // The same controller serves every submit in this entry; it is shown and dismissed by the
        // isSubmitting effect and disposed in onDispose.
        createAppWaitDialog(globalWaitText)
    }

    // 协程作用域：用于启动单飞确认事务。
    val coroutineScope = rememberCoroutineScope()
    // 当前路由：用于解析路由级 ViewModelStore。
    val currentRoute = route

    // 设置作用域标识：变化时重建顶级 bundle 内的设置 ViewModel。
    val entryToken = route.entryToken
    // ViewModel 工厂：固定设备 ID 与仓库依赖来源。
    val settingsViewModelFactory = DeviceSettingsViewModel.Factory(
        deviceId = route.deviceId,
        deviceRepository = ServiceLocator.deviceRepository,
        maintenanceRepository = ServiceLocator.deviceMaintenanceRepository
    )

    // 宿主 Activity 快照：用于解析导航控制器。
    val activity = rememberMainActivity()
    // 路由级 ViewModelStore：随 Activity 与入口标识重建。
    val routeViewModelStore = remember(activity, currentRoute.entryToken) {
        // The store is looked up again only when the activity or the entry token changes, so
        // recompositions reuse the same store.
        activity.requireLookCamNavigator().state.routeViewModelStore(currentRoute)
    }
    // ViewModelProvider caches instances in the store by key, so when this block re-runs it
    // returns the existing ViewModel for the same key rather than building a new one.
    val viewModel = remember(routeViewModelStore, entryToken, settingsViewModelFactory) {
        val rootProvider = ViewModelProvider.create(routeViewModelStore, settingsViewModelFactory)
        if (entryToken.isNullOrBlank()) {
            // A null or blank token falls back to the provider's default key for the class, so all
            // such entries share one ViewModel in this store.
            rootProvider[DeviceSettingsViewModel::class]
        } else {
            // A non-blank token is used as the key, so tokens "a" and "b" in the same store yield
            // two independent ViewModels.
            rootProvider[entryToken, DeviceSettingsViewModel::class]
        }
    }
    // ViewModel 状态快照：驱动设置页内容与完成态。
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // 完成态消费标记：避免重复执行完成后的返回。
    val handledFinish = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // 导航返回刷新标记：为 true 时返回前通知设备列表刷新状态。
    val shouldRefreshStatusOnExit = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // 等待弹窗收敛标记：收敛运行态与可见态避免重复 show/dismiss。
    val lastSubmitting = remember(route.entryToken) { mutableStateOf(false) }
    // 单飞事务快照：按确认动作类型收敛重复触发。
    val deleteConfirmAction = remember(entryToken) { SingleFlightAction() }
    // Each confirmation flow gets its own SingleFlightAction, so a pending reboot prompt and a
    // pending reset prompt are tracked separately; all are recreated when the entry token changes.
    val rebootConfirmAction = remember(entryToken) { SingleFlightAction() }
    val resetConfirmAction = remember(entryToken) { SingleFlightAction() }
    val destroyConfirmAction = remember(entryToken) { SingleFlightAction() }
    val imeiEditAction = remember(entryToken) { SingleFlightAction() }

    /**
     * 将设备状态变化通知给设备列表。
     *
     * @param runtimeState 当前 Host 驻留状态
     * @param route 当前设置路由
     */
    fun notifyDeviceStatusRefresh(
        runtimeState: LookCamNavigationState,
        route: DeviceSettingsRoute
    ) {
        // The graph handle comes from the route's top-level tab, so only the device list inside
        // that tab's graph is told that this device changed.
        DeviceListResult.notifyChanged(
            runtimeState.graphHandle(route.topLevelTab),
            route.deviceId
        )
    }

    /**
     * 设置页返回时按需补发一次设备状态刷新，再执行上返。
     */
    fun navigateUpWithPendingRefresh() {
        // The flag is set only by the RefreshStatusOnNavigateUp action, and it survives
        // configuration changes because it is saved against the entry token.
        if (shouldRefreshStatusOnExit.value) {
            notifyDeviceStatusRefresh(
                runtimeState = navigationState,
                route = route
            )
        }
        // Navigation up happens whether or not a refresh was sent.
        onNavigateUp()
    }

    /** 跳转到设备联网配置页。 */
    fun launchWifiConfig() {
        // reconfigure = true with PopBack means that after a successful configuration the user
        // returns to this settings page rather than to another screen.
        navigator.navigate(
            WifiConfigRoute(
                deviceId = route.deviceId,
                source = WifiConfigRouteSource.DeviceSettings,
                successExit = WifiConfigSuccessExit.PopBack,
                reconfigure = true
            )
        )
    }

    /** 展示重启确认弹窗并在确认后触发重启动作。 */
    fun showRebootConfirmDialog() {
        // The dialog runs inside the single-flight coroutine, so the confirm result is awaited
        // before any ViewModel call is made.
        launchSingleFlight(
            scope = coroutineScope,
            action = rebootConfirmAction
        ) {
            val result = ServiceLocator.dialogs.alert(
                AlertSpec {
                    title = resources.getString(R.string.global_tip).asUiText()
                    message = resources.getString(R.string.dev_setting_reboot_tip).asUiText()
                    confirm("confirm", resources.getString(R.string.global_reboot))
                    cancel("cancel", resources.getString(R.string.global_cancel))
                }
            )
            // Any result other than Confirmed, including cancel or dismissal, leaves the device
            // untouched.
            if (result == AlertResult.Confirmed) {
                viewModel.reboot()
            }
        }
    }

    /** 展示恢复出厂设置确认弹窗并在确认后触发重置动作。 */
    fun showResetConfirmDialog() {
        launchSingleFlight(
            scope = coroutineScope,
            action = resetConfirmAction
        ) {
            val result = ServiceLocator.dialogs.alert(
                AlertSpec {
                    title = resources.getString(R.string.global_tip).asUiText()
                    message = resources.getString(R.string.dev_setting_reset_tip).asUiText()
                    confirm("confirm", resources.getString(R.string.global_reset))
                    cancel("cancel", resources.getString(R.string.global_cancel))
                }
            )
            // Reset runs only on an explicit confirm; every other outcome is ignored.
            if (result == AlertResult.Confirmed) {
                viewModel.resetFactory()
            }
        }
    }

    /** 展示销毁设备二次确认弹窗并在确认后触发销毁动作。 */
    fun showDestroyConfirmDialog() {
        launchSingleFlight(
            scope = coroutineScope,
            action = destroyConfirmAction
        ) {
            // Destroy takes two steps: a plain alert first, then a password prompt; leaving either
            // step without confirming ends the flow.
            val firstConfirm = ServiceLocator.dialogs.alert(
                AlertSpec {
                    title = resources.getString(R.string.global_tip).asUiText()
                    message = resources.getString(R.string.dev_setting_destroy_device_confirm).asUiText()
                    confirm("confirm", resources.getString(R.string.global_destroy))
                    cancel("cancel", resources.getString(R.string.global_cancel))
                }
            )
            // Returning from the launchSingleFlight block ends this run without showing the
            // password prompt.
            if (firstConfirm != AlertResult.Confirmed) {
                return@launchSingleFlight
            }

            val dialogResult = ServiceLocator.dialogs.input(
                InputSpec {
                    title = resources.getString(R.string.dev_setting_destroy_device).asUiText()
                    message = resources.getString(R.string.dev_setting_destroy_check_pwd).asUiText()
                    maskColor = dialogMaskColor
                    field {
                        hint = resources.getString(R.string.password_error_dialog_password_hint).asUiText()
                        // The two flags are OR'ed so the field accepts text but masks what is
                        // typed.
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        // A blank entry is asked for; anything shorter than a device password is
                        // refused by DestroyPasswordValidator. Whether it is right the camera decides.
                        validator = { rawToken ->
                            if (rawToken.isBlank()) {
                                ValidationMessage(resources.getString(R.string.password_error_length).asUiText())
                            } else {
                                DestroyPasswordValidator(resources)(rawToken)
                            }
                        }
                    }
                    confirm("ok", resources.getString(R.string.global_destroy))
                    cancel("cancel", resources.getString(R.string.global_cancel))
                }
            ) { validationMessage ->
                ServiceLocator.toaster.show(validationMessage.text.resolveUiText(resources))
            }
            // The password is trimmed before it is passed on, so "  abc " is sent as "abc".
            if (dialogResult is InputResult.Confirmed) {
                viewModel.destroyDevice(passwordToken = dialogResult.value.trim())
            }
        }
    }

    /**
     * 展示并确认删除设备。
     */
    fun showDeleteConfirmDialog() {
        launchSingleFlight(
            scope = coroutineScope,
            action = deleteConfirmAction
        ) {
            val result = ServiceLocator.dialogs.alert(
                AlertSpec {
                    title = resources.getString(R.string.device_delete_confirm_title).asUiText()
                    message = resources.getString(R.string.device_delete_confirm_message).asUiText()
                    confirm("confirm", resources.getString(R.string.global_delete))
                    cancel("cancel", resources.getString(R.string.global_cancel))
                }
            )
            // Deletion, reached through the unbind action, runs only on Confirmed.
            if (result == AlertResult.Confirmed) {
                viewModel.delete()
            }
        }
    }

    /**
     * 展示设备 IMEI 输入弹窗，二次确认后提交。
     *
     * @param currentImei 当前设备 IMEI
     */
    fun showImeiEditor(currentImei: String) {
        launchSingleFlight(
            scope = coroutineScope,
            action = imeiEditAction
        ) {
            // The field starts with the current IMEI and uses a numeric keyboard, but the
            // validator rejects only blank input, not length or format.
            val result = ServiceLocator.dialogs.input(
                InputSpec {
                    title = resources.getString(R.string.device_settings_imei_title).asUiText()
                    message = resources.getString(R.string.device_settings_imei_hint).asUiText()
                    maskColor = dialogMaskColor
                    field {
                        hint = resources.getString(R.string.device_settings_imei_title).asUiText()
                        initialValue = currentImei
                        inputType = InputType.TYPE_CLASS_NUMBER
                        validator = { rawImei ->
                            if (rawImei.isBlank()) {
                                ValidationMessage(resources.getString(R.string.device_settings_imei_invalid).asUiText())
                            } else {
                                null
                            }
                        }
                    }
                    confirm("save", resources.getString(R.string.global_save))
                    cancel("cancel", resources.getString(R.string.global_cancel))
                }
            ) { validationMessage ->
                ServiceLocator.toaster.show(validationMessage.text.resolveUiText(resources))
            }
            if (result is InputResult.Confirmed) {
                // The trimmed value is the one shown in the second confirmation and the one saved,
                // so the user confirms exactly what will be sent.
                val normalizedImei = result.value.trim()
                val confirmResult = ServiceLocator.dialogs.alert(
                    AlertSpec {
                        title = resources.getString(R.string.global_tip).asUiText()
                        message = resources.getString(
                            R.string.device_settings_imei_confirm_message,
                            normalizedImei
                        ).asUiText()
                        confirm("save", resources.getString(R.string.device_settings_imei_confirm_action))
                        cancel("cancel", resources.getString(R.string.global_cancel))
                    }
                )
                // The IMEI is saved only if both dialogs are confirmed; cancelling the second one
                // throws the edit away.
                if (confirmResult == AlertResult.Confirmed) {
                    viewModel.setImei(normalizedImei)
                }
            }
        }
    }

    /**
     * 统一消费行动点击事件，并按动作类型分发导航或确认流程。
     */
    fun handleAction(action: DeviceSettingsAction) {
        // The when covers DeviceSettingsAction without an else branch, so adding a new action
        // subtype requires a new case here.
        when (action) {
            DeviceSettingsAction.OpenWifi -> launchWifiConfig()
            is DeviceSettingsAction.EditImei -> showImeiEditor(action.currentImei)
            // The four sub-settings routes receive only the device id, and the navigator handles
            // each push directly without a dialog.
            DeviceSettingsAction.OpenAlarmSettings -> {
                navigator.navigate(route = AlarmSettingsRoute(deviceId = route.deviceId))
            }

            DeviceSettingsAction.OpenAccessPassword -> {
                navigator.navigate(route = DevicePasswordRoute(deviceId = route.deviceId))
            }

            DeviceSettingsAction.OpenSdCardSettings -> {
                navigator.navigate(route = SdCardSettingsRoute(deviceId = route.deviceId))
            }

            DeviceSettingsAction.OpenIrSettings -> {
                navigator.navigate(route = IrSettingsRoute(deviceId = route.deviceId))
            }

            DeviceSettingsAction.ConfirmReboot -> showRebootConfirmDialog()
            DeviceSettingsAction.ConfirmResetFactory -> showResetConfirmDialog()
            DeviceSettingsAction.ConfirmDestroyDevice -> showDestroyConfirmDialog()
            DeviceSettingsAction.ConfirmUnbind -> showDeleteConfirmDialog()
            // This case only marks the flag; the refresh itself is sent later by
            // navigateUpWithPendingRefresh.
            DeviceSettingsAction.RefreshStatusOnNavigateUp -> {
                shouldRefreshStatusOnExit.value = true
            }
        }
    }

    // One-off UI events from the ViewModel are passed straight to the caller's onUiEvent.
    CollectUiEventsWithLifecycle(
        flow = viewModel.uiEvent,
        onUiEvent = onUiEvent
    )

    LaunchedEffect(lifecycleOwner, viewModel.actions) {
        // Actions are collected only while the lifecycle is at least STARTED; collection stops
        // below that state and resumes when it returns.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.actions.collect { action ->
                handleAction(action)
            }
        }
    }

    // handledFinish is a key, so the effect restarts after it is set to true, but the condition
    // then fails and onNavigateUp is not called again.
    LaunchedEffect(uiState.finish, uiState.deviceId, handledFinish.value) {
        if (uiState.finish && !handledFinish.value) {
            // Setting the flag before navigating, and saving it, means a recreated composition
            // that still sees finish = true does not pop back a second time.
            handledFinish.value = true
            // 同时通知路由原设备与当前状态中的设备
            DeviceListResult.notifyChanged(
                navigationState.graphHandle(route.topLevelTab),
                listOf(route.deviceId, uiState.deviceId)
            )
            // This exit calls onNavigateUp directly, so the pending-refresh flag is not consulted;
            // the notification above has already been sent.
            onNavigateUp()
        }
    }

    // Keyed on isSubmitting, the effect acts only on transitions: false to true shows the dialog,
    // true to false dismisses it, and repeated equal values do nothing.
    LaunchedEffect(uiState.isSubmitting, globalWaitText) {
        if (uiState.isSubmitting && !lastSubmitting.value) {
            // The flag is updated before show so a restart of this effect with the same
            // isSubmitting does not show the dialog twice.
            lastSubmitting.value = true
            dialogController.show(globalWaitText)
            return@LaunchedEffect
        }

        // On first composition, with isSubmitting false and the flag false, neither branch runs.
        if (!uiState.isSubmitting && lastSubmitting.value) {
            lastSubmitting.value = false
            dialogController.dismiss()
        }
    }

    DisposableEffect(
        dialogController,
        deleteConfirmAction,
        rebootConfirmAction,
        resetConfirmAction,
        destroyConfirmAction,
        imeiEditAction
    ) {
        onDispose {
            // The flag is reset so that a later composition sees the dialog as hidden and can show
            // it again.
            lastSubmitting.value = false
            // Cancelling every single-flight action ends any dialog flow still waiting, so no
            // ViewModel call is made after this entry has left composition.
            deleteConfirmAction.cancel()
            rebootConfirmAction.cancel()
            resetConfirmAction.cancel()
            destroyConfirmAction.cancel()
            imeiEditAction.cancel()
            // The controller is disposed last, after the flows that could show it have been
            // cancelled.
            dialogController.dispose()
        }
    }

    // The up arrow goes through navigateUpWithPendingRefresh so a pending status refresh is sent
    // first; retry re-runs the ViewModel load.
    DeviceSettingsScreen(
        uiState = uiState,
        onNavigateUp = ::navigateUpWithPendingRefresh,
        onActionClick = viewModel::onItemClick,
        onRetryLoadClick = viewModel::reload
    )
}

/** 将弹窗文案解析为可展示字符串。 */
private fun UiText.resolveUiText(resources: Resources): String =
    when (this) {
        is UiText.Raw -> value
        is UiText.Res -> resources.getString(resId, *args.toTypedArray())
    }
