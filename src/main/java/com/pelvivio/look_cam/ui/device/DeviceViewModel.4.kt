/*
 * Holds the device list screen state and keeps each device row's status and time flag in step with
 * the repository. Device loads go through loadDevices or bootstrapWithPreloadedDevices: rows are
 * built and sorted, then a status refresh and a LAN import are started. The jobs for these are
 * kept in fields so that each new load can cancel them. Time flag changes are recorded in the
 * repository first, and the matching row is updated only after that succeeds.
 */
package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.datasource.device.DeviceUsageStore
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusGenerationToken
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.repository.device.DeviceStatusTicketRepository
import com.pelvivio.look_cam.review.ReviewPromptTracker
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlightCatching
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class DeviceViewModel(
    private val repository: DeviceRepository,
    private val deviceUsageStore: DeviceUsageStore,
    private val reviewPromptTracker: ReviewPromptTracker,
    private val nowProvider: () -> Long,
    private val statusRefreshDispatcher: CoroutineDispatcher
) : BaseViewModel<DeviceUiState>() {
    /**
     * Passed to launchSingleFlightCatching on every loadDevices call, together with the error
     * handler and the load body.
     */
    private val refreshAction = SingleFlightAction()
    /**
     * Cancelled at the start of each loadDevices body before a new device list is fetched.
     */
    private var statusJob: Job? = null

    /**
     * Set by both load paths so that the next loadDevices call can cancel a LAN import that is
     * still running.
     */
    private var lanImportJob: Job? = null

    /**
     * Replaced in bootstrapWithPreloadedDevices with what the usage store returns, or with an
     * empty map when that read fails.
     */
    private var lastPreviewAtByDevice: Map<String, Long> = emptyMap()

    private companion object

    // Time status toggles between 1 and 2; an unknown current value falls back to the
    // fallback value, and then to 2.
    private fun resolveNextTimeFlagStatus(
        currentTimeStatus: Int,
        fallbackTimeStatus: Int
    ): Int {
        // Example: current 0 with fallback 1 resolves to 1, so the result is 2. Current 0 with
        // fallback 5 resolves to 2, so the result is 1.
        val resolvedStatus = when (currentTimeStatus) {
            1,
            2 -> currentTimeStatus
            else -> fallbackTimeStatus.takeIf { it == 1 || it == 2 }
                ?: 2
        }
        return if (resolvedStatus == 1) 2 else 1
    }

    private suspend fun syncTimeFlagState(
        deviceId: String,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        resolvedStatus: DeviceStatus,
        expectedGeneration: DeviceStatusGenerationToken?
    ) {
        val observedAtMs = nowProvider()
        // The 4G flag is taken from the row currently shown, and defaults to false when no row has
        // this id.
        val currentDevice = uiState.value.devices.firstOrNull { it.deviceId == deviceId }
        val currentTimeFlagStatus = DeviceStatusSnapshot(
            status = resolvedStatus,
            isFourGDevice = currentDevice?.isFourGDevice ?: false,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = observedAtMs
        )
        // The local copy of the property lets the `is` check below smart-cast it to
        // DeviceStatusTicketRepository.
        val repository = repository
        val timeFlagPersisted = if (repository is DeviceStatusTicketRepository) {
            // A ticket repository needs a generation token. Without one, nothing is recorded and
            // the row stays as it is.
            if (expectedGeneration == null) {
                return
            }
            // The Boolean this returns decides whether the row is updated. A false result leaves
            // the UI untouched.
            repository.recordObservedStatus(
                deviceId = deviceId,
                status = currentTimeFlagStatus,
                expectedGeneration = expectedGeneration
            )
        } else {
            repository.recordObservedStatus(
                deviceId = deviceId,
                status = currentTimeFlagStatus
            )
            // A repository without tickets always counts as persisted.
            true
        }
        if (!timeFlagPersisted) {
            return
        }
        updateDeviceRowTimeFlag(
            deviceId = deviceId,
            resolvedStatus = resolvedStatus,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = observedAtMs
        )
    }

    private fun updateDeviceRowTimeFlag(
        deviceId: String,
        resolvedStatus: DeviceStatus,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        statusUpdatedAtMs: Long
    ) {
        // Only the row with the matching id changes, and only when one of the four fields differs.
        // Otherwise the same state object is returned.
        setState { state ->
            var changed = false
            val updatedDevices = state.devices.map { row ->
                if (row.deviceId == deviceId &&
                    (
                        row.resolvedStatus != resolvedStatus ||
                            row.supportsTimeFlag != supportsTimeFlag ||
                            row.timeStatus != timeStatus ||
                            row.statusUpdatedAtMs != statusUpdatedAtMs
                        )
                ) {
                    changed = true
                    // The row's 4G flag and current phase are carried over, and only the time flag
                    // status fields are replaced.
                    row.toResolvedStatusRowUi(
                        status = resolvedStatus,
                        statusUpdatedAtMs = statusUpdatedAtMs,
                        isFourGDevice = row.isFourGDevice,
                        supportsTimeFlag = supportsTimeFlag,
                        timeStatus = timeStatus,
                        previousPhase = row.statusPhase
                    )
                } else {
                    row
                }
            }
            if (changed) {
                // The list is re-sorted because a status change can move the row to a new
                // position.
                state.copy(devices = sortDeviceRowsForHome(updatedDevices))
            } else {
                state
            }
        }
    }

    private fun loadDevices(
        isRefresh: Boolean,
        forceLanImport: Boolean,
        statusRefreshReason: StatusRefreshReason
    ) = launchSingleFlightCatching(viewModelScope, refreshAction, { error: Throwable ->
        setState {
            // Any failure in the load body ends the spinner and pull-refresh indicator and shows
            // the error's message.
            it.copy(
                loading = false,
                errorMessage = error.message,
                pullRefreshVisible = false
            )
        }
    }) {
        // Earlier status and LAN import work is stopped before the new list is loaded, so only
        // jobs for the latest list keep running.
        statusJob?.cancel()
        lanImportJob?.cancel()
        val allDevices = loadDevicesInternal(isRefresh)
        refreshDeviceStatuses(
            devices = allDevices,
            reason = statusRefreshReason
        )
        // The job is stored so the next load can cancel it. The import receives the just-loaded
        // list as the existing devices.
        lanImportJob = launchLanImport(
            force = forceLanImport,
            existingDevices = allDevices
        )
    }

    private suspend fun bootstrapWithPreloadedDevices(devices: List<Device>) {
        // The rows captured here, before any state change, are used to merge each device's
        // displayed status.
        val currentRowsById = uiState.value.devices.associateBy { it.deviceId }
        setState {
            it.copy(
                loading = true,
                errorMessage = null,
                pullRefreshVisible = false
            )
        }
        lastPreviewAtByDevice = withContext(statusRefreshDispatcher) {
            runCatching { deviceUsageStore.readLastPreviewTimes() }.getOrDefault(emptyMap())
        }
        val displayedDevices = devices.map { device ->
            mergeDisplayedStatus(device, currentRowsById[device.deviceId])
        }
        // The review tracker is told about devices only when at least one is present, using the
        // injected clock.
        if (displayedDevices.isNotEmpty()) {
            reviewPromptTracker.recordDevicePresent(nowMs = nowProvider())
        }
        val rows = displayedDevices
            .map { toInitialRowUi(it, currentRowsById[it.deviceId]) }
            .let(::sortDeviceRowsForHome)
        setState {
            it.copy(
                loading = false,
                refreshing = false,
                errorMessage = null,
                pullRefreshVisible = false,
                devices = rows
            )
        }
        // The status refresh and LAN import run over the devices in the same sorted order as the
        // rows just shown.
        val refreshDevices = reorderDevicesToDisplayedOrder(displayedDevices, rows)
        refreshDeviceStatuses(
            devices = refreshDevices,
            reason = StatusRefreshReason.InitialAutoLoad
        )
        // Unlike loadDevices, this path never forces the LAN import.
        lanImportJob = launchLanImport(
            force = false,
            existingDevices = refreshDevices
        )
    }
}
