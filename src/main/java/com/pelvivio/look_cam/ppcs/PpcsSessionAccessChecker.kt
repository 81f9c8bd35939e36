/*
 * Checks whether a device can be reached with the given credentials by asking the session manager
 * for a session lease. When loading is requested, it also reads device info over that lease, and
 * it always closes the lease before returning. If acquiring fails, the session state is mapped to
 * an access state and a conclusiveness flag. If it succeeds, the result is Ready and carries the
 * login details taken from the lease. checkAccess is a thin wrapper that never loads device info
 * and copies every detail field except the device-info response.
 */
package com.pelvivio.look_cam.ppcs

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevInfo
import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

class PpcsSessionAccessChecker(
    private val sessionManager: PpcsSessionManager,
    private val logger: Logger,
) : PpcsAccessChecker {

    override suspend fun checkAccess(
        virtualDeviceId: String,
        password: String,
        allowWarmSessionReuse: Boolean,
        purpose: PpcsSessionPurpose,
    ): PpcsAccessResult {
        // Passing loadDeviceInfo = false means no getDevInfo call is made, so the summary result
        // loses nothing by omitting getDevInfoResponse.
        val result = checkAccessDetail(virtualDeviceId, password, allowWarmSessionReuse, purpose, loadDeviceInfo = false)
        return PpcsAccessResult(
            state = result.state,
            errorCode = result.errorCode,
            isConclusive = result.isConclusive,
            loginResponse = result.loginResponse,
            openedNewSession = result.openedNewSession,
            loginDevExecuted = result.loginDevExecuted,
        )
    }

    override suspend fun checkAccessDetail(
        virtualDeviceId: String,
        password: String,
        allowWarmSessionReuse: Boolean,
        purpose: PpcsSessionPurpose,
        loadDeviceInfo: Boolean,
    ): PpcsAccessDetailResult {
        // Trimming happens before the blank check, so an id of only spaces such as "  " returns
        // InvalidId without reaching the session manager. The trimmed id is then used for
        // acquiring, getDevInfo and every log line.
        val normalizedId = virtualDeviceId.trim()
        if (normalizedId.isBlank()) {
            logger.w(TAG, "checkAccess.invalid device=<blank>")
            return PpcsAccessDetailResult(state = PpcsAccessState.InvalidId)
        }
        logger.i(TAG, "checkAccess.start device=$normalizedId purpose=$purpose allowWarmReuse=$allowWarmSessionReuse loadDeviceInfo=$loadDeviceInfo")
        val acquire = sessionManager.acquireSession(
            request = PpcsSessionConnectRequest(
                virtualDeviceId = normalizedId,
                password = password,
                allowWarmSessionReuse = allowWarmSessionReuse,
            ),
            purpose = purpose,
        )
        // The Failure branch returns early, so a lease exists only on success. This is why the
        // try/finally that closes it starts after this point.
        val lease = when (acquire) {
            is PpcsSessionAcquireResult.Success -> acquire.lease
            is PpcsSessionAcquireResult.Failure -> {
                val state = mapState(acquire.state)
                logger.w(
                    TAG,
                    "checkAccess.failure device=$normalizedId purpose=$purpose allowWarmReuse=$allowWarmSessionReuse sessionState=${acquire.state} mapped=$state",
                )
                // A flag from the failure's own detail takes priority. Only when detail is null
                // does the state decide: for example, Offline with no detail is conclusive, while
                // any state that mapState sends to UnknownError is not.
                return PpcsAccessDetailResult(
                    state = state,
                    errorCode = acquire.detail?.rawCode,
                    isConclusive = acquire.detail?.conclusive ?: isStableAccessFailure(acquire.state),
                )
            }
        }
        // The try covers the getDevInfo call, so the lease is closed even if that call throws. The
        // finally runs after the Ready result has been built.
        try {
            val deviceInfo: PpcsGetDevInfoResponse? = if (loadDeviceInfo) {
                // A device-info failure does not fail the check: any non-Success result yields
                // null, and the state is still Ready.
                when (val r = sessionManager.getDevInfo(normalizedId, PpcsGetDevInfoRequest())) {
                    is PpcsTypedCommandResult.Success -> {
                        logger.d(TAG, "checkAccess.getDevInfo device=$normalizedId info=${r.value}")
                        r.value
                    }
                    else -> null
                }
            } else {
                null
            }
            logger.i(
                TAG,
                "checkAccess.success device=$normalizedId state=Ready purpose=${lease.purpose} reused=${lease.reused} " +
                    "deviceType=${lease.loginResponse.deviceType} timeStatus=${lease.loginResponse.timeStatus} loadDeviceInfo=$loadDeviceInfo",
            )
            return PpcsAccessDetailResult(
                state = PpcsAccessState.Ready,
                loginResponse = lease.loginResponse,
                deviceInfo = deviceInfo,
                openedNewSession = lease.openedNew,
                loginDevExecuted = lease.loginDevExecuted,
            )
        } finally {
            // Failures while releasing the lease are ignored.
            runCatching { lease.close() }
        }
    }

    /**
     * The five listed states map one to one; every other session state becomes UnknownError.
     */
    private fun mapState(state: PpcsSessionState): PpcsAccessState = when (state) {
        PpcsSessionState.InvalidId -> PpcsAccessState.InvalidId
        PpcsSessionState.PasswordError -> PpcsAccessState.PasswordError
        PpcsSessionState.Denied -> PpcsAccessState.Denied
        PpcsSessionState.ConnectOver -> PpcsAccessState.ConnectOver
        PpcsSessionState.Offline -> PpcsAccessState.Offline
        else -> PpcsAccessState.UnknownError
    }

    /**
     * This accepts exactly the five states that mapState maps explicitly, so conclusiveness and a
     * specific access state go together.
     */
    private fun isStableAccessFailure(state: PpcsSessionState): Boolean = when (state) {
        PpcsSessionState.InvalidId,
        PpcsSessionState.PasswordError,
        PpcsSessionState.Denied,
        PpcsSessionState.ConnectOver,
        PpcsSessionState.Offline,
        -> true
        else -> false
    }

    private companion object {
        /**
         * One tag is shared by every log line from this checker.
         */
        private const val TAG = "PpcsAccessChecker"
    }
}
