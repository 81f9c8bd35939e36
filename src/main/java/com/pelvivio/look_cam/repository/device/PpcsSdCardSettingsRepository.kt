/*
 * Reads and writes a camera's TF/SD card state over a PPCS session, and formats the card. Each
 * public method trims the device id and rejects a blank one before touching the session. It then
 * logs a start event and runs the device command inside a read or write lease helper, which is
 * given the session manager, the password and the connect-failure mapper. The typed command result
 * becomes an AppResult, which is logged as complete or failed and returned unchanged.
 * Not-connected and timeout replies carry error code 48103, while decode failures carry only the
 * generic message.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsGetDevTfParamRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsSetDevTfParamRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.getDevTfParamLogged
import com.pelvivio.look_cam.ppcs.protocol.storage.setDevTfFormat
import com.pelvivio.look_cam.ppcs.protocol.storage.setDevTfParam
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

/**
 * Keeps no mutable state of its own; every device call goes through the injected sessionManager,
 * and logger receives both the per-command logs and the summary lines.
 */
class PpcsSdCardSettingsRepository(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager
) : BaseRepository(), SdCardSettingsRepository {

    /**
     * Gets card status, capacity and recording settings from a single getDevTfParam request.
     */
    override suspend fun load(deviceId: String, password: String): AppResult<SdCardState> {
        val normalizedDeviceId = deviceId.trim()
        // The trimmed id is used for the lease, the command and every log line. A whitespace-only
        // id such as "  " returns the invalid-device error before any logging or session work.
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }
        logConfigReadStart(logger, TAG, "sd.load", normalizedDeviceId)
        val result = safeCallResult {
            withConfigReadLeaseRetry(
                sessionManager = sessionManager,
                logger = logger,
                logTag = TAG,
                operation = "sd.load",
                deviceId = normalizedDeviceId,
                password = password,
                mapConnectFailure = { state -> mapConnectFailure(state) }
            ) {
                // Used as the message by the not-connected, timeout and decode-failed branches
                // below.
                val fallbackError = UiText.Resource(R.string.global_operation_failed)
                when (val response = sessionManager.getDevTfParamLogged(logger = logger, tag = TAG, operation = "sd.load.getDevTfParam", deviceId = normalizedDeviceId, request = PpcsGetDevTfParamRequest())) {
                    is PpcsTypedCommandResult.Success -> {
                        val value = response.value
                        // Only state 1 counts as a working card, and 0 means no card. Any other
                        // value, for example 5 or -1, becomes Abnormal.
                        val status = when (value.state) {
                            0 -> SdCardStatus.NoCard
                            1 -> SdCardStatus.Normal
                            else -> SdCardStatus.Abnormal
                        }
                        // Capacity is copied only for a Normal card. Other statuses build
                        // SdCardInfo without sizes, and the log lines print -1 for a null size.
                        val info = when (status) {
                            SdCardStatus.Normal -> SdCardInfo(
                                status = status,
                                totalMb = value.totalSpaceMb,
                                freeMb = value.freeSpaceMb
                            )
                            else -> SdCardInfo(status = status)
                        }
                        // Recording settings are returned whatever the card status, even when no
                        // card is present.
                        val settings = SdRecordSettings(
                            openRes = value.openResEnabled,
                            alarmRes = value.alarmResEnabled,
                            loopRes = value.loopResEnabled,
                            audio = value.audioEnabled,
                            videoRes = value.videoRes,
                            videoCycleSeconds = value.videoCycleSeconds
                        )
                        logger.d(
                            TAG,
                            "config.read.summary op=sd.load device=$normalizedDeviceId state=${value.state} totalMb=${info.totalMb ?: -1} freeMb=${info.freeMb ?: -1} videoRes=${settings.videoRes} videoCycle=${settings.videoCycleSeconds}"
                        )
                        AppResult.Success(SdCardState(info = info, settings = settings))
                    }

                    // Both cases carry errorCode 48103, while a decode failure below carries only
                    // the message.
                    PpcsTypedCommandResult.NotConnected,
                    PpcsTypedCommandResult.Timeout -> AppResult.Error(
                        code = 48103,
                        message = fallbackError
                    )

                    is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(message = fallbackError)
                }
            }
        }
        // Runs after the lease block has finished, so it logs whatever AppResult safeCallResult
        // returns, not only the results built in the command branches.
        when (result) {
            is AppResult.Success -> logConfigReadComplete(
                logger = logger,
                logTag = TAG,
                operation = "sd.load",
                deviceId = normalizedDeviceId,
                summary = "status=${result.data.info.status} totalMb=${result.data.info.totalMb ?: -1} freeMb=${result.data.info.freeMb ?: -1}"
            )

            is AppResult.Error -> logConfigReadFailed(logger, TAG, "sd.load", normalizedDeviceId, result)
        }
        return result
    }

    /**
     * Every field of settings is sent in one setDevTfParam request, so values that should stay
     * unchanged must be passed as they are.
     */
    override suspend fun updateSettings(
        deviceId: String,
        password: String,
        settings: SdRecordSettings
    ): AppResult<Unit> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }
        logConfigWriteStart(logger, TAG, "sd.save", normalizedDeviceId)
        val result = safeCallResult {
            withConfigWriteLeaseRetry(
                sessionManager = sessionManager,
                logger = logger,
                logTag = TAG,
                operation = "sd.save",
                deviceId = normalizedDeviceId,
                password = password,
                mapConnectFailure = { state -> mapConnectFailure(state) }
            ) {
                when (
                    val response = sessionManager.setDevTfParam(
                        deviceId = normalizedDeviceId,
                        request = PpcsSetDevTfParamRequest(
                            openResEnabled = settings.openRes,
                            alarmResEnabled = settings.alarmRes,
                            loopResEnabled = settings.loopRes,
                            audioEnabled = settings.audio,
                            videoRes = settings.videoRes,
                            videoCycleSeconds = settings.videoCycleSeconds
                        )
                    )
                ) {
                    is PpcsTypedCommandResult.Success -> {
                        // A Success with no reply value is read as code 0 and so counts as a saved
                        // write.
                        val respValue = response.value?.value ?: 0
                        // Codes 0 and 1 both succeed and 2 maps to the no-permission message. Any
                        // other code, for example 4, gets the generic failure message.
                        if (respValue in SET_TF_PARAM_SUCCESS_CODES) {
                            AppResult.Success(Unit)
                        } else if (respValue == 2) {
                            AppResult.Error(message = UiText.Resource(R.string.reason_no_permission))
                        } else {
                            AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
                        }
                    }

                    PpcsTypedCommandResult.NotConnected,
                    PpcsTypedCommandResult.Timeout -> AppResult.Error(
                        code = 48103,
                        message = UiText.Resource(R.string.global_operation_failed)
                    )

                    is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
                }
            }
        }
        // The success summary logs the settings that were requested, not values read back from the
        // device.
        when (result) {
            is AppResult.Success -> logConfigWriteComplete(
                logger = logger,
                logTag = TAG,
                operation = "sd.save",
                deviceId = normalizedDeviceId,
                summary = "openRes=${settings.openRes} alarmRes=${settings.alarmRes} loopRes=${settings.loopRes} audio=${settings.audio} videoRes=${settings.videoRes} videoCycle=${settings.videoCycleSeconds}"
            )

            is AppResult.Error -> logConfigWriteFailed(logger, TAG, "sd.save", normalizedDeviceId, result)
        }
        return result
    }

    /**
     * Sends a single format command and turns the device's reply code into an outcome.
     */
    override suspend fun format(deviceId: String, password: String): AppResult<SdCardFormatOutcome> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }
        logConfigWriteStart(logger, TAG, "sd.format", normalizedDeviceId)
        val result = safeCallResult {
            withConfigWriteLeaseRetry(
                sessionManager = sessionManager,
                logger = logger,
                logTag = TAG,
                operation = "sd.format",
                deviceId = normalizedDeviceId,
                password = password,
                mapConnectFailure = { state -> mapConnectFailure(state) }
            ) {
                // A missing reply value becomes 0 and therefore SdCardFormatOutcome.Success.
                when (val response = sessionManager.setDevTfFormat(normalizedDeviceId)) {
                    is PpcsTypedCommandResult.Success -> when (response.value?.value ?: 0) {
                        0 -> AppResult.Success(SdCardFormatOutcome.Success)
                        // This outcome is returned as soon as the device replies with 1; this
                        // method neither waits nor polls for the format to finish.
                        1 -> AppResult.Success(SdCardFormatOutcome.Formatting)
                        2 -> AppResult.Error(message = UiText.Resource(R.string.reason_no_permission))
                        // Code 3 is a successful call that carries a Failed outcome, so it is
                        // logged through the write-complete path. Code 2 and unknown codes are
                        // AppResult errors and are logged as failures.
                        3 -> AppResult.Success(
                            SdCardFormatOutcome.Failed(
                                message = UiText.Resource(R.string.global_operation_failed)
                            )
                        )
                        else -> AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
                    }

                    PpcsTypedCommandResult.NotConnected,
                    PpcsTypedCommandResult.Timeout -> AppResult.Error(
                        code = 48103,
                        message = UiText.Resource(R.string.global_operation_failed)
                    )

                    is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
                }
            }
        }
        when (result) {
            is AppResult.Success -> logConfigWriteComplete(
                logger = logger,
                logTag = TAG,
                operation = "sd.format",
                deviceId = normalizedDeviceId,
                summary = "outcome=${result.data}"
            )

            is AppResult.Error -> logConfigWriteFailed(logger, TAG, "sd.format", normalizedDeviceId, result)
        }
        return result
    }

    /**
     * Gives every lease helper in this class the shared default connect-failure message for the
     * given session state.
     */
    private fun mapConnectFailure(state: PpcsSessionState): UiText {
        return defaultConfigConnectFailureMessage(state)
    }

    private companion object {
        const val TAG = "PpcsSdCardSettingsRepo"
        /**
         * Reply codes from setDevTfParam that updateSettings treats as a saved write.
         */
        val SET_TF_PARAM_SUCCESS_CODES = setOf(0, 1)
    }
}
