/*
 * Closes a status-check session after a one-second grace period, unless it was reopened, leased or
 * handed to another owner in the meantime.
 */
package com.pelvivio.look_cam.ppcs.session

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun scheduleStatusCheckHandoffClose(
    impl: PpcsSessionManagerImpl,
    session: PpcsSessionManagerImpl.ManagedSession,
    expectedSessionId: Int,
    deviceId: String,
) {
    // The wait runs before the lock is taken, so other lifecycle calls on this session are not
    // blocked while it waits.
    delay(1_000)
    session.lifecycleMutex.withLock {
        // Close only if the same status-check session is still open and nobody took it over.
        if (session.sessionId != expectedSessionId || session.refCount > 0) return
        // If the owned session id no longer matches, the status check gave up ownership, so the
        // close is abandoned.
        if (session.statusCheckOwnedSessionId != expectedSessionId) return
        session.statusCheckHandoffCloseJob = null
        impl.logger.i("PpcsSessionManager", "statusCheck.handoff.expire device=$deviceId session=$expectedSessionId")
        impl.closeSession(session)
        session.workMode.value = PpcsWorkMode.Unknown
        session.state.value = PpcsSessionState.Idle
    }
}
