package com.pelvivio.look_cam.ui.device.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceMaintenanceRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The settings hub of one camera: loads the saved camera (its name, IMEI and what the capability policy lets it
 * offer), turns taps into [actions] for the route entry, and runs the confirmed maintenance commands one at
 * a time with the camera's current saved password.
 */
class DeviceSettingsViewModel(
    private val deviceId: String,
    private val deviceRepository: DeviceRepository,
    private val maintenanceRepository: DeviceMaintenanceRepository,
    private val capabilityPolicy: DeviceSettingsCapabilityPolicy = LegacyDeviceSettingsCapabilityPolicy(),
) : BaseViewModel<DeviceSettingsUiState>(DeviceSettingsUiState(deviceId = deviceId)) {

    // A channel keeps an action sent while the route entry is stopped until it collects again.
    private val _actions = Channel<DeviceSettingsAction>(Channel.BUFFERED)
    val actions: Flow<DeviceSettingsAction> = _actions.receiveAsFlow()

    private val submitAction = SingleFlightAction()

    /**
     * The saved password, which every command to the camera logs in with; read again for each command, since the
     * password page opened over this one may have changed it.
     */
    private suspend fun password() =
        (deviceRepository.loadDeviceDetail(deviceId) as? AppResult.Success)?.data?.password.orEmpty()

    init {
        load()
    }

    fun reload() = load()

    /** Taps are ignored until the camera is loaded and while a command runs. */
    fun onItemClick(action: DeviceSettingsAction) {
        val state = uiState.value
        if (state.isLoading || state.isSubmitting || state.capabilities == null) return
        _actions.trySend(action)
    }

    fun reboot() = submit(
        command = { maintenanceRepository.reboot(deviceId, password()) },
        onSuccess = { restarted(R.string.dev_setting_reboot_success) },
    )

    fun resetFactory() = submit(
        command = { maintenanceRepository.resetFactory(deviceId, password()) },
        onSuccess = { restarted(R.string.dev_setting_reset_success) },
    )

    fun destroyDevice(passwordToken: String) = submit(
        command = { maintenanceRepository.destroyDevice(deviceId, password(), passwordToken) },
        onSuccess = { setState { copy(finish = true) } },
    )

    /** Unbinding removes the camera from the app; the camera itself keeps its settings. */
    fun delete() = submit(
        command = { deviceRepository.deleteDevice(deviceId) },
        onSuccess = { setState { copy(finish = true) } },
    )

    fun setImei(imei: String) = submit(
        command = { maintenanceRepository.setImei(deviceId, password(), imei) },
        onSuccess = {
            setState { copy(imei = imei) }
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_succeed)))
        },
    )

    private fun restarted(messageRes: Int) {
        emitEvent(UiEvent.Toast(UiText.Resource(messageRes)))
        _actions.trySend(DeviceSettingsAction.RefreshStatusOnNavigateUp)
    }

    private fun submit(command: suspend () -> AppResult<Unit>, onSuccess: () -> Unit) {
        launchSingleFlight(viewModelScope, submitAction) {
            setState { copy(isSubmitting = true) }
            val result = try {
                command()
            } finally {
                setState { copy(isSubmitting = false) }
            }
            when (result) {
                is AppResult.Success -> onSuccess()
                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    private fun load() {
        launchCatching {
            setState { copy(isLoading = true, loadError = null) }
            when (val result = deviceRepository.loadDeviceDetail(deviceId)) {
                is AppResult.Success -> {
                    val detail = result.data
                    setState {
                        copy(
                            displayName = detail.alias.ifBlank { detail.deviceId },
                            imei = detail.imei,
                            capabilities = capabilityPolicy.resolve(detail),
                            isLoading = false,
                        )
                    }
                }
                is AppResult.Error -> setState { copy(isLoading = false, loadError = result.message) }
            }
        }
    }

    override fun onUnhandledException(t: Throwable) {
        setState { copy(isLoading = false, loadError = UiText.Resource(R.string.global_refresh_failed)) }
    }

    class Factory(
        private val deviceId: String,
        private val deviceRepository: DeviceRepository,
        private val maintenanceRepository: DeviceMaintenanceRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DeviceSettingsViewModel(deviceId, deviceRepository, maintenanceRepository) as T
    }
}
