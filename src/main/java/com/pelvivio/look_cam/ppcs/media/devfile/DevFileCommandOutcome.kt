package com.pelvivio.look_cam.ppcs.media.devfile

/**
 * Outcome of one device-file command sent on an open session. A Failure may ask the caller to
 * retry once on a fresh session (only the list command sets it).
 */
sealed interface DevFileCommandOutcome<out T> {
    data class Success<out T>(val value: T) : DevFileCommandOutcome<T>

    data class Failure(
        val reason: DevFileCommandFailureReason,
        val shouldRetryFreshSession: Boolean = false,
    ) : DevFileCommandOutcome<Nothing>
}

enum class DevFileCommandFailureReason {
    NotConnected,
    Timeout,
    DecodeFailed,
}

/** " detail" for a non-blank detail, otherwise nothing, so log lines read the same either way. */
internal fun toLogSuffix(detail: String?): String = if (detail.isNullOrBlank()) "" else " $detail"
