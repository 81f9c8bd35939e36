/*
 * Drives one camera's live view screen: it loads the device record for the password and name,
 * builds each start's config from it, and hands starts, stops and every control to the retained
 * LivePreviewController. The controller's progress comes back through onPreviewConnecting,
 * onPreviewFirstFrame, onPreviewError and onPreviewRestarting, which set the loading and error
 * state. The first frame also records the device as online and reads its capabilities, picture
 * settings and quality list. Most controls go through runControl, which launches on viewModelScope
 * and turns a failure into a toast. A start needs previewConfig() to be non-null, so a start after
 * reload() has to wait for the record to come back.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.MediaAssetFailureReason
import com.pelvivio.look_cam.ppcs.media.MediaAssetOpResult
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewError
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewResult
import com.pelvivio.look_cam.ppcs.media.live.LiveStreamOption
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.ui.device.toAppResult
import com.pelvivio.look_cam.ui.device.toUiError
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds one camera's live view: the device record, the picture's state and the live controls,
 * all run through the device's retained [LivePreviewController].
 */
class LiveViewViewModel(
    private val deviceId: String,
    private val repository: DeviceRepository,
    private val cloudRepository: CloudRepository,
    private val controller: LivePreviewController,
    private val logger: Logger,
) : BaseViewModel<LiveViewUiState>(
    initialState = LiveViewUiState(deviceId = deviceId, title = UiText.Dynamic(deviceId)),
) {

    /**
     * create returns a LiveViewViewModel for any modelClass it is given, cast to T without a
     * check.
     */
    class Factory(
        private val deviceId: String,
        private val repository: DeviceRepository,
        private val cloudRepository: CloudRepository,
        private val controller: LivePreviewController,
        private val logger: Logger,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            LiveViewViewModel(deviceId, repository, cloudRepository, controller, logger) as T
    }

    /** Null until the device record has loaded; the preview cannot start without its password. */
    @Volatile private var devicePassword: String? = null
    /**
     * Cache of the device's qualities, filled by the first successful loadStreamOptions; while it
     * is empty, each call asks the controller again.
     */
    private var streamOptions: List<LiveStreamOption> = emptyList()
    /**
     * Set only by a successful switchQuality; while null, previewConfig and the quality title fall
     * back to DEFAULT_LEVEL and DEFAULT_STREAM.
     */
    private var selectedOption: LiveStreamOption? = null
    /**
     * The coroutine that counts recordSeconds while recording. It is cancelled on stopping a
     * recording, on stopPreview, on onPreviewError, and before a new ticker starts.
     */
    private var recordTickerJob: Job? = null

    /**
     * Both loads start at construction and run side by side; the cloud tip does not wait for the
     * device record.
     */
    init {
        reload()
        loadCloudTip()
    }

    /** The tip under the picture follows the device's cloud plan: none, ending soon or ended. */
    private fun loadCloudTip() {
        // A thrown failure is only logged, and cloudTipType keeps its previous value, which is
        // null at first.
        launchCatching(onError = { logger.w(TAG, "cloud.tip.failed device=$deviceId", it) }) {
            // An Error result also returns without touching the state.
            val index = cloudRepository.getCloudIndex(deviceId) as? AppResult.Success ?: return@launchCatching
            // Maps 0 to NotOpened, 2 to WillExpired and 3 to DidExpired; any other value, such as
            // 1, gives null and hides the tip.
            val tip = when (index.data.serviceIsTimeout) {
                0 -> LiveCloudTipType.NotOpened
                2 -> LiveCloudTipType.WillExpired
                3 -> LiveCloudTipType.DidExpired
                else -> null
            }
            setState { copy(cloudTipType = tip) }
        }
    }

    /**
     * Reads the device record again; until it is back, previewConfig() gives null, so a start
     * waits for the new password instead of using the old one.
     */
    fun reload() {
        // Clearing the password first makes previewConfig() return null at once, so a start asked
        // for during the reload cannot pick up the previous password.
        devicePassword = null
        // A reload precedes a new start (retry, changed password): the old error gives way to loading.
        setState { copy(isLoading = true, isError = false, errorMessage = null) }
        // A thrown failure is logged here; an Error result is shown through the Error branch
        // below.
        launchCatching(onError = { logger.w(TAG, "device.load.failed device=$deviceId", it) }) {
            when (val result = repository.loadDeviceDetail(deviceId)) {
                is AppResult.Success -> {
                    // The password is stored before setState, so previewConfig() already returns
                    // it by the time the version bump reaches observers.
                    devicePassword = result.data.password
                    // A blank alias falls back to the id; for example, an alias of "  " shows the
                    // device id.
                    val name = result.data.alias.ifBlank { deviceId }
                    setState {
                        // isLoading stays true here because the first frame ends loading.
                        // deviceRecordVersion goes 0 to 1 on the first load and 1 to 2 on a
                        // reload, so a waiting start can react to each arrival.
                        copy(displayName = name, title = UiText.Dynamic(name), deviceRecordVersion = deviceRecordVersion + 1)
                    }
                }
                is AppResult.Error -> setState {
                    // devicePassword stays null after an error, so previewConfig() keeps returning
                    // null until a later reload succeeds.
                    copy(isLoading = false, isError = true, errorMessage = result.message)
                }
            }
        }
    }

    /**
     * The config the next start uses: the loaded password and the picked quality (the device's
     * default until one is picked). Null while the device record is missing.
     */
    fun previewConfig(): LivePreviewConfig? {
        // Returns null while the device record is missing or being reloaded.
        val password = devicePassword ?: return null
        // The option is read once into a local, so level and stream always come from the same
        // pick.
        val option = selectedOption
        // With no pick, this gives level 2 and stream 2; a picked option with level 1 and stream 3
        // gives level 1 and stream 3.
        return LivePreviewConfig(
            virtualDeviceId = deviceId,
            password = password,
            level = option?.level ?: DEFAULT_LEVEL,
            stream = option?.stream ?: DEFAULT_STREAM,
        )
    }

    fun startPreview(
        config: LivePreviewConfig,
        renderTarget: YuvRenderTarget,
        preparedSessionLease: PpcsSessionLease?,
        allowWarmSessionReuse: Boolean,
        callback: LivePreviewController.Callback,
    ) {
        // Logs the chosen level and stream, then passes every argument unchanged to
        // controller.start.
        logger.d(TAG, "preview.start device=$deviceId level=${config.level} stream=${config.stream}")
        controller.start(config, renderTarget, preparedSessionLease, allowWarmSessionReuse, callback)
    }

    fun stopPreview() {
        // The ticker is cancelled before the reset below, so recordSeconds cannot tick past 0
        // afterwards.
        recordTickerJob?.cancel()
        controller.stop()
        // Resets only the per-stream flags. Brightness, saturation, LED, light and the quality
        // title are kept for the next start.
        setState {
            copy(
                isListening = false,
                isSpeaking = false,
                isRecording = false,
                recordSeconds = 0,
                isSwitchingQuality = false,
            )
        }
    }

    /**
     * Reports only whether the controller's pause succeeded; the failure detail is dropped.
     */
    suspend fun pausePreviewForBackground(): Boolean =
        controller.pausePreviewForBackground() is LivePreviewResult.Success

    /**
     * Reports only whether the resume succeeded, in the same way as the pause.
     */
    suspend fun resumePreviewAfterBackground(): Boolean =
        controller.resumePreviewAfterBackground() is LivePreviewResult.Success

    fun onPreviewConnecting() {
        // Clears any earlier error so the screen shows loading while the controller connects.
        setState { copy(isLoading = true, isError = false, errorMessage = null) }
    }

    /** The picture shows; the device's capabilities and picture settings are read now. */
    fun onPreviewFirstFrame() {
        // isSwitchingQuality is cleared here as well, because a quality switch ends when the new
        // stream's first frame arrives.
        setState { copy(isLoading = false, isError = false, errorMessage = null, isSwitchingQuality = false) }
        // Runs on viewModelScope, so the suspending reads do not hold up the callback and stop
        // when the view model is cleared.
        viewModelScope.launch {
            // A decoded picture proves the device is online.
            recordObservedStatus(DeviceStatus.Online)
            // This runs on every first frame, so capabilities are read again after each restart or
            // quality switch.
            loadDeviceCapabilities()
        }
    }

    fun onPreviewError(error: LivePreviewError) {
        val uiError = error.toUiError()
        // The ticker stops and isRecording is cleared, since a failed stream cannot go on
        // recording.
        recordTickerJob?.cancel()
        setState {
            copy(
                isLoading = false,
                isError = true,
                errorMessage = uiError.message,
                isSpeaking = false,
                isRecording = false,
                isSwitchingQuality = false,
            )
        }
        // The status is written to the repository only when toUiError yields one, in its own
        // coroutine.
        uiError.observedStatus?.let { status -> viewModelScope.launch { recordObservedStatus(status) } }
    }

    fun onPreviewRestarting() {
        setState { copy(isLoading = true, isError = false, errorMessage = null) }
    }

    fun onBatteryTypeChanged(batteryType: Int) {
        setState { copy(batteryType = batteryType) }
    }

    fun toggleListening() {
        // The target comes from the state before the call. If the call fails, isListening keeps
        // its old value; for example, false stays false and a toast shows.
        val target = !uiState.value.isListening
        // This flag stays true until the controller answers, whether the call succeeds or fails.
        setState { copy(isListeningSwitching = true) }
        runControl({ controller.setListening(target) }) { success ->
            setState { copy(isListening = if (success) target else isListening, isListeningSwitching = false) }
        }
    }

    fun startTalking() {
        // A second start while speaking does nothing.
        if (uiState.value.isSpeaking) return
        // isSpeaking takes the result: true on success, false on failure.
        runControl({ controller.startTalking() }) { success ->
            setState { copy(isSpeaking = success) }
        }
    }

    fun stopTalking() {
        if (!uiState.value.isSpeaking) return
        // The flag is cleared before the call, so the UI stops talking at once; a failed stop
        // still shows a toast through runControl.
        setState { copy(isSpeaking = false) }
        runControl({ controller.stopTalking() }) { }
    }

    fun captureSnapshot() {
        // This does not go through runControl, because the controller returns a
        // MediaAssetOpResult; each outcome shows a toast.
        viewModelScope.launch {
            when (val result = controller.captureSnapshot()) {
                is MediaAssetOpResult.Success -> emitEvent(UiEvent.Toast(UiText.Resource(R.string.live_view_snapshot_saved)))
                is MediaAssetOpResult.Failure -> emitEvent(UiEvent.Toast(result.reason.toUiText()))
            }
        }
    }

    fun toggleRecording() {
        viewModelScope.launch {
            // The branch is chosen from the state at launch time.
            if (uiState.value.isRecording) {
                // The ticker stops before the controller's stop, so the seconds do not advance
                // while the file is saved.
                recordTickerJob?.cancel()
                val result = controller.stopRecording()
                // The state is reset whatever the result, so a failed stop still leaves recording
                // off.
                setState { copy(isRecording = false, recordSeconds = 0) }
                when (result) {
                    is MediaAssetOpResult.Success -> emitEvent(UiEvent.Toast(UiText.Resource(R.string.live_view_record_saved)))
                    is MediaAssetOpResult.Failure -> emitEvent(UiEvent.Toast(result.reason.toUiText()))
                }
            } else {
                when (val result = controller.startRecording()) {
                    is MediaAssetOpResult.Success -> {
                        // The count restarts at 0 and the ticker adds one per second; after three
                        // seconds it shows 3.
                        setState { copy(isRecording = true, recordSeconds = 0) }
                        // Cancels any leftover ticker, so two tickers never count at once.
                        recordTickerJob?.cancel()
                        recordTickerJob = viewModelScope.launch {
                            // The loop ends only when the job is cancelled or viewModelScope ends.
                            while (isActive) {
                                delay(1_000L)
                                setState { copy(recordSeconds = recordSeconds + 1) }
                            }
                        }
                    }
                    is MediaAssetOpResult.Failure -> emitEvent(UiEvent.Toast(result.reason.toUiText()))
                }
            }
        }
    }

    /**
     * The flips keep no state here; only a failure shows, as a toast.
     */
    fun levelFlip() = runControl({ controller.levelFlip() }) { }

    fun verticalFlip() = runControl({ controller.verticalFlip() }) { }

    /** Only one picture slider shows at a time. */
    fun toggleBrightnessSeekbar() {
        // Toggling one slider closes the other. With brightness open, toggling saturation opens
        // saturation and closes brightness.
        setState { copy(showBrightnessSeekbar = !showBrightnessSeekbar, showSaturationSeekbar = false) }
    }

    fun toggleSaturationSeekbar() {
        setState { copy(showSaturationSeekbar = !showSaturationSeekbar, showBrightnessSeekbar = false) }
    }

    fun setBrightness(value: Int) {
        // The state takes the value only after the device accepts it, so a failed set leaves the
        // stored value unchanged.
        runControl({ controller.setBrightness(value) }) { success ->
            if (success) setState { copy(brightness = value) }
        }
    }

    fun setSaturation(value: Int) {
        runControl({ controller.setSaturation(value) }) { success ->
            if (success) setState { copy(saturation = value) }
        }
    }

    fun toggleLed() {
        // The target comes from the current state, and the switch flips only on success;
        // toggleLight below works the same way.
        val target = !uiState.value.ledEnabled
        runControl({ controller.setLed(target) }) { success ->
            if (success) setState { copy(ledEnabled = target) }
        }
    }

    fun toggleLight() {
        val target = !uiState.value.lightEnabled
        runControl({ controller.setLight(target) }) { success ->
            if (success) setState { copy(lightEnabled = target) }
        }
    }

    /** Unlocks with the lock's own password, as the user typed it; the camera checks it. */
    fun openLock(lockPassword: String) {
        // The toast shows only on success; a failure shows the controller's error through
        // runControl.
        runControl({ controller.openLock(lockPassword, 1) }) { success ->
            if (success) emitEvent(UiEvent.Toast(UiText.Resource(R.string.live_view_unlock_done)))
        }
    }

    /** The qualities the device offers, for the quality picker. */
    suspend fun loadStreamOptions(): List<LiveStreamOption> {
        // The controller is asked only while the cache is empty. On failure a toast shows and the
        // empty list is returned, so the next call asks again.
        if (streamOptions.isEmpty()) {
            when (val result = controller.getStreamOptions()) {
                is LivePreviewResult.Success -> streamOptions = result.value
                is LivePreviewResult.Failure -> emitEvent(UiEvent.Toast(result.toAppResult().errorMessage()))
            }
        }
        return streamOptions
    }

    /**
     * Switches the running stream; the new picture's first frame ends the switch. Returns the
     * config of the switched stream, or null when the switch failed.
     */
    suspend fun switchQuality(option: LiveStreamOption): LivePreviewConfig? {
        // The spinner goes on before the call. After a success it stays on until the new first
        // frame or onQualitySwitchSettled.
        setState { copy(isSwitchingQuality = true) }
        return when (val result = controller.switchPreviewStream(option.level, option.stream)) {
            is LivePreviewResult.Success -> {
                // Updated only on success, so later restarts through previewConfig() use the new
                // level and stream.
                selectedOption = option
                setState { copy(qualityTitle = option.title) }
                // This can be null if a reload has cleared the password in the meantime.
                previewConfig()
            }
            is LivePreviewResult.Failure -> {
                // On failure the spinner goes off, and selectedOption and the title stay as they
                // were.
                setState { copy(isSwitchingQuality = false) }
                emitEvent(UiEvent.Toast(result.toAppResult().errorMessage()))
                null
            }
        }
    }

    /** Lets the screen hide the switching spinner when the switch produced no picture. */
    fun onQualitySwitchSettled() {
        setState { copy(isSwitchingQuality = false) }
    }

    private suspend fun loadDeviceCapabilities() {
        // The reads run in order: device info, video settings, then qualities. A failed info or
        // video read is skipped without a message and leaves the old values.
        val info = controller.getDeviceInfo()
        if (info is LivePreviewResult.Success) {
            setState {
                copy(
                    showLed = info.value.supportsLed,
                    ledEnabled = info.value.ledEnabled,
                    showLight = info.value.supportsLight,
                    lightEnabled = info.value.lightEnabled,
                    isLockDevice = info.value.isLockDevice,
                )
            }
        }
        val videoInfo = controller.getDeviceVideoInfo()
        if (videoInfo is LivePreviewResult.Success) {
            setState { copy(brightness = videoInfo.value.brightness, saturation = videoInfo.value.saturation) }
        }
        val options = loadStreamOptions()
        // The title comes from the picked option, or else from the option with level 2 and stream
        // 2. If neither exists, the title stays unchanged, which is empty at first.
        val current = selectedOption ?: options.firstOrNull { it.level == DEFAULT_LEVEL && it.stream == DEFAULT_STREAM }
        if (current != null) setState { copy(qualityTitle = current.title) }
    }

    private suspend fun recordObservedStatus(status: DeviceStatus) {
        // Keeps the previous snapshot's 4G, time-flag and timeStatus values, using false, false
        // and 0 when there is none, and stamps the current time.
        val previous = repository.peekObservedStatus(deviceId)
        repository.recordObservedStatus(
            deviceId,
            DeviceStatusSnapshot(
                status = status,
                isFourGDevice = previous?.isFourGDevice == true,
                supportsTimeFlag = previous?.supportsTimeFlag == true,
                timeStatus = previous?.timeStatus ?: 0,
                lastContactAtMillis = System.currentTimeMillis(),
            ),
        )
    }

    /** Runs a control on the controller; a failure is shown as a toast. */
    private fun runControl(action: suspend () -> LivePreviewResult<Unit>, onResult: (Boolean) -> Unit) {
        // Each call launches its own coroutine, so several controls can be in flight at once.
        viewModelScope.launch {
            when (val result = action().toAppResult()) {
                is AppResult.Success -> onResult(true)
                is AppResult.Error -> {
                    // onResult(false) runs before the toast, so the state is rolled back first.
                    onResult(false)
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    /**
     * Any result that is not an Error gets the generic command-failed text.
     */
    private fun AppResult<*>.errorMessage(): UiText =
        (this as? AppResult.Error)?.message ?: UiText.Resource(R.string.live_view_error_command_failed)

    /**
     * Maps each media failure reason to its string resource.
     */
    private fun MediaAssetFailureReason.toUiText(): UiText = UiText.Resource(
        when (this) {
            is MediaAssetFailureReason.NoFrame -> R.string.live_view_error_no_frame
            is MediaAssetFailureReason.ProcessingFailed -> R.string.live_view_error_save_failed
            MediaAssetFailureReason.RecordingNotStarted -> R.string.live_view_error_not_recording
        },
    )

    private companion object {
        const val TAG = "LiveViewViewModel"

        /** The device's default picture quality until one is picked. */
        const val DEFAULT_LEVEL = 2
        const val DEFAULT_STREAM = 2
    }
}
