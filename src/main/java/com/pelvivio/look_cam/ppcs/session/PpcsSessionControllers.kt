package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse

/** Keeps logged-in sessions open ("warm") after their last lease so the next caller skips connect and login. */
interface PpcsWarmSessionController {
    suspend fun retainWarmSession(virtualDeviceId: String, ttlMs: Long = DEFAULT_WARM_SESSION_TTL_MS)

    fun warmSessionsEnabled(): Boolean

    /** Closes every warm session that no lease holds. */
    fun releaseWarmSessions(reason: String)
}

/** Warm sessions only time out while the app is in the background. */
interface PpcsWarmSessionAppStateController {
    fun onAppMovedToForeground()

    fun onAppMovedToBackground()
}

interface PpcsIdleSessionController {
    /** Closes the device's session when no lease holds it; true when one was closed. */
    suspend fun disconnectIfIdle(virtualDeviceId: String): Boolean
}

/** Runs after every successful LoginDev, on the session that just logged in. */
interface PpcsSessionPostLoginAction {
    suspend fun onLoginDevSuccess(context: PpcsSessionPostLoginContext)
}

/** [purpose] is null on the plain connect path; [sendCommand] sends on this very session. */
data class PpcsSessionPostLoginContext(
    val virtualDeviceId: String,
    val password: String,
    val sessionId: Int,
    val purpose: PpcsSessionPurpose?,
    val openedNew: Boolean,
    val loginResponse: PpcsLoginDevResponse,
    val sendCommand: suspend (PpcsCommandRequest) -> PpcsCommandResult,
)
