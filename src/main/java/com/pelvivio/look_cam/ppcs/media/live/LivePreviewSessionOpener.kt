package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.ppcs.session.PpcsWorkMode

/**
 * Success carries what the login told about the device's audio and type, which the controller
 * needs for decoding, recording and talking.
 */
internal sealed interface LivePreviewSessionOpenResult {
    data class Success(
        val lease: PpcsSessionLease,
        val workMode: PpcsWorkMode,
        val sampleRate: Int,
        val audioType: Int,
        val deviceType: String,
    ) : LivePreviewSessionOpenResult

    data class Failure(
        val reason: PpcsSessionState,
        val observedStatus: LivePreviewObservedStatus?,
    ) : LivePreviewSessionOpenResult
}

/**
 * Opens a Preview-purpose session through the session manager.
 */
internal class LivePreviewSessionOpener(
    private val sessionManager: PpcsSessionManager,
) {
    suspend fun open(
        virtualDeviceId: String,
        password: String,
        allowWarmSessionReuse: Boolean,
    ): LivePreviewSessionOpenResult {
        val acquireResult = sessionManager.acquireSession(
            request = PpcsSessionConnectRequest(
                virtualDeviceId = virtualDeviceId,
                password = password,
                allowWarmSessionReuse = allowWarmSessionReuse,
            ),
            purpose = PpcsSessionPurpose.Preview,
        )
        return when (acquireResult) {
            is PpcsSessionAcquireResult.Success -> {
                val lease = acquireResult.lease
                LivePreviewSessionOpenResult.Success(
                    lease = lease,
                    workMode = lease.workMode,
                    sampleRate = lease.loginResponse.sampleRate,
                    audioType = lease.loginResponse.audioType,
                    deviceType = lease.loginResponse.deviceType,
                )
            }
            is PpcsSessionAcquireResult.Failure -> LivePreviewSessionOpenResult.Failure(
                reason = acquireResult.state,
                observedStatus = acquireResult.state.toObservedStatus(
                    conclusiveOffline = acquireResult.detail?.conclusive == true,
                ),
            )
        }
    }

    /**
     * An Offline state counts only when the failure detail says it is conclusive; a local refusal
     * (for example a session busy with other leases) proves nothing about the device.
     */
    private fun PpcsSessionState.toObservedStatus(conclusiveOffline: Boolean): LivePreviewObservedStatus? =
        when (this) {
            PpcsSessionState.PasswordError -> LivePreviewObservedStatus.PasswordError
            PpcsSessionState.InvalidId -> LivePreviewObservedStatus.InvalidId
            PpcsSessionState.Denied -> LivePreviewObservedStatus.Denied
            PpcsSessionState.ConnectOver -> LivePreviewObservedStatus.ConnectOver
            PpcsSessionState.Offline -> if (conclusiveOffline) LivePreviewObservedStatus.Offline else null
            else -> null
        }
}
