/*
 * Describes the outcome of a session connect attempt. A success carries the session id, the work
 * mode, the decoded login reply and two flags, and a failure carries a session state with an
 * optional detail.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse
import com.pelvivio.look_cam.ppcs.protocol.session.decodeLoginDev

sealed interface PpcsSessionConnectResult {
    data class Success(
        val sessionId: Int,
        val workMode: PpcsWorkMode,
        val loginResponse: PpcsLoginDevResponse,
        val openedNew: Boolean = true,
        val loginDevExecuted: Boolean = openedNew,
    ) : PpcsSessionConnectResult {
        /**
         * Takes the raw command reply and decodes it with decodeLoginDev before delegating, so
         * loginDevExecuted again defaults to openedNew.
         */
        constructor(
            sessionId: Int,
            workMode: PpcsWorkMode,
            loginResponse: PpcsCommandResponse,
            openedNew: Boolean = true,
            loginDevExecuted: Boolean = openedNew,
        ) : this(
            sessionId = sessionId,
            workMode = workMode,
            loginResponse = loginResponse.decodeLoginDev(),
            openedNew = openedNew,
            loginDevExecuted = loginDevExecuted,
        )
    }

    data class Failure(
        val state: PpcsSessionState,
        val detail: PpcsSessionFailureDetail? = null,
    ) : PpcsSessionConnectResult
}
