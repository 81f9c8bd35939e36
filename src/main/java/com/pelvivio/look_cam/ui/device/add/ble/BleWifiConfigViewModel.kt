/*
 * Drives a screen that sends Wi-Fi credentials to a device over a held BLE provisioning session
 * and then registers that device with the account. refresh fills state with nearby networks, and
 * observeConnection watches the session store, turning lost sessions into Disconnected actions.
 * submit checks the credentials, starts a 60-second countdown and calls provision. On success it
 * saves the password and runs addDevice, which retryAdd can replay from pendingAdd. returnToList
 * cancels the work and releases the session, and completionInProgress keeps the release after a
 * successful add from being reported as a disconnect.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ble.BleProvisioningSessionStore
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningResult
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.wifi.PhoneNearbyWifiScanner
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.WifiConfigRepository
import com.pelvivio.look_cam.repository.device.WifiNetworkItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class BleWifiConfigViewModel(
    private val deviceId: String,
    private val sessionStore: BleProvisioningSessionStore,
    private val deviceRepository: DeviceRepository,
    private val wifiConfigRepository: WifiConfigRepository,
    private val logger: Logger,
    private val scanner: PhoneNearbyWifiScanner,
) : BaseViewModel<BleWifiConfigPageState>(BleWifiConfigPageState()) {

    /**
     * The extra buffer slot holds one action while a collector is still handling the previous one;
     * with no collector, an emitted action is not kept, since there is no replay.
     */
    private val _actions = MutableSharedFlow<BleWifiConfigAction>(extraBufferCapacity = 1)
    val actions: MutableSharedFlow<BleWifiConfigAction> = _actions

    private var loadJob: Job? = null
    private var countdownJob: Job? = null
    private var connectionJob: Job? = null
    private var submitJob: Job? = null
    /**
     * Set only after provisioning succeeds, and cleared when the add succeeds or returnToList
     * runs; retryAdd does nothing while it is null.
     */
    private var pendingAdd: PendingAdd? = null
    /**
     * Turned on just before addDevice releases the session, so the resulting empty store is not
     * reported as Disconnected; submit and returnToList turn it off again.
     */
    private var completionInProgress = false

    fun refresh() {
        // Cancelling the previous load keeps an older scan from overwriting the state after a
        // newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            if (!scanner.isWifiEnabled()) {
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.ble_wifi_enable_message)))
            }
            scanner.startScan()
            val snapshot = scanner.snapshot()
            // Entries flagged isOther are dropped from the list shown.
            setState { state ->
                state.copy(
                    networks = PhoneWifiProvisioningFilter.toNetworkItems(snapshot, scanner.currentSsid(), "")
                        .filterNot(WifiNetworkItem::isOther),
                )
            }
        }
    }

    fun observeConnection() {
        connectionJob?.cancel()
        connectionJob = viewModelScope.launch {
            var disconnectReported = false
            // collectLatest cancels the inner isConnected collection whenever the held session
            // changes, so a replaced session stops reporting.
            sessionStore.held.collectLatest { held ->
                if (held == null || held.virtualDeviceId != deviceId) {
                    // disconnectReported makes a missing or foreign session emit Disconnected
                    // once, until a session for this device appears again.
                    if (!disconnectReported && !completionInProgress && !uiState.value.completed) {
                        disconnectReported = true
                        emitAction(BleWifiConfigAction.Disconnected)
                    }
                    return@collectLatest
                }
                disconnectReported = false
                // An initial false before the link ever reports connected is not a drop; for
                // example, false, true, false emits Disconnected only on the last value.
                var sawConnected = false
                held.session.isConnected.collectLatest { connected ->
                    if (connected) {
                        sawConnected = true
                    }
                    if (sawConnected && !connected && !completionInProgress && !uiState.value.completed) {
                        emitAction(BleWifiConfigAction.Disconnected)
                    }
                }
            }
        }
    }

    fun submit(ssid: String, password: String) {
        if (uiState.value.isSending) return
        // Only a held session whose virtualDeviceId matches this screen's deviceId is used.
        val session = sessionStore.peek()
            ?.takeIf { it.virtualDeviceId == deviceId }
            ?.session
            ?: run {
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.ble_wifi_disconnected)))
                return
            }
        // SSID must be 1..32 bytes and the passphrase 8..64 bytes.
        val ssidBytes = ssid.toByteArray(Charsets.UTF_8)
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        // Limits are counted in UTF-8 bytes, not characters: a 7-letter ASCII password or a
        // 33-byte SSID is rejected, and "é" counts as 2 bytes.
        if (ssidBytes.isEmpty() || ssidBytes.size > 32 || passwordBytes.size !in 8..64) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.ble_config_failed)))
            return
        }
        setState { current -> current.copy(isSending = true, errorMessage = null) }
        completionInProgress = false
        // The countdown runs alongside provision and is stopped by finishSending when a result or
        // an error arrives.
        startCountdown()
        submitJob = viewModelScope.launch {
            try {
                when (val result = session.provision(ssid, password)) {
                    BleProvisioningResult.Success -> {
                        // addDevice runs inside submitJob, so returnToList's cancel also stops a
                        // registration that is under way.
                        finishSending()
                        wifiConfigRepository.saveWifiPassword(ssid, password)
                        pendingAdd = PendingAdd(deviceId, ssid, password)
                        addDevice()
                    }

                    is BleProvisioningResult.Failure -> {
                        finishSending()
                        setState { it.copy(errorMessage = result.failure.toUiText()) }
                        emitAction(BleWifiConfigAction.Failed(result.failure.toUiText()))
                    }
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                logger.w("BleWifiConfigVM", "provision failed", throwable)
                finishSending()
                emitAction(BleWifiConfigAction.Failed(UiText.Resource(R.string.ble_config_failed)))
            }
        }
    }

    /**
     * Only clears the expired flag; the countdown is not restarted and stays at 0.
     */
    fun continueWaiting() = setState { it.copy(countdownFinished = false) }

    fun returnToList() {
        completionInProgress = false
        countdownJob?.cancel()
        submitJob?.cancel()
        submitJob = null
        pendingAdd = null
        setState { it.copy(isSending = false, countdown = null, countdownFinished = false) }
        // The release runs in its own coroutine, apart from the submitJob cancelled above.
        viewModelScope.launch { sessionStore.release() }
    }

    fun retryAdd() {
        // Only has work after provisioning succeeded and the add failed; this coroutine is not
        // stored in submitJob.
        if (pendingAdd == null) return
        viewModelScope.launch {
            addDevice()
        }
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // 61 values are set with a one-second delay between them, so countdownFinished turns
            // true about 60 seconds after the start.
            for (value in 60 downTo 0) {
                setState { it.copy(countdown = value) }
                if (value == 0) {
                    setState { it.copy(countdownFinished = true) }
                    return@launch
                }
                delay(1_000)
            }
        }
    }

    private suspend fun addDevice() {
        val request = pendingAdd ?: return
        // A device that already exists only gets its password updated; otherwise it is added,
        // falling back to a password update when adding fails but the device can be loaded.
        val result = when (deviceRepository.loadDeviceDetail(request.deviceId)) {
            is AppResult.Success -> deviceRepository.updateDevicePassword(request.deviceId, DEFAULT_DEVICE_PASSWORD)
            is AppResult.Error -> {
                val first = deviceRepository.addDevice(request.deviceId, request.deviceId, DEFAULT_DEVICE_PASSWORD)
                if (first is AppResult.Error) {
                    when (deviceRepository.loadDeviceDetail(request.deviceId)) {
                        is AppResult.Success ->
                            deviceRepository.updateDevicePassword(request.deviceId, DEFAULT_DEVICE_PASSWORD)
                        is AppResult.Error -> first
                    }
                } else {
                    first
                }
            }
        }
        when (result) {
            is AppResult.Success -> {
                // The flag is set before sessionStore.release() so that observeConnection, seeing
                // the store empty, stays silent.
                completionInProgress = true
                pendingAdd = null
                setState { it.copy(isSending = false, errorMessage = null, completed = true) }
                countdownJob?.cancel()
                sessionStore.release()
                emitAction(BleWifiConfigAction.Added)
            }

            is AppResult.Error -> {
                // The repository's message goes into state while the action carries a fixed text;
                // pendingAdd is kept so retryAdd can repeat this step.
                setState { it.copy(isSending = false, errorMessage = result.message) }
                emitAction(BleWifiConfigAction.AddFailed(UiText.Resource(R.string.ble_wifi_add_failed)))
            }
        }
    }

    private fun finishSending() {
        countdownJob?.cancel()
        countdownJob = null
        setState { it.copy(isSending = false, countdown = null, countdownFinished = false) }
    }

    private fun emitAction(action: BleWifiConfigAction) {
        // The emit runs in a new coroutine so that non-suspending callers can send actions.
        viewModelScope.launch { _actions.emit(action) }
    }

    private data class PendingAdd(
        val deviceId: String,
        val ssid: String,
        val password: String,
    )

    class Factory(
        private val deviceId: String,
        private val sessionStore: BleProvisioningSessionStore,
        private val deviceRepository: DeviceRepository,
        private val wifiConfigRepository: WifiConfigRepository,
        private val logger: Logger,
        private val scanner: PhoneNearbyWifiScanner,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: this view model is returned whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return BleWifiConfigViewModel(
                deviceId = deviceId,
                sessionStore = sessionStore,
                deviceRepository = deviceRepository,
                wifiConfigRepository = wifiConfigRepository,
                logger = logger,
                scanner = scanner,
            ) as T
        }
    }

    private companion object {
        /**
         * A fixed device password used by both the add and the password-update calls, separate
         * from the Wi-Fi password the user entered.
         */
        const val DEFAULT_DEVICE_PASSWORD = "123456"
    }
}
