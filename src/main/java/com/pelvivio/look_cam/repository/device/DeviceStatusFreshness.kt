package com.pelvivio.look_cam.repository.device

/**
 * How long a checked status stays usable. Within [FRESH_WINDOW_MS] a status needs no new check;
 * within the longer [PREVIEW_FRESH_WINDOW_MS] it may still be shown while a new check runs.
 */
object DeviceStatusFreshness {
    const val FRESH_WINDOW_MS: Long = 60_000L
    const val PREVIEW_FRESH_WINDOW_MS: Long = 5 * 60_000L

    /** A status never stamped (0) or stamped in the future is not fresh. */
    fun isFresh(statusUpdatedAtMs: Long, nowMs: Long): Boolean =
        isWithin(statusUpdatedAtMs, nowMs, FRESH_WINDOW_MS)

    fun isPreviewFresh(statusUpdatedAtMs: Long, nowMs: Long): Boolean =
        isWithin(statusUpdatedAtMs, nowMs, PREVIEW_FRESH_WINDOW_MS)

    private fun isWithin(statusUpdatedAtMs: Long, nowMs: Long, windowMs: Long): Boolean =
        statusUpdatedAtMs > 0L && nowMs >= statusUpdatedAtMs && nowMs - statusUpdatedAtMs < windowMs
}
