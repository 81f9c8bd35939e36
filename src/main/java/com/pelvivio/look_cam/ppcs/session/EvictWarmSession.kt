package com.pelvivio.look_cam.ppcs.session

import kotlinx.coroutines.sync.withLock

// Closes the eldest warm session once the warm pool exceeds its limit, unless it is leased again.
internal suspend fun evictWarmSession(
    impl: PpcsSessionManagerImpl,
    session: PpcsSessionManagerImpl.ManagedSession,
    eldestDeviceId: String,
) {
    // Retention is cleared either way; the session is closed and reset only if it is still open
    // and no lease holds it.
    session.lifecycleMutex.withLock {
        val sid = session.sessionId
        impl.clearWarmRetention(session, eldestDeviceId, true)
        if (sid != null && session.refCount == 0) {
            impl.logger.i("PpcsSessionManager", "warmSession.evict device=$eldestDeviceId session=$sid max=${impl.maxWarmSessionCount()}")
            impl.closeSession(session)
            session.workMode.value = PpcsWorkMode.Unknown
            session.state.value = PpcsSessionState.Idle
        }
    }
}
