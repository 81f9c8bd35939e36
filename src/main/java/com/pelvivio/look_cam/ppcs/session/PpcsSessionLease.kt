package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse

/**
 * A caller's hold on a connected session. The session stays open (or warm) while leases on it are held; [close]
 * gives the hold back. The session facts can be read either one by one or as the connect [result].
 */
interface PpcsSessionLease {
    val purpose: PpcsSessionPurpose

    /** The request the lease was acquired with, when the lease keeps it. */
    val request: PpcsSessionConnectRequest? get() = null

    val result: PpcsSessionConnectResult.Success
        get() = PpcsSessionConnectResult.Success(
            sessionId = sessionId,
            workMode = workMode,
            loginResponse = loginResponse,
            openedNew = openedNew,
            loginDevExecuted = loginDevExecuted,
        )

    val virtualDeviceId: String get() = request?.virtualDeviceId.orEmpty()
    val sessionId: Int get() = result.sessionId
    val workMode: PpcsWorkMode get() = result.workMode
    val loginResponse: PpcsLoginDevResponse get() = result.loginResponse
    val openedNew: Boolean get() = result.openedNew
    val loginDevExecuted: Boolean get() = result.loginDevExecuted

    /** True when the lease got a session that was already open. */
    val reused: Boolean get() = !openedNew

    suspend fun sendCommand(command: PpcsCommandRequest): PpcsCommandResult

    suspend fun close() {}
}
