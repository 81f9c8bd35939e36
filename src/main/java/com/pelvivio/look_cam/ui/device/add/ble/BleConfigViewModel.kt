/*
 * Drives the BLE add-device screen: it scans for nearby devices, opens a provisioning session to
 * the chosen one, then either passes that session to the shared store under a virtual ID or keeps
 * it so Wi-Fi credentials can be entered and sent. Scan, connect and provision each have a job, a
 * SingleFlightAction and a generation counter. Callbacks and finally blocks write state only while
 * their generation is still current, so a cancelled or replaced job cannot overwrite newer state.
 * The view model holds at most one session, and closes are chained through sessionCloseJob so a
 * new connection waits for the previous close. Navigation and results go out on actions, and
 * toasts go through emitEvent.
 */
package com.pelvivio.look_cam.ui.device.add.ble

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ble.BleDiscoveredDevice
import com.pelvivio.look_cam.ble.BleProvisioningSession
import com.pelvivio.look_cam.ble.BleProvisioningSessionResult
import com.pelvivio.look_cam.ble.BleProvisioningSessionStore
import com.pelvivio.look_cam.ble.BleScanState
import com.pelvivio.look_cam.ble.BleWifiProvisioning
import com.pelvivio.look_cam.ble.provisioning.Atbm6162Status
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningFailure
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningResult
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningStage
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class BleConfigViewModel(
    private val provisioner: BleWifiProvisioning,
    private val sessionStore: BleProvisioningSessionStore = BleProvisioningSessionStore(),
    private val deviceRepository: DeviceRepository? = null,
    private val logger: Logger,
) : BaseViewModel<BleConfigPageState>(BleConfigPageState()) {

    /**
     * Always passes a non-null repository, so view models built here never keep a serial-less
     * session for credential entry in handOffReadySession.
     */
    class Factory(
        private val provisioner: BleWifiProvisioning,
        private val sessionStore: BleProvisioningSessionStore,
        private val deviceRepository: DeviceRepository,
        private val logger: Logger,
    ) : ViewModelProvider.Factory {
        /**
         * Returns a BleConfigViewModel whatever modelClass is asked for; the cast is not checked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            BleConfigViewModel(provisioner, sessionStore, deviceRepository, logger) as T
    }

    /**
     * Scan and provision call tryAcquire on their guard and give up when it returns false; the
     * connect guard is passed to launchSingleFlight.
     */
    private val scanAction = SingleFlightAction()
    private val connectAction = SingleFlightAction()
    private val provisionAction = SingleFlightAction()

    /**
     * The one-slot buffer lets tryEmit succeed without suspending while a collector is busy;
     * emitAction falls back to a suspending emit when the slot is full.
     */
    private val _actions = MutableSharedFlow<BleConfigAction>(extraBufferCapacity = 1)
    val actions: SharedFlow<BleConfigAction> = _actions.asSharedFlow()

    // Each generation counter is bumped to invalidate callbacks of older jobs.
    private var scanJob: Job? = null
    private var scanGeneration = 0L
    private var connectJob: Job? = null
    private var connectGeneration = 0L
    private var provisionJob: Job? = null
    private var provisionGeneration = 0L
    /**
     * The session kept for credential entry; it is null once handed to the store or closed.
     */
    private var session: BleProvisioningSession? = null
    /**
     * Tail of the chain of close jobs; each new close joins this one before closing.
     */
    private var sessionCloseJob: Job? = null
    /**
     * onLeave never resets this flag, so only the first onEnter starts a scan.
     */
    private var hasEntered = false

    fun onEnter() {
        if (hasEntered) return
        hasEntered = true
        startScan()
    }

    /**
     * Does nothing while a device is connecting or provisioning runs. The previous scan is
     * cancelled and joined before the guard is taken, so its finally block has already released
     * the guard. Example: scan 1 runs with generation 1; a new call sets generation 2, so scan 1's
     * finally sees 1 != 2 and leaves isScanning and scanJob to scan 2.
     */
    fun startScan() {
        val s = uiState.value
        if (s.connectingDevice != null || s.isProvisioning) return
        if (connectJob?.isActive == true || provisionJob?.isActive == true) return
        val previousJob = scanJob
        previousJob?.cancel()
        val generation = ++scanGeneration
        scanJob = viewModelScope.launch {
            previousJob?.join()
            // If another scan still holds the guard, this run ends here without changing any
            // state.
            if (!scanAction.tryAcquire()) return@launch
            try {
                setState {
                    it.copy(
                        isScanning = true,
                        scanFailed = false,
                        bluetoothOff = false,
                    )
                }
                // Cancellation is rethrown below, so only real scan errors are caught here and
                // turned into scanFailed.
                try {
                    // Collection runs until the flow completes or the job is cancelled; each
                    // Devices update replaces the whole list.
                    provisioner.scanDevices().collect { scanState ->
                        when (scanState) {
                            is BleScanState.Devices -> setState {
                                it.copy(
                                    devices = scanState.devices,
                                    scanFailed = false,
                                    bluetoothOff = false,
                                )
                            }

                            is BleScanState.Failed -> {
                                logger.w(TAG, "ble.scan.failed reason=${scanState.failure}")
                                setState {
                                    it.copy(
                                        scanFailed = true,
                                        bluetoothOff = scanState.failure == BleProvisioningFailure.BluetoothUnavailable,
                                    )
                                }
                                // Scan failures use the scan-specific wording, where connect
                                // failures would use toUiText.
                                emitEvent(UiEvent.Toast(scanState.failure.toScanUiText()))
                            }
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Throwable) {
                    logger.w(TAG, "ble.scan.failed", error)
                    // A thrown scan error sets the flag but shows no toast, unlike a reported
                    // Failed state.
                    setState { it.copy(scanFailed = true) }
                }
            } finally {
                // The guard is released on every exit, including cancellation.
                scanAction.release()
                if (generation == scanGeneration) {
                    setState { it.copy(isScanning = false) }
                    scanJob = null
                }
            }
        }
    }

    /**
     * Ignored while provisioning or already connecting. If an earlier connect job is still
     * finishing, this waits for it and then retries, so only one connect runs at a time. Otherwise
     * it stops the scan and closes any kept session. The new job waits for both before it opens a
     * session to the device.
     */
    fun selectDevice(device: BleDiscoveredDevice) {
        val s = uiState.value
        if (s.isProvisioning || s.connectingDevice != null) return
        val previousConnectJob = connectJob
        if (previousConnectJob?.isActive == true) {
            viewModelScope.launch {
                previousConnectJob.join()
                selectDevice(device)
            }
            return
        }
        stopScan()
        closeSession()
        val generation = ++connectGeneration
        connectJob = viewModelScope.launchSingleFlight(connectAction) {
            scanJob?.join()
            // The reference is cleared only if the scan has ended and no new scan has replaced it.
            if (scanJob?.isCompleted == true) scanJob = null
            // Waits until any previous session has finished closing before a new one is opened.
            awaitSessionClosed()
            setState {
                it.copy(
                    connectingDevice = device,
                    credentialDevice = null,
                    statusMessage = UiText.Resource(R.string.ble_config_connecting),
                )
            }
            try {
                when (
                    val result = provisioner.openSession(device.identifier, device.protocolId) { stage ->
                        if (generation == connectGeneration) {
                            setState { it.copy(statusMessage = stage.toUiText()) }
                        }
                    }
                ) {
                    is BleProvisioningSessionResult.Ready -> {
                        // A newer selection or a cancel made this result stale, so the session it
                        // opened is closed and state is left alone.
                        if (generation != connectGeneration) {
                            result.session.close()
                            return@launchSingleFlight
                        }
                        val handedOff = handOffReadySession(result.session, device)
                        // A false result means nothing took ownership of the session, so it is
                        // closed here.
                        if (!handedOff) {
                            runCatching { result.session.close() }
                        }
                        setState {
                            it.copy(
                                connectingDevice = null,
                                credentialDevice = it.credentialDevice.takeIf { deviceRepository == null },
                                statusMessage = null,
                            )
                        }
                    }
                    is BleProvisioningSessionResult.Failed -> {
                        // A stale failure is dropped with no message and no state change.
                        if (generation != connectGeneration) return@launchSingleFlight
                        logger.w(TAG, "ble.connect.failed reason=${result.failure}")
                        emitAction(BleConfigAction.ConnectionFailed(result.failure.toUiText()))
                        setState {
                            it.copy(
                                connectingDevice = null,
                                statusMessage = null,
                            )
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                // On cancellation any kept session is closed, and state is reset only if no newer
                // connect has started; the exception is then rethrown.
                closeSession()
                if (generation == connectGeneration) {
                    setState { it.copy(connectingDevice = null, credentialDevice = null, statusMessage = null) }
                }
                throw cancelled
            } finally {
                // The reference is cleared only if no newer connect job has replaced it.
                if (generation == connectGeneration) connectJob = null
            }
        }
    }

    /**
     * Ignored during provisioning; hides the credential form and closes the kept session.
     */
    fun dismissCredentials() {
        if (uiState.value.isProvisioning) return
        setState { it.copy(credentialDevice = null) }
        closeSession()
    }

    /**
     * Returns false when no session is kept, the credentials fail validation (a toast is shown),
     * or provisioning is already running; returns true once the job starts. The SSID is trimmed
     * and the password is sent as typed, so "  Home " is sent as "Home".
     */
    fun provision(ssid: String, password: String): Boolean {
        val currentSession = session ?: return false
        val normalizedSsid = ssid.trim()
        validateCredentials(normalizedSsid, password)?.let { message ->
            emitEvent(UiEvent.Toast(message))
            return false
        }
        // The guard is taken before state changes and is released in the job's finally block.
        if (!provisionAction.tryAcquire()) return false
        setState {
            it.copy(
                credentialDevice = null,
                isProvisioning = true,
                statusMessage = UiText.Resource(R.string.ble_config_sending),
            )
        }
        val generation = ++provisionGeneration
        provisionJob = viewModelScope.launch {
            try {
                // Uses the session captured on entry, so later changes to the session field do not
                // affect this run.
                val result = currentSession.provision(normalizedSsid, password) { stage ->
                    if (generation == provisionGeneration) {
                        setState { it.copy(statusMessage = stage.toUiText()) }
                    }
                }
                // Once cancelProvisioning or onLeave bumps the generation, the result is ignored.
                if (generation == provisionGeneration) {
                    handleProvisionResult(result)
                }
            } finally {
                // The BLE session is closed whatever the provisioning outcome.
                closeSession()
                // Only the current run resets the flags, so a cancelled run cannot clear a newer
                // provisioning state.
                if (generation == provisionGeneration) {
                    setState {
                        it.copy(
                            isProvisioning = false,
                            statusMessage = null,
                        )
                    }
                    provisionJob = null
                }
                // Released whatever the generation, because every run that reaches here acquired
                // the guard.
                provisionAction.release()
            }
        }
        return true
    }

    /**
     * Bumping the generation first stops the cancelled job's stage callback, result handling and
     * finally block from writing state. The guard is still released by that job's finally block.
     */
    fun cancelProvisioning() {
        provisionGeneration++
        provisionJob?.cancel()
        provisionJob = null
        closeSession()
        setState {
            it.copy(
                credentialDevice = null,
                isProvisioning = false,
                statusMessage = null,
            )
        }
    }

    /**
     * Only acts while provisioning. After cancelling, it waits for the session close to finish,
     * clears the flags, and then scans again. startScan would return early if isProvisioning were
     * still set.
     */
    fun returnToDeviceListDuringProvisioning() {
        if (!uiState.value.isProvisioning) return
        cancelProvisioning()
        viewModelScope.launch {
            awaitSessionClosed()
            setState {
                it.copy(
                    isProvisioning = false,
                    statusMessage = null,
                )
            }
            startScan()
        }
    }

    /**
     * Bumping all three generations keeps every running job's callbacks and finally blocks from
     * writing state after the screen is left.
     */
    fun onLeave() {
        scanGeneration++
        connectGeneration++
        provisionGeneration++
        scanJob?.cancel()
        connectJob?.cancel()
        provisionJob?.cancel()
        provisionJob = null
        closeSession()
    }

    /**
     * Makes the running connect stale, cancels it, closes any kept session and clears the
     * connect-related state at once.
     */
    fun cancelConnecting() {
        connectGeneration++
        connectJob?.cancel()
        closeSession()
        setState { it.copy(connectingDevice = null, credentialDevice = null, statusMessage = null) }
    }

    /**
     * Returns true when something now owns the session, either this view model or the store, and
     * false when the caller must close it. With a blank serial and no repository, the session is
     * kept for credential entry. Otherwise the serial is turned into a virtual ID. A blank ID
     * reports a failure; a usable one attaches the session to the store and asks the UI to open
     * Wi-Fi setup for that ID.
     */
    private suspend fun handOffReadySession(
        ready: BleProvisioningSession,
        selectedDevice: BleDiscoveredDevice,
    ): Boolean {
        val serial = ready.serialNumber.trim()
        if (serial.isBlank() && deviceRepository == null) {
            // Without a serial number and a repository the session stays here for credential entry.
            session = ready
            setState { it.copy(credentialDevice = selectedDevice) }
            return true
        }
        val virtualId = PpcsIdConverter.bleSerialNumberToVirtual(serial)
        if (virtualId.isBlank()) {
            logger.w(TAG, "ble.sn.empty")
            emitAction(BleConfigAction.ConnectionFailed(UiText.Resource(R.string.ble_config_device_info_failed)))
            return false
        }
        sessionStore.attach(ready, virtualId)
        // Dropping the reference keeps closeSession from closing a session the store now holds.
        session = null
        logger.i(TAG, "ble.sn.ready id=$virtualId")
        emitAction(BleConfigAction.OpenWifiConfig(virtualId))
        return true
    }

    /**
     * Takes and clears the reference right away, so later calls see no session. The close runs in
     * a coroutine after the previous close, so closes happen in order, and a failing close is
     * swallowed.
     */
    private fun closeSession() {
        val toClose = session
        session = null
        if (toClose == null) return
        val previousClose = sessionCloseJob
        sessionCloseJob = viewModelScope.launch {
            previousClose?.join()
            runCatching { toClose.close() }
        }
    }

    /**
     * Joining the latest close also covers earlier ones, because each close job first joins the
     * one before it.
     */
    private suspend fun awaitSessionClosed() {
        sessionCloseJob?.join()
        sessionCloseJob = null
    }

    /**
     * The bumped generation stops the cancelled job's finally from resetting isScanning, so this
     * clears it directly.
     */
    private fun stopScan() {
        scanGeneration++
        scanJob?.cancel()
        setState { it.copy(isScanning = false) }
    }

    /**
     * Both outcomes become ProvisioningFinished, with a success flag and the text to show.
     */
    private fun handleProvisionResult(result: BleProvisioningResult) {
        when (result) {
            BleProvisioningResult.Success -> {
                logger.i(TAG, "ble.provision.success")
                emitAction(BleConfigAction.ProvisioningFinished(true, UiText.Resource(R.string.ble_config_success)))
            }
            is BleProvisioningResult.Failure -> {
                logger.w(TAG, "ble.provision.failed reason=${result.failure}")
                emitAction(
                    BleConfigAction.ProvisioningFinished(
                        false,
                        result.failure.toUiText(),
                    ),
                )
            }
        }
    }

    /**
     * Lengths are counted in UTF-8 bytes, not characters. Example: eleven 3-byte characters make
     * 33 bytes, which is over 32, so the SSID is rejected. A password outside 8..64 bytes gets the
     * same "too short" text whether it is too short or too long. Returns null when the credentials
     * are valid.
     */
    private fun validateCredentials(ssid: String, password: String): UiText? {
        if (ssid.isBlank()) return UiText.Resource(R.string.settings_wifi_name_required)
        if (ssid.toByteArray(Charsets.UTF_8).size > MAX_SSID_BYTES) {
            return UiText.Resource(R.string.ble_config_ssid_too_long)
        }
        val passwordSize = password.toByteArray(Charsets.UTF_8).size
        return if (passwordSize in MIN_PASSWORD_BYTES..MAX_PASSWORD_BYTES) {
            null
        } else {
            UiText.Resource(R.string.settings_wifi_pwd_short)
        }
    }

    private fun emitAction(action: BleConfigAction) {
        // tryEmit fails only when the buffer is full; the action is then sent by a suspending emit
        // instead of being dropped.
        if (!_actions.tryEmit(action)) {
            viewModelScope.launch { _actions.emit(action) }
        }
    }

    private companion object {
        const val TAG = "BleConfigVM"
        /**
         * 32 bytes is the 802.11 limit on SSID length.
         */
        const val MAX_SSID_BYTES = 32
        const val MIN_PASSWORD_BYTES = 8
        const val MAX_PASSWORD_BYTES = 64
    }
}

/**
 * One status text per stage, shown as statusMessage while connecting and provisioning.
 */
private fun BleProvisioningStage.toUiText(): UiText = when (this) {
    BleProvisioningStage.Connecting -> UiText.Resource(R.string.ble_config_connecting)
    BleProvisioningStage.ReadingDeviceInfo -> UiText.Resource(R.string.ble_config_reading_device)
    BleProvisioningStage.SendingCredentials -> UiText.Resource(R.string.ble_config_sending)
    BleProvisioningStage.WaitingForNetwork -> UiText.Resource(R.string.ble_config_waiting_network)
}

/**
 * Used for connect and provisioning failures. The validation failures reuse the texts from
 * validateCredentials, and a device rejection is mapped from the status the device reported.
 */
fun BleProvisioningFailure.toUiText(): UiText = when (this) {
    BleProvisioningFailure.SsidEmpty -> UiText.Resource(R.string.settings_wifi_name_required)
    is BleProvisioningFailure.SsidTooLong -> UiText.Resource(R.string.ble_config_ssid_too_long)
    is BleProvisioningFailure.PasswordLengthInvalid -> UiText.Resource(R.string.settings_wifi_pwd_short)
    BleProvisioningFailure.BluetoothUnavailable -> UiText.Resource(R.string.ble_config_bluetooth_disabled)
    BleProvisioningFailure.PermissionMissing -> UiText.Resource(R.string.ble_config_permission_required)
    BleProvisioningFailure.LocationServicesDisabled -> UiText.Resource(R.string.ble_config_location_disabled)
    BleProvisioningFailure.DeviceNotFound -> UiText.Resource(R.string.ble_config_device_lost)
    is BleProvisioningFailure.ConnectFailed -> UiText.Resource(R.string.ble_config_connect_failed)
    BleProvisioningFailure.WriteCharacteristicUnavailable -> UiText.Resource(R.string.ble_config_failed)
    BleProvisioningFailure.SerialNumberUnavailable -> UiText.Resource(R.string.ble_config_device_info_failed)
    is BleProvisioningFailure.RejectedByDevice -> status.toUiText()
    BleProvisioningFailure.Timeout -> UiText.Resource(R.string.ble_config_network_timeout)
    BleProvisioningFailure.DisconnectedBeforeResult -> UiText.Resource(R.string.ble_config_failed)
    is BleProvisioningFailure.Unexpected -> UiText.Resource(R.string.ble_config_failed)
}

// An unknown (null) device status falls back to the generic failure text.
private fun Atbm6162Status?.toUiText(): UiText = when (this) {
    Atbm6162Status.Busy -> UiText.Resource(R.string.ble_config_device_busy)
    Atbm6162Status.Timeout -> UiText.Resource(R.string.ble_config_network_timeout)
    // All four SSID and password errors reported by the device share the "Wi-Fi rejected" text.
    Atbm6162Status.SsidLengthError,
    Atbm6162Status.SsidError,
    Atbm6162Status.PasswordLengthError,
    Atbm6162Status.PasswordError -> UiText.Resource(R.string.ble_config_wifi_rejected)
    else -> UiText.Resource(R.string.ble_config_failed)
}

/**
 * Only the permission, Bluetooth and location failures get their own text; every other failure
 * shows the generic scan-failed text.
 */
internal fun BleProvisioningFailure.toScanUiText(): UiText = when (this) {
    BleProvisioningFailure.PermissionMissing -> UiText.Resource(R.string.ble_config_permission_required)
    BleProvisioningFailure.BluetoothUnavailable -> UiText.Resource(R.string.ble_config_bluetooth_disabled)
    BleProvisioningFailure.LocationServicesDisabled -> UiText.Resource(R.string.ble_config_location_disabled)
    else -> UiText.Resource(R.string.ble_config_scan_failed)
}
