/*
 * Holds the device list screen state and keeps each device row's status, phase and order in step
 * with repository status streams, the refresh scheduler, preview checks and user actions. Status
 * snapshots pass through applyObservedStatus, which maps them into rows and re-sorts the list. The
 * union of checking IDs from the repository and the scheduler drives each row's Refreshing phase.
 * Reconnect and delete actions call the repository inside launchCatching and report back through
 * toast and navigation events. Row changes are written as setState reducers that map the given
 * state to a new one.
 */
package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshScheduler
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/**
 * nowProvider supplies the time stamped on a row when a preview check returns a status; passing a
 * fixed clock makes that value predictable.
 */
class DeviceViewModel(
    private val repository: DeviceRepository = DeviceRepository(),
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) : BaseViewModel<DeviceUiState>(
    DeviceUiState(
        title = UiText.Resource(R.string.device_page_title)
    )
) {
    private var statusJob: Job? = null
    // Handles of the long-running collectors; each observe function cancels its previous job
    // before relaunching, so repeated calls never leave two collectors of the same stream writing
    // state.
    private var observedStatusJob: Job? = null
    private var checkingStatusJob: Job? = null
    // IO threads capped at the scheduler's MAX_CONCURRENT; the scheduler and both status
    // collectors share this dispatcher, so together they stay within that limit.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val statusRefreshDispatcher = Dispatchers.IO.limitedParallelism(DeviceStatusRefreshScheduler.MAX_CONCURRENT)
    // Receives viewModelScope and the capped dispatcher; its refreshingDeviceIds stream feeds the
    // Refreshing phase in observeCheckingDeviceIds.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val statusRefreshScheduler =
        DeviceStatusRefreshScheduler(statusRefreshDispatcher, viewModelScope)

    init {
        observeObservedStatuses()
        observeCheckingDeviceIds()
    }

    /** 未指定设备或与入口态设备一致时，释放预览入口态。 */
    private fun finishPreviewEntry(
        deviceId: String,
        state: DeviceUiState
    ): DeviceUiState {
        val currentInFlightDeviceId = state.previewEntryInFlightDeviceId
        // With no entry in flight the state is returned unchanged.
        if (currentInFlightDeviceId.isNullOrBlank()) return state
        // A blank deviceId acts as a wildcard: with "A" in flight, ids "" and "A" clear the entry
        // state while "B" leaves it as it is.
        if (!deviceId.isBlank() && deviceId != currentInFlightDeviceId) return state
        return state.copy(previewEntryInFlightDeviceId = null)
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
            if (!changed) state else state.copy(devices = updatedRows.sortDeviceRowsForHome())
        }
    }
    /** 观察设备状态快照并映射到 ViewModel 内部对象。 */
    private fun observeObservedStatuses() {
        observedStatusJob?.cancel()
        observedStatusJob = viewModelScope.launch(statusRefreshDispatcher) {
            // collectLatest cancels handling of a snapshot still in progress when a newer one
            // arrives.
            repository.observedStatuses.collectLatest { observedStatus ->
                val snapshot = observedStatus.snapshot
                // When a new session was opened, thumbnailVersion becomes the snapshot's
                // timestamp, e.g. 5000, so the row's thumbnailVersion changes to 5000; otherwise
                // it is left alone.
                val thumbnailVersion = if (observedStatus.openedNewSession) {
                    snapshot.statusUpdatedAtMs
                } else {
                    null
                }
                applyObservedStatus(snapshot.deviceId, snapshot)
                if (thumbnailVersion != null) {
                    // This second update matches the untrimmed snapshot id and runs even when
                    // applyObservedStatus left the row unchanged.
                    setState { state ->
                        state.copy(
                            devices = state.devices.map { row ->
                                if (row.deviceId == snapshot.deviceId) {
                                    row.copy(thumbnailVersion = thumbnailVersion)
                                } else {
                                    row
                                }
                            }
                        )
                    }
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
            if (!changed) state else state.copy(devices = updatedRows.sortDeviceRowsForHome())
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
}
