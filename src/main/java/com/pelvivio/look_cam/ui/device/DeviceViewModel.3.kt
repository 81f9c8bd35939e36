/*
 * Sends a time-flag command to one device and reports the outcome to the screen as toast events.
 * It first tries the command on whatever session the session manager already holds. Only when that
 * answer is NotConnected does it load the device detail for its password, open a Config session
 * lease, check from the login response that the device supports the flag, and send the command
 * again. On success the new time status is written back through syncTimeFlagState. Any lease
 * opened here is closed in the finally block on every exit path.
 */
package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsTimeFlagRequest
import com.pelvivio.look_cam.ppcs.protocol.session.timeFlag
import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusTicketRepository
import com.pelvivio.look_cam.repository.device.isSuccess
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight

/**
 * The repository supplies the device detail, and may also supply status generations. The session
 * manager carries both the command and the fallback connection.
 */
class DeviceViewModel(
    private val repository: DeviceRepository,
    private val sessionManager: PpcsSessionManager
) : BaseViewModel<DeviceUiState>(DeviceUiState()) {

    /**
     * Shared by every call of sendTimeFlag, so all launches go through this one single-flight
     * action.
     */
    private val timeFlagAction = SingleFlightAction()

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
                                deviceId = normalizedDeviceId,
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
                                        toOperationStatusUiText(
                                            state = connectResult.state,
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

    private companion object
}
