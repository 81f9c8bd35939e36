/*
 * Fetches one page of a device's TF-card video list over a PPCS session and returns success or a
 * failure reason. The first attempt may reuse a warm session. If that attempt asks for a fresh
 * retry, an idle session is disconnected and a second attempt opens a new session, but only when
 * nothing else holds it. Each attempt opens a lease through DeviceFileSessionOpener and always
 * closes it, even when the request throws.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsGetTfVideoListRequest
import com.pelvivio.look_cam.ppcs.session.PpcsIdleSessionController
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

class PpcsTfVideoListRemoteDataSource(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager
) : TfVideoListRemoteDataSource {

    companion object {
        private const val TAG = "PpcsTfVideoListDS"
    }

    private val sessionBootstrap = DeviceFileSessionOpener(sessionManager)

    override suspend fun getTfVideoList(
        virtualDeviceId: String,
        password: String,
        page: Int,
        count: Int
    ): DeviceFileOpResult<TfVideoListPageEntity> {
        val deviceId = virtualDeviceId.trim()
        if (deviceId.isBlank()) {
            return DeviceFileOpResult.Failure(DeviceFileFailureReason.InvalidDevice)
        }
        // Inputs are clamped, so page 0 with count 250 becomes page 1 with count 100.
        val normalizedPage = page.coerceAtLeast(1)
        val normalizedCount = count.coerceIn(1, 100)

        val firstAttempt = requestTfVideoList(
            deviceId = deviceId,
            password = password,
            page = normalizedPage,
            count = normalizedCount,
            allowWarmSessionReuse = true
        )
        // No retry here. A timeout still closes the session if it is idle, so a stuck session is
        // not left open.
        if (!firstAttempt.shouldRetryFresh) {
            if (firstAttempt.failureReason == DevFileCommandFailureReason.Timeout) {
                closeTimedOutIdleSession(deviceId)
            }
            return firstAttempt.result
        }

        // Returns false when the manager lacks idle control, and the retry then rests on the state
        // check alone.
        val disconnectedIdle =
            (sessionManager as? PpcsIdleSessionController)?.disconnectIfIdle(deviceId) ?: false
        val state = sessionManager.state(deviceId).value
        // A fresh retry only makes sense when no other operation holds the session.
        if (!disconnectedIdle && state != PpcsSessionState.Idle && state != PpcsSessionState.Offline) {
            logger.w(
                TAG,
                "PPCS TF list fresh retry skipped: device=$deviceId reason=sessionBusy state=$state"
            )
            return firstAttempt.result
        }

        logger.i(
            TAG,
            "PPCS TF list fresh retry start: device=$deviceId page=$normalizedPage count=$normalizedCount"
        )
        // Warm reuse is off here, so shouldFreshRetryOnFailure is false and this call can never
        // lead to a third attempt.
        return requestTfVideoList(
            deviceId = deviceId,
            password = password,
            page = normalizedPage,
            count = normalizedCount,
            allowWarmSessionReuse = false
        ).result
    }

    private suspend fun requestTfVideoList(
        deviceId: String,
        password: String,
        page: Int,
        count: Int,
        allowWarmSessionReuse: Boolean
    ): TfVideoListAttemptResult {
        val lease = when (val open = sessionBootstrap.connect(deviceId, password, allowWarmSessionReuse)) {
            is DeviceFileSessionOpenResult.Success -> open.lease
            is DeviceFileSessionOpenResult.Failure -> {
                // A failure to open a session is never retried fresh.
                return TfVideoListAttemptResult(
                    result = DeviceFileOpResult.Failure(open.reason.toDeviceFileFailureReason()),
                    shouldRetryFresh = false
                )
            }
        }

        // A fresh retry is only offered when a reused session failed on the first attempt. A newly
        // opened session is not retried.
        val shouldFreshRetryOnFailure = lease.reused && allowWarmSessionReuse
        val result = try {
            sessionManager.getTfVideoListLogged(
                logger = logger,
                tag = TAG,
                deviceId = deviceId,
                request = PpcsGetTfVideoListRequest(page = page, count = count),
                detail = "reused=${lease.reused}",
                shouldRetryFreshWhenNotConnected = shouldFreshRetryOnFailure
            ).toAttemptResult()
        } finally {
            // runCatching keeps a failing close from replacing the request's result or its
            // exception.
            runCatching { lease.close() }
        }
        return result
    }

    /**
     * The idle disconnect is best-effort, and its outcome is only logged.
     */
    private suspend fun closeTimedOutIdleSession(deviceId: String) {
        val disconnectedIdle =
            (sessionManager as? PpcsIdleSessionController)?.disconnectIfIdle(deviceId) ?: false
        logger.i(
            TAG,
            "PPCS TF list timeout cleanup: device=$deviceId disconnectedIdle=$disconnectedIdle"
        )
    }
}
