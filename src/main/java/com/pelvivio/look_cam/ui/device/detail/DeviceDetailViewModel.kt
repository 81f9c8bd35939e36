/*
 * Backs the device detail screen: it loads one device's alias, ID and access password from
 * DeviceRepository, lets the user edit them, validates them and writes them back. The state is
 * kept in one UI state object and copied into SavedStateHandle on every edit and every successful
 * load or save. When the ViewModel is rebuilt, it starts from those saved values. It only fetches
 * again if no completed load was recorded. Results reach the screen as state changes and one-off
 * toast events.
 */
package com.pelvivio.look_cam.ui.device.detail

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceAccessPasswordPolicy
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight

/**
 * 设备详情页 ViewModel。
 *
 * 编辑中的别名、设备 ID、设备访问密码和加载标记写入 SavedStateHandle，系统回收进程后仍可恢复。
 */
class DeviceDetailViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val repository: DeviceRepository
) : BaseViewModel<DeviceDetailUiState>(savedStateHandle.initialState()) {

    /**
     * Always read from the "deviceId" key that Factory writes, so it keeps naming the stored
     * record even after the user edits the ID field, which is saved under a separate key.
     */
    private val originalDeviceId: String
        get() = savedStateHandle.get<String>("deviceId").orEmpty()
    private val saveAction = SingleFlightAction()

    init {
        // Skipping the fetch after a restore keeps the user's restored edits from being
        // overwritten by repository data.
        if (!savedStateHandle.get<Boolean>(STATE_HAS_LOADED).orFalse()) {
            load()
        }
    }

    fun reload() = load()

    override fun onUnhandledException(t: Throwable) {
        setState {
            // Edits are kept on failure, and only an empty form becomes a load error. For example,
            // alias "Door" with the other fields blank gives hasLoadError false and no errorText.
            val hasEdits = it.alias.isNotBlank() || it.deviceId.isNotBlank() || it.password.isNotBlank()
            it.copy(
                isLoading = false,
                hasLoadError = !hasEdits,
                errorText = if (!hasEdits) UiText.Resource(R.string.global_refresh_failed) else null,
                isSaving = false
            )
        }
    }

    fun onAliasChanged(value: String) = updateEditableState { it.copy(alias = value) }

    /**
     * Editing a field clears that field's validation error, and updateEditableState persists the
     * new value.
     */
    fun onDeviceIdChanged(value: String) = updateEditableState { it.copy(deviceId = value, deviceIdError = null) }

    fun onPasswordChanged(value: String) = updateEditableState { it.copy(password = value, passwordError = null) }

    fun save() {
        val state = uiState.value
        val deviceId = state.deviceId.trim()
        val password = state.password.trim()
        // A blank alias falls back to the trimmed ID. For example, alias "  " and ID " cam01 "
        // save alias "cam01".
        val alias = state.alias.trim().ifBlank { deviceId }
        // Validation runs before anything is launched, ID first, so one tap shows at most one
        // field error and invalid input never reaches the repository.
        if (deviceId.isBlank()) {
            setState { it.copy(deviceIdError = UiText.Resource(R.string.device_add_id_invalid)) }
            return
        }
        if (!DeviceAccessPasswordPolicy.isValidInput(password)) {
            setState { it.copy(passwordError = UiText.Resource(R.string.device_add_pwd_invalid)) }
            return
        }
        launchSingleFlight(viewModelScope, saveAction) {
            setState { it.copy(isSaving = true, hasLoadError = false, errorText = null) }
            // The record is looked up by its original ID and given the new values, so a save can
            // change the device's ID.
            when (val result = repository.updateDeviceConnectionInfo(originalDeviceId, deviceId, alias, password)) {
                is AppResult.Success -> {
                    // The trimmed values replace what was typed and are persisted, so a recreated
                    // ViewModel shows exactly what was saved.
                    setState { current ->
                        current.copy(
                            alias = alias,
                            deviceId = deviceId,
                            password = password,
                            isSaving = false,
                            isSaved = true
                        ).also { saved -> saved.persist() }
                    }
                    savedStateHandle["deviceId"] = deviceId
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_save_success)))
                }
                is AppResult.Error -> {
                    // Edits stay in place after an error, so the user can retry.
                    setState { it.copy(isSaving = false) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    private fun load() {
        launchCatching {
            // Every flag is reset, including isSaved, so a reload starts from a neutral screen.
            setState {
                it.copy(
                    isLoading = true,
                    isSaving = false,
                    hasLoadError = false,
                    errorText = null,
                    deviceIdError = null,
                    passwordError = null,
                    isSaved = false
                )
            }
            // On success, repository data replaces any edits, and persisting with isLoading false
            // records the load as completed.
            when (val result = repository.loadDeviceDetail(originalDeviceId)) {
                is AppResult.Success -> setState { current ->
                    current.copy(
                        alias = result.data.alias,
                        deviceId = result.data.deviceId,
                        password = result.data.password,
                        isLoading = false,
                        hasLoadError = false,
                        errorText = null
                    ).also { it.persist() }
                }
                is AppResult.Error -> {
                    setState {
                        it.copy(isLoading = false, hasLoadError = true, errorText = result.message)
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    private fun updateEditableState(reducer: (DeviceDetailUiState) -> DeviceDetailUiState) {
        setState { current -> reducer(current).also { it.persist() } }
    }

    /**
     * The has-loaded flag is stored true only when no load is running and none has failed. An
     * edit made while a load is still running or after it failed therefore stores false, and a
     * recreated ViewModel fetches again.
     */
    private fun DeviceDetailUiState.persist() {
        savedStateHandle[STATE_ALIAS] = alias
        savedStateHandle[STATE_EDIT_DEVICE_ID] = deviceId
        savedStateHandle[STATE_PASSWORD] = password
        savedStateHandle[STATE_HAS_LOADED] = !isLoading && !hasLoadError
    }

    class Factory(
        private val deviceId: String,
        private val repository: DeviceRepository,
        private val savedStateHandle: SavedStateHandle? = null
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Whether the handle is supplied or built here, the key is overwritten with this
            // factory's deviceId. This keeps originalDeviceId matched to the device the caller
            // asked for.
            val handle = savedStateHandle ?: SavedStateHandle(mapOf("deviceId" to deviceId))
            handle["deviceId"] = deviceId
            return DeviceDetailViewModel(handle, repository) as T
        }
    }

    private companion object {
        const val STATE_ALIAS = "device_detail_alias"
        const val STATE_EDIT_DEVICE_ID = "device_detail_edit_device_id"
        const val STATE_PASSWORD = "device_detail_password"
        const val STATE_HAS_LOADED = "device_detail_has_loaded"

        fun SavedStateHandle.initialState(): DeviceDetailUiState {
            // Missing keys give empty fields, and isLoading starts true unless a completed load
            // was recorded.
            val hasLoaded = get<Boolean>(STATE_HAS_LOADED).orFalse()
            return DeviceDetailUiState(
                alias = get<String>(STATE_ALIAS).orEmpty(),
                deviceId = get<String>(STATE_EDIT_DEVICE_ID).orEmpty(),
                password = get<String>(STATE_PASSWORD).orEmpty(),
                isLoading = !hasLoaded
            )
        }
    }
}

/** 空值视为 false。 */
private fun Boolean?.orFalse(): Boolean = this ?: false
