package com.pelvivio.look_cam.ui.device.add

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.repository.device.DeviceAccessPasswordPolicy
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.ImeiDeviceLookupRepository
import com.pelvivio.look_cam.review.ReviewPromptTracker

/**
 * Adds a camera by its id and password, typed or read from its QR code. A 4G camera's code may
 * hold its IMEI instead of its id; the id is then asked of the IMEI lookup server, and the IMEI and
 * ICCID read from the code are kept with the saved camera.
 */
class AddDeviceViewModel(
    private val repository: DeviceRepository,
    private val imeiLookupRepository: ImeiDeviceLookupRepository,
    private val reviewPromptTracker: ReviewPromptTracker,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) : BaseViewModel<AddDeviceUiState>(AddDeviceUiState()) {

    class Factory(
        private val repository: DeviceRepository,
        private val imeiLookupRepository: ImeiDeviceLookupRepository,
        private val reviewPromptTracker: ReviewPromptTracker,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AddDeviceViewModel(repository, imeiLookupRepository, reviewPromptTracker) as T
    }

    /** The IMEI and ICCID a scanned code carried, and the camera id they turned out to belong to. */
    private data class ScannedIdentity(val scannedValue: String, val imei: String, val iccid: String, val deviceId: String = "")

    private var scannedIdentity: ScannedIdentity? = null

    fun setEntryMode(mode: AddDeviceEntryMode) {
        val title = when (mode) {
            AddDeviceEntryMode.Online -> R.string.add_menu_online_title
            AddDeviceEntryMode.FourG -> R.string.add_menu_4g_title
        }
        setState { copy(entryMode = mode, title = UiText.Resource(title)) }
    }

    fun onAliasChanged(value: String) = setState { copy(alias = value) }

    fun onDeviceIdChanged(value: String) = setState { copy(deviceId = value, deviceIdError = null) }

    fun onPasswordChanged(value: String) = setState { copy(password = value, passwordError = null) }

    fun cacheScannedNetworkIdentity(scannedValue: String, imei: String, iccid: String) {
        scannedIdentity = ScannedIdentity(scannedValue, imei, iccid)
    }

    /**
     * A code that names a camera fills in its id. Otherwise, when the code carried an IMEI, the
     * lookup server is asked for the camera's id.
     */
    fun onScanResult(scannedValue: String) {
        val identity = scannedIdentity?.takeIf { it.scannedValue == scannedValue }
        val deviceId = normalizeDeviceId(scannedValue)
        if (isValidDeviceId(deviceId)) {
            scannedIdentity = identity?.copy(deviceId = deviceId)
            setState { copy(deviceId = deviceId, deviceIdError = null) }
            return
        }
        if (identity == null || identity.imei.isBlank()) {
            setState { copy(deviceIdError = UiText.Resource(R.string.device_add_id_invalid)) }
            return
        }
        launchCatching(onError = { onUnhandledException(it) }) {
            setState { copy(isSubmitting = true) }
            when (val result = imeiLookupRepository.lookupDeviceId(identity.imei)) {
                is AppResult.Success -> {
                    val found = normalizeDeviceId(result.data)
                    scannedIdentity = identity.copy(deviceId = found)
                    setState { copy(isSubmitting = false, deviceId = found, deviceIdError = null) }
                }
                is AppResult.Error -> {
                    setState { copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    fun submit() {
        val state = uiState.value
        if (state.isSubmitting) return
        val deviceId = normalizeDeviceId(state.deviceId)
        val password = DeviceAccessPasswordPolicy.normalize(state.password)
        // The id is checked first, so one tap shows at most one field error.
        if (!isValidDeviceId(deviceId)) {
            setState { copy(deviceIdError = UiText.Resource(R.string.device_add_id_invalid)) }
            return
        }
        if (!DeviceAccessPasswordPolicy.isValidInput(password)) {
            setState { copy(passwordError = UiText.Resource(R.string.device_add_pwd_invalid)) }
            return
        }
        val alias = state.alias.trim().ifBlank { deviceId }
        setState { copy(isSubmitting = true) }
        launchCatching {
            when (val result = repository.addDevice(deviceId = deviceId, alias = alias, password = password)) {
                is AppResult.Success -> {
                    scannedIdentity?.takeIf { it.deviceId == deviceId }?.let { identity ->
                        repository.updateDeviceNetworkIdentityCache(deviceId, identity.imei, identity.iccid)
                    }
                    if (state.entryMode == AddDeviceEntryMode.FourG) {
                        repository.updateExpectedNetworkTypeCache(deviceId, expectedFourG = true)
                    }
                    reviewPromptTracker.recordDevicePresent(nowProvider())
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_add_success, listOf(1))))
                    setState { copy(isSubmitting = false, deviceId = deviceId, finish = true) }
                }
                // A camera already in the list is refused with the repository's message.
                is AppResult.Error -> {
                    setState { copy(isSubmitting = false) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    override fun onUnhandledException(t: Throwable) {
        setState { copy(isSubmitting = false) }
        emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
    }

    private companion object {
        /**
         * Codes and labels print the real id (BHCC-123456-ABCDE), possibly followed by other
         * fields after a comma; the device list keeps the short virtual form (B123456ABCDE).
         */
        fun normalizeDeviceId(value: String): String = PpcsIdConverter.bleSerialNumberToVirtual(value.trim().uppercase())

        /** A PPCS id: its platform prefix, a 6-digit serial and a 5-letter check code, e.g. BHCC-123456-ABCDE. */
        val REAL_DEVICE_ID = Regex("^[A-Z]{4,8}-\\d{6}-[A-Z]{5}$")

        /** An id is well formed when its real form (a known prefix expanded) is a PPCS id. */
        fun isValidDeviceId(deviceId: String): Boolean = REAL_DEVICE_ID.matches(PpcsIdConverter.virtualToReal(deviceId))
    }
}
