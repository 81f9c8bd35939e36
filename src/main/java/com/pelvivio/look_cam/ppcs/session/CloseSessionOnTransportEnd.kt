package com.pelvivio.look_cam.ppcs.session

import kotlinx.coroutines.sync.withLock

/**
 * Closes the session whose command channel [endedBus] has ended (its transport read a negative code:
 * the camera dropped the session), as a failed health check does, so the next request connects again
 * instead of reusing a LoggedIn session whose writes can only fail. Leases still held are dropped
 * with it; their commands fail either way.
 */
internal suspend fun closeSessionOnTransportEnd(
    impl: PpcsSessionManagerImpl,
    session: PpcsSessionManagerImpl.ManagedSession,
    deviceId: String,
    endedBus: PpcsSessionCmdBus,
) {
    session.lifecycleMutex.withLock {
        // A session closed or replaced meanwhile has another bus (or none): it is left alone.
        if (session.cmdBus !== endedBus) return
        // Cleared first so closeSession does not cancel this running coroutine.
        session.cmdBusTransportBridgeJob = null
        impl.logger.w("PpcsSessionManager", "transport.end.close device=$deviceId session=${session.sessionId}")
        impl.closeSession(session)
        session.workMode.value = PpcsWorkMode.Unknown
        session.state.value = PpcsSessionState.Idle
    }
}
