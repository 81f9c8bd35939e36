/*
 * Turns a raw connect error code into a session state and, for failures, adds a connect-stage
 * detail that records the code and whether the code is conclusive.
 */
package com.pelvivio.look_cam.ppcs.session

object PpcsSessionErrorMapper {
    fun mapConnectError(code: Int): PpcsSessionState {
        return when (code) {
            -15 -> PpcsSessionState.ConnectOver
            -4, -5, -8 -> PpcsSessionState.InvalidId
            else -> PpcsSessionState.Offline
        }
    }

    /**
     * Example: -3 gives Offline with conclusive true, and -1 gives Offline with conclusive false.
     */
    fun mapConnectFailure(code: Int): ConnectFailure {
        val conclusive = when (code) {
            -3, -4, -5, -6, -8, -15 -> true
            else -> false
        }
        return ConnectFailure(
            state = mapConnectError(code),
            detail = PpcsSessionFailureDetail(
                stage = PpcsSessionFailureStage.Connect,
                rawCode = code,
                conclusive = conclusive,
            ),
        )
    }

    data class ConnectFailure(
        val state: PpcsSessionState,
        val detail: PpcsSessionFailureDetail,
    )
}
