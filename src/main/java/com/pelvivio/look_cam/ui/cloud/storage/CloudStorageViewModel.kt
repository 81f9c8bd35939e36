/*
 * Drives the cloud storage panel for one selected device. selectDevice and switchDevice record the
 * device as the last one worked on, clear its name, read its stored region and then call load,
 * which fetches the device list for an alias plus the cloud device info and cloud index and folds
 * them into CloudStorageUiState. onStart and refresh reload the shown device; onStart first
 * consults an AutoRefreshGate that is fed invalidations from the refresh store and is told of each
 * load attempt and success. The upload switch and the region save each set a busy flag, call the
 * repository in a coroutine, and apply the result only if the same device is still selected.
 */
package com.pelvivio.look_cam.ui.cloud.storage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import com.pelvivio.look_cam.repository.cloud.CloudObsRegions
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.refresh.AutoRefreshGate
import com.pelvivio.look_cam.ui.refresh.AutoRefreshPolicy
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.Job

/**
 * The cloud storage panel of one device: its plan, the upload switch and the storage region, and
 * the ways on to buying, history, playback, deleting and files. The Videos tab passes no device and
 * chooses one through applySharedSelection.
 */
class CloudStorageViewModel(
    deviceId: String,
    private val topLevelTabOwner: UiEvent.TopLevelTabOwner,
    private val cloudRepository: CloudRepository,
    private val deviceRepository: DeviceRepository,
    private val mediaOperatePrefs: MediaOperatePrefs,
    private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
    nowProvider: () -> Long = { System.currentTimeMillis() },
) : BaseViewModel<CloudStorageUiState>(CloudStorageUiState()) {

    // The gate is told of each load attempt and each full success and is asked by onStart whether
    // to reload; nowProvider is its clock.
    private val autoRefreshGate = AutoRefreshGate(nowProvider)
    // 10 * 60 * 1000 = 600,000 ms, ten minutes.
    private val autoRefreshPolicy = AutoRefreshPolicy(AUTO_REFRESH_STALE_WINDOW_MS)
    // The running load, kept so a newer load can cancel it first; applySharedSelection also
    // cancels it when no devices are left.
    private var loadJob: Job? = null

    init {
        // A blank or whitespace-only id starts with no device selected and no load, so nothing
        // shows until applySharedSelection or selectDevice picks one.
        val initial = deviceId.trim()
        if (initial.isNotBlank()) selectDevice(initial)
    }

    fun onStart() {
        // Nothing to refresh until a device is selected.
        val id = uiState.value.selectedDeviceId ?: return
        // The store is null when not given, in which case syncDirty gets null. This runs before
        // the busy check below, so an invalidation seen while a load is running still reaches the
        // gate.
        autoRefreshGate.syncDirty(cloudRefreshInvalidationStore?.latestFor(id))
        val state = uiState.value
        // A load already in flight is left alone rather than cancelled and restarted.
        if (state.isLoading || state.isRefreshing) return
        if (autoRefreshGate.shouldRefresh(autoRefreshPolicy, !state.isError, state.isError)) {
            // A background reload shows the refresh indicator, not the full loading state.
            load(id, showLoading = false)
        }
    }

    /** The hosting page came back to the foreground; same rule as onStart. */
    fun onHostResumed() = onStart()

    fun refresh() {
        val id = uiState.value.selectedDeviceId ?: return
        // After an error the full loading state replaces the error panel (isLoading = true);
        // otherwise only isRefreshing is set.
        load(id, showLoading = uiState.value.isError)
    }

    fun selectDevice(deviceId: String) {
        val id = deviceId.trim()
        // Blank ids and the device already shown are ignored, so choosing the same device twice
        // does not reload; switchDevice is the path that always reloads.
        if (id.isBlank() || id == uiState.value.selectedDeviceId) return
        switchDevice(id)
    }

    /** Shows deviceId and loads it again even when it is already shown (its plan may have changed). */
    fun switchDevice(deviceId: String) {
        val id = deviceId.trim()
        if (id.isBlank()) return
        // applySharedSelection falls back to this remembered id when the requested device is gone.
        mediaOperatePrefs.setLastDevFileOperateDeviceId(id)
        // The old name is cleared so it is never shown under the new id, and the region is read
        // from the repository before loading; the plan fields and upload flag keep their old
        // values until load replaces them.
        setState {
            it.copy(
                selectedDeviceId = id,
                hasDevices = true,
                deviceName = "",
                cloudObsRegion = cloudRepository.getCloudObsRegion(id),
            )
        }
        load(id, showLoading = true)
    }

    /**
     * A device chosen on the Videos tab: that device when it is still one of ours, otherwise the one
     * last worked on, otherwise the first.
     */
    suspend fun applySharedSelection(selection: SharedDeviceSelection): CloudStorageSharedSelectionResolution {
        val devicesResult = deviceRepository.loadDevices()
        // On a failed device list the current device stays, the error is shown, and nothing is
        // written back.
        if (devicesResult is AppResult.Error) {
            setState { it.copy(isError = true, errorMessage = devicesResult.message) }
            return CloudStorageSharedSelectionResolution(uiState.value.selectedDeviceId, null, null)
        }
        // A result that is neither Error nor Success, or a Success without data, counts as an
        // empty list.
        val devices = (devicesResult as? AppResult.Success)?.data.orEmpty()
        val ids = devices.map { it.deviceId }
        // Only a Device choice is honoured, and only if it is still in the list. Example:
        // Device("b") with ids [a, c] and remembered "c" gives effective "c" and write-back
        // Device("c").
        val requested = (selection as? SharedDeviceSelection.Device)?.deviceId?.takeIf { it in ids }
        val remembered = mediaOperatePrefs.getLastDevFileOperateDeviceId()?.takeIf { it in ids }
        val effective = requested ?: remembered ?: ids.firstOrNull()
        // With no devices at all, any load is cancelled and the whole state is reset, dropping the
        // selected id.
        if (effective == null) {
            loadJob?.cancel()
            setState { CloudStorageUiState(hasDevices = false) }
            return CloudStorageSharedSelectionResolution(null, null, null)
        }
        // selectDevice skips the reload when effective is already the shown device.
        selectDevice(effective)
        // Write-back happens only when the device shown differs from the one asked for, tagged
        // VideosAutoResolve.
        return if (effective == requested) {
            CloudStorageSharedSelectionResolution(effective, null, null)
        } else {
            CloudStorageSharedSelectionResolution(
                effective,
                SharedDeviceSelection.Device(effective),
                SharedSelectionSource.VideosAutoResolve,
            )
        }
    }

    fun setCloudUploadEnabled(enabled: Boolean) {
        val id = uiState.value.selectedDeviceId ?: return
        // Refused while a toggle is running or when the switch already has that value, so repeated
        // taps send one request.
        if (uiState.value.isCloudUploadToggling || enabled == uiState.value.cloudUploadEnabled) return
        setState { it.copy(isCloudUploadToggling = true) }
        // A thrown failure only clears the busy flag; no toast is shown for it.
        launchCatching(onError = { setState { it.copy(isCloudUploadToggling = false) } }) {
            when (val result = cloudRepository.setCloudUploadEnabled(id, enabled)) {
                is AppResult.Success -> setState {
                    it.copy(
                        isCloudUploadToggling = false,
                        cloudUploadEnabled = if (it.selectedDeviceId == id) enabled else it.cloudUploadEnabled,
                    )
                }
                is AppResult.Error -> {
                    setState { it.copy(isCloudUploadToggling = false) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    /** Saves the region the user confirmed; an unknown key is ignored. */
    fun saveCloudObsRegion(regionKey: String) {
        val id = uiState.value.selectedDeviceId ?: return
        // Unlike the upload switch, saving the region already shown is not filtered out and calls
        // the repository again.
        val region = CloudObsRegions.forKey(regionKey) ?: return
        if (uiState.value.isCloudObsRegionSaving) return
        setState { it.copy(isCloudObsRegionSaving = true) }
        launchCatching(onError = { setState { it.copy(isCloudObsRegionSaving = false) } }) {
            when (val result = cloudRepository.saveCloudObsRegion(id, region)) {
                is AppResult.Success -> setState {
                    it.copy(
                        isCloudObsRegionSaving = false,
                        cloudObsRegion = if (it.selectedDeviceId == id) region else it.cloudObsRegion,
                    )
                }
                is AppResult.Error -> {
                    setState { it.copy(isCloudObsRegionSaving = false) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    // Each of these navigation actions goes through withDevice, so it emits only with a selected
    // device.
    fun openCloudBuy() = withDevice { UiEvent.OpenCloudBuy(topLevelTabOwner, it) }

    fun openCloudHistory() = withDevice { UiEvent.OpenCloudHistory(topLevelTabOwner, it) }

    fun openCloudPlayback() = withDevice { UiEvent.OpenCloudPlayback(topLevelTabOwner, it) }

    fun openCloudDelete() = withDevice { UiEvent.OpenCloudDelete(topLevelTabOwner, it) }

    fun openCloudFiles() = withDevice {
        // The name is empty until a load succeeds, so the id is passed as the title instead.
        // localMode = false opens the cloud files; openDownloadedVideos passes true.
        UiEvent.OpenCloudFiles(topLevelTabOwner, it, uiState.value.deviceName.ifBlank { it }, localMode = false)
    }

    fun openDownloadedVideos() = withDevice {
        UiEvent.OpenCloudFiles(topLevelTabOwner, it, uiState.value.deviceName.ifBlank { it }, localMode = true)
    }

    private fun withDevice(event: (String) -> UiEvent) {
        val id = uiState.value.selectedDeviceId
        // Null or blank both show the no-device toast instead of navigating.
        if (id.isNullOrBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_no_device)))
            return
        }
        emitEvent(event(id))
    }

    // A newer load replaces an older one, so a slow answer for a device no longer shown is dropped.
    private fun load(deviceId: String, showLoading: Boolean) {
        loadJob?.cancel()
        // Marked before the state change, so the gate sees the attempt even if this load is later
        // cancelled or fails.
        autoRefreshGate.markAttempt()
        setState {
            // Clearing isError and errorMessage makes the error panel give way to the loading or
            // refresh indicator.
            it.copy(isLoading = showLoading, isRefreshing = !showLoading, isError = false, errorMessage = null)
        }
        // A thrown failure clears both indicators but leaves isError false.
        loadJob = launchCatching(onError = { setState { it.copy(isLoading = false, isRefreshing = false) } }) {
            // Falls back to the id when the list fails, the device is missing or its alias is
            // blank; an alias of "" on device "dev1" gives "dev1".
            val name = (deviceRepository.loadDevices() as? AppResult.Success)?.data
                ?.firstOrNull { it.deviceId == deviceId }?.alias?.takeIf { it.isNotBlank() } ?: deviceId
            val info = cloudRepository.getCloudDeviceInfo(deviceId)
            val index = cloudRepository.getCloudIndex(deviceId)
            // The cancel at the start of a newer load may not stop a fetch that has already
            // returned, so a result for a device no longer selected is dropped here.
            if (uiState.value.selectedDeviceId != deviceId) return@launchCatching
            // An info error takes precedence when both calls fail.
            val error = (info as? AppResult.Error) ?: (index as? AppResult.Error)
            if (error != null) {
                setState { it.copy(isLoading = false, isRefreshing = false, isError = true, errorMessage = error.message) }
                return@launchCatching
            }
            val infoData = (info as AppResult.Success).data
            val indexData = (index as AppResult.Success).data
            // Only a load where both calls succeeded counts as a success for the gate.
            autoRefreshGate.markSuccess()
            setState {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    deviceName = name,
                    serviceIsTimeout = indexData.serviceIsTimeout,
                    serviceName = indexData.serviceName,
                    serviceEndTime = indexData.endTime,
                    cloudUploadEnabled = infoData.cloudUploadEnabled,
                    cloudObsRegion = cloudRepository.getCloudObsRegion(deviceId),
                )
            }
        }
    }

    /** context names where the panel was opened ("videos", "device"); it shows the same either way. */
    class Factory(
        private val deviceId: String,
        @Suppress("unused") private val context: String,
        private val topLevelTabOwner: UiEvent.TopLevelTabOwner,
        private val cloudRepository: CloudRepository,
        private val deviceRepository: DeviceRepository,
        private val mediaOperatePrefs: MediaOperatePrefs,
        private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
    ) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and builds a CloudStorageViewModel whatever type is asked for.
         * nowProvider is not passed, so the system clock is used.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CloudStorageViewModel(
                deviceId, topLevelTabOwner, cloudRepository, deviceRepository, mediaOperatePrefs,
                cloudRefreshInvalidationStore,
            ) as T
        }
    }

    private companion object {
        const val AUTO_REFRESH_STALE_WINDOW_MS: Long = 10 * 60 * 1000L
    }
}
