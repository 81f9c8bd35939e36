/*
 * When the app goes to the background, this arms warm retention for an unleased, logged-in
 * session. It does so under the session's lifecycle lock, so the session can stay open for a
 * limited time.
 */
package com.pelvivio.look_cam.ppcs.session

import kotlinx.coroutines.sync.withLock

internal suspend fun onAppMovedToBackground(
    impl: PpcsSessionManagerImpl,
    session: PpcsSessionManagerImpl.ManagedSession,
    deviceId: String,
) {
    session.lifecycleMutex.withLock {
        if (session.refCount > 0) {
            impl.logger.d("PpcsSessionManager", "warmSession.background.skip reason=activeLeases device=$deviceId session=${session.sessionId ?: "-"} refCount=${session.refCount}")
            return
        }
        // Only a logged-in, idle session is kept warm while the app is in the background.
        val effectiveTtlMs = session.warmIdleTtlMs ?: impl.defaultIdleKeepAliveTtlMs()
        // The session's own TTL takes priority over the manager default, and if both are null no
        // retention is armed.
        if (effectiveTtlMs == null || session.sessionId == null || session.state.value != PpcsSessionState.LoggedIn) return
        impl.armWarmRetention(session, deviceId, effectiveTtlMs, PpcsSessionManagerImpl.WarmRetentionSource.Explicit)
    }
}
