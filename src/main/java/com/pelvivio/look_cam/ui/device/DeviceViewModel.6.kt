/*
 * Refreshes device statuses for the home list as one cancellable batch. Devices are ordered as
 * visible first, then stale offscreen, then deferred fresh; they become scheduler requests, and
 * each returned ticket is refreshed on its own worker coroutine. A generation counter ties the
 * refreshing flag and the final row sort to the newest replacing refresh, so an older batch that
 * ends late changes neither.
 */
package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshRequest
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshScheduler
import com.pelvivio.look_cam.repository.device.DeviceStatusTicketRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class DeviceViewModel(
    private val repository: DeviceRepository,
    private val statusRefreshDispatcher: CoroutineDispatcher,
    private val statusRefreshScheduler: DeviceStatusRefreshScheduler
) : BaseViewModel<DeviceUiState>() {
    /**
     * Only the most recently launched batch is held here, and only that one is cancelled by a
     * later replacing refresh.
     */
    private var statusJob: Job? = null

    // Bumped by every replacing refresh; older refreshes then skip their state updates.
    @Volatile
    private var statusRefreshGeneration: Long = 0

    /**
     * When replaceExisting is false, the batch reuses the current generation, so it still updates
     * state unless a replacing refresh bumps the counter first.
     */
    private fun refreshDeviceStatuses(
        devices: List<Device>,
        replaceExisting: Boolean,
        finishRefreshAfterVisibleWave: Boolean,
        reason: StatusRefreshReason
    ) {
        // No job is launched for an empty list, and the flag is cleared only if the caller wanted
        // the visible wave to end the refresh.
        if (devices.isEmpty()) {
            if (finishRefreshAfterVisibleWave) {
                setState { it.copy(isRefreshing = false) }
            }
            return
        }

        val refreshGeneration = if (replaceExisting) {
            nextStatusRefreshGeneration()
        } else {
            statusRefreshGeneration
        }
        if (replaceExisting) {
            statusJob?.cancel()
            clearRefreshingRowPhases()
        }
        statusJob = viewModelScope.launch {
            val refreshPlan = buildStatusRefreshPlan(devices, reason)
            // The force rule below relies on this order. With 2 visible and 3 stale devices, only
            // indices 0 and 1 are forced, and only when the reason asks for it.
            val orderedDevices = refreshPlan.visiblePriorityDevices +
                refreshPlan.offscreenStale +
                refreshPlan.deferredFresh
            val visibleIds = refreshPlan.visiblePriorityDevices
                .map { it.deviceId.trim() }
                .toSet()
            // With a ticket repository, a device whose captured generation is null gets no
            // request. Without one, every request carries a null generation.
            val ticketRepository = repository as? DeviceStatusTicketRepository
            val requests = orderedDevices.mapIndexedNotNull { index, device ->
                val deviceId = device.deviceId.trim()
                val generation = ticketRepository?.captureStatusGeneration(deviceId)
                if (ticketRepository != null && generation == null) {
                    return@mapIndexedNotNull null
                }
                DeviceStatusRefreshRequest(
                    deviceId = deviceId,
                    force = reason.forceFirstWaveRefresh &&
                        index < refreshPlan.visiblePriorityDevices.size,
                    generation = generation,
                )
            }
            val tickets = statusRefreshScheduler.enqueue(requests)
            // The map is keyed by trimmed id to match ticket.deviceId, and getValue throws for any
            // ticket id missing from it.
            val byDeviceId = orderedDevices.associateBy { it.deviceId.trim() }
            try {
                // The workers are children of the batch job, so cancelling statusJob cancels them
                // too.
                val workerJobs = tickets.map { ticket ->
                    launch(statusRefreshDispatcher) {
                        val device = byDeviceId.getValue(ticket.deviceId)
                        refreshSingleDeviceStatus(
                            device = device,
                            generation = refreshGeneration,
                            scheduledTicket = ticket,
                        )
                    }
                }
                // Tickets and workerJobs share index order because map keeps order.
                val visibleWorkerJobs = workerJobs.filterIndexed { index, _ ->
                    tickets[index].deviceId in visibleIds
                }
                visibleWorkerJobs.joinAll()
                // Offscreen workers keep running after the flag is cleared here.
                if (finishRefreshAfterVisibleWave) {
                    finishRefreshingIfCurrent(refreshGeneration)
                }
                workerJobs.joinAll()
            } catch (cause: Throwable) {
                // Queued refreshes that have not started yet are dropped when this refresh is aborted.
                tickets.forEach { it.cancelIfNotStarted() }
                // On cancellation by a replacing refresh, the generation has already moved on, so
                // these calls do nothing. Rethrowing keeps the cancellation propagating.
                finishRefreshingIfCurrent(refreshGeneration)
                applyDeviceRowSortingIfCurrent(refreshGeneration)
                throw cause
            }
            // The row sort runs once, only after every worker has finished.
            finishRefreshingIfCurrent(refreshGeneration)
            applyDeviceRowSortingIfCurrent(refreshGeneration)
        }
    }

    private fun nextStatusRefreshGeneration(): Long {
        statusRefreshGeneration += 1
        return statusRefreshGeneration
    }

    private fun finishRefreshingIfCurrent(generation: Long) {
        if (generation != statusRefreshGeneration) return
        setState { it.copy(isRefreshing = false) }
    }

    private fun applyDeviceRowSortingIfCurrent(generation: Long) {
        if (generation != statusRefreshGeneration) return
        setState { state ->
            val sortedDevices = sortDeviceRowsForHome(state.devices)
            // The same state instance is kept when the order is unchanged.
            if (sortedDevices == state.devices) state else state.copy(devices = sortedDevices)
        }
    }
}
