/*
 * Loads the home screen's device list and imports cameras found by a LAN search.
 * loadDevicesInternal sets loading, refreshing or error flags according to the call, reads last
 * preview times on statusRefreshDispatcher, pairs each loaded device with its previously shown row
 * and publishes sorted rows. launchLanImport runs runLanImport in viewModelScope; it collects one
 * search, imports unseen devices, refreshes their statuses and toasts how many were added. Both
 * LAN methods share hasAttemptedLanAutoImport, so an unforced import runs at most once per
 * ViewModel.
 */
package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.device.DeviceUsageStore
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.LanSearchRepository
import com.pelvivio.look_cam.review.ReviewPromptTracker
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class DeviceViewModel(
    private val repository: DeviceRepository,
    private val lanSearchRepository: LanSearchRepository,
    private val deviceUsageStore: DeviceUsageStore,
    private val reviewPromptTracker: ReviewPromptTracker,
    private val nowProvider: () -> Long,
    private val statusRefreshDispatcher: CoroutineDispatcher,
) : BaseViewModel<DeviceUiState>(initialState = DeviceUiState()) {
    /**
     * Set at the start of runLanImport, before searching, so a failed or timed-out search still
     * counts as attempted; only force bypasses it.
     */
    private var hasAttemptedLanAutoImport = false
    /**
     * Replaced on every load, and an empty map if the store read throws.
     */
    private var lastPreviewAtByDevice: Map<String, Long> = emptyMap()

    private suspend fun loadDevicesInternal(isRefresh: Boolean): List<Device> {
        // Snapshot taken before any setState, so merges use the rows shown before this load.
        val previousDevicesById = uiState.value.devices.associateBy { it.deviceId }
        // A refresh shows the refresh indicator, a first load with no rows shows full loading, and
        // a reload with rows only clears errors so the list stays visible.
        if (isRefresh) {
            setState { it.copy(isRefreshing = true, errorMessage = null) }
        } else if (uiState.value.devices.isEmpty()) {
            setState { it.copy(isLoading = true, loadError = false, errorMessage = null) }
        } else {
            setState { it.copy(loadError = false, errorMessage = null) }
        }
        // A failing read falls back to an empty map, so loading devices goes on.
        lastPreviewAtByDevice = withContext(statusRefreshDispatcher) {
            runCatching { deviceUsageStore.readLastPreviewTimes() }.getOrDefault(emptyMap())
        }
        return when (val result = repository.loadDevices()) {
            is AppResult.Success -> {
                val devices = result.data.map { device ->
                    mergeDisplayedStatus(device, previousDevicesById[device.deviceId])
                }
                // The review tracker is told about devices, with the time from nowProvider, only
                // when at least one was loaded.
                if (devices.isNotEmpty()) {
                    reviewPromptTracker.recordDevicePresent(nowProvider())
                }
                val sortedRows = sortDeviceRowsForHome(
                    devices.map { device -> toInitialRowUi(device, previousDevicesById[device.deviceId]) },
                )
                setState {
                    it.copy(
                        isLoading = false,
                        // A refresh stays active while the statuses of the loaded devices are refreshed.
                        isRefreshing = isRefresh && devices.isNotEmpty(),
                        loadError = false,
                        errorMessage = null,
                        devices = sortedRows,
                    )
                }
                // The returned list follows the sorted row order rather than the repository's
                // order.
                reorderDevicesToDisplayedOrder(devices = devices, rows = sortedRows)
            }

            is AppResult.Error -> {
                // With rows already shown, a failure keeps them and only toasts; with no rows,
                // loadError and errorMessage are set as well. Both branches return an empty list.
                if (uiState.value.devices.isNotEmpty()) {
                    setState {
                        withIdleStatusPhases(it.devices).let { rows ->
                            it.copy(
                                isLoading = false,
                                isRefreshing = false,
                                devices = rows,
                            )
                        }
                    }
                    emitEvent(UiEvent.Toast(result.message))
                    emptyList()
                } else {
                    setState {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            loadError = true,
                            errorMessage = result.message,
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                    emptyList()
                }
            }
        }
    }

    private suspend fun runLanImport(
        force: Boolean,
        existingDevices: List<Device>,
    ): Int {
        if (!force && hasAttemptedLanAutoImport) {
            return 0
        }
        hasAttemptedLanAutoImport = true

        // Seeded with existing ids; Set.add returns false for an id already present, so the filter
        // keeps only ids not seen before, across every Complete update.
        val knownDeviceIds = existingDevices.mapTo(mutableSetOf(), Device::deviceId)
        var addedCount = 0
        val statusRefreshDevices = mutableListOf<Device>()
        try {
            val hasExistingDevices = existingDevices.isNotEmpty()
            // withTimeout throws after 9000 ms, which skips the status refresh and return;
            // launchLanImport's runCatching turns that into 0.
            withTimeout(9_000L) {
                lanSearchRepository.search().collect { searchResult ->
                    when (searchResult) {
                        is LanSearchUpdate.Progress -> {
                            // Progress updates are ignored.
                        }

                        is LanSearchUpdate.Complete -> {
                            val discoveredDevices = searchResult.devices
                                .distinctBy { device -> device.deviceId }
                            val devicesToAdd = discoveredDevices
                                .filter { device -> knownDeviceIds.add(device.deviceId) }
                            if (devicesToAdd.isEmpty()) {
                                // return@collect only ends handling of this update; collection
                                // goes on until the flow completes or times out.
                                return@collect
                            }

                            var importedCount = 0
                            for (device in devicesToAdd) {
                                when (
                                    val importResult = repository.importLanDevice(
                                        scanResult = device,
                                        disablePushNotificationsByDefault = hasExistingDevices || addedCount > 0 || importedCount > 0,
                                    )
                                ) {
                                    is AppResult.Success -> {
                                        importedCount += 1
                                        // Imported devices are gathered for one status refresh
                                        // once the search has ended.
                                        statusRefreshDevices += importResult.data
                                    }

                                    is AppResult.Error -> Unit
                                }
                            }

                            if (importedCount > 0) {
                                addedCount += importedCount
                            }

                            if (!hasExistingDevices) {
                                return@collect
                            }
                        }

                        is LanSearchUpdate.Failed -> return@collect
                    }
                }
            }
            // Reached only when the search flow completes within the timeout.
            refreshDeviceStatuses(
                statusRefreshDevices,
                replaceExisting = false,
                finishRefreshAfterVisibleWave = false,
                reason = StatusRefreshReason.Default,
            )
            return addedCount
        } finally {
            // Runs on success, timeout, error or cancellation, so the search is always stopped.
            lanSearchRepository.stop()
        }
    }

    private fun launchLanImport(
        force: Boolean,
        existingDevices: List<Device>,
    ): Job? {
        // Repeats the runLanImport check so no coroutine starts once auto import was attempted;
        // the caller gets null.
        if (!force && hasAttemptedLanAutoImport) {
            return null
        }
        return viewModelScope.launch {
            // Any failure, timeout included, counts as zero added, so no toast is shown.
            val addedCount = runCatching {
                runLanImport(
                    force = force,
                    existingDevices = existingDevices,
                )
            }.getOrDefault(0)

            // The count is the format argument, so two new devices give device_add_success
            // formatted with 2.
            if (addedCount > 0) {
                emitEvent(
                    UiEvent.Toast(
                        message = UiText.Resource(
                            resId = R.string.device_add_success,
                            args = listOf(addedCount),
                        ),
                    ),
                )
            }
        }
    }

    private companion object
}
