/*
 * Reads and writes a device's alarm configuration over a PPCS session, converting between the
 * protocol's alarm-info records and the app's AlarmSettings. Both load and save trim the device id
 * and reject a blank one. They then log a start entry and run the protocol call inside
 * safeCallResult and a read or write lease-retry helper, which is given the password and
 * mapConnectFailure for describing a failed session state. The outcome is logged as complete or
 * failed, and the same AppResult is returned to the caller.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.result.map
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsGetAlarmInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsSetAlarmInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.config.getAlarmInfoLogged
import com.pelvivio.look_cam.ppcs.protocol.config.setAlarmInfoLogged
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

class PpcsAlarmSettingsRepository(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager
) : BaseRepository(), AlarmSettingsRepository {
    private companion object {
        /**
         * Log tag used for every logger call and helper call in this repository.
         */
        private const val TAG = "PpcsAlarmSettingsRepo"
    }

    /**
     * A blank or whitespace-only id returns an error at once, before any log entry or session
     * work.
     */
    override suspend fun load(deviceId: String, password: String): AppResult<AlarmSettings> {
        val trimmedId = deviceId.trim()
        if (trimmedId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }
        logConfigReadStart(logger, TAG, "alarm.load", trimmedId)
        val result = safeCallResult {
            // The block below runs inside the read lease-retry helper, which receives the trimmed
            // id, the password and mapConnectFailure as a method reference.
            withConfigReadLeaseRetry(
                sessionManager = sessionManager,
                logger = logger,
                logTag = TAG,
                operation = "alarm.load",
                deviceId = trimmedId,
                password = password,
                mapConnectFailure = ::mapConnectFailure
            ) {
                // Built once so the not-connected, timeout and decode-failure branches all report
                // the same generic text.
                val failureMessage = UiText.Resource(R.string.global_operation_failed)
                when (
                    val result = getAlarmInfoLogged(
                        sessionManager = sessionManager,
                        logger = logger,
                        tag = TAG,
                        operation = "alarm.load.getAlarmInfo",
                        deviceId = trimmedId,
                        request = PpcsGetAlarmInfoRequest()
                    )
                ) {
                    is PpcsTypedCommandResult.Success -> {
                        // Booleans are logged as 1 or 0; for example timeEnabled=true and
                        // audioEnabled=false log as time=1 audio=0.
                        logger.d(
                            TAG,
                            "config.read.summary op=alarm.load device=$trimmedId flag=${result.value.flag} time=${if (result.value.timeEnabled) 1 else 0} audio=${if (result.value.audioEnabled) 1 else 0} push=${if (result.value.pushEnabled) 1 else 0} osd=${if (result.value.osdEnabled) 1 else 0}"
                        )
                        // Protocol names differ from the app model: startTime and endTime become
                        // timeStart and timeEnd, twoTime and twoEnd become timeDay and timeDayEnd,
                        // and audioEnabled becomes soundEnabled.
                        AppResult.Success(
                            AlarmSettings(
                                timeEnabled = result.value.timeEnabled,
                                timeStart = result.value.startTime,
                                timeEnd = result.value.endTime,
                                flag = result.value.flag,
                                timeDay = result.value.twoTime,
                                timeDayEnd = result.value.twoEnd,
                                soundEnabled = result.value.audioEnabled,
                                pushEnabled = result.value.pushEnabled,
                                osdEnabled = result.value.osdEnabled,
                                intervalSeconds = result.value.intervalSeconds,
                                sensitivity = result.value.sensitivity
                            )
                        )
                    }
                    // Not-connected and timeout both carry code 48103, which sets them apart from
                    // a decode failure, which has no code.
                    PpcsTypedCommandResult.NotConnected,
                    PpcsTypedCommandResult.Timeout -> AppResult.Error(
                        code = 48103,
                        message = failureMessage
                    )
                    is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(message = failureMessage)
                }
            }
        }
        // Only the outcome is logged here, and the result is returned as is.
        when (result) {
            is AppResult.Success -> logConfigReadComplete(
                logger,
                TAG,
                "alarm.load",
                trimmedId,
                "flag=${result.data.flag} intervalSeconds=${result.data.intervalSeconds} sensitivity=${result.data.sensitivity}"
            )
            is AppResult.Error -> logConfigReadFailed(logger, TAG, "alarm.load", trimmedId, result)
        }
        return result
    }

    /**
     * Sends the whole alarm configuration in one request, with fixed values for fields that
     * AlarmSettings does not hold.
     */
    override suspend fun save(deviceId: String, password: String, settings: AlarmSettings): AppResult<Unit> {
        val trimmedId = deviceId.trim()
        if (trimmedId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }
        logConfigWriteStart(logger, TAG, "alarm.save", trimmedId)
        val result = safeCallResult {
            withConfigWriteLeaseRetry(
                sessionManager = sessionManager,
                logger = logger,
                logTag = TAG,
                operation = "alarm.save",
                deviceId = trimmedId,
                password = password,
                mapConnectFailure = ::mapConnectFailure
            ) {
                // twoEnabled reuses timeEnabled, so the second time window is switched together
                // with the first. mailEnabled is always sent as false and recordSeconds as 60. The
                // trailing map discards the command's payload so the result becomes
                // AppResult<Unit>.
                setAlarmInfoLogged(
                    sessionManager = sessionManager,
                    logger = logger,
                    tag = TAG,
                    operation = "alarm.save",
                    deviceId = trimmedId,
                    request = PpcsSetAlarmInfoRequest(
                        mailEnabled = false,
                        timeEnabled = settings.timeEnabled,
                        startTime = settings.timeStart,
                        endTime = settings.timeEnd,
                        switchFlag = settings.flag,
                        twoEnabled = settings.timeEnabled,
                        twoTime = settings.timeDay,
                        twoEnd = settings.timeDayEnd,
                        audioEnabled = settings.soundEnabled,
                        pushEnabled = settings.pushEnabled,
                        osdEnabled = settings.osdEnabled,
                        intervalSeconds = settings.intervalSeconds,
                        recordSeconds = 60,
                        sensitivity = settings.sensitivity
                    ),
                    failureMessage = UiText.Resource(R.string.alarm_error_save_failed)
                ).map { }
            }
        }
        // The success summary logs the requested settings, not values read back from the device.
        when (result) {
            is AppResult.Success -> logConfigWriteComplete(
                logger,
                TAG,
                "alarm.save",
                trimmedId,
                "flag=${settings.flag} intervalSeconds=${settings.intervalSeconds} sensitivity=${settings.sensitivity}"
            )
            is AppResult.Error -> logConfigWriteFailed(logger, TAG, "alarm.save", trimmedId, result)
        }
        return result
    }

    /**
     * Passed as a method reference to both lease helpers, and hands the session state on to the
     * shared default connect-failure text.
     */
    private fun mapConnectFailure(state: PpcsSessionState): UiText =
        defaultConfigConnectFailureMessage(state)

}
