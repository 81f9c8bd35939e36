/*
 * Turns repository Device records and status snapshots into the DeviceRowUi rows of the device
 * list, and decides which status each row shows. Every row is built by buildDeviceRowUi, which
 * derives the shown status, text and color from the resolved status, the row phase and whether a
 * status check is running. The other helpers convert a Device to a row, convert a row back to a
 * Device, or rebuild a row with one phase, status or flag changed. Incoming data is judged by
 * statusUpdatedAtMs, so older data never replaces a newer row and an equal timestamp is resolved
 * by whether Offline is involved. The job handles and the preview-time map are shared state that
 * onCleared tears down.
 */
package com.pelvivio.look_cam.ui.device

import android.app.Application
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshScheduler
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus
import com.pelvivio.look_cam.repository.device.LanSearchRepository
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Job

/**
 * ownsStatusRefreshScheduler decides whether onCleared closes statusRefreshScheduler; a scheduler
 * passed in without ownership is left open.
 */
class DeviceViewModel(
    app: Application,
    private val repository: DeviceRepository,
    private val lanSearchRepository: LanSearchRepository,
    private val deviceDialogResultStore: DeviceDialogResultStore,
    private val deviceNavigationStore: DeviceNavigationStore,
    private val statusRefreshScheduler: DeviceStatusRefreshScheduler,
    private val ownsStatusRefreshScheduler: Boolean,
) : BaseViewModel<DeviceUiState>(app) {
    /**
     * The four job handles below are only cancelled in onCleared in the code shown here.
     */
    private var statusJob: Job? = null
    private var observedStatusJob: Job? = null
    private var checkingStatusJob: Job? = null
    private var lanImportJob: Job? = null
    // 每台设备最近一次预览的时间戳。
    private var lastPreviewAtByDevice: Map<String, Long> = emptyMap()

    /**
     * A non-null thumbnailVersionOverride wins. Otherwise the version is the thumbnail file's
     * lastModified, which is 0 for a blank path, a missing file or a thrown error. The phase
     * defaults to Idle and the running flag is read from the live checking sets. lastPreviewAtMs
     * comes only from lastPreviewAtByDevice.
     */
    private fun Device.toRowUi(thumbnailVersionOverride: Long?): DeviceRowUi {
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = status,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            thumbnailVersion = thumbnailVersionOverride ?: thumbnailPath
                ?.takeIf { it.isNotBlank() }
                ?.let { runCatching { File(it).lastModified() }.getOrDefault(0L) }
                ?: 0L,
            sortIndex = sortIndex,
            lastPreviewAtMs = lastPreviewAtByDevice[deviceId] ?: 0L,
        )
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

    /**
     * Uses resolvedStatus, never displayStatus, so a row shown as Connecting converts back to its
     * real status. Phase, running flag, thumbnailVersion and lastPreviewAtMs are dropped.
     */
    private fun DeviceRowUi.toDevice(): Device {
        return Device(
            deviceId = deviceId,
            alias = alias,
            status = resolvedStatus,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            sortIndex = sortIndex,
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

    private fun DeviceRowUi.withStatusCheckRunning(isRunning: Boolean): DeviceRowUi {
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = resolvedStatus,
            statusPhase = statusPhase,
            isStatusCheckRunning = isRunning,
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
            displayStatus = displayStatus,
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

    private companion object {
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
}
