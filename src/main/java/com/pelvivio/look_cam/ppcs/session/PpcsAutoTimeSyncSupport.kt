package com.pelvivio.look_cam.ppcs.session

import java.util.concurrent.ConcurrentHashMap

/** Devices with a clock sync in flight; a device gets one attempt at a time. */
class PpcsAutoTimeSyncSession {
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    /** False when an attempt for the device is already running. */
    fun beginAttempt(virtualDeviceId: String): Boolean = inFlight.add(virtualDeviceId)

    fun finishAttempt(virtualDeviceId: String) {
        inFlight.remove(virtualDeviceId)
    }
}

/** Whether a firmware takes the clock sync: legacy firmware does not, unknown firmware is tried anyway. */
enum class PpcsFirmwareTimeSyncEligibility {
    Supported,
    Legacy,
    Unknown,
}

/** [firmwareYear] is the build year read from the firmware version, when it has one. */
data class PpcsFirmwareTimeSyncDecision(
    val eligibility: PpcsFirmwareTimeSyncEligibility,
    val firmwareYear: Int? = null,
)

fun interface PpcsFirmwareTimeSyncEligibilityPolicy {
    fun resolve(firmwareVersion: String): PpcsFirmwareTimeSyncDecision
}

/**
 * Firmware versions end in their build date (e.g. "V3.2.20240315"); firmware built before [firstSupportedYear]
 * predates the clock-sync command. A version without a date is Unknown.
 */
class LegacyPpcsFirmwareTimeSyncEligibilityPolicy(
    private val firstSupportedYear: Int = 2020,
) : PpcsFirmwareTimeSyncEligibilityPolicy {
    override fun resolve(firmwareVersion: String): PpcsFirmwareTimeSyncDecision {
        val year = BUILD_DATE.find(firmwareVersion)?.groupValues?.get(1)?.toInt()
            ?: return PpcsFirmwareTimeSyncDecision(PpcsFirmwareTimeSyncEligibility.Unknown)
        val eligibility = if (year < firstSupportedYear) {
            PpcsFirmwareTimeSyncEligibility.Legacy
        } else {
            PpcsFirmwareTimeSyncEligibility.Supported
        }
        return PpcsFirmwareTimeSyncDecision(eligibility, year)
    }

    private companion object {
        val BUILD_DATE = Regex("""((?:19|20)\d{2})(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\d|3[01])(?!\d)""")
    }
}

/** Firmware decisions per device, kept for the app's lifetime (a device's firmware rarely changes). */
class PpcsAutoTimeSyncFirmwareDecisionCache {
    private val decisions = ConcurrentHashMap<String, PpcsFirmwareTimeSyncDecision>()

    fun get(virtualDeviceId: String): PpcsFirmwareTimeSyncDecision? = decisions[virtualDeviceId]

    fun put(virtualDeviceId: String, decision: PpcsFirmwareTimeSyncDecision) {
        decisions[virtualDeviceId] = decision
    }
}

/**
 * After a login on the connect path (null) or for a business purpose, commands follow at once, so the clock
 * command gets a moment to settle first; status and access checks close the session right after.
 */
internal fun PpcsSessionPurpose?.shouldWaitForSettle(): Boolean =
    this != PpcsSessionPurpose.StatusCheck && this != PpcsSessionPurpose.AccessCheck
