/*
 * Releases a warm session by clearing its retention, then closing it and resetting its work mode
 * and state to Unknown and Idle. The close and reset happen only when the session is open and has
 * no leases.
 */
package com.pelvivio.look_cam.ppcs.session

import kotlinx.coroutines.sync.withLock

internal suspend fun releaseWarmSessions(
    impl: PpcsSessionManagerImpl,
    session: PpcsSessionManagerImpl.ManagedSession,
    deviceId: String?,
    reason: String,
) {
    session.lifecycleMutex.withLock {
        val sid = session.sessionId
        // A null deviceId throws here, before any retention is cleared.
        impl.clearWarmRetention(session, deviceId!!, true)
        if (sid != null && session.refCount == 0) {
            impl.logger.i("PpcsSessionManager", "warmSession.release device=$deviceId session=$sid reason=$reason")
            impl.closeSession(session)
            session.workMode.value = PpcsWorkMode.Unknown
            session.state.value = PpcsSessionState.Idle
        }
    }
}
