/*
 * The shared steps of the PPCS settings repositories: run one command block on a Config lease,
 * once more on a freshly opened session when the first run lost its transport, and log each
 * operation's start and outcome in one line format.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsConfigSessionConnectPhase
import com.pelvivio.look_cam.ppcs.protocol.config.runConfigSession
import com.pelvivio.look_cam.ppcs.session.PpcsIdleSessionController
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

/**
 * Runs a read block on a Config lease. A read whose command lost its transport (code 48103, e.g.
 * a kept-warm session that died) runs once more on a new session; any other outcome is final.
 */
internal suspend fun <T> withConfigReadLeaseRetry(
    sessionManager: PpcsSessionManager,
    logger: Logger,
    logTag: String,
    operation: String,
    deviceId: String,
    password: String,
    lanSearch: Byte = PpcsSessionConnectRequest.DEFAULT_LAN_SEARCH,
    mapConnectFailure: (PpcsSessionState) -> UiText,
    block: suspend (PpcsSessionLease) -> AppResult<T>,
): AppResult<T> {
    val first = sessionManager.runConfigSession(logger, logTag, operation, deviceId, password, lanSearch, block = block)
        .toAppResult(mapConnectFailure)
    if (!first.isConfigReadTransportFailure()) return first
    logger.w(logTag, "config.read.retry op=$operation device=$deviceId")
    return sessionManager.runConfigSession(
        logger, logTag, operation, deviceId, password, lanSearch,
        phase = PpcsConfigSessionConnectPhase.FreshRetryAcquire,
        block = block,
    ).toAppResult(mapConnectFailure)
}

/**
 * Runs a write block the same way (retry on code 48101). When the retry loses its transport too,
 * the error is marked so the caller leaves for the device list.
 */
internal suspend fun <T> withConfigWriteLeaseRetry(
    sessionManager: PpcsSessionManager,
    logger: Logger,
    logTag: String,
    operation: String,
    deviceId: String,
    password: String,
    lanSearch: Byte = PpcsSessionConnectRequest.DEFAULT_LAN_SEARCH,
    mapConnectFailure: (PpcsSessionState) -> UiText,
    block: suspend (PpcsSessionLease) -> AppResult<T>,
): AppResult<T> {
    val first = sessionManager.runConfigSession(logger, logTag, operation, deviceId, password, lanSearch, block = block)
        .toAppResult(mapConnectFailure)
    if (!first.isConfigWriteTransportFailure()) return first
    logger.w(logTag, "config.write.retry op=$operation device=$deviceId")
    val retried = sessionManager.runConfigSession(
        logger, logTag, operation, deviceId, password, lanSearch,
        phase = PpcsConfigSessionConnectPhase.FreshRetryAcquire,
        block = block,
    ).toAppResult(mapConnectFailure)
    return if (retried.isConfigWriteTransportFailure()) retried.markConfigWriteReconnectFailed() else retried
}

/** Closes the device's session when no lease holds it; true when one was closed. */
internal suspend fun disconnectConfigSessionIfIdle(
    sessionManager: PpcsSessionManager,
    deviceId: String,
): Boolean = (sessionManager as? PpcsIdleSessionController)?.disconnectIfIdle(deviceId) ?: false

internal fun logConfigReadStart(logger: Logger, logTag: String, operation: String, deviceId: String) {
    logger.i(logTag, "config.read.start op=$operation device=$deviceId")
}

internal fun logConfigReadComplete(logger: Logger, logTag: String, operation: String, deviceId: String, summary: String = "") {
    logger.i(logTag, "config.read.complete op=$operation device=$deviceId $summary".trimEnd())
}

internal fun logConfigReadFailed(logger: Logger, logTag: String, operation: String, deviceId: String, result: AppResult.Error) {
    logger.w(logTag, "config.read.failed op=$operation device=$deviceId code=${result.code}", result.throwable)
}

internal fun logConfigWriteStart(logger: Logger, logTag: String, operation: String, deviceId: String) {
    logger.i(logTag, "config.write.start op=$operation device=$deviceId")
}

internal fun logConfigWriteComplete(logger: Logger, logTag: String, operation: String, deviceId: String, summary: String = "") {
    logger.i(logTag, "config.write.complete op=$operation device=$deviceId $summary".trimEnd())
}

internal fun logConfigWriteFailed(logger: Logger, logTag: String, operation: String, deviceId: String, result: AppResult.Error) {
    logger.w(logTag, "config.write.failed op=$operation device=$deviceId code=${result.code}", result.throwable)
}
