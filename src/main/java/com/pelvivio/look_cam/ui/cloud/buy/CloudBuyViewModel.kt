/*
 * Runs the cloud-storage purchase page for one device. It loads the device's price list and cloud
 * index, then combines them with the user's picks to build a CloudBuyUiState. It creates an order,
 * hands payment to AliPay, WeChat or PayPal through the action flow, and then confirms the payment
 * with the server. The user's picks live in private fields; every change to them and every
 * successful load goes through rebuildUiState, which calls buildRenderSelection to replace invalid
 * picks and work out what the page shows. While an order is being created, checked or paid
 * externally, the isCreatingOrder, isCheckingOrder and isExternalPaying flags block new orders,
 * checks, pay-type changes and resume refreshes.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.payment.CloudPaymentConfig
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.repository.cloud.CloudIndexInfo
import com.pelvivio.look_cam.repository.cloud.CloudOrderCreated
import com.pelvivio.look_cam.repository.cloud.CloudPayType
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.CloudServicePriceList
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.refresh.AutoRefreshGate
import com.pelvivio.look_cam.ui.refresh.AutoRefreshPolicy
import com.pelvivio.look_cam.ui.refresh.LatestRefreshScheduler
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * deviceId is stored untrimmed and trimmed again at each use. The initial state shows AliPay and
 * WeChat only in the China locale and PayPal only outside it, so only one of the two payment
 * groups is ever offered.
 */
class CloudBuyViewModel(
    private val deviceId: String,
    private val cloudRepository: CloudRepository,
    private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) : BaseViewModel<CloudBuyUiState>(
    CloudBuyUiState(
        deviceId = deviceId.trim(),
        payType = CloudPaymentConfig.defaultPayType(),
        showAliPay = CloudPaymentConfig.isChinaLocale(),
        showWeixin = CloudPaymentConfig.isChinaLocale(),
        showPayPal = !CloudPaymentConfig.isChinaLocale()
    )
) {
    // Reads time from nowProvider, so tests can inject a clock. requestLoad marks every attempt
    // here, only a load that fully succeeds marks success, and onStart asks it whether a resume
    // refresh is due.
    private val autoRefreshGate = AutoRefreshGate(nowProvider)
    // Uses the ten-minute stale window from the companion object when onStart decides whether to
    // refresh.
    private val autoRefreshPolicy = AutoRefreshPolicy(AUTO_REFRESH_STALE_WINDOW_MS)
    // Every load is submitted as a CloudBuyLoadRequest. After each suspension, the load checks
    // isLatest with its token so that a slower, older request cannot overwrite the cache or the
    // state.
    private val loadScheduler = LatestRefreshScheduler<CloudBuyLoadRequest>()
    // Order creation and order checking each have their own guard, so one cannot block the other.
    private val createOrderAction = SingleFlightAction()
    private val checkOrderAction = SingleFlightAction()
    // The extra buffer slot lets tryEmit in emitAction succeed without suspending. With no replay,
    // an action emitted while nothing collects is not delivered to a later collector.
    private val _action = MutableSharedFlow<CloudBuyAction>(extraBufferCapacity = 1)
    val action: SharedFlow<CloudBuyAction> = _action.asSharedFlow()

    // Starts empty, so buildRenderSelection produces no cycles or services until the first load
    // succeeds.
    private var cachedPriceList: CloudServicePriceList = CloudServicePriceList(emptyList())
    // Null when the index request failed. The page still renders, but without a service-side
    // expiry date or a renew confirmation.
    private var cachedCloudIndex: CloudIndexInfo? = null
    // These four picks are the source of truth for the selection. buildRenderSelection may
    // overwrite any of them when the cached options cannot satisfy them.
    private var selectedRecordMode: CloudBuyRecordMode = CloudBuyRecordMode.AllDay
    private var selectedAlarmMode: CloudBuyAlarmMode = CloudBuyAlarmMode.AlarmRecord
    // Null until buildRenderSelection picks the first save-day available for the current record
    // type.
    private var selectedSaveDay: Int? = null
    private var selectedServiceId: String? = null

    init {
        // The first load uses the full-screen loader, because nothing can be shown yet.
        requestLoad(PageRefreshReason.Initial, showLoading = true, useRefreshIndicator = false)
    }

    // Clears both spinners after an unexpected failure. The error screen appears only when no
    // service or picture option is on screen; hasAnyOption is read from the state being copied, so
    // options that were already loaded stay visible.
    override fun onUnhandledException(t: Throwable) {
        setState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isError = !hasAnyOption(it),
                errorMessage = if (!hasAnyOption(it)) UiText.Resource(R.string.global_refresh_failed) else null
            )
        }
    }

    fun reload() {
        // The full-screen loader appears only when the page has no options; otherwise the reload
        // happens quietly behind the current content.
        requestLoad(PageRefreshReason.Initial, showLoading = !hasAnyOption(uiState.value), useRefreshIndicator = false)
    }

    fun refresh() {
        requestLoad(PageRefreshReason.PullToRefresh, showLoading = false, useRefreshIndicator = true)
    }

    // The dirty mark from the invalidation store is synced before the early return, so a mark that
    // arrives during payment is not lost. No refresh starts while an order is being created,
    // checked or paid, because a reload would rebuild the selection underneath the payment.
    fun onStart() {
        autoRefreshGate.syncDirty(cloudRefreshInvalidationStore?.latestFor(deviceId))
        if (uiState.value.isCreatingOrder || uiState.value.isCheckingOrder || uiState.value.isExternalPaying) {
            return
        }
        if (autoRefreshGate.shouldRefresh(
                autoRefreshPolicy,
                hasAnyOption(uiState.value),
                uiState.value.isError
            )
        ) {
            requestLoad(PageRefreshReason.Resume, showLoading = false, useRefreshIndicator = true)
        }
    }

    // Single-stream alarm video devices cannot pick AllDay. Leaving Alarm resets the alarm mode to
    // AlarmRecord. Any real change clears orderId, so checkOrder and the payment callbacks see no
    // order until a new one is created.
    fun selectRecordMode(mode: CloudBuyRecordMode) {
        if (mode == CloudBuyRecordMode.AllDay && PpcsIdConverter.isSingleStreamAlarmVideoDevice(deviceId)) return
        if (mode == selectedRecordMode) return
        selectedRecordMode = mode
        if (mode != CloudBuyRecordMode.Alarm) {
            selectedAlarmMode = CloudBuyAlarmMode.AlarmRecord
        }
        rebuildUiState(clearOrderId = true)
    }

    // Alarm sub-modes only apply under the Alarm record mode. PicturePush is refused for
    // single-stream alarm video devices, just as AllDay is.
    fun selectAlarmMode(mode: CloudBuyAlarmMode) {
        if (selectedRecordMode != CloudBuyRecordMode.Alarm) return
        if (mode == CloudBuyAlarmMode.PicturePush && PpcsIdConverter.isSingleStreamAlarmVideoDevice(deviceId)) return
        if (mode == selectedAlarmMode) return
        selectedAlarmMode = mode
        rebuildUiState(clearOrderId = true)
    }

    // No range check is made here. If the save-day is not among the current options,
    // buildRenderSelection replaces it with the first available one.
    fun selectCycle(saveDay: Int) {
        if (saveDay == selectedSaveDay) return
        selectedSaveDay = saveDay
        rebuildUiState(clearOrderId = true)
    }

    // A blank id is ignored rather than clearing the selection.
    fun selectService(serviceId: String) {
        val v = serviceId.trim()
        if (v.isBlank() || v == selectedServiceId) return
        selectedServiceId = v
        rebuildUiState(clearOrderId = true)
    }

    // Only the state changes here, with no rebuild, because the pay type does not affect which
    // options are shown. Changes are refused while a payment is in flight.
    fun selectPayType(payType: CloudPayType) {
        if (uiState.value.isCreatingOrder || uiState.value.isCheckingOrder || uiState.value.isExternalPaying) return
        if (payType == uiState.value.payType) return
        setState { it.copy(payType = payType) }
    }

    // The checks run in order: device id, then a selected service, then an already-bought picture
    // push, then the renew confirmation, then the busy flags. When a renew confirmation is due,
    // the call returns with no event, so a caller must call again with skipRenewConfirm = true to
    // proceed.
    fun createOrder(skipRenewConfirm: Boolean = false) {
        val id = deviceId.trim()
        if (id.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }
        // The service id and pay type come from this snapshot, so changing the selection while the
        // request is in flight does not change what is sent.
        val state = uiState.value
        val serviceId = state.selectedServiceId?.trim().orEmpty()
        if (serviceId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_buy_need_select)))
            return
        }
        if (state.showPictureServiceSection && state.pictureOption?.purchased == true) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_did_buy_push_picture_msg)))
            return
        }
        if (state.shouldShowRenewConfirm && !skipRenewConfirm) return
        if (state.isCreatingOrder || state.isCheckingOrder || state.isExternalPaying) return

        // The single-flight guard backs up the flag check above, covering two taps that both pass
        // the check before isCreatingOrder is set.
        viewModelScope.launchSingleFlight(createOrderAction) {
            setState { it.copy(isCreatingOrder = true) }
            try {
                when (val result = cloudRepository.createCloudOrder(id, serviceId, state.payType)) {
                    is AppResult.Success -> handleCreateOrderSuccess(state.payType, result.data)
                    is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
                }
            } finally {
                // Runs on error and cancellation as well, so the create button can never stay
                // locked.
                setState { it.copy(isCreatingOrder = false) }
            }
        }
    }

    // Does nothing without a stored orderId; that id is only set once payment has been handed to
    // an external app.
    fun checkOrder() {
        val id = deviceId.trim()
        val orderId = uiState.value.orderId.trim()
        if (id.isBlank() || orderId.isBlank()) return
        if (uiState.value.isCheckingOrder || uiState.value.isCreatingOrder || uiState.value.isExternalPaying) return
        viewModelScope.launchSingleFlight(checkOrderAction) {
            verifyOrder(id, orderId)
        }
    }

    // The payment result is never trusted on its own. Status codes 9000, 8000 and 6004 all lead to
    // a server check through verifyOrder, 6001 is reported as a cancellation, and every other code
    // as a failure.
    fun onAliPayResult(resultStatus: Int) {
        when (resultStatus) {
            9000, 8000, 6004 -> launchCatching {
                val orderId = uiState.value.orderId.trim()
                val id = deviceId.trim()
                // orderId can be blank here if the selection changed while the external app was
                // open, because any selection change clears it.
                if (id.isBlank() || orderId.isBlank()) {
                    setState { it.copy(isExternalPaying = false) }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
                    return@launchCatching
                }
                verifyOrder(id, orderId)
            }

            6001 -> {
                setState { it.copy(isExternalPaying = false) }
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_did_cancel_order)))
            }

            else -> {
                setState { it.copy(isExternalPaying = false) }
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_apple_buy_failed)))
            }
        }
    }

    // A successful dispatch keeps isExternalPaying set until onWeChatPayResult arrives; only a
    // failed dispatch releases the lock here.
    fun onWeChatPayRequestDispatched(sent: Boolean) {
        if (sent) return
        setState { it.copy(isExternalPaying = false) }
        emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_call_weixin_failed)))
    }

    // errCode 0 is confirmed with the server through verifyOrder, -2 is reported as a
    // cancellation, and every other code is treated as a failure.
    fun onWeChatPayResult(errCode: Int) {
        when (errCode) {
            0 -> launchCatching {
                val orderId = uiState.value.orderId.trim()
                val id = deviceId.trim()
                if (id.isBlank() || orderId.isBlank()) {
                    setState { it.copy(isExternalPaying = false) }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
                    return@launchCatching
                }
                verifyOrder(id, orderId)
            }

            -2 -> {
                setState { it.copy(isExternalPaying = false) }
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_did_cancel_order)))
            }

            else -> {
                setState { it.copy(isExternalPaying = false) }
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_apple_buy_failed)))
            }
        }
    }

    fun onPayPalCancelled() {
        setState { it.copy(isExternalPaying = false) }
        emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_did_cancel_order)))
    }

    // A blank or null reason falls back to the generic failure text; otherwise the trimmed reason
    // is placed into the formatted message.
    fun onPayPalError(reason: String?) {
        setState { it.copy(isExternalPaying = false) }
        val r = reason?.trim().orEmpty()
        if (r.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_apple_buy_failed)))
        } else {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_buy_pay_failed_reason_format, listOf(r))))
        }
    }

    // Needs the local orderId from createOrder and the PayPal order id. If either is missing, the
    // paying lock is released with a failure toast.
    fun confirmPayPalOrder(payPalOrderId: String) {
        val id = deviceId.trim()
        val orderId = uiState.value.orderId.trim()
        val paypalId = payPalOrderId.trim()
        if (id.isBlank() || orderId.isBlank() || paypalId.isBlank()) {
            setState { it.copy(isExternalPaying = false) }
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }
        launchCatching {
            // isExternalPaying is cleared and isCheckingOrder is set in one state update, so no
            // moment exists in which the page is unlocked.
            setState { it.copy(isExternalPaying = false, isCheckingOrder = true) }
            try {
                when (val result = cloudRepository.confirmPayPalCloudOrder(id, orderId, paypalId)) {
                    is AppResult.Success -> handlePurchaseSucceeded(id)
                    is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
                }
            } finally {
                setState { it.copy(isCheckingOrder = false) }
            }
        }
    }

    // markAttempt runs before the device check, so an attempt counts even when it fails
    // immediately.
    private fun requestLoad(reason: PageRefreshReason, showLoading: Boolean, useRefreshIndicator: Boolean) {
        autoRefreshGate.markAttempt()
        val id = deviceId.trim()
        if (id.isBlank()) {
            // A blank device id is shown as an error straight away and no request is sent.
            setState { it.copy(isError = true, isLoading = false, isRefreshing = false, errorMessage = UiText.Resource(R.string.device_not_found)) }
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }
        loadScheduler.submit(
            viewModelScope,
            CloudBuyLoadRequest(
                reason = reason,
                showLoading = showLoading,
                useRefreshIndicator = useRefreshIndicator
            ),
            { _ ->
                setState {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isError = !hasAnyOption(it),
                        errorMessage = if (!hasAnyOption(it)) {
                            UiText.Resource(R.string.global_refresh_failed)
                        } else {
                            null
                        }
                    )
                }
            }
        ) { refresh ->
            val request = refresh.value
            // Pull-to-refresh and resume show the small indicator. An initial load shows the full
            // loader only when showLoading is set; otherwise it just clears any old error.
            if (request.useRefreshIndicator) {
                setState { it.copy(isRefreshing = true, isError = false, errorMessage = null) }
            } else {
                setState {
                    if (request.showLoading) {
                        it.copy(
                            isLoading = true,
                            isRefreshing = false,
                            isError = false,
                            errorMessage = null
                        )
                    } else {
                        it.copy(
                            isError = false,
                            errorMessage = null
                        )
                    }
                }
            }
            when (val result = cloudRepository.loadCloudServicePriceList(id)) {
                is AppResult.Error -> {
                    // A stale request neither clears spinners nor shows an error, leaving those to
                    // the newer request.
                    if (!loadScheduler.isLatest(refresh.token)) return@submit
                    // When options are already shown and the request did not use the full loader,
                    // a failure keeps the page and only toasts. Otherwise the error screen is
                    // shown with the same message.
                    if (hasAnyOption(uiState.value) && !request.showLoading) {
                        setState { it.copy(isLoading = false, isRefreshing = false) }
                        emitEvent(UiEvent.Toast(result.message))
                    } else {
                        setState { it.copy(isLoading = false, isRefreshing = false, isError = true, errorMessage = result.message) }
                        emitEvent(UiEvent.Toast(result.message))
                    }
                }

                is AppResult.Success -> {
                    if (!loadScheduler.isLatest(refresh.token)) return@submit
                    // A failed index request is tolerated: the load still succeeds, just without a
                    // cloud index.
                    val cloudIndex = when (val indexResult = cloudRepository.getCloudIndex(id)) {
                        is AppResult.Success -> indexResult.data
                        is AppResult.Error -> null
                    }
                    // Checked again because getCloudIndex suspended, and a newer request may have
                    // started in the meantime.
                    if (!loadScheduler.isLatest(refresh.token)) return@submit
                    // Both caches are replaced only after both staleness checks pass, so they
                    // always come from the same request.
                    cachedPriceList = result.data
                    cachedCloudIndex = cloudIndex
                    autoRefreshGate.markSuccess()
                    rebuildUiState(isRefreshing = false, isLoading = false, isError = false, errorMessage = null)
                }
            }
        }
    }

    // Each parameter defaults to the current state, so a selection change leaves the loading and
    // error flags as they are. Only clearOrderId drops the stored order.
    private fun rebuildUiState(
        isRefreshing: Boolean = uiState.value.isRefreshing,
        isLoading: Boolean = uiState.value.isLoading,
        isError: Boolean = uiState.value.isError,
        errorMessage: UiText? = uiState.value.errorMessage,
        clearOrderId: Boolean = false
    ) {
        val state0 = uiState.value

        // buildRenderSelection also rewrites the selection fields, so it must run before setState
        // reads selectedRecordMode and selectedAlarmMode.
        val selection = buildRenderSelection()

        setState {
            it.copy(
                isLoading = isLoading,
                isRefreshing = isRefreshing,
                isError = isError,
                errorMessage = errorMessage,
                recordMode = selectedRecordMode,
                alarmMode = selectedAlarmMode,
                showRecordModeSection = selection.showRecordModeSection,
                showAllDayRecordOption = selection.showAllDayRecordOption,
                showAlarmModeSection = selection.showAlarmModeSection,
                showAlarmPicturePushOption = selection.showAlarmPicturePushOption,
                showCycleSection = selection.showCycleSection,
                showServiceSection = selection.showServiceSection,
                showPictureServiceSection = selection.showPictureServiceSection,
                cycleOptions = selection.cycleOptions,
                serviceOptions = selection.serviceOptions,
                pictureOption = selection.pictureOption,
                selectedServiceId = selection.selectedServiceId,
                expireDateText = selection.expireDateText,
                confirmText = selection.confirmText,
                shouldShowRenewConfirm = selection.shouldShowRenewConfirm,
                renewConfirmMessage = selection.renewConfirmMessage,
                orderId = if (clearOrderId) "" else state0.orderId,
                createButtonEnabled = selection.selectedServiceId != null
            )
        }
    }

    // Repairs the picks against the cached options in cascade order: record mode, then alarm mode,
    // then save-day, then service. It returns what the page shows. For single-stream alarm video
    // devices, only record type 2 options are kept, the picture option is dropped, and the mode is
    // forced to Alarm with AlarmRecord.
    private fun buildRenderSelection(): RenderSelection {
        val hideAllDayRecordUi = PpcsIdConverter.isSingleStreamAlarmVideoDevice(deviceId)
        // Record type 1 is all-day recording, 2 is alarm recording.
        val allowedOptions = if (hideAllDayRecordUi) {
            cachedPriceList.options.filter { it.recordType == 2 }
        } else {
            cachedPriceList.options
        }
        // Only the first message option is offered as the picture-push service.
        val pictureOption = if (hideAllDayRecordUi) null else cachedPriceList.messageOptions.firstOrNull()
        if (hideAllDayRecordUi) {
            selectedRecordMode = CloudBuyRecordMode.Alarm
            selectedAlarmMode = CloudBuyAlarmMode.AlarmRecord
        }

        val hasAllDay = allowedOptions.any { it.recordType == 1 }
        val hasAlarm = allowedOptions.any { it.recordType == 2 }
        val hasPicture = pictureOption != null
        // AllDay with no all-day options falls back to Alarm. Alarm falls back to AllDay only when
        // nothing alarm-side exists and all-day options do; with no options at all it stays Alarm.
        if (selectedRecordMode == CloudBuyRecordMode.AllDay && !hasAllDay) {
            selectedRecordMode = CloudBuyRecordMode.Alarm
        } else if (selectedRecordMode == CloudBuyRecordMode.Alarm && !hasAlarm && !hasPicture && hasAllDay) {
            selectedRecordMode = CloudBuyRecordMode.AllDay
        }
        if (selectedRecordMode == CloudBuyRecordMode.Alarm) {
            // When only picture push is available under Alarm, it is chosen automatically; a
            // PicturePush pick without a picture option falls back to AlarmRecord.
            if (!hasAlarm && hasPicture) {
                selectedAlarmMode = CloudBuyAlarmMode.PicturePush
            } else if (selectedAlarmMode == CloudBuyAlarmMode.PicturePush && !hasPicture) {
                selectedAlarmMode = CloudBuyAlarmMode.AlarmRecord
            }
        } else {
            selectedAlarmMode = CloudBuyAlarmMode.AlarmRecord
        }

        // In the picture-push branch, the cycle and service lists are empty and the expiry reads
        // as never expiring. No renew confirmation is shown. A blank picture service id becomes
        // null, which disables the create button. selectedSaveDay is left as it was.
        if (selectedRecordMode == CloudBuyRecordMode.Alarm && selectedAlarmMode == CloudBuyAlarmMode.PicturePush && pictureOption != null) {
            selectedServiceId = pictureOption.serviceId.trim().ifBlank { null }
            return RenderSelection(
                true,
                !hideAllDayRecordUi,
                !hideAllDayRecordUi,
                !hideAllDayRecordUi,
                false,
                false,
                true,
                emptyList(),
                emptyList(),
                CloudBuyPictureUi(
                    pictureOption.serviceId,
                    pictureOption.price,
                    pictureOption.isOpenMessage
                ),
                selectedServiceId,
                UiText.Resource(R.string.cloud_never_expire),
                if (pictureOption.isOpenMessage) {
                    UiText.Resource(R.string.cloud_did_buy_push_picture)
                } else {
                    // A blank price is shown as "0".
                    UiText.Resource(R.string.cloud_buy_confirm_price_format, listOf(priceUnit(), pictureOption.price.ifBlank { "0" }))
                },
                false,
                UiText.Dynamic("")
            )
        }

        val recordType = if (selectedRecordMode == CloudBuyRecordMode.AllDay) 1 else 2
        val recordTypeOptions = allowedOptions.filter { it.recordType == recordType }
        val saveDays = recordTypeOptions.map { it.saveDay }.distinct()
        // For example, suppose the type 2 save-days are [3, 30] and 7 is still selected from
        // all-day: 7 is not in the list, so selectedSaveDay becomes 3. If there are no options for
        // the type, it becomes null.
        if (selectedSaveDay == null || saveDays.none { it == selectedSaveDay }) {
            selectedSaveDay = saveDays.firstOrNull()
        }

        val cycleUi = saveDays.map { saveDay ->
            CloudBuyCycleUi(
                saveDay,
                saveDay == selectedSaveDay
            )
        }

        val optionsForCycle = recordTypeOptions.filter { it.saveDay == selectedSaveDay }
        val serviceIds = optionsForCycle.map { it.serviceId }
        // The service is kept only if it belongs to the current cycle; otherwise the first service
        // of that cycle is selected, or null if there is none.
        if (selectedServiceId.isNullOrBlank() || serviceIds.none { it == selectedServiceId }) {
            selectedServiceId = optionsForCycle.firstOrNull()?.serviceId
        }

        val serviceUi = optionsForCycle.map {
            CloudBuyServiceUi(
                it.serviceId,
                it.monthCount,
                it.price,
                it.endTime,
                it.serviceId == selectedServiceId
            )
        }

        val selectedOption = optionsForCycle.firstOrNull { it.serviceId == selectedServiceId }
        val expireFromOption = selectedOption?.endTime?.trim()?.takeIf { it.isNotBlank() }
        // The expiry date comes from the selected option's endTime, then from the cloud index
        // endTime, and otherwise is empty.
        val validExpireText = when {
            expireFromOption != null -> UiText.Resource(R.string.cloud_buy_expire_header_format, listOf(shortDate(expireFromOption)))
            else -> {
                val expireFromService = cachedCloudIndex?.endTime?.trim()?.takeIf { it.isNotBlank() }
                if (expireFromService != null) {
                    UiText.Resource(R.string.cloud_buy_expire_header_format, listOf(shortDate(expireFromService)))
                } else {
                    UiText.Dynamic("")
                }
            }
        }

        // The renew confirmation needs a selected option, a non-blank index endTime, and a
        // serviceIsTimeout other than 0 or 3, with a missing index counting as 0. For example, a
        // value of 1 with an end date set shows the confirmation.
        val shouldShowRenewConfirm = selectedOption != null &&
            (cachedCloudIndex?.serviceIsTimeout ?: 0) !in setOf(0, 3) &&
            !cachedCloudIndex?.endTime.isNullOrBlank()
        val renewConfirmText = if (shouldShowRenewConfirm) {
            UiText.Resource(R.string.cloud_did_buy_confirm, listOf(shortDate(cachedCloudIndex?.endTime.orEmpty())))
        } else {
            UiText.Dynamic("")
        }

        val currentPriceText = if (selectedOption != null) {
            UiText.Resource(R.string.cloud_buy_confirm_price_format, listOf(priceUnit(), selectedOption.price.ifBlank { "0" }))
        } else {
            UiText.Resource(R.string.cloud_buy_need_select)
        }

        return RenderSelection(
            selectedRecordMode == CloudBuyRecordMode.Alarm && (hasAlarm || hasPicture),
            !hideAllDayRecordUi || hasAlarm,
            !hideAllDayRecordUi,
            !hideAllDayRecordUi,
            cycleUi.isNotEmpty(),
            serviceUi.isNotEmpty(),
            false,
            cycleUi,
            serviceUi,
            null,
            selectedServiceId,
            validExpireText,
            currentPriceText,
            shouldShowRenewConfirm,
            renewConfirmText
        )
    }

    // Clears isExternalPaying and sets isCheckingOrder in one update. On a paid order, the early
    // return still runs the finally block, so isCheckingOrder is cleared on every path.
    private suspend fun verifyOrder(deviceId: String, orderId: String) {
        setState { it.copy(isExternalPaying = false, isCheckingOrder = true) }
        try {
            when (val result = cloudRepository.queryCloudOrder(deviceId, orderId)) {
                is AppResult.Success -> {
                    if (result.data.isPaid) {
                        handlePurchaseSucceeded(deviceId)
                        return
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_buy_unpaid)))
                }

                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        } finally {
            setState { it.copy(isCheckingOrder = false) }
        }
    }

    // orderId is stored in the state only once payment is handed off; if the order id or the
    // payment parameters are missing, a failure toast is shown instead. isExternalPaying is set
    // before the action is emitted, so the lock is in place before the payment app can report
    // back. Apple pay always ends in a failure toast here.
    private fun handleCreateOrderSuccess(payType: CloudPayType, created: CloudOrderCreated) {
        val orderId = created.orderId.trim()
        if (orderId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }

        when (payType) {
            CloudPayType.Apple -> {
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            }

            CloudPayType.AliPay -> {
                val rawPayParam = created.aliPaySignPayStr.trim()
                if (rawPayParam.isBlank()) {
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
                    return
                }
                setState { it.copy(isExternalPaying = true, orderId = orderId) }
                emitAction(CloudBuyAction.StartAliPay(orderId, rawPayParam))
            }

            CloudPayType.Weixin -> {
                val payRequest = created.weChatPayRequest
                if (payRequest == null) {
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
                    return
                }
                setState { it.copy(isExternalPaying = true, orderId = orderId) }
                emitAction(CloudBuyAction.StartWeChatPay(orderId, payRequest))
            }

            CloudPayType.PayPal -> {
                setState { it.copy(isExternalPaying = true, orderId = orderId) }
                // Unlike createOrder, the amount is read from the current selection fields rather
                // than the snapshot that was sent; a blank price becomes "0".
                val amount = currentSelectedPrice().ifBlank { "0" }
                emitAction(CloudBuyAction.StartPayPal(orderId, amount))
            }
        }
    }

    // Invalidates the repository's copy of the device and marks it dirty for other pages before
    // emitting PurchaseSucceeded.
    private fun handlePurchaseSucceeded(deviceId: String) {
        cloudRepository.invalidateCloudDevice(deviceId)
        cloudRefreshInvalidationStore?.markDirty(deviceId, PageRefreshReason.MutationSucceeded)
        emitAction(CloudBuyAction.PurchaseSucceeded(deviceId))
    }

    // Picture push looks the selected service up among all message options. Other modes must match
    // the record type, save-day and service id together, and no match gives an empty string.
    private fun currentSelectedPrice(): String {
        if (selectedRecordMode == CloudBuyRecordMode.Alarm && selectedAlarmMode == CloudBuyAlarmMode.PicturePush) {
            return cachedPriceList.messageOptions
                .firstOrNull { it.serviceId == selectedServiceId }
                ?.price
                .orEmpty()
        }
        val recordType = if (selectedRecordMode == CloudBuyRecordMode.AllDay) 1 else 2
        return cachedPriceList.options
            .firstOrNull {
                it.recordType == recordType &&
                    it.saveDay == selectedSaveDay &&
                    it.serviceId == selectedServiceId
            }
            ?.price
            .orEmpty()
    }

    // A picture option alone counts as having options, even when the service list is empty.
    private fun hasAnyOption(state: CloudBuyUiState): Boolean = state.serviceOptions.isNotEmpty() || state.pictureOption != null

    // If the single buffer slot is full, the action falls back to a suspending emit in
    // viewModelScope, so it waits for space instead of being dropped.
    private fun emitAction(action: CloudBuyAction) {
        if (_action.tryEmit(action)) return
        viewModelScope.launch {
            _action.emit(action)
        }
    }

    // Carries how a load should be shown; reason is passed on for the scheduler and is not read by
    // the load itself.
    private data class CloudBuyLoadRequest(
        val reason: PageRefreshReason,
        val showLoading: Boolean,
        val useRefreshIndicator: Boolean
    )

    class Factory(
        private val deviceId: String,
        private val cloudRepository: CloudRepository,
        private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
        private val nowProvider: () -> Long = { System.currentTimeMillis() }
    ) : ViewModelProvider.Factory {
        // modelClass is not checked: every call builds a CloudBuyViewModel and casts it to T.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CloudBuyViewModel(deviceId, cloudRepository, cloudRefreshInvalidationStore, nowProvider) as T
        }
    }

    private companion object {
        /**
         * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
         */
        private const val AUTO_REFRESH_STALE_WINDOW_MS: Long = 10 * 60 * 1000L
    }
}
