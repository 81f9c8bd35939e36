/*
 * When the app returns to the foreground, this pauses any warm retention for the session while
 * holding its lifecycle lock.
 */
package com.pelvivio.look_cam.ppcs.session

import kotlinx.coroutines.sync.withLock

internal suspend fun onAppMovedToForeground(
    impl: PpcsSessionManagerImpl,
    session: PpcsSessionManagerImpl.ManagedSession,
    deviceId: String,
) {
    session.lifecycleMutex.withLock {
        impl.pauseWarmRetention(session, deviceId, "appForeground")
    }
}
