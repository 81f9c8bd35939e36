package com.pelvivio.look_cam.ui.device.add

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.WifiConfigConnectionMode
import com.pelvivio.look_cam.repository.device.WifiConfigRepository
import com.pelvivio.look_cam.repository.device.WifiReconnectPolicy
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Moves a camera to another Wi-Fi network: lists the networks the camera sees, sends the chosen
 * one with its password, then waits (with a countdown) for the camera to come back on the new
 * network. The Wi-Fi password is remembered once the camera is back, so a wrong password is never
 * offered again. A wait that runs out (most often a wrong Wi-Fi password, so the camera cannot join)
 * asks the user whether to keep waiting.
 */
class WifiConfigViewModel(
    private val deviceId: String,
    private val deviceRepository: DeviceRepository,
    private val wifiConfigRepository: WifiConfigRepository,
    private val connectionMode: WifiConfigConnectionMode,
) : BaseViewModel<WifiConfigPageState>(WifiConfigPageState()) {

    class Factory(
        private val deviceId: String,
        private val deviceRepository: DeviceRepository,
        private val wifiConfigRepository: WifiConfigRepository,
        private val connectionMode: WifiConfigConnectionMode,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            WifiConfigViewModel(deviceId, deviceRepository, wifiConfigRepository, connectionMode) as T
    }

    // A channel keeps an action sent while the route entry is stopped until it collects again.
    private val _actions = Channel<WifiConfigRouteAction>(Channel.BUFFERED)
    val actions: Flow<WifiConfigRouteAction> = _actions.receiveAsFlow()

    private var entered = false
    private var loadJob: Job? = null
    private var configureJob: Job? = null

    /** The network sent to the camera, saved with its password once the camera is back. */
    private var pendingSsid = ""
    private var pendingWifiPassword = ""

    fun onEnter() {
        if (entered) return
        entered = true
        refreshWifiList()
    }

    fun refreshWifiList() {
        if (loadJob?.isActive == true || uiState.value.isWifiProvisioning) return
        loadJob = launchCatching(onError = ::onFailure) {
            setState { copy(progressMessage = UiText.Resource(R.string.base_loading)) }
            val password = devicePassword() ?: return@launchCatching
            when (val result = wifiConfigRepository.loadWifiConfig(deviceId, password, connectionMode)) {
                is AppResult.Success -> setState {
                    copy(
                        connectedSsid = result.data.connectedSsid,
                        items = result.data.items,
                        progressMessage = null,
                    )
                }
                is AppResult.Error -> onFailure(result.message)
            }
        }
    }

    fun configureWifi(ssid: String, wifiPassword: String) {
        if (configureJob?.isActive == true || uiState.value.isWifiProvisioning) return
        configureJob = launchCatching(onError = ::onFailure) {
            setState { copy(isWifiProvisioning = true, progressMessage = UiText.Resource(R.string.wait)) }
            val password = devicePassword() ?: return@launchCatching
            when (val result = wifiConfigRepository.configureWifi(deviceId, password, ssid, wifiPassword, connectionMode)) {
                is AppResult.Success -> {
                    pendingSsid = ssid
                    pendingWifiPassword = wifiPassword
                    awaitReconnect(password)
                }
                is AppResult.Error -> onFailure(result.message)
            }
        }
    }

    /** After the wait ran out: wait the full time again. */
    fun continueWaitingForReconnect() {
        if (!uiState.value.isReconnectTimeoutDecisionPending) return
        setState { copy(isReconnectTimeoutDecisionPending = false) }
        configureJob = launchCatching(onError = ::onFailure) {
            val password = devicePassword() ?: return@launchCatching
            awaitReconnect(password)
        }
    }

    fun returnToDeviceHomeAfterReconnectTimeout() {
        setState { copy(isReconnectTimeoutDecisionPending = false) }
        finish()
    }

    /** The user stops waiting for the camera; the device list refreshes its status. */
    fun returnToDeviceHomeDuringReconnect() {
        configureJob?.cancel()
        finish()
    }

    private suspend fun awaitReconnect(password: String) {
        setState { copy(isWifiProvisioning = true, progressMessage = null) }
        val countdown = viewModelScope.launch {
            for (seconds in WifiReconnectPolicy.TIMEOUT_SECONDS downTo 1) {
                setState { copy(reconnectSecondsRemaining = seconds) }
                delay(1_000L)
            }
        }
        val result = try {
            wifiConfigRepository.awaitDeviceReconnect(deviceId, password, connectionMode)
        } finally {
            countdown.cancel()
            setState { copy(reconnectSecondsRemaining = null) }
        }
        when {
            result is AppResult.Success -> {
                wifiConfigRepository.saveWifiPassword(pendingSsid, pendingWifiPassword)
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.dev_setting_wifi_success)))
                finish()
            }
            (result as AppResult.Error).code == WifiReconnectPolicy.TIMEOUT_ERROR_CODE ->
                setState { copy(isReconnectTimeoutDecisionPending = true) }
            else -> onFailure(result.message)
        }
    }

    /** The camera's access password from the device list; leaves the page when the camera is gone. */
    private suspend fun devicePassword(): String? =
        when (val detail = deviceRepository.loadDeviceDetail(deviceId)) {
            is AppResult.Success -> detail.data.password
            is AppResult.Error -> {
                onFailure(detail.message)
                _actions.send(WifiConfigRouteAction.Back)
                null
            }
        }

    private fun finish() {
        setState { copy(isWifiProvisioning = false, progressMessage = null, reconnectSecondsRemaining = null) }
        _actions.trySend(WifiConfigRouteAction.Finish)
    }

    private fun onFailure(message: UiText) {
        setState {
            copy(
                progressMessage = null,
                isWifiProvisioning = false,
                reconnectSecondsRemaining = null,
                shouldRefreshStatusOnExit = true,
            )
        }
        emitEvent(UiEvent.Toast(message))
    }

    private fun onFailure(throwable: Throwable) {
        onFailure(UiText.Resource(R.string.global_operation_failed))
    }
}
