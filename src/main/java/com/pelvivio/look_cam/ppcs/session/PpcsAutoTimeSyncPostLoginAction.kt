/*
 * After a successful device login, this sends the phone's current time and timezone to the device
 * unless the device's firmware is judged legacy. onLoginDevSuccess wraps the work between
 * beginAttempt and finishAttempt on the shared session object, so an overlapping attempt for the
 * same device is skipped. The firmware decision comes from the cache, or else from a device-info
 * query passed through the eligibility policy. The request then goes out through appointDev, and
 * its outcome is logged, with an optional settle pause on success.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevInfo
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsAppointDevRequest
import com.pelvivio.look_cam.ppcs.protocol.session.appointDev
import kotlinx.coroutines.delay

class PpcsAutoTimeSyncPostLoginAction(
    private val logger: Logger,
    private val autoTimeSyncSession: PpcsAutoTimeSyncSession = PpcsAutoTimeSyncSession(),
    private val firmwareTimeSyncEligibilityPolicy: PpcsFirmwareTimeSyncEligibilityPolicy = LegacyPpcsFirmwareTimeSyncEligibilityPolicy(),
    private val firmwareDecisionCache: PpcsAutoTimeSyncFirmwareDecisionCache = PpcsAutoTimeSyncFirmwareDecisionCache(),
) : PpcsSessionPostLoginAction {
    override suspend fun onLoginDevSuccess(context: PpcsSessionPostLoginContext) {
        val virtualDeviceId = context.virtualDeviceId.trim()
        // The id is trimmed first, so a whitespace-only id stops here, before beginAttempt, and
        // leaves nothing for the finally block to release.
        if (virtualDeviceId.isBlank()) return
        // A false result means no attempt began, so the method returns before the try and never
        // calls finishAttempt.
        if (!autoTimeSyncSession.beginAttempt(virtualDeviceId)) {
            logger.d(
                TAG,
                "autoTimeSync.skip.inFlight device=$virtualDeviceId purpose=${context.purpose ?: "Connect"}",
            )
            return
        }
        try {
            val firmwareDecision = resolveFirmwareDecision(context, virtualDeviceId)
            // Legacy ends the call with no request sent, while Unknown only logs a warning and
            // still sends the time.
            when (firmwareDecision.eligibility) {
                PpcsFirmwareTimeSyncEligibility.Legacy -> {
                    logger.d(
                        TAG,
                        "autoTimeSync.skip.legacyFirmware device=$virtualDeviceId year=${firmwareDecision.firmwareYear} purpose=${context.purpose ?: "Connect"}",
                    )
                    return
                }
                PpcsFirmwareTimeSyncEligibility.Unknown -> {
                    logger.w(
                        TAG,
                        "autoTimeSync.firmwareUnknown.proceed device=$virtualDeviceId purpose=${context.purpose ?: "Connect"}",
                    )
                }
                PpcsFirmwareTimeSyncEligibility.Supported -> Unit
            }
            val request = buildSyncTimeRequest(context.password)
            // This hour offset is read separately from the request's own timezone field; it is
            // passed to appointDev and logged on success.
            val targetZone = TimeUtil.currentTimezoneOffsetHours()
            logger.i(
                TAG,
                "autoTimeSync.start device=$virtualDeviceId session=${context.sessionId} purpose=${context.purpose ?: "Connect"} openedNew=${context.openedNew}",
            )
            val result = context.appointDev(request, targetZone)
            if (result is PpcsCommandResult.Success) {
                // The settle pause runs inside the try, so finishAttempt waits until the pause
                // ends and the device's attempt stays open through it.
                if (context.purpose.shouldWaitForSettle()) {
                    delay(CONFIG_FIRE_AND_FORGET_SETTLE_MS)
                }
                logger.i(
                    TAG,
                    "autoTimeSync.success device=$virtualDeviceId session=${context.sessionId} purpose=${context.purpose ?: "Connect"} zone=$targetZone",
                )
            } else {
                // Any result other than Success and NotConnected is reported as timeout.
                val outcome = if (result == PpcsCommandResult.NotConnected) "notConnected" else "timeout"
                logger.w(
                    TAG,
                    "autoTimeSync.failed.$outcome device=$virtualDeviceId session=${context.sessionId} purpose=${context.purpose ?: "Connect"}",
                )
            }
        } finally {
            autoTimeSyncSession.finishAttempt(virtualDeviceId)
        }
    }

    private suspend fun resolveFirmwareDecision(
        context: PpcsSessionPostLoginContext,
        virtualDeviceId: String,
    ): PpcsFirmwareTimeSyncDecision {
        firmwareDecisionCache.get(virtualDeviceId)?.let { return it }
        // Only a successful query is cached. Timeout, lost connection and decode failure fall back
        // to Supported without caching, so the next login queries the device again.
        return when (val result = context.getDevInfo()) {
            is PpcsTypedCommandResult.Success -> {
                val decision = firmwareTimeSyncEligibilityPolicy.resolve(result.value.firmwareVersion)
                firmwareDecisionCache.put(virtualDeviceId, decision)
                decision
            }
            PpcsTypedCommandResult.Timeout -> {
                logger.w(TAG, "autoTimeSync.firmwareUnavailable.proceed device=$virtualDeviceId reason=timeout")
                PpcsFirmwareTimeSyncDecision(PpcsFirmwareTimeSyncEligibility.Supported)
            }
            PpcsTypedCommandResult.NotConnected -> {
                logger.w(TAG, "autoTimeSync.firmwareUnavailable.proceed device=$virtualDeviceId reason=notConnected")
                PpcsFirmwareTimeSyncDecision(PpcsFirmwareTimeSyncEligibility.Supported)
            }
            is PpcsTypedCommandResult.DecodeFailed -> {
                logger.w(TAG, "autoTimeSync.firmwareUnavailable.proceed device=$virtualDeviceId reason=decodeFailed")
                PpcsFirmwareTimeSyncDecision(PpcsFirmwareTimeSyncEligibility.Supported)
            }
        }
    }

    /**
     * deviceTime is local wall-clock seconds: for a phone time of 1,000,000 s and an offset of
     * 3,600 s, it is 1,003,600.
     */
    private fun buildSyncTimeRequest(password: String): PpcsAppointDevRequest {
        val offsetSeconds = TimeUtil.currentTimezoneOffsetSeconds()
        val timezone = TimeUtil.currentTimezoneOffsetHours()
        val phoneTime = System.currentTimeMillis() / 1000
        val deviceTime = phoneTime + offsetSeconds
        return PpcsAppointDevRequest(
            appType = 3,
            pwd = password,
            timezone = timezone,
            localTimezoneOffset = offsetSeconds,
            deviceTime = deviceTime,
        )
    }

    private companion object {
        private const val TAG = "PpcsAutoTimeSync"
        /**
         * Pause in milliseconds after a successful request, applied only when shouldWaitForSettle
         * returns true.
         */
        private const val CONFIG_FIRE_AND_FORGET_SETTLE_MS = 500L
    }
}
