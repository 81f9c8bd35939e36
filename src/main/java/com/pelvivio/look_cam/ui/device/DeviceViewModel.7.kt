/*
 * ViewModel for the device list screen: it holds a `DeviceUiState` of device rows and refreshes
 * each device's status in planned waves. `buildStatusRefreshPlan` splits devices by where they sit
 * on screen and how fresh their status is. `refreshScheduledDevice` then awaits one device's
 * status under a timeout and writes the result back into its row. Every refresh carries the
 * `statusRefreshGeneration` it started under, and row writes are dropped once that counter has
 * moved on, so a superseded refresh never overwrites newer rows. `focusGateCollector` reads and
 * toggles this ViewModel's device-change flags through a `Backend` object and calls back into its
 * reload and playback methods.
 */
package com.pelvivio.look_cam.ui.device

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusFreshness
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshHandle
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus

import java.io.File

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The clock and the per-request timeout are constructor parameters with defaults, so both can be
 * replaced. The initial state has `isLoading = true`, so the screen starts in its loading state.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class DeviceViewModel(
    private val app: Application,
    private val deviceStore: NetCameraDeviceStore,
    private val buildDeviceEntryRoute: (String) -> String,
    private val buildDeviceSettingsRoute: (String) -> String,
    private val focusGateRepository: SdkFocusGateRepository,
    private val statusCenter: DeviceStatusCenter,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val statusRequestTimeoutMs: Long = 12_000L,
) : BaseViewModel<DeviceUiState>(DeviceUiState(isLoading = true)) {
    // The `Backend` methods read the ViewModel's fields each time they are called, so the
    // collector always sees the current flag values and never a captured copy.
    private val focusGateCollector = DeviceFocusGateCollector(
        focusGateRepository = focusGateRepository,
        dispatchMain = ::dispatchMain,
        isReleased = ::isReleased,
        backend = object : DeviceFocusGateCollector.Backend {
            override fun resumePendingDevicePlayback(deviceId: String) {
                this@DeviceViewModel.resumePendingDevicePlayback(deviceId)
            }

            override fun getUiStateDeviceIds(): Set<String> {
                // The ids come from the rows currently held in UI state, not from `deviceStore`.
                return getUiState().value.devices.mapTo(mutableSetOf()) { it.deviceId }
            }

            override fun getIsDeviceChangeInProgress(): Boolean {
                return deviceChangeInProgress
            }

            override fun getSuppressNextFocusReloadDeviceChange(): Boolean {
                return suppressNextFocusReloadDeviceChange
            }

            // This is the only field the collector writes; every other `Backend` member only reads
            // state or forwards a call.
            override fun setSuppressNextFocusReloadDeviceChange(value: Boolean) {
                suppressNextFocusReloadDeviceChange = value
            }

            override fun getDeviceChangeGeneration(): Int {
                return deviceChangeGeneration
            }

            override fun getRebuildLivePlayback(): Boolean {
                return getUiState().value.rebuildLivePlayback
            }

            override fun suspendLivePlaybackForReload() {
                this@DeviceViewModel.suspendLivePlaybackForReload()
            }

            override fun requestReload() {
                this@DeviceViewModel.requestReload()
            }

            override fun syncStatusRefreshSubscriptions() {
                this@DeviceViewModel.syncStatusRefreshSubscriptions()
            }
        },
    )

    private var active = false
    private var foreground = false
    // This starts true, so a reload counts as requested before anything asks for one.
    private var reloadRequested = true
    private var reloadInProgress = false
    // Each refresh captures this value when it starts and compares it before every row write; a
    // mismatch means a newer plan has taken over. `@Volatile` makes an update visible to refresh
    // coroutines running on other threads.
    @Volatile
    private var statusRefreshGeneration = 0L
    private var deleteInProgress = false
    private var importInProgress = false
    private var deviceChangeInProgress = false
    private var suppressNextFocusReloadDeviceChange = false
    private var deviceChangeGeneration = 0
    // This is null until a visible range is saved; `resolvePriorityVisibleRange` then falls back
    // to the first seven rows.
    private var visibleDeviceRange: IntRange? = null
    // The linked set keeps subscriptions in insertion order.
    private var statusRefreshSubscriptions = linkedSetOf<DeviceStatusSubscription>()
    private var statusRefreshPlanJob: Job? = null
    private var appLifecycleObserverAttached = false

    // This forwards lifecycle start and stop events to the foreground and background handlers.
    private val appLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            onAppForeground()
        }

        override fun onStop(owner: LifecycleOwner) {
            onAppBackground()
        }
    }

    // A `DeviceListChanged` reason produces only a priority wave. With no affected ids, that wave
    // holds visible rows needing an immediate refresh; otherwise it holds devices whose trimmed id
    // is in the set, so those ids must already be trimmed. Any other reason sorts every device
    // into three waves. Example: 10 devices with no saved range give priority indices 0..6. A
    // stale device at index 8 goes to follow-up, and a fresh one at index 3 is deferred unless
    // `forceFirstWaveRefresh` is set.
    private fun buildStatusRefreshPlan(
        devices: List<Device>,
        reason: StatusRefreshReason,
    ): StatusRefreshPlan {
        // One timestamp is used for the whole plan, so every device is judged against the same
        // moment.
        val now = nowProvider()
        val priorityRange = resolvePriorityVisibleRange(devices.size)
        if (reason is StatusRefreshReason.DeviceListChanged) {
            val changedDevices = if (reason.affectedDeviceIds.isEmpty()) {
                devices.filterIndexed { index, device ->
                    priorityRange?.contains(index) == true && device.needsImmediateStatusRefresh(now)
                }
            } else {
                devices.filter { device ->
                    device.deviceId.trim() in reason.affectedDeviceIds
                }
            }
            return StatusRefreshPlan(
                priorityRefreshDevices = changedDevices,
                followUpRefreshDevices = emptyList(),
                deferredRefreshDevices = emptyList(),
            )
        }

        val priorityRefreshDevices = mutableListOf<Device>()
        val followUpRefreshDevices = mutableListOf<Device>()
        val deferredRefreshDevices = mutableListOf<Device>()
        devices.forEachIndexed { index, device ->
            val isPriorityVisible = priorityRange?.contains(index) == true
            val needsImmediateRefresh = device.needsImmediateStatusRefresh(now)
            when {
                // Keep the first refresh wave aligned with the currently visible
                // and freshness-critical rows.
                isPriorityVisible && (reason.forceFirstWaveRefresh || needsImmediateRefresh) -> {
                    priorityRefreshDevices += device
                }
                needsImmediateRefresh -> followUpRefreshDevices += device
                else -> deferredRefreshDevices += device
            }
        }
        return StatusRefreshPlan(
            priorityRefreshDevices = priorityRefreshDevices,
            followUpRefreshDevices = followUpRefreshDevices,
            deferredRefreshDevices = deferredRefreshDevices,
        )
    }

    // Success uses the returned snapshot. An error or a timeout (null) rebuilds the row from the
    // device's last known values, so its status and timestamp stay as they were. Alias and
    // thumbnail always come from the passed-in device.
    private suspend fun refreshScheduledDevice(
        device: Device,
        handle: DeviceStatusRefreshHandle,
        generation: Long,
    ) {
        // This exits before touching the row if a newer plan has already started.
        if (generation != statusRefreshGeneration) return
        markDeviceRowRefreshing(device, generation)
        // Only a refresh that fails before the row update clears the refreshing phase here.
        var rowUpdated = false
        try {
            // `withTimeoutOrNull` returns null when the default 12 s elapses, and that null is
            // handled like an error.
            val result = withTimeoutOrNull(statusRequestTimeoutMs) {
                handle.refreshResult()
            }
            val fallbackSnapshot = when (result) {
                is AppResult.Success -> result.data.snapshot
                is AppResult.Error, null -> device.toLastKnownFallbackSnapshot()
            }
            // The generation is checked again here because the await may have outlasted the plan.
            // The row is not re-sorted, so rows keep their positions during a refresh.
            updateDeviceRowIfCurrent(
                deviceId = device.deviceId,
                status = fallbackSnapshot.toAccessValidationStatus(),
                alias = device.alias,
                thumbnailPath = device.thumbnailPath,
                isFourGDevice = fallbackSnapshot.isFourGDevice,
                supportsTimeFlag = fallbackSnapshot.supportsTimeFlag,
                timeStatus = fallbackSnapshot.timeStatus,
                statusUpdatedAtMs = fallbackSnapshot.statusUpdatedAtMs,
                generation = generation,
            )
            rowUpdated = true
        } finally {
            if (!rowUpdated) {
                clearDeviceRowPhaseIfCurrent(
                    deviceId = device.deviceId,
                    generation = generation,
                )
            }
        }
    }

    // Example: 3 devices with no saved range give 0..2, and 20 devices give 0..6. A saved range of
    // 5..12 with 8 devices is clamped to 5..7. A saved range of 10..12 with 8 devices gives start
    // 10 > 7, so the result is null and no row counts as priority.
    private fun resolvePriorityVisibleRange(deviceCount: Int): IntRange? {
        if (deviceCount <= 0) return null
        val defaultRange = 0..minOf(deviceCount - 1, 6)
        val savedRange = visibleDeviceRange ?: return defaultRange
        val start = savedRange.first.coerceAtLeast(0)
        val endInclusive = savedRange.last.coerceAtMost(deviceCount - 1)
        return if (start <= endInclusive) {
            start..endInclusive
        } else {
            null
        }
    }

    // Only a negative start or an inverted pair is rejected; the end is not clamped here, because
    // `resolvePriorityVisibleRange` clamps it to the device count. Example: (2, 5) gives 2..5,
    // while (-1, 4) and (6, 3) give null.
    private fun normalizeVisibleRange(
        firstVisibleIndex: Int,
        lastVisibleIndex: Int,
    ): IntRange? {
        if (firstVisibleIndex < 0 || firstVisibleIndex > lastVisibleIndex) {
            return null
        }
        return firstVisibleIndex..lastVisibleIndex
    }

    // Devices come back in displayed-row order, followed by any devices with no row in their
    // original order. Example: devices [A, B, C] and rows [C, X, A] give C and A (X has no
    // device), then B is appended, for [C, A, B].
    private fun reorderDevicesToDisplayedOrder(
        devices: List<Device>,
        displayedRows: List<DeviceRowUi>,
    ): List<Device> {
        if (devices.size <= 1 || displayedRows.isEmpty()) {
            return devices
        }

        // The initial capacity is never below 16.
        val deviceById = LinkedHashMap<String, Device>(maxOf(devices.size, 16))
        devices.forEach { device ->
            deviceById[device.deviceId] = device
        }
        // Duplicate device ids would collapse in the map and lose devices, so the input order is
        // returned unchanged.
        if (deviceById.size != devices.size) {
            return devices
        }

        val reordered = ArrayList<Device>(devices.size)
        val seenDeviceIds = HashSet<String>(devices.size)
        // `seenDeviceIds` skips a row that repeats an id, so each device is added once.
        displayedRows.forEach { row ->
            val device = deviceById[row.deviceId] ?: return@forEach
            if (seenDeviceIds.add(row.deviceId)) {
                reordered += device
            }
        }
        if (reordered.size == devices.size) {
            return reordered
        }

        devices.forEach { device ->
            if (seenDeviceIds.add(device.deviceId)) {
                reordered += device
            }
        }
        return if (reordered.size == devices.size) {
            reordered
        } else {
            devices
        }
    }

    // A `Connecting` device always needs a refresh, whatever its timestamp; any other device needs
    // one only when `DeviceStatusFreshness` reports its status as stale.
    private fun Device.needsImmediateStatusRefresh(nowMs: Long): Boolean {
        return status == DeviceStatus.Connecting ||
            !isCurrentStatusFresh(statusUpdatedAtMs, nowMs)
    }

    // Example: [" a ", "a", " "] trims to "a", "a", "" and drops the blank, giving {"a"};
    // first-seen order is kept.
    private fun normalizeDeviceIds(deviceIds: Collection<String>): Set<String> {
        return deviceIds.mapTo(linkedSetOf()) { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
    }

    private fun isCurrentStatusFresh(
        statusUpdatedAtMs: Long,
        nowMs: Long = nowProvider(),
    ): Boolean {
        return DeviceStatusFreshness.isFresh(
            statusUpdatedAtMs = statusUpdatedAtMs,
            nowMs = nowMs,
        )
    }

    // The old `statusUpdatedAtMs` is copied too, so a failed refresh does not make the row look
    // fresh.
    private fun Device.toLastKnownFallbackSnapshot(): DeviceStatusSnapshot {
        return DeviceStatusSnapshot(
            status = status,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
        )
    }

    // Credential, id and access errors are kept as they are; any reachability state collapses to
    // `Offline`. The `when` has no `else`, so a new `DeviceStatus` value fails to compile until it
    // is mapped here.
    private fun DeviceStatus.toFailureFallbackStatus(): DeviceStatus {
        return when (this) {
            DeviceStatus.PasswordError,
            DeviceStatus.ConnectOver,
            DeviceStatus.InvalidId,
            DeviceStatus.Denied,
            -> this
            DeviceStatus.Online,
            DeviceStatus.Offline,
            DeviceStatus.Connecting,
            -> DeviceStatus.Offline
        }
    }

    // This does nothing when no row has `deviceId`. Other fields come from the current row, and
    // passing `thumbnailVersion` avoids a file stat. The timestamp becomes now unless
    // `preserveTimestamp` is set, and the list is re-sorted because `sortAfterUpdate` keeps its
    // default of true.
    fun applyStatusCorrection(
        deviceId: String,
        fallbackStatus: DeviceStatus,
        preserveTimestamp: Boolean = false,
    ) {
        val currentRow = getUiState().value.devices.firstOrNull { it.deviceId == deviceId } ?: return
        updateDeviceRow(
            deviceId = deviceId,
            status = fallbackStatus,
            alias = currentRow.alias,
            thumbnailPath = currentRow.thumbnailPath,
            isFourGDevice = currentRow.isFourGDevice,
            supportsTimeFlag = currentRow.supportsTimeFlag,
            timeStatus = currentRow.timeStatus,
            statusUpdatedAtMs = if (preserveTimestamp) {
                currentRow.statusUpdatedAtMs
            } else {
                nowProvider()
            },
            thumbnailVersion = currentRow.thumbnailVersion,
        )
    }

    // If a row with the same id already exists, the state is left unchanged. Otherwise the new row
    // starts in the `Refreshing` phase, the loading, importing and error fields are cleared, and
    // the list is re-sorted.
    private fun appendImportedDeviceRow(device: Device) {
        val newRow = device.toRowUi().toStatusPhaseRowUi(DeviceRowStatusPhase.Refreshing)
        setState {
            if (devices.any { it.deviceId == device.deviceId }) {
                this
            } else {
                copy(
                    isLoading = false,
                    isImporting = false,
                    rebuildLivePlayback = false,
                    errorMessage = null,
                    devices = sortDeviceRowsForHome(devices + newRow),
                )
            }
        }
    }

    // This is gated on the generation, so a superseded refresh cannot mark a row busy.
    private fun markDeviceRowRefreshing(device: Device, generation: Long) {
        if (generation != statusRefreshGeneration) return
        updateDeviceRowPhase(device.deviceId, DeviceRowStatusPhase.Refreshing)
    }

    // The same generation gate applies, so a stale refresh cannot reset a phase owned by a newer
    // one.
    private fun clearDeviceRowPhaseIfCurrent(deviceId: String, generation: Long) {
        if (generation != statusRefreshGeneration) return
        updateDeviceRowPhase(deviceId, DeviceRowStatusPhase.Idle)
    }

    private fun updateDeviceRowIfCurrent(
        deviceId: String,
        status: DeviceStatus,
        alias: String,
        thumbnailPath: String?,
        isFourGDevice: Boolean,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        statusUpdatedAtMs: Long,
        generation: Long,
    ) {
        if (generation != statusRefreshGeneration) return
        updateDeviceRow(
            deviceId = deviceId,
            status = status,
            alias = alias,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            sortAfterUpdate = false,
        )
    }

    // Rows already in the target phase are left alone, and the same state object is returned when
    // no row changed.
    private fun updateDeviceRowPhase(
        deviceId: String,
        statusPhase: DeviceRowStatusPhase,
    ) {
        setState {
            var changed = false
            val updatedDevices = devices.map { row ->
                if (row.deviceId != deviceId || row.statusPhase == statusPhase) {
                    row
                } else {
                    changed = true
                    row.toStatusPhaseRowUi(statusPhase)
                }
            }
            if (changed) copy(devices = updatedDevices) else this
        }
    }

    // The lists are compared by equality, so when no row was refreshing the original state is
    // kept.
    private fun clearRefreshingRowPhases() {
        setState {
            val updatedDevices = clearRefreshingStatusPhases(devices)
            if (updatedDevices == devices) {
                this
            } else {
                copy(devices = updatedDevices)
            }
        }
    }

    // If no row matches `deviceId`, the state is returned unchanged. The row is rebuilt but keeps
    // `isStatusCheckRunning`, `sortIndex` and `lastPreviewAtMs` from the existing row. The default
    // `thumbnailVersion` is the file's last-modified time, evaluated before `setState` runs. A
    // null or blank path gives 0, a missing file gives 0 through `File.lastModified`, and a thrown
    // exception gives 0 through `runCatching`.
    private fun updateDeviceRow(
        deviceId: String,
        status: DeviceStatus,
        alias: String,
        thumbnailPath: String?,
        isFourGDevice: Boolean,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        statusUpdatedAtMs: Long = 0L,
        thumbnailVersion: Long = thumbnailPath
            ?.takeIf(String::isNotBlank)
            ?.let { runCatching { File(it).lastModified() }.getOrDefault(0L) }
            ?: 0L,
        sortAfterUpdate: Boolean = true,
    ) {
        setState {
            var changed = false
            val updatedDevices = devices.map { deviceItem ->
                if (deviceItem.deviceId != deviceId) {
                    deviceItem
                } else {
                    changed = true
                    buildDeviceRowUi(
                        deviceId = deviceId,
                        alias = alias,
                        status = status,
                        isStatusCheckRunning = deviceItem.isStatusCheckRunning,
                        thumbnailPath = thumbnailPath,
                        isFourGDevice = isFourGDevice,
                        supportsTimeFlag = supportsTimeFlag,
                        timeStatus = timeStatus,
                        statusUpdatedAtMs = statusUpdatedAtMs,
                        thumbnailVersion = thumbnailVersion,
                        sortIndex = deviceItem.sortIndex,
                        lastPreviewAtMs = deviceItem.lastPreviewAtMs,
                    )
                }
            }
            if (!changed) {
                this
            } else {
                copy(
                    devices = if (sortAfterUpdate) {
                        sortDeviceRowsForHome(updatedDevices)
                    } else {
                        updatedDevices
                    },
                )
            }
        }
    }

    private companion object
}
