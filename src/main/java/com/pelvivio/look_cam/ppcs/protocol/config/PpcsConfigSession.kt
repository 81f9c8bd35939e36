package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

/**
 * How a config session was acquired: first on whatever session may be kept warm, or on a retry that asks for a
 * fresh session (no warm reuse) after the first attempt lost its connection.
 */
enum class PpcsConfigSessionConnectPhase {
    InitialAcquire,
    FreshRetryAcquire,
}

/** The block's value, or the session state that kept the config session from opening and the phase it failed in. */
sealed interface PpcsConfigSessionResult<out T> {
    data class Success<out T>(val value: T) : PpcsConfigSessionResult<T>

    data class ConnectFailed(
        val state: PpcsSessionState,
        val phase: PpcsConfigSessionConnectPhase,
    ) : PpcsConfigSessionResult<Nothing>
}

/**
 * Runs [block] on a Config lease for [deviceId] and releases the lease afterwards, also when the block throws. The
 * fresh-retry phase forbids warm reuse, so the block runs on a newly opened session.
 */
suspend fun <T> PpcsSessionManager.runConfigSession(
    logger: Logger,
    logTag: String,
    operation: String,
    deviceId: String,
    password: String,
    lanSearch: Byte = PpcsSessionConnectRequest.DEFAULT_LAN_SEARCH,
    phase: PpcsConfigSessionConnectPhase = PpcsConfigSessionConnectPhase.InitialAcquire,
    block: suspend (PpcsSessionLease) -> T,
): PpcsConfigSessionResult<T> {
    val acquired = acquireSession(
        request = PpcsSessionConnectRequest(
            virtualDeviceId = deviceId,
            password = password,
            lanSearch = lanSearch,
            allowWarmSessionReuse = phase != PpcsConfigSessionConnectPhase.FreshRetryAcquire,
        ),
        purpose = PpcsSessionPurpose.Config,
    )
    val lease = when (acquired) {
        is PpcsSessionAcquireResult.Success -> acquired.lease
        is PpcsSessionAcquireResult.Failure -> {
            logger.w(logTag, "config.session.failed op=$operation device=$deviceId phase=$phase state=${acquired.state}")
            return PpcsConfigSessionResult.ConnectFailed(acquired.state, phase)
        }
    }
    logger.d(logTag, "config.session.acquired op=$operation device=$deviceId phase=$phase session=${lease.sessionId} reused=${lease.reused}")
    return try {
        PpcsConfigSessionResult.Success(block(lease))
    } finally {
        lease.close()
    }
}
