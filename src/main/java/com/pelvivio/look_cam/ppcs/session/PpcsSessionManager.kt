/*
 * Defines per-device session access: flows of state, work mode and command events keyed by virtual
 * device id, plus suspend calls to connect, reconnect, disconnect and send commands.
 * acquireSession builds on connect. A successful connect becomes a lease whose sendCommand goes
 * back through this manager's sendCommand, and a failure's state and detail pass through
 * unchanged.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCmdEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface PpcsSessionManager {
    fun state(virtualDeviceId: String): StateFlow<PpcsSessionState>
    fun workMode(virtualDeviceId: String): StateFlow<PpcsWorkMode>
    fun cmdEvents(virtualDeviceId: String): Flow<PpcsTypedCmdEvent>

    suspend fun connect(request: PpcsSessionConnectRequest): PpcsSessionConnectResult
    suspend fun reconnect(virtualDeviceId: String): PpcsSessionConnectResult
    suspend fun disconnect(virtualDeviceId: String)
    suspend fun sendCommand(request: PpcsCommandRequest): PpcsCommandResult

    /**
     * The default implementation calls connect on every invocation. The lease passes each command
     * on unchanged and does not check it against its own request or session id.
     */
    suspend fun acquireSession(
        request: PpcsSessionConnectRequest,
        purpose: PpcsSessionPurpose,
    ): PpcsSessionAcquireResult = when (val result = connect(request)) {
        is PpcsSessionConnectResult.Success -> PpcsSessionAcquireResult.Success(
            // Lease bound to the connected session, the requested purpose and this manager
            object : PpcsSessionLease {
                override val request: PpcsSessionConnectRequest = request
                override val result: PpcsSessionConnectResult.Success = result
                override val purpose: PpcsSessionPurpose = purpose

                override suspend fun sendCommand(command: PpcsCommandRequest): PpcsCommandResult =
                    this@PpcsSessionManager.sendCommand(command)
            },
        )
        is PpcsSessionConnectResult.Failure -> PpcsSessionAcquireResult.Failure(result.state, result.detail)
    }
}
