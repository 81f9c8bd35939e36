/*
 * Sends the settings hub's maintenance commands (reboot, factory reset, destroy, IMEI) over a PPCS config session,
 * the same way the settings repositories write: trim and check the id, log the start, run one command in the write
 * lease helper, fold the reply into an AppResult and log the outcome. The saved camera is kept in step through the
 * device repository.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsDestroyDevRequest
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsRebootDevRequest
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsResetDevRequest
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsSetDevImeiRequest
import com.pelvivio.look_cam.ppcs.protocol.maintenance.sendMaintenanceCommandLogged
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class PpcsDeviceMaintenanceRepository(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager,
    private val deviceRepository: DeviceRepository,
) : BaseRepository(), DeviceMaintenanceRepository {

    override suspend fun reboot(deviceId: String, password: String): AppResult<Unit> =
        sendCommand("maintenance.reboot", deviceId, password, PpcsRebootDevRequest())

    override suspend fun resetFactory(deviceId: String, password: String): AppResult<Unit> =
        sendCommand("maintenance.reset", deviceId, password, PpcsResetDevRequest())

    override suspend fun destroyDevice(deviceId: String, password: String, destroyPassword: String): AppResult<Unit> {
        val result = sendCommand("maintenance.destroy", deviceId, password, PpcsDestroyDevRequest(destroyPassword))
        if (result is AppResult.Error) return result
        // The camera no longer works, so it leaves the device list even if the caller is gone by now.
        return withContext(NonCancellable) { deviceRepository.deleteDevice(deviceId.trim()) }
    }

    override suspend fun setImei(deviceId: String, password: String, imei: String): AppResult<Unit> {
        val result = sendCommand("maintenance.imei", deviceId, password, PpcsSetDevImeiRequest(imei))
        if (result is AppResult.Error) return result
        val id = deviceId.trim()
        // The saved ICCID stays as it is; only the IMEI changes.
        val iccid = (deviceRepository.loadDeviceDetail(id) as? AppResult.Success)?.data?.iccid.orEmpty()
        return deviceRepository.updateDeviceNetworkIdentityCache(id, imei, iccid)
    }

    /**
     * Result 0 is done and -1 a wrong password in the request; any other code is a refusal. No session or no reply
     * carries the write transport code, so the lease helper retries once on a fresh session.
     */
    private suspend fun sendCommand(
        operation: String,
        deviceId: String,
        password: String,
        request: PpcsJsonCommandRequest,
    ): AppResult<Unit> {
        val id = deviceId.trim()
        if (id.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }
        logConfigWriteStart(logger, TAG, operation, id)
        val result = safeCallResult {
            withConfigWriteLeaseRetry(
                sessionManager = sessionManager,
                logger = logger,
                logTag = TAG,
                operation = operation,
                deviceId = id,
                password = password,
                mapConnectFailure = ::defaultConfigConnectFailureMessage,
            ) {
                sessionManager.sendMaintenanceCommandLogged(logger, TAG, "$operation.${request.cmd}", id, request)
                    .foldConfigWriteResult(UiText.Resource(R.string.global_operation_failed)) { success ->
                        when (success.value.preferredCode(default = 0)) {
                            0 -> AppResult.Success(Unit)
                            -1 -> AppResult.Error(message = UiText.Resource(R.string.dev_setting_acc_pwd_error))
                            else -> AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
                        }
                    }
            }
        }
        when (result) {
            is AppResult.Success -> logConfigWriteComplete(logger, TAG, operation, id)
            is AppResult.Error -> logConfigWriteFailed(logger, TAG, operation, id, result)
        }
        return result
    }

    private companion object {
        const val TAG = "PpcsDeviceMaintenanceRepo"
    }
}
