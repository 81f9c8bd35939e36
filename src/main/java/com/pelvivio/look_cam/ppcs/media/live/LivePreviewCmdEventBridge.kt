package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCmdEvent
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Hands the session's typed command events (for example the playback state reports) to the
 * controller until the returned job is cancelled.
 */
internal class LivePreviewCmdEventBridge(
    private val sessionManager: PpcsSessionManager,
) {
    fun subscribe(
        scope: CoroutineScope,
        virtualDeviceId: String?,
        onEvent: (PpcsTypedCmdEvent) -> Unit,
    ): Job = scope.launch {
        sessionManager.cmdEvents(virtualDeviceId.orEmpty()).collect { event -> onEvent(event) }
    }
}
