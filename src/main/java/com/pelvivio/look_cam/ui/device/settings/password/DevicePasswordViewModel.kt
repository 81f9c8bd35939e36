/*
 * Runs a screen that changes a device's access password. It loads the device's current password,
 * checks the old, new and confirm entries against that password and against
 * DeviceAccessPasswordPolicy, then asks DevicePasswordRepository to make the change. The three
 * fields, the loaded password and a has-loaded flag are copied into SavedStateHandle. When the
 * ViewModel is recreated, the form comes back and the load is skipped. Results reach the UI as
 * state, as toast events and as route actions on a separate shared flow.
 */
package com.pelvivio.look_cam.ui.device.settings.password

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
import com.pelvivio.look_cam.repository.device.DevicePasswordChangeResult
import com.pelvivio.look_cam.repository.device.DevicePasswordRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class DevicePasswordViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val deviceRepository: DeviceRepository,
    private val passwordRepository: DevicePasswordRepository
) : BaseViewModel<DevicePasswordUiState>(initialState(savedStateHandle)) {

    private val submitAction = SingleFlightAction()
    /**
     * With extraBufferCapacity = 1, tryEmit can succeed once even when no collector is waiting.
     * This lets emitAction usually send without starting a coroutine.
     */
    private val _actions =
        MutableSharedFlow<DevicePasswordRouteAction>(extraBufferCapacity = 1)
    val actions: SharedFlow<DevicePasswordRouteAction> = _actions.asSharedFlow()

    /**
     * Read from the handle on every access. It falls back to an empty id when the key is absent.
     */
    private val deviceId: String
        get() = savedStateHandle.get<String>("deviceId") ?: ""

    /**
     * Restored from the handle so that submit can still check the old password after recreation,
     * without loading again.
     */
    private var savedPassword: String? =
        savedStateHandle.get<String>(STATE_SAVED_PASSWORD)

    init {
        // STATE_HAS_LOADED is written true only by saveEditableState, when loading has finished
        // and savedPassword is non-null. Any other case loads again.
        if (savedStateHandle.get<Boolean>(STATE_HAS_LOADED) != true) {
            load()
        }
    }

    fun reload() {
        load()
    }

    fun onOldPasswordChanged(value: String) {
        // Each field edit clears only that field's error and persists all three fields.
        updateEditableState {
            it.copy(
                oldPassword = value,
                oldPasswordError = null
            )
        }
    }

    fun onNewPasswordChanged(value: String) {
        updateEditableState {
            it.copy(
                newPassword = value,
                newPasswordError = null
            )
        }
    }

    fun onConfirmPasswordChanged(value: String) {
        updateEditableState {
            it.copy(
                confirmPassword = value,
                confirmPasswordError = null
            )
        }
    }

    fun submit() {
        val current = uiState.value
        val oldPassword = current.oldPassword
        val newPassword = DeviceAccessPasswordPolicy.normalize(current.newPassword)
        val confirmPassword = DeviceAccessPasswordPolicy.normalize(current.confirmPassword)

        // Taps are ignored while loading or while a change is in flight; isSubmitting is set
        // inside the launched block.
        if (current.isLoading || current.isSubmitting) return
        // The old password must match the one loaded from the device.
        val expectedOldPassword = savedPassword.orEmpty()
        // The old password is compared raw, while the new and confirm values are normalized. If
        // the load failed, savedPassword is null and blank entries are rejected first, so no entry
        // can match.
        if (oldPassword.isBlank() || oldPassword != expectedOldPassword) {
            setState { it.copy(oldPasswordError = UiText.Resource(R.string.dev_setting_acc_pwd_error)) }
            return
        }

        // Checks run in order: old, then new, then confirm. Only the first failing field gets an
        // error and nothing is sent.
        if (!DeviceAccessPasswordPolicy.isValidInput(newPassword)) {
            setState { it.copy(newPasswordError = UiText.Resource(R.string.device_add_pwd_invalid)) }
            return
        }
        // Both values are compared after normalize, so differences that normalize removes do not
        // count as a mismatch.
        if (newPassword != confirmPassword) {
            setState {
                it.copy(confirmPasswordError = UiText.Resource(R.string.dev_setting_acc_pwd_confirm_mismatch))
            }
            return
        }

        // The change request is launched through launchSingleFlight with the one submitAction
        // instance.
        launchSingleFlight(viewModelScope, submitAction) {
            setState { it.copy(isSubmitting = true) }
            when (
                val result = passwordRepository.changePassword(
                    deviceId,
                    oldPassword,
                    newPassword
                )
            ) {
                // Success and ChangedReconnectPending both mark the password updated and persist
                // the fields. They differ only in the toast text.
                DevicePasswordChangeResult.Success -> {
                    setState {
                        it.copy(isSubmitting = false, isPasswordUpdated = true)
                            .also(::saveEditableState)
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.dev_setting_acc_pwd_success)))
                }

                DevicePasswordChangeResult.ChangedReconnectPending -> {
                    setState {
                        it.copy(isSubmitting = false, isPasswordUpdated = true)
                            .also(::saveEditableState)
                    }
                    emitEvent(
                        UiEvent.Toast(
                            UiText.Resource(R.string.dev_setting_acc_pwd_changed_reconnect_pending)
                        )
                    )
                }

                // Unlike the two outcomes above, isPasswordUpdated is left unchanged here, and the
                // screen is sent to device home.
                DevicePasswordChangeResult.ChangedLocalSyncFailed -> {
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(
                        UiEvent.Toast(
                            UiText.Resource(R.string.dev_setting_acc_pwd_changed_local_sync_failed)
                        )
                    )
                    emitAction(DevicePasswordRouteAction.ExitToDeviceHome)
                }

                // Same handling as ChangedLocalSyncFailed: a toast, then exit to device home,
                // without marking the password updated.
                DevicePasswordChangeResult.Indeterminate -> {
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(
                        UiEvent.Toast(
                            UiText.Resource(R.string.dev_setting_acc_pwd_result_indeterminate)
                        )
                    )
                    emitAction(DevicePasswordRouteAction.ExitToDeviceHome)
                }

                is DevicePasswordChangeResult.Failed -> {
                    // The form is kept as entered so the user can retry. The toast shows the
                    // repository's own message.
                    setState { it.copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    /**
     * tryEmit delivers at once when the buffer has room. Otherwise a coroutine suspends in emit
     * until collectors take the action, so the action is not dropped.
     */
    private fun emitAction(action: DevicePasswordRouteAction) {
        if (!_actions.tryEmit(action)) {
            viewModelScope.launch {
                _actions.emit(action)
            }
        }
    }

    private fun load() {
        launchCatching {
            // Flags are reset before the request so that a retry from an error state shows loading
            // again.
            setState { it.copy(isLoading = true, isEmpty = false, loadError = null) }
            when (val result = deviceRepository.loadDeviceDetail(deviceId)) {
                is AppResult.Success -> {
                    savedPassword = result.data.password
                    // Persisted so the old-password check in submit survives recreation.
                    savedStateHandle[STATE_SAVED_PASSWORD] = result.data.password
                    // saveEditableState runs after savedPassword is set, so STATE_HAS_LOADED
                    // becomes true only if the device returned a non-null password. With a null
                    // password, a recreated instance loads again.
                    setState {
                        it.copy(isLoading = false, isEmpty = false, loadError = null)
                            .also(::saveEditableState)
                    }
                }

                is AppResult.Error -> {
                    // With savedPassword null, submit rejects every old password until a reload
                    // succeeds.
                    savedPassword = null
                    setState {
                        it.copy(isLoading = false, isEmpty = true, loadError = result.message)
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    /**
     * The fallback depends on whether all three fields are blank. A blank form is marked empty and
     * shows the refresh-failed text. If any field has input, the form stays visible with no load
     * error.
     */
    override fun onUnhandledException(t: Throwable) {
        setState {
            it.copy(
                isLoading = false,
                isSubmitting = false,
                isEmpty = it.oldPassword.isBlank() &&
                    it.newPassword.isBlank() &&
                    it.confirmPassword.isBlank(),
                loadError = if (
                    it.oldPassword.isBlank() &&
                    it.newPassword.isBlank() &&
                    it.confirmPassword.isBlank()
                ) {
                    UiText.Resource(R.string.global_refresh_failed)
                } else {
                    null
                }
            )
        }
    }

    /**
     * Applies the reducer and persists the result in one setState, so the handle always holds the
     * last edited values.
     */
    private fun updateEditableState(
        reducer: (DevicePasswordUiState) -> DevicePasswordUiState
    ) {
        setState { current ->
            reducer(current).also(::saveEditableState)
        }
    }

    private fun saveEditableState(state: DevicePasswordUiState) {
        savedStateHandle[STATE_OLD_PASSWORD] = state.oldPassword
        savedStateHandle[STATE_NEW_PASSWORD] = state.newPassword
        savedStateHandle[STATE_CONFIRM_PASSWORD] = state.confirmPassword
        // For example, with isLoading false and savedPassword "x", the flag is true. With
        // isLoading true, or savedPassword null, it is false.
        savedStateHandle[STATE_HAS_LOADED] = !state.isLoading && savedPassword != null
    }

    class Factory(
        private val deviceId: String,
        private val deviceRepository: DeviceRepository,
        private val passwordRepository: DevicePasswordRepository,
        private val savedStateHandle: SavedStateHandle? = null
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Without a supplied handle, a new one is created seeded with deviceId. Either way the
            // next line overwrites the key, so the Factory's deviceId always wins.
            val handle = savedStateHandle ?: SavedStateHandle(mapOf("deviceId" to deviceId))
            handle["deviceId"] = deviceId
            return DevicePasswordViewModel(handle, deviceRepository, passwordRepository) as T
        }
    }

    companion object {
        private const val STATE_OLD_PASSWORD = "device_password_old_password"
        private const val STATE_NEW_PASSWORD = "device_password_new_password"
        private const val STATE_CONFIRM_PASSWORD = "device_password_confirm_password"
        private const val STATE_HAS_LOADED = "device_password_has_loaded"
        private const val STATE_SAVED_PASSWORD = "device_password_saved_password"

        /**
         * isLoading starts true unless an earlier instance recorded a finished load. Error fields
         * and the other flags keep their defaults.
         */
        private fun initialState(savedStateHandle: SavedStateHandle): DevicePasswordUiState {
            val hasLoaded = savedStateHandle.get<Boolean>(STATE_HAS_LOADED) == true
            return DevicePasswordUiState(
                deviceId = savedStateHandle.get<String>("deviceId").orEmpty(),
                oldPassword = savedStateHandle.get<String>(STATE_OLD_PASSWORD).orEmpty(),
                newPassword = savedStateHandle.get<String>(STATE_NEW_PASSWORD).orEmpty(),
                confirmPassword = savedStateHandle.get<String>(STATE_CONFIRM_PASSWORD).orEmpty(),
                isLoading = !hasLoaded
            )
        }
    }
}
