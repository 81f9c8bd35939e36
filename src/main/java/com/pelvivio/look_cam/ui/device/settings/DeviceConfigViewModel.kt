package com.pelvivio.look_cam.ui.device.settings

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight

/** One group of a camera's settings as read from the camera ([config] null until then), and a write in flight. */
data class DeviceConfigUiState<T>(
    val config: T? = null,
    val isLoading: Boolean = true,
    val loadError: UiText? = null,
    val isSaving: Boolean = false,
)

/**
 * The view model of the SD card, night light and alarm screens: reads one group of settings from the camera with
 * the saved password ([loadConfig]) and writes a changed copy back ([saveConfig]); the screen shows what the camera
 * took. One write runs at a time.
 */
open class DeviceConfigViewModel<T : Any>(
    protected val deviceId: String,
    private val deviceRepository: DeviceRepository,
    private val loadConfig: suspend (deviceId: String, password: String) -> AppResult<T>,
    private val saveConfig: suspend (deviceId: String, password: String, config: T) -> AppResult<Unit>,
) : BaseViewModel<DeviceConfigUiState<T>>(DeviceConfigUiState()) {

    /** The saved password, which the camera session logs in with. */
    protected var password: String = ""
        private set

    private val writeAction = SingleFlightAction()

    init {
        load()
    }

    fun reload() = load()

    fun save(config: T) = submit {
        when (val result = saveConfig(deviceId, password, config)) {
            is AppResult.Success -> {
                setState { copy(config = config) }
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_succeed)))
            }
            is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
        }
    }

    /** Runs [block] as the one write in flight; a tap while another runs is dropped. */
    protected fun submit(block: suspend () -> Unit) {
        launchSingleFlight(viewModelScope, writeAction) {
            setState { copy(isSaving = true) }
            try {
                block()
            } finally {
                setState { copy(isSaving = false) }
            }
        }
    }

    private fun load() {
        launchCatching {
            setState { copy(isLoading = true, loadError = null) }
            val result = when (val detail = deviceRepository.loadDeviceDetail(deviceId)) {
                is AppResult.Success -> {
                    password = detail.data.password
                    loadConfig(deviceId, password)
                }
                is AppResult.Error -> detail
            }
            when (result) {
                is AppResult.Success -> setState { copy(config = result.data, isLoading = false) }
                is AppResult.Error -> setState { copy(isLoading = false, loadError = result.message) }
            }
        }
    }

    override fun onUnhandledException(t: Throwable) {
        setState { copy(isLoading = false, loadError = UiText.Resource(R.string.global_refresh_failed)) }
    }
}
