/*
 * Holds the home device list screen state as a DeviceUiState and keeps it in step with the device
 * repository. The public refresh, reload and list-changed entry points all go through loadDevices,
 * each with its own StatusRefreshReason; at start-up the model either loads on its own or starts
 * from a preloaded list. Smaller calls patch single rows: thumbnails and aliases, preview
 * timestamps, and a one-at-a-time preview entry. Status work goes through a
 * DeviceStatusRefreshScheduler. Apart from the repository, LAN search and session manager, every
 * collaborator defaults to a no-op or system implementation.
 */
package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.device.DeviceUsageStore
import com.pelvivio.look_cam.datasource.device.NoopDeviceUsageStore
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshScheduler
import com.pelvivio.look_cam.repository.device.LanSearchRepository
import com.pelvivio.look_cam.repository.device.OrderedDeviceStatusRefreshScheduler
import com.pelvivio.look_cam.review.NoopReviewPromptTracker
import com.pelvivio.look_cam.review.ReviewPromptTracker
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DeviceViewModel(
    private val repository: DeviceRepository,
    private val lanSearchRepository: LanSearchRepository,
    private val sessionManager: PpcsSessionManager,
    private val deviceUsageStore: DeviceUsageStore = NoopDeviceUsageStore,
    private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val statusRefreshDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val statusRequestTimeoutMs: Long = DEVICE_STATUS_REQUEST_TIMEOUT_MS,
    private val logger: Logger = NoOpDeviceViewModelLogger,
    deviceStatusRefreshScheduler: DeviceStatusRefreshScheduler? = null,
    private val preloadedDevices: List<Device>? = null,
    autoLoad: Boolean = true,
) : BaseViewModel<DeviceUiState>(DeviceUiState()) {
    // True only when no scheduler was injected, so that the one built below belongs to this
    // instance.
    private val ownsStatusRefreshScheduler = deviceStatusRefreshScheduler == null
    // The fallback scheduler uses this model's repository, status dispatcher and logger.
    private val statusRefreshScheduler = deviceStatusRefreshScheduler
        ?: OrderedDeviceStatusRefreshScheduler(
            repository = repository,
            statusRefreshDispatcher = statusRefreshDispatcher,
            logger = logger,
            loggerTag = "home-view-model",
        )
    private var checkingStatusJob: Job? = null
    private var observedStatusJob: Job? = null
    private var statusJob: Job? = null
    private var lanImportJob: Job? = null
    private val refreshAction = SingleFlightAction()
    private val timeFlagAction = SingleFlightAction()
    private var hasAttemptedLanAutoImport = false
    // Volatile, so a new generation value is seen by coroutines running on the status dispatcher's
    // threads.
    @Volatile
    private var statusRefreshGeneration = 0L
    // Stays null until the list first reports a visible range.
    private var visibleDeviceRange: IntRange? = null
    // Device id mapped to the last preview time in ms. recordPreviewUsage keeps at most
    // MAX_LAST_PREVIEW_TIME_ENTRIES of them.
    private var lastPreviewAtByDevice: Map<String, Long> = emptyMap()

    // Both observers start before the first load is launched.
    init {
        observeObservedStatuses()
        observeCheckingDeviceIds()
        if (autoLoad) {
            // Without a preloaded list, the first load runs as a non-refresh with no forced LAN
            // import. Otherwise the given devices seed the screen inside launchCatching.
            if (preloadedDevices == null) {
                loadDevices(
                    isRefresh = false,
                    forceLanImport = false,
                    statusRefreshReason = StatusRefreshReason.InitialAutoLoad,
                )
            } else {
                launchCatching {
                    bootstrapWithPreloadedDevices(preloadedDevices)
                }
            }
        }
    }

    // Loading flags are always cleared. When rows exist they stay on screen with idle status
    // phases and no error. For example, with 3 rows isError is false and errorMessage is null.
    // Only an empty list turns into the global_refresh_failed error state.
    override fun onUnhandledException(t: Throwable) {
        setState {
            val preserveRows = it.devices.isNotEmpty()
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isError = !preserveRows,
                errorMessage = if (preserveRows) null else UiText.Resource(R.string.global_refresh_failed),
                devices = if (preserveRows) withIdleStatusPhases(it.devices) else it.devices,
            )
        }
    }

    // Pull-to-refresh is the only entry point here that marks the load as a refresh and forces a
    // LAN import.
    fun refresh(): Job {
        return loadDevices(
            isRefresh = true,
            forceLanImport = true,
            statusRefreshReason = StatusRefreshReason.ManualPullToRefresh,
        )
    }

    fun reload(): Job {
        return loadDevices(
            isRefresh = false,
            forceLanImport = false,
            statusRefreshReason = StatusRefreshReason.Default,
        )
    }

    // The changed ids are normalized before they are passed in the reason.
    fun reloadAfterDeviceListChanged(changedDeviceIds: Collection<String>): Job {
        return loadDevices(
            isRefresh = false,
            forceLanImport = false,
            statusRefreshReason = StatusRefreshReason.DeviceListChanged(
                changedDeviceIds = normalizeDeviceIds(changedDeviceIds),
            ),
        )
    }

    // Only alias and thumbnail come from a fresh repository load. Status, 4G flag, time-flag data
    // and status time are copied from the current row, and isUpdateForced is false. An empty id
    // set launches nothing. A load error drops the whole update without a state change.
    fun refreshThumbnailsOnly(deviceIds: Collection<String>) {
        val normalizedIds = normalizeDeviceIds(deviceIds)
        if (normalizedIds.isEmpty()) return
        viewModelScope.launch(statusRefreshDispatcher) {
            // The row snapshot is taken before the load, so a row added in the meantime is
            // skipped.
            val currentById = uiState.value.devices.associateBy { it.deviceId }
            val devices = when (val result = repository.loadDevices()) {
                is AppResult.Success -> result.data
                is AppResult.Error -> return@launch
            }
            val deviceById = devices.associateBy { it.deviceId }
            // An id is skipped unless it is in both the current rows and the loaded list.
            normalizedIds.forEach { deviceId ->
                val currentRow = currentById[deviceId] ?: return@forEach
                val device = deviceById[deviceId] ?: return@forEach
                updateDeviceRow(
                    deviceId = deviceId,
                    status = currentRow.resolvedStatus,
                    alias = device.alias,
                    thumbnailPath = device.thumbnailPath,
                    isFourGDevice = currentRow.isFourGDevice,
                    supportsTimeFlag = currentRow.supportsTimeFlag,
                    timeStatus = currentRow.timeStatus,
                    statusUpdatedAtMs = currentRow.statusUpdatedAtMs,
                    isUpdateForced = false,
                )
            }
            // The patched rows are re-sorted, and the state object is returned untouched when the
            // order did not change.
            setState {
                val sortedDevices = sortDeviceRowsForHome(it.devices)
                if (sortedDevices == it.devices) {
                    it
                } else {
                    it.copy(devices = sortedDevices)
                }
            }
        }
    }

    fun onVisibleRangeChanged(firstVisibleIndex: Int, lastVisibleIndex: Int) {
        // Only stores the range. Nothing is reloaded here.
        visibleDeviceRange = normalizeVisibleRange(firstVisibleIndex, lastVisibleIndex)
    }

    fun onAddDeviceClick() {
        emitEvent(UiEvent.OpenAddDeviceMenu)
    }

    fun onHomeVisible() {
        val state = uiState.value
        // The prompt is considered only for a loaded, error-free, non-empty list.
        if (state.isLoading || state.isError) return
        if (state.devices.isEmpty()) return
        // The event is sent only when the tracker returns true for the current time.
        if (reviewPromptTracker.consumeEligibleRequest(nowProvider())) {
            emitEvent(UiEvent.RequestInAppReview("com.view.ppcs"))
        }
    }

    fun recordPreviewOpened(deviceId: String) {
        recordPreviewUsage(deviceId)
    }

    // Keeps only the most recently previewed devices and persists them in the background.
    private fun recordPreviewUsage(deviceId: String) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return
        val usedAtMs = nowProvider()
        // Adds or overwrites this device's entry, then keeps the newest 200 by time. With 200
        // stored entries, opening a new device drops the oldest one.
        val nextUsage = (lastPreviewAtByDevice + (normalizedDeviceId to usedAtMs))
            .entries
            .sortedByDescending { it.value }
            .take(MAX_LAST_PREVIEW_TIME_ENTRIES)
            .associate { it.key to it.value }
        lastPreviewAtByDevice = nextUsage
        // Only the matching row with a different time is updated, and the rows are then re-sorted.
        // If no row changed, the same state is returned.
        setState {
            var rowChanged = false
            val nextDevices = it.devices.map { row ->
                if (row.deviceId == normalizedDeviceId && row.lastPreviewAtMs != usedAtMs) {
                    rowChanged = true
                    row.copy(lastPreviewAtMs = usedAtMs)
                } else {
                    row
                }
            }
            if (!rowChanged) {
                it
            } else {
                it.copy(devices = sortDeviceRowsForHome(nextDevices))
            }
        }
        // The store write runs on the background dispatcher. runCatching swallows any failure, so
        // the in-memory map can be ahead of what was stored.
        viewModelScope.launch(statusRefreshDispatcher) {
            runCatching {
                deviceUsageStore.writeLastPreviewTimes(nextUsage)
            }
        }
    }

    // Returns false for a blank id or while entry is blocked, and the state is then unchanged.
    // accepted is set inside the update lambda and read after setState.
    fun beginPreviewEntry(deviceId: String): Boolean {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return false
        var accepted = false
        setState {
            if (it.isPreviewEntryBlocked) {
                it
            } else {
                accepted = true
                it.copy(previewEntryDeviceId = normalizedDeviceId)
            }
        }
        return accepted
    }

    fun finishPreviewEntry(deviceId: String? = null) {
        // A null id becomes an empty string, which goes down the blank branch.
        val normalizedDeviceId = deviceId?.trim().orEmpty()
        // With no pending entry nothing changes. A blank id clears any pending entry. A non-blank
        // id clears it only when it matches, so a late finish for another device keeps the current
        // one.
        setState {
            when {
                it.previewEntryDeviceId == null -> it
                normalizedDeviceId.isBlank() -> it.copy(previewEntryDeviceId = null)
                it.previewEntryDeviceId == normalizedDeviceId -> it.copy(previewEntryDeviceId = null)
                else -> it
            }
        }
    }

    private companion object {
        /**
         * Default limit in ms for the statusRequestTimeoutMs constructor parameter.
         */
        private const val DEVICE_STATUS_REQUEST_TIMEOUT_MS = 30_000L
        private const val INITIAL_VISIBLE_DEVICE_COUNT = 7
        private const val LAN_SCAN_ATTEMPT_TIMEOUT_WITH_CONTENT_MS = 4_000L
        private const val LAN_SCAN_TIMEOUT_MS = 2_500L
        private const val LAN_SCAN_TOTAL_TIMEOUT_MS = 9_000L
        private const val LAN_SCAN_WAIT_POLL_MS = 50L
        private const val MAX_LAST_PREVIEW_TIME_ENTRIES = 200
        private const val TAG = "DeviceViewModel"
    }
}
