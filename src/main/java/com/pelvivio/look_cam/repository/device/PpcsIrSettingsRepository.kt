/*
 * Reads and writes a device's IR settings over a PPCS session, translating between the app's
 * IrSettings and the protocol's LED-info get and set messages. Both load and save follow the same
 * path. They trim and check the device id, log a start line, and run one command inside a
 * lease-retry helper that is wrapped in safeCallResult. They then turn the typed command result
 * into an AppResult and log either completion or failure. The injected session manager is the only
 * shared state, so no call order between load and save is required.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsGetLedInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsSetLedInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.config.getLedInfoLogged
import com.pelvivio.look_cam.ppcs.protocol.config.setLedInfoLogged
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

/**
 * Implements IrSettingsRepository on top of sessionManager; every log line is tagged with TAG.
 */
class PpcsIrSettingsRepository(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager,
) : BaseRepository(), IrSettingsRepository {

    private companion object {
        const val TAG = "PpcsIrSettingsRepo"
    }

    override suspend fun load(
        deviceId: String,
        password: String,
    ): AppResult<IrSettings> {
        // Trimming before the blank check rejects whitespace-only ids such as " " without touching
        // the session, and the trimmed id is the one sent and logged.
        val id = deviceId.trim()
        if (id.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_invalid_device),
            )
        }
        logConfigReadStart(logger, TAG, "ir.load", id)
        // safeCallResult wraps the whole retry call, so the AppResult it yields is the only thing
        // the final when inspects.
        val result = safeCallResult {
            withConfigReadLeaseRetry(
                sessionManager = sessionManager,
                logger = logger,
                logTag = TAG,
                operation = "ir.load",
                deviceId = id,
                password = password,
                mapConnectFailure = ::mapConnectFailure,
            ) {
                // This message is shared by every error branch below, so the branches differ only
                // in whether a code is attached.
                val opFailed = UiText.Resource(R.string.global_operation_failed)
                when (val led = sessionManager.getLedInfoLogged(
                    logger = logger,
                    tag = TAG,
                    op = "ir.load.getLedInfo",
                    deviceId = id,
                    PpcsGetLedInfoRequest(),
                )) {
                    is PpcsTypedCommandResult.Success -> {
                        // Each protocol field is copied one-to-one into IrSettings, while the
                        // summary log records only control and flag.
                        val ir = led.value
                        logger.d(TAG, "config.read.summary op=ir.load device=$id control=${ir.control} flag=${ir.flag}")
                        AppResult.Success(
                            IrSettings(
                                control = ir.control,
                                startTime = ir.startTime,
                                endTime = ir.endTime,
                                flag = ir.flag,
                                twoTime = ir.twoTime,
                                twoEnd = ir.twoEnd,
                            ),
                        )
                    }
                    // NotConnected and Timeout both carry code 48103, while DecodeFailed returns
                    // the same message with no code argument. A caller can therefore tell these
                    // cases apart only by the code.
                    PpcsTypedCommandResult.NotConnected,
                    PpcsTypedCommandResult.Timeout,
                    -> AppResult.Error(48103, opFailed)
                    is PpcsTypedCommandResult.DecodeFailed ->
                        AppResult.Error(message = opFailed)
                }
            }
        }
        // The when covers both AppResult cases and returns result unchanged, so only the log line
        // depends on the outcome.
        return when (result) {
            is AppResult.Success -> {
                logConfigReadComplete(logger, TAG, "ir.load", id, "control=${result.data.control} flag=${result.data.flag}")
                result
            }
            is AppResult.Error -> {
                logConfigReadFailed(logger, TAG, "ir.load", id, result)
                result
            }
        }
    }

    override suspend fun save(
        deviceId: String,
        password: String,
        settings: IrSettings,
    ): AppResult<Unit> {
        val id = deviceId.trim()
        if (id.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_invalid_device),
            )
        }
        logConfigWriteStart(logger, TAG, "ir.save", id)
        val result = safeCallResult {
            // The request is built once, outside the retry block, so every attempt sends identical
            // values taken from settings.
            val request = PpcsSetLedInfoRequest(
                control = settings.control,
                startTime = settings.startTime,
                endTime = settings.endTime,
                flag = settings.flag,
                twoTime = settings.twoTime,
                twoEnd = settings.twoEnd,
            )
            withConfigWriteLeaseRetry(
                sessionManager = sessionManager,
                logger = logger,
                logTag = TAG,
                operation = "ir.save",
                deviceId = id,
                password = password,
                mapConnectFailure = ::mapConnectFailure,
            ) {
                val opFailed = UiText.Resource(R.string.global_operation_failed)
                when (sessionManager.setLedInfoLogged(
                    logger = logger,
                    tag = TAG,
                    op = "ir.save.setLedInfo",
                    deviceId = id,
                    request,
                )) {
                    is PpcsTypedCommandResult.Success -> AppResult.Success(Unit)
                    // The error mapping matches load: code 48103 for NotConnected and Timeout, and
                    // no code for DecodeFailed.
                    PpcsTypedCommandResult.NotConnected,
                    PpcsTypedCommandResult.Timeout,
                    -> AppResult.Error(48103, opFailed)
                    is PpcsTypedCommandResult.DecodeFailed ->
                        AppResult.Error(message = opFailed)
                }
            }
        }
        return when (result) {
            is AppResult.Success -> {
                // This logs the values that were sent, not values read back from the device.
                logConfigWriteComplete(logger, TAG, "ir.save", id, "control=${settings.control} flag=${settings.flag}")
                result
            }
            is AppResult.Error -> {
                logConfigWriteFailed(logger, TAG, "ir.save", id, result)
                result
            }
        }
    }

    /**
     * Both helpers receive this function as mapConnectFailure, and it forwards the session state
     * to defaultConfigConnectFailureMessage.
     */
    private fun mapConnectFailure(state: PpcsSessionState): UiText = defaultConfigConnectFailureMessage(state)
}
