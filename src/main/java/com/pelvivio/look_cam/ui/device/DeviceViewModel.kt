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

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.device.DeviceUsageStore
import com.pelvivio.look_cam.datasource.device.NoopDeviceUsageStore
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsTimeFlagRequest
import com.pelvivio.look_cam.ppcs.protocol.session.timeFlag
import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusFreshness
import com.pelvivio.look_cam.repository.device.DeviceStatusGenerationToken
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshHandle
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshRequest
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshScheduler
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.repository.device.DeviceStatusTicketRepository
import com.pelvivio.look_cam.repository.device.LanSearchRepository
import com.pelvivio.look_cam.repository.device.OrderedDeviceStatusRefreshScheduler
import com.pelvivio.look_cam.repository.device.isSuccess
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus
import com.pelvivio.look_cam.review.NoopReviewPromptTracker
import com.pelvivio.look_cam.review.ReviewPromptTracker
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.common.launchSingleFlightCatching
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class DeviceViewModel(
    internal val repository: DeviceRepository,
    internal val lanSearchRepository: LanSearchRepository,
    private val sessionManager: PpcsSessionManager,
    private val deviceUsageStore: DeviceUsageStore = NoopDeviceUsageStore,
    internal val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val statusRefreshDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val statusRequestTimeoutMs: Long = DEVICE_STATUS_REQUEST_TIMEOUT_MS,
    internal val logger: Logger = NoOpDeviceViewModelLogger,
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
            dispatcher = statusRefreshDispatcher,
            logger = logger,
            owner = "home-view-model",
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
                devices = if (preserveRows) it.devices.withIdleStatusPhases() else it.devices,
            )
        }
    }

    // Pull-to-refresh is the only entry point here that marks the load as a refresh and forces a
    // LAN import.
    fun refresh(): Job? {
        return loadDevices(
            isRefresh = true,
            forceLanImport = true,
            statusRefreshReason = StatusRefreshReason.ManualPullToRefresh,
        )
    }

    fun reload(): Job? {
        return loadDevices(
            isRefresh = false,
            forceLanImport = false,
            statusRefreshReason = StatusRefreshReason.Default,
        )
    }

    // The changed ids are normalized before they are passed in the reason.
    fun reloadAfterDeviceListChanged(changedDeviceIds: Collection<String>): Job? {
        return loadDevices(
            isRefresh = false,
            forceLanImport = false,
            statusRefreshReason = StatusRefreshReason.DeviceListChanged(
                affectedDeviceIds = normalizeDeviceIds(changedDeviceIds),
            ),
        )
    }

    // Only alias and thumbnail come from a fresh repository load. Status, 4G flag, time-flag data
    // and status time are copied from the current row. An empty id set launches nothing. A load error drops the whole update without a state change.
    fun refreshThumbnailsOnly(deviceIds: Collection<String>) {
        val normalizedIds = normalizeDeviceIds(deviceIds)
        if (normalizedIds.isEmpty()) return
        viewModelScope.launch(statusRefreshDispatcher) {
            val devices = when (val result = repository.loadDevices()) {
                is AppResult.Success -> result.data
                is AppResult.Error -> return@launch
            }
            // The row snapshot is taken after the load, so a row missing from it is skipped.
            val currentById = uiState.value.devices.associateBy { it.deviceId }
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
            if (it.isPreviewEntryBlocked()) {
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

    /**
     * True while the camera still has the factory password and the user has not asked to stop
     * being reminded. A camera that cannot be loaded is not prompted for.
     */
    suspend fun shouldPromptDefaultPassword(deviceId: String): Boolean {
        val detail = (repository.loadDeviceDetail(deviceId.trim()) as? AppResult.Success)?.data ?: return false
        return detail.password.trim() == DEFAULT_PASSWORD && !detail.suppressDefaultPasswordPrompt
    }

    /** Ids another screen changed (added, edited, deleted); an empty set reloads nothing. */
    fun updateRequestedDeviceIds(deviceIds: Set<String>) {
        if (deviceIds.isNotEmpty()) {
            reloadAfterDeviceListChanged(deviceIds)
        }
    }

    /** Ids whose preview thumbnail another screen renewed. */
    fun updateRequestedThumbnailIds(deviceIds: Set<String>) {
        refreshThumbnailsOnly(deviceIds)
    }

    /** 当前状态已过期时，将设备行标记为预览检测中。 */
    fun markPreviewStatusCheckStartedIfNeeded(
        deviceId: String,
        currentStatusUpdatedAtMs: Long
    ) {
        // A status that is still fresh is left as shown; only a stale one puts the row into
        // PreviewChecking.
        if (isCurrentStatusFresh(currentStatusUpdatedAtMs)) return
        updateDeviceRowPhase(deviceId, DeviceRowStatusPhase.PreviewChecking)
    }

    /** 将观察到的状态快照应用到对应设备行，有变更时重新排序。 */
    fun applyObservedStatus(deviceId: String, snapshot: DeviceStatusSnapshot) {
        // Ids are trimmed before matching, and a blank id changes nothing.
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return
        setState { state ->
            var changed = false
            val updatedRows = state.devices.map { row ->
                if (row.deviceId != normalizedDeviceId || !shouldApplyObservedSnapshot(row, snapshot)) {
                    row
                } else {
                    changed = true
                    val resolvedStatus = snapshot.toAccessValidationStatus()
                    // A Refreshing or Reconnecting phase is kept so the row still shows the
                    // running operation; any other phase, such as PreviewChecking, falls back to
                    // Idle.
                    row.toResolvedStatusRowUi(
                        status = resolvedStatus,
                        statusUpdatedAtMs = snapshot.statusUpdatedAtMs,
                        isFourGDevice = snapshot.isFourGDevice,
                        supportsTimeFlag = snapshot.supportsTimeFlag,
                        timeStatus = snapshot.timeStatus,
                        statusPhase = if (
                            row.statusPhase == DeviceRowStatusPhase.Refreshing ||
                            row.statusPhase == DeviceRowStatusPhase.Reconnecting
                        ) {
                            row.statusPhase
                        } else {
                            DeviceRowStatusPhase.Idle
                        }
                    )
                }
            }
            // The state is replaced and re-sorted only when a row actually took the snapshot;
            // otherwise the same state object is returned.
            if (!changed) state else state.copy(devices = sortDeviceRowsForHome(updatedRows))
        }
    }

    /** 观察设备状态快照并映射到 ViewModel 内部对象。 */
    private fun observeObservedStatuses() {
        observedStatusJob?.cancel()
        observedStatusJob = viewModelScope.launch(statusRefreshDispatcher) {
            // collectLatest cancels handling of a snapshot map still in progress when a newer one
            // arrives. Each device's snapshot goes to its row.
            repository.observedStatuses.collectLatest { observedStatuses ->
                observedStatuses.forEach { (deviceId, snapshot) ->
                    applyObservedStatus(deviceId, snapshot)
                }
            }
        }
    }

    /** 合并仓库与刷新调度器中检测中的设备 ID，并投影为设备行的刷新态。 */
    private fun observeCheckingDeviceIds() {
        checkingStatusJob?.cancel()
        checkingStatusJob = viewModelScope.launch(statusRefreshDispatcher) {
            // Combines the latest ID collections from both sources, so a device counts as checking
            // while either side reports it.
            combine(
                repository.checkingDeviceIds,
                statusRefreshScheduler.refreshingDeviceIds
            ) { repositoryCheckingIds, schedulerCheckingIds ->
                repositoryCheckingIds + schedulerCheckingIds
            }.collectLatest { checkingIds ->
                setState { state ->
                    val previousIds = state.checkingDeviceIds
                    // The same IDs as last time keep the state, so rows are not copied again.
                    if (previousIds == checkingIds) {
                        return@setState state
                    }
                    val updatedRows = state.devices.map { row ->
                        val isChecking = row.deviceId in checkingIds
                        // Example: ids {A} with rows A Idle and B Refreshing gives A Refreshing
                        // and B Idle; phases such as Reconnecting or PreviewChecking stay unless
                        // the row is in ids, which turns it Refreshing.
                        row.copy(
                            statusPhase = when {
                                isChecking -> DeviceRowStatusPhase.Refreshing
                                row.statusPhase == DeviceRowStatusPhase.Refreshing ->
                                    DeviceRowStatusPhase.Idle
                                else -> row.statusPhase
                            }
                        )
                    }
                    // checkingDeviceIds is stored for the equality check on the next emission.
                    state.copy(
                        checkingDeviceIds = checkingIds,
                        devices = updatedRows
                    )
                }
            }
        }
    }

    /** 预览状态检测结束后回写结果，并将设备行恢复为空闲态。 */
    fun markPreviewStatusCheckFinished(deviceId: String, status: DeviceStatus?) {
        setState { state ->
            var changed = false
            val updatedRows = state.devices.map { row ->
                if (row.deviceId != deviceId) {
                    row
                } else {
                    changed = true
                    // A null status keeps the previous resolved status and timestamp, while a
                    // non-null one is stamped with nowProvider(); the phase always ends as Idle,
                    // whatever it was.
                    row.toResolvedStatusRowUi(
                        status = status ?: row.resolvedStatus,
                        statusUpdatedAtMs = if (status != null) nowProvider() else row.statusUpdatedAtMs,
                        statusPhase = DeviceRowStatusPhase.Idle
                    )
                }
            }
            // Ids are compared untrimmed here, and any matching row triggers a re-sort even if its
            // values did not change.
            if (!changed) state else state.copy(devices = sortDeviceRowsForHome(updatedRows))
        }
    }

    /** 处理设置点击并发送页面事件。 */
    fun onSettingsClick(deviceId: String) {
        emitEvent(UiEvent.OpenDeviceDetail(deviceId))
    }

    /** 进入远程设置页。 */
    fun onRemoteSettingsClick(deviceId: String) {
        emitEvent(UiEvent.OpenDeviceSettings(deviceId = deviceId))
    }

    /** 进入云存页。 */
    fun onCloudClick(deviceId: String) {
        // The fixed entry source "device" is sent along with the id.
        emitEvent(UiEvent.OpenCloudStorage(deviceId = deviceId, entrySource = "device"))
    }

    /** 重连并重新通知。 */
    fun reconnectDevice(deviceId: String) {
        // An unknown id returns before anything changes; the row read here supplies alias,
        // thumbnail and fallback status for the later steps, even if the row changes meanwhile.
        val target = uiState.value.devices.firstOrNull { it.deviceId == deviceId } ?: return
        // The row shows Reconnecting before the repository call starts.
        updateDeviceRowPhase(deviceId, DeviceRowStatusPhase.Reconnecting)
        launchCatching {
            when (val result = repository.refreshDeviceStatusWithSource(deviceId)) {
                is AppResult.Success -> {
                    val refreshResult = DeviceStatusResult(
                        snapshot = result.data.snapshot,
                        source = result.data.source,
                        openedNewSession = result.data.openedNewSession,
                        loginDevExecuted = result.data.loginDevExecuted
                    )
                    val snapshot = refreshResult.snapshot
                    val finalStatus = snapshot.toAccessValidationStatus()
                    // Alias, thumbnail path and version come from the row read at click time; the
                    // status fields come from the new snapshot.
                    updateDeviceRow(
                        deviceId = deviceId,
                        status = finalStatus,
                        alias = target.alias,
                        thumbnailPath = target.thumbnailPath,
                        isFourGDevice = snapshot.isFourGDevice,
                        supportsTimeFlag = snapshot.supportsTimeFlag,
                        timeStatus = snapshot.timeStatus,
                        statusUpdatedAtMs = snapshot.statusUpdatedAtMs,
                        thumbnailVersion = target.thumbnailVersion
                    )
                    emitEvent(UiEvent.Toast(finalStatus.toOperationStatusUiText(target.alias, target.deviceId)))
                }
                is AppResult.Error -> {
                    // On failure the row's previous status is turned into a fallback value, and
                    // the toast is a fixed refresh-failed text rather than the error's message.
                    applyStatusCorrection(deviceId, target.resolvedStatus.toFailureFallbackStatus(), false)
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_refresh_failed)))
                }
            }
        }
    }

    /** 删除设备并从列表中移除。 */
    fun deleteDevice(deviceId: String) {
        launchCatching {
            when (val result = repository.deleteDevice(deviceId)) {
                is AppResult.Success -> {
                    // The row is removed only after the repository reports success; on error the
                    // list stays as it was and the error message is shown.
                    setState { state -> state.copy(devices = state.devices.filterNot { it.deviceId == deviceId }) }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_delete_success)))
                }
                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /** 全部删除设备并清理状态。 */
    fun deleteAllDevices() {
        // statusJob is cancelled before the repository call starts, whatever the call's outcome.
        statusJob?.cancel()
        launchCatching {
            when (val result = repository.deleteAllDevices()) {
                is AppResult.Success -> {
                    // Success empties the whole list at once.
                    setState { state -> state.copy(devices = emptyList()) }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_delete_all_success)))
                }
                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /**
     * A blank or whitespace-only id returns at once, with no launch and no event.
     */
    fun sendTimeFlag(deviceId: String) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return
        }
        // This snapshot is taken before the launch. When the device is not in the list it is null,
        // so the time status falls back to 0 and supportsTimeFlag to true.
        val currentDevice = uiState.value.devices.firstOrNull { it.deviceId == normalizedDeviceId }
        launchSingleFlight(viewModelScope, timeFlagAction) {
            // Set only in the fallback path, when a Config session is acquired; null tells the
            // finally block that there is nothing to close.
            var sessionLease: PpcsSessionLease? = null
            try {
                // Non-null only for repositories that implement DeviceStatusTicketRepository. It
                // is captured before any network call, so later state syncs carry the generation
                // seen at the start of the attempt.
                val expectedGeneration = (repository as? DeviceStatusTicketRepository)
                    ?.captureStatusGeneration(normalizedDeviceId)
                // On the first attempt there is no login response yet, so the fallback status is
                // 0.
                val exchangeStatus = resolveNextTimeFlagStatus(
                    currentTimeStatus = currentDevice?.timeStatus ?: 0,
                    fallbackTimeStatus = 0
                )
                val exchangeResult = sessionManager.timeFlag(
                    deviceId = normalizedDeviceId,
                    request = PpcsTimeFlagRequest(timeStatus = exchangeStatus)
                )
                // Success needs both a Success transport result and a reply whose isSuccess()
                // holds.
                val succeeded = exchangeResult is PpcsTypedCommandResult.Success &&
                    exchangeResult.value.isSuccess()
                if (!succeeded) {
                    // Without a live session, open a config session and retry on it.
                    if (exchangeResult is PpcsTypedCommandResult.NotConnected) {
                        // The stored password is needed to open the session. If loading fails, its
                        // message is toasted and the attempt stops.
                        val detailResult = repository.loadDeviceDetail(normalizedDeviceId)
                        val detail = when (detailResult) {
                            is AppResult.Success -> detailResult.data
                            is AppResult.Error -> {
                                emitEvent(UiEvent.Toast(detailResult.message))
                                return@launchSingleFlight
                            }
                        }
                        val connectResult = sessionManager.acquireSession(
                            request = PpcsSessionConnectRequest(
                                virtualDeviceId = normalizedDeviceId,
                                password = detail.password
                            ),
                            purpose = PpcsSessionPurpose.Config
                        )
                        when (connectResult) {
                            is PpcsSessionAcquireResult.Success -> {
                                // Kept in the outer variable so the finally block closes it even
                                // when a later step returns early or throws.
                                sessionLease = connectResult.lease
                            }
                            is PpcsSessionAcquireResult.Failure -> {
                                emitEvent(
                                    UiEvent.Toast(
                                        connectResult.state.toOperationStatusUiText(
                                            alias = detail.alias,
                                            deviceId = detail.deviceId
                                        )
                                    )
                                )
                                return@launchSingleFlight
                            }
                        }
                        // The capability check is made only here, because a login response exists
                        // only once this path has connected.
                        val loginResult = sessionLease.loginResponse
                        if (!loginResult.supportsTimeFlag) {
                            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_time_flag_not_supported)))
                            return@launchSingleFlight
                        }
                        // The fallback is the login's timeStatus if it is non-zero, else the
                        // cached status, else 0. For example, a login status of 0 with a cached
                        // status of 2 gives a fallback of 2.
                        val nextStatus = resolveNextTimeFlagStatus(
                            currentTimeStatus = currentDevice?.timeStatus ?: 0,
                            fallbackTimeStatus = loginResult.timeStatus.takeIf { it != 0 }
                                ?: currentDevice?.timeStatus
                                ?: 0
                        )
                        val retryResult = sessionManager.timeFlag(
                            deviceId = normalizedDeviceId,
                            request = PpcsTimeFlagRequest(timeStatus = nextStatus)
                        )
                        if (retryResult is PpcsTypedCommandResult.Success && retryResult.value.isSuccess()) {
                            // supportsTimeFlag is set to true because the login response has just
                            // confirmed it.
                            syncTimeFlagState(
                                deviceId = normalizedDeviceId,
                                supportsTimeFlag = true,
                                timeStatus = nextStatus,
                                resolvedStatus = DeviceStatus.Online,
                                expectedGeneration = expectedGeneration
                            )
                            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_succeed)))
                            return@launchSingleFlight
                        }
                        emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
                        return@launchSingleFlight
                    }
                    // Any failure other than NotConnected, such as a Success result whose reply
                    // fails isSuccess(), ends with a failure toast and no retry.
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
                    return@launchSingleFlight
                }
                // The direct path has no login response, so it keeps the cached support flag,
                // which defaults to true for an unknown device.
                syncTimeFlagState(
                    deviceId = normalizedDeviceId,
                    supportsTimeFlag = currentDevice?.supportsTimeFlag ?: true,
                    timeStatus = exchangeStatus,
                    resolvedStatus = DeviceStatus.Online,
                    expectedGeneration = expectedGeneration
                )
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_succeed)))
            } finally {
                // runCatching swallows any exception from close, so a failing close neither
                // replaces the outcome already reported nor escapes the coroutine.
                sessionLease?.let { lease ->
                    runCatching { lease.close() }
                }
            }
        }
    }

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
                snapshot = currentTimeFlagStatus,
                expectedGeneration = expectedGeneration
            )
        } else {
            repository.recordObservedStatus(
                deviceId = deviceId,
                snapshot = currentTimeFlagStatus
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
                        statusPhase = row.statusPhase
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
                isLoading = false,
                isError = it.devices.isEmpty(),
                errorMessage = error.message?.let { message -> UiText.Dynamic(message) },
                isRefreshing = false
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
                isLoading = true,
                errorMessage = null,
                isRefreshing = false
            )
        }
        lastPreviewAtByDevice = withContext(statusRefreshDispatcher) {
            runCatching { deviceUsageStore.readLastPreviewTimes() }.getOrDefault(emptyMap())
        }
        val displayedDevices = devices.map { device ->
            device.mergeDisplayedStatus(currentRowsById[device.deviceId])
        }
        // The review tracker is told about devices only when at least one is present, using the
        // injected clock.
        if (displayedDevices.isNotEmpty()) {
            reviewPromptTracker.recordDevicePresent(nowMs = nowProvider())
        }
        val rows = displayedDevices
            .map { it.toInitialRowUi(currentRowsById[it.deviceId]) }
            .let(::sortDeviceRowsForHome)
        setState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                errorMessage = null,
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

    private suspend fun loadDevicesInternal(isRefresh: Boolean): List<Device> {
        // Snapshot taken before any setState, so merges use the rows shown before this load.
        val previousDevicesById = uiState.value.devices.associateBy { it.deviceId }
        // A refresh shows the refresh indicator, a first load with no rows shows full loading, and
        // a reload with rows only clears errors so the list stays visible.
        if (isRefresh) {
            setState { it.copy(isRefreshing = true, errorMessage = null) }
        } else if (uiState.value.devices.isEmpty()) {
            setState { it.copy(isLoading = true, isError = false, errorMessage = null) }
        } else {
            setState { it.copy(isError = false, errorMessage = null) }
        }
        // A failing read falls back to an empty map, so loading devices goes on.
        lastPreviewAtByDevice = withContext(statusRefreshDispatcher) {
            runCatching { deviceUsageStore.readLastPreviewTimes() }.getOrDefault(emptyMap())
        }
        return when (val result = repository.loadDevices()) {
            is AppResult.Success -> {
                val devices = result.data.map { device ->
                    device.mergeDisplayedStatus(previousDevicesById[device.deviceId])
                }
                // The review tracker is told about devices, with the time from nowProvider, only
                // when at least one was loaded.
                if (devices.isNotEmpty()) {
                    reviewPromptTracker.recordDevicePresent(nowProvider())
                }
                val sortedRows = sortDeviceRowsForHome(
                    devices.map { device -> device.toInitialRowUi(previousDevicesById[device.deviceId]) },
                )
                setState {
                    it.copy(
                        isLoading = false,
                        // A refresh stays active while the statuses of the loaded devices are refreshed.
                        isRefreshing = isRefresh && devices.isNotEmpty(),
                        isError = false,
                        errorMessage = null,
                        devices = sortedRows,
                    )
                }
                // The returned list follows the sorted row order rather than the repository's
                // order.
                reorderDevicesToDisplayedOrder(devices = devices, displayedRows = sortedRows)
            }

            is AppResult.Error -> {
                // With rows already shown, a failure keeps them and only toasts; with no rows,
                // loadError and errorMessage are set as well. Both branches return an empty list.
                if (uiState.value.devices.isNotEmpty()) {
                    setState {
                        it.devices.withIdleStatusPhases().let { rows ->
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
                            isError = true,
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

    /**
     * When replaceExisting is false, the batch reuses the current generation, so it still updates
     * state unless a replacing refresh bumps the counter first.
     */
    private fun refreshDeviceStatuses(
        devices: List<Device>,
        replaceExisting: Boolean = true,
        finishRefreshAfterVisibleWave: Boolean = true,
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
            val orderedDevices = refreshPlan.priorityRefreshDevices +
                refreshPlan.followUpRefreshDevices +
                refreshPlan.deferredRefreshDevices
            val visibleIds = refreshPlan.priorityRefreshDevices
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
                    forceRefresh = reason.forceFirstWaveRefresh &&
                        index < refreshPlan.priorityRefreshDevices.size,
                    expectedGeneration = generation,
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
                        refreshScheduledDevice(
                            device = device,
                            handle = ticket,
                            generation = refreshGeneration,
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
                awaitScheduledDeviceResult(handle)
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
        val currentRow = uiState.value.devices.firstOrNull { it.deviceId == deviceId } ?: return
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
            val updatedDevices = it.devices.map { row ->
                if (row.deviceId != deviceId || row.statusPhase == statusPhase) {
                    row
                } else {
                    changed = true
                    row.toStatusPhaseRowUi(statusPhase)
                }
            }
            if (changed) it.copy(devices = updatedDevices) else it
        }
    }

    // The lists are compared by equality, so when no row was refreshing the original state is
    // kept.
    private fun clearRefreshingRowPhases() {
        setState {
            val updatedDevices = it.devices.clearRefreshingStatusPhases()
            if (updatedDevices == it.devices) {
                it
            } else {
                it.copy(devices = updatedDevices)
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
            val updatedDevices = it.devices.map { deviceItem ->
                if (deviceItem.deviceId != deviceId) {
                    deviceItem
                } else {
                    changed = true
                    buildDeviceRowUi(
                        deviceId = deviceId,
                        alias = alias,
                        resolvedStatus = status,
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
                it
            } else {
                it.copy(
                    devices = if (sortAfterUpdate) {
                        sortDeviceRowsForHome(updatedDevices)
                    } else {
                        updatedDevices
                    },
                )
            }
        }
    }

    /**
     * Keeps the existing row's phase and running flag, so a rebuilt list does not drop an
     * in-progress phase. The preview time is the larger of the map and the old row, e.g. map 1000
     * and row 1500 give 1500.
     */
    private fun Device.toInitialRowUi(existingRow: DeviceRowUi? = null): DeviceRowUi {
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = status,
            statusPhase = existingRow?.statusPhase ?: DeviceRowStatusPhase.Idle,
            isStatusCheckRunning = existingRow?.isStatusCheckRunning ?: isDeviceStatusCheckRunning(deviceId),
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            thumbnailVersion = thumbnailPath
                ?.takeIf { it.isNotBlank() }
                ?.let { runCatching { File(it).lastModified() }.getOrDefault(0L) }
                ?: 0L,
            sortIndex = sortIndex,
            lastPreviewAtMs = max(
                lastPreviewAtByDevice[deviceId] ?: 0L,
                existingRow?.lastPreviewAtMs ?: 0L,
            ),
        )
    }

    /**
     * A newer Device timestamp always wins. At equal timestamps only an Offline-to-non-Offline
     * change is taken, e.g. an existing Offline at 200 and a new Online at 200 give Online, while
     * an existing Online at 200 and a new Offline at 200 keep Online. In every other case the old
     * row's status fields are copied back, while alias, thumbnail and sortIndex still come from
     * the new Device.
     */
    private fun Device.mergeDisplayedStatus(existingRow: DeviceRowUi?): Device {
        if (existingRow == null) {
            return this
        }
        if (statusUpdatedAtMs > existingRow.statusUpdatedAtMs) {
            // 新快照更新，继续使用新状态
            return this
        }
        if (statusUpdatedAtMs == existingRow.statusUpdatedAtMs) {
            // 时间戳相同时，从Offline恢复为非Offline直接采用新状态
            if (status != DeviceStatus.Offline && existingRow.resolvedStatus == DeviceStatus.Offline) {
                return this
            }
        }

        // 旧快照不能把已经确认好的展示状态往回覆盖；
        // 只有更新时间戳有推进，才接受新的访问态。
        return copy(
            status = existingRow.resolvedStatus,
            isFourGDevice = existingRow.isFourGDevice,
            supportsTimeFlag = existingRow.supportsTimeFlag,
            timeStatus = existingRow.timeStatus,
            statusUpdatedAtMs = existingRow.statusUpdatedAtMs,
        )
    }

    private fun DeviceRowUi.toStatusPhaseRowUi(statusPhase: DeviceRowStatusPhase): DeviceRowUi {
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = resolvedStatus,
            statusPhase = statusPhase,
            isStatusCheckRunning = isStatusCheckRunning,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            thumbnailVersion = thumbnailVersion,
            sortIndex = sortIndex,
            lastPreviewAtMs = lastPreviewAtMs,
        )
    }

    /**
     * Resets every non-Idle phase to Idle. It returns the original list instance when all rows
     * were already Idle, and a new list otherwise.
     */
    private fun List<DeviceRowUi>.withIdleStatusPhases(): List<DeviceRowUi> {
        var changed = false
        val phaseAdjustedRows = map { ui ->
            if (ui.statusPhase == DeviceRowStatusPhase.Idle) {
                ui
            } else {
                changed = true
                ui.toStatusPhaseRowUi(DeviceRowStatusPhase.Idle)
            }
        }
        return if (changed) {
            phaseAdjustedRows
        } else {
            this
        }
    }

    /**
     * Only Refreshing rows go back to Idle; Reconnecting and PreviewChecking rows are kept as they
     * are.
     */
    private fun List<DeviceRowUi>.clearRefreshingStatusPhases(): List<DeviceRowUi> {
        var changed = false
        val phaseAdjustedRows = map { ui ->
            if (ui.statusPhase != DeviceRowStatusPhase.Refreshing) {
                ui
            } else {
                changed = true
                ui.toStatusPhaseRowUi(DeviceRowStatusPhase.Idle)
            }
        }
        return if (changed) {
            phaseAdjustedRows
        } else {
            this
        }
    }

    /**
     * statusPhase defaults to Idle, so applying a resolved status ends any in-progress phase
     * unless the caller passes one. The 4G, time-flag and time-status fields default to the row's
     * current values.
     */
    private fun DeviceRowUi.toResolvedStatusRowUi(
        status: DeviceStatus,
        statusUpdatedAtMs: Long,
        isFourGDevice: Boolean = this.isFourGDevice,
        supportsTimeFlag: Boolean = this.supportsTimeFlag,
        timeStatus: Int = this.timeStatus,
        statusPhase: DeviceRowStatusPhase = DeviceRowStatusPhase.Idle,
    ): DeviceRowUi {
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = status,
            statusPhase = statusPhase,
            isStatusCheckRunning = isStatusCheckRunning,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            thumbnailVersion = thumbnailVersion,
            sortIndex = sortIndex,
            lastPreviewAtMs = lastPreviewAtMs,
        )
    }

    /**
     * A device counts as checking if it is in the repository's checking set or in the scheduler's
     * refreshing set. Both sets are read at call time.
     */
    private fun isDeviceStatusCheckRunning(deviceId: String): Boolean {
        return deviceId in repository.checkingDeviceIds.value ||
            deviceId in statusRefreshScheduler.refreshingDeviceIds.value
    }

    /**
     * Same ordering as mergeDisplayedStatus, except that at equal timestamps any status change is
     * applied unless it drops a non-Offline row to Offline. For example, a row Online at 500 and a
     * snapshot Offline at 500 give false, while a row Offline at 500 and a snapshot Online at 500
     * give true. When the status is the same, only a change in the 4G, time-flag or time-status
     * fields applies it.
     */
    private fun shouldApplyObservedSnapshot(row: DeviceRowUi, snapshot: DeviceStatusSnapshot): Boolean {
        if (snapshot.statusUpdatedAtMs > row.statusUpdatedAtMs) {
            // 仓库侧观察到了更新的缓存时间戳，说明这次访问态传播应立即执行。
            return true
        }

        if (snapshot.statusUpdatedAtMs < row.statusUpdatedAtMs) {
            return false
        }

        val snapshotResolvedStatus = snapshot.toAccessValidationStatus()
        val resolvedStatusChanged = snapshotResolvedStatus != row.resolvedStatus
        if (resolvedStatusChanged) {
            return snapshotResolvedStatus != DeviceStatus.Offline ||
                row.resolvedStatus == DeviceStatus.Offline
        }

        return snapshot.isFourGDevice != row.isFourGDevice ||
            snapshot.supportsTimeFlag != row.supportsTimeFlag ||
            snapshot.timeStatus != row.timeStatus
    }

    /**
     * Precedence for the shown status is: a running check forces Connecting, then a non-Idle phase
     * forces Connecting, and only otherwise is resolvedStatus shown. Text and color follow
     * displayStatus, while resolvedStatus keeps the real value. The default isStatusCheckRunning
     * is evaluated against the live sets each time the default is used.
     */
    private fun buildDeviceRowUi(
        deviceId: String,
        alias: String,
        resolvedStatus: DeviceStatus,
        statusPhase: DeviceRowStatusPhase = DeviceRowStatusPhase.Idle,
        isStatusCheckRunning: Boolean = isDeviceStatusCheckRunning(deviceId),
        thumbnailPath: String?,
        isFourGDevice: Boolean,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        statusUpdatedAtMs: Long,
        thumbnailVersion: Long,
        sortIndex: Int,
        lastPreviewAtMs: Long,
    ): DeviceRowUi {
        val displayStatus = if (isStatusCheckRunning) {
            DeviceStatus.Connecting
        } else {
            statusPhase.toDisplayStatus(resolvedStatus = resolvedStatus)
        }
        return DeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            status = displayStatus,
            resolvedStatus = resolvedStatus,
            statusPhase = statusPhase,
            isStatusCheckRunning = isStatusCheckRunning,
            statusText = displayStatus.toStatusUiText(),
            statusColorRes = displayStatus.toStatusColorRes(),
            thumbnailPath = thumbnailPath,
            thumbnailVersion = thumbnailVersion,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            sortIndex = sortIndex,
            lastPreviewAtMs = lastPreviewAtMs,
        )
    }

    /**
     * Only Idle lets the resolved status through; every in-progress phase reads as Connecting.
     */
    private fun DeviceRowStatusPhase.toDisplayStatus(
        resolvedStatus: DeviceStatus,
    ): DeviceStatus {
        return when (this) {
            DeviceRowStatusPhase.Idle -> resolvedStatus
            DeviceRowStatusPhase.Refreshing,
            DeviceRowStatusPhase.Reconnecting,
            DeviceRowStatusPhase.PreviewChecking,
                -> DeviceStatus.Connecting
        }
    }

    /**
     * The when is exhaustive, so a new DeviceStatus value must be given a color here. Connecting
     * shares the Offline color.
     */
    private fun DeviceStatus.toStatusColorRes(): Int {
        return when (this) {
            DeviceStatus.Online -> R.color.title_blue
            DeviceStatus.Offline -> R.color.generalDetailTextColor
            DeviceStatus.Connecting -> R.color.generalDetailTextColor
            DeviceStatus.PasswordError -> R.color.recording_red
            DeviceStatus.ConnectOver -> R.color.cloud_history_wait_color
            DeviceStatus.InvalidId -> R.color.recording_red
            DeviceStatus.Denied -> R.color.cloud_history_wait_color
        }
    }

    /**
     * Exhaustive like the color mapping, so every DeviceStatus needs a string resource here.
     */
    private fun DeviceStatus.toStatusUiText(): UiText {
        return when (this) {
            DeviceStatus.Online -> UiText.Resource(R.string.device_status_online)
            DeviceStatus.Offline -> UiText.Resource(R.string.device_status_offline)
            DeviceStatus.Connecting -> UiText.Resource(R.string.device_status_connecting)
            DeviceStatus.PasswordError -> UiText.Resource(R.string.device_status_password_error)
            DeviceStatus.ConnectOver -> UiText.Resource(R.string.device_status_connect_over)
            DeviceStatus.InvalidId -> UiText.Resource(R.string.device_status_invalid_id)
            DeviceStatus.Denied -> UiText.Resource(R.string.device_status_denied)
        }
    }

    /**
     * Only Offline gets a named tip, using the alias or, when the alias is blank, the deviceId.
     * For example, alias "" and id "X1" give the name "X1". Every other status uses the plain
     * status text.
     */
    private fun DeviceStatus.toOperationStatusUiText(alias: String, deviceId: String): UiText {
        return when (this) {
            DeviceStatus.Offline -> {
                val name = alias.ifBlank { deviceId }
                UiText.Resource(R.string.device_offline_tip_named, listOf(name))
            }

            else -> toStatusUiText()
        }
    }

    /**
     * Maps the session's failure states onto the matching DeviceStatus text. Any other session
     * state falls back to the generic operation-failed text.
     */
    private fun PpcsSessionState.toOperationStatusUiText(alias: String, deviceId: String): UiText {
        return when (this) {
            PpcsSessionState.PasswordError -> DeviceStatus.PasswordError.toOperationStatusUiText(alias, deviceId)
            PpcsSessionState.ConnectOver -> DeviceStatus.ConnectOver.toOperationStatusUiText(alias, deviceId)
            PpcsSessionState.InvalidId -> DeviceStatus.InvalidId.toOperationStatusUiText(alias, deviceId)
            PpcsSessionState.Denied -> DeviceStatus.Denied.toOperationStatusUiText(alias, deviceId)
            PpcsSessionState.Offline -> DeviceStatus.Offline.toOperationStatusUiText(alias, deviceId)
            else -> UiText.Resource(R.string.global_operation_failed)
        }
    }

    /**
     * Jobs are cancelled first, then the scheduler is closed only when owned, then LAN search is
     * stopped, and super.onCleared runs last.
     */
    override fun onCleared() {
        observedStatusJob?.cancel()
        checkingStatusJob?.cancel()
        statusJob?.cancel()
        lanImportJob?.cancel()
        // 只有自己持有调度器时才关闭它。
        if (ownsStatusRefreshScheduler) {
            statusRefreshScheduler.close()
        }
        lanSearchRepository.stop()
        super.onCleared()
    }

    /**
     * Omitted arguments fall back to no-op usage, review and logging implementations, with null
     * for the scheduler and the preloaded list.
     */
    class Factory(
        private val repository: DeviceRepository,
        private val lanSearchRepository: LanSearchRepository,
        private val sessionManager: PpcsSessionManager,
        private val deviceUsageStore: DeviceUsageStore = NoopDeviceUsageStore,
        private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
        private val logger: Logger = NoOpDeviceViewModelLogger,
        private val deviceStatusRefreshScheduler: DeviceStatusRefreshScheduler? = null,
        private val preloadedDevices: List<Device>? = null,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is never consulted: every call returns a new DeviceViewModel sharing the same
         * captured dependencies. The cast to T is unchecked because of type erasure, hence the
         * suppression.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DeviceViewModel(
                repository = repository,
                lanSearchRepository = lanSearchRepository,
                sessionManager = sessionManager,
                deviceUsageStore = deviceUsageStore,
                reviewPromptTracker = reviewPromptTracker,
                logger = logger,
                deviceStatusRefreshScheduler = deviceStatusRefreshScheduler,
                preloadedDevices = preloadedDevices,
            ) as T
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
        /** The password cameras leave the factory with. */
        private const val DEFAULT_PASSWORD = "123456"
        private const val TAG = "DeviceViewModel"
    }
}
