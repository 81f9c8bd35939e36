/*
 * Opens a session for device-file work by asking the session manager for a lease tagged with the
 * DeviceFile purpose. connect builds the connect request from its arguments and returns the lease
 * on success. On failure it maps the reported session state through mapReason, which treats
 * Offline as conclusive only when the failure detail says so. The class keeps no state of its own
 * beyond the session manager it was given.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

internal class DeviceFileSessionOpener(
    private val sessionManager: PpcsSessionManager,
) {
    /**
     * allowWarmSessionReuse defaults to true and is passed straight into the connect request; the
     * session manager decides what reuse actually happens.
     */
    suspend fun connect(
        virtualDeviceId: String,
        password: String,
        allowWarmSessionReuse: Boolean = true,
    ): DeviceFileSessionOpenResult {
        // conclusiveOffline is true only when detail is non-null and its conclusive flag is true,
        // so a failure with no detail counts as not conclusive.
        return when (
            val acquireResult = sessionManager.acquireSession(
                request = PpcsSessionConnectRequest(
                    virtualDeviceId = virtualDeviceId,
                    password = password,
                    allowWarmSessionReuse = allowWarmSessionReuse,
                ),
                purpose = PpcsSessionPurpose.DeviceFile,
            )
        ) {
            is PpcsSessionAcquireResult.Success -> DeviceFileSessionOpenResult.Success(acquireResult.lease)
            is PpcsSessionAcquireResult.Failure -> DeviceFileSessionOpenResult.Failure(
                reason = acquireResult.state.mapReason(
                    conclusiveOffline = acquireResult.detail?.conclusive == true,
                ),
            )
        }
    }

    /**
     * Any state not named here falls to the else branch and becomes Unknown, including states
     * added to PpcsSessionState later.
     */
    private fun PpcsSessionState.mapReason(conclusiveOffline: Boolean): DeviceFileSessionOpenFailureReason {
        return when (this) {
            PpcsSessionState.PasswordError -> DeviceFileSessionOpenFailureReason.PasswordError
            PpcsSessionState.InvalidId -> DeviceFileSessionOpenFailureReason.InvalidId
            // An Offline state that was not confirmed is reported as CommandFailed rather than
            // Offline. For example, Offline with detail null gives CommandFailed, and Offline with
            // conclusive true gives Offline.
            PpcsSessionState.Offline -> {
                if (conclusiveOffline) {
                    DeviceFileSessionOpenFailureReason.Offline
                } else {
                    DeviceFileSessionOpenFailureReason.CommandFailed
                }
            }
            PpcsSessionState.ConnectOver -> DeviceFileSessionOpenFailureReason.ConnectOver
            else -> DeviceFileSessionOpenFailureReason.Unknown
        }
    }
}
