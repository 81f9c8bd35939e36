/*
 * Connects the cloud plan purchase screen to its view model for one device. UI state is collected
 * into CloudBuyScreen, and UI events go up through onUiEvent. The view model's one-shot actions
 * are turned into pay SDK calls or, on success, a result for the previous page and a back
 * navigation. A device with a running plan gets a renew confirmation dialog before the order is
 * created.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudBuyRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.NavArgs
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest

@Composable
fun CloudBuyRouteEntry(
    route: CloudBuyRoute,
    state: LookCamNavigationState,
    onBack: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val activity = rememberMainActivity()
    val resources = LocalResources.current
    // The key includes the route's entryToken, so each new visit to this route gets its own view
    // model and does not reuse an older purchase state.
    val viewModel = rememberRouteViewModel<CloudBuyViewModel>(
        route = route,
        key = "cloud-buy-${route.entryToken}",
        factory = CloudBuyViewModel.Factory(
            deviceId = route.deviceId,
            cloudRepository = ServiceLocator.cloudRepository,
            cloudRefreshInvalidationStore = ServiceLocator.cloudRefreshInvalidationStore,
        ),
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    CollectUiEventsWithLifecycle(flow = viewModel.uiEvent, onUiEvent = onUiEvent)
    // Keyed on the view model, so a single collector runs for as long as this entry is composed.
    // payWithAliPay suspends until the AliPay sheet closes, so the next action is handled only
    // after that.
    LaunchedEffect(viewModel) {
        viewModel.action.collect { action ->
            when (action) {
                is CloudBuyAction.StartAliPay -> payWithAliPay(activity, action.signStr, viewModel)
                is CloudBuyAction.StartWeChatPay -> payWithWeChat(activity, action.payRequest, viewModel)
                is CloudBuyAction.StartPayPal -> payWithPayPal(activity, action.orderId, action.amount, viewModel)
                is CloudBuyAction.PurchaseSucceeded -> {
                    // The page that opened this one reloads the device whose plan changed.
                    state.previousEntryHandle(route)?.set(NavArgs.CLOUD_SERVICE_CHANGED_DEVICE_ID, action.deviceId)
                    onUiEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_buy_success)))
                    onBack()
                }
            }
        }
    }
    CloudBuyScreen(
        state = uiState,
        onBackClick = onBack,
        onCheckOrderClick = viewModel::checkOrder,
        onRecordModeSelected = viewModel::selectRecordMode,
        onAlarmModeSelected = viewModel::selectAlarmMode,
        onCycleSelected = viewModel::selectCycle,
        onServiceSelected = viewModel::selectService,
        onPayTypeClick = viewModel::selectPayType,
        onPayClick = {
            // A device with a running plan is asked first whether to extend it.
            if (uiState.shouldShowRenewConfirm) {
                // Confirming calls createOrder with skipRenewConfirm = true, so the view model
                // goes straight to the order; cancelling creates no order. The message text is
                // resolved against the activity at tap time.
                ServiceLocator.dialogService.showConfirm(
                    ConfirmDialogRequest(
                        title = resources.getString(R.string.cloud_buy_title),
                        message = uiState.renewConfirmMessage.asString(activity),
                        confirmText = resources.getString(R.string.cloud_buy_confirm),
                        cancelText = resources.getString(R.string.global_cancel),
                        onConfirm = { viewModel.createOrder(skipRenewConfirm = true) },
                    )
                )
            } else {
                // With no running plan, the order is created at once, without a dialog.
                viewModel.createOrder()
            }
        },
        onRetryClick = viewModel::reload,
    )
}
