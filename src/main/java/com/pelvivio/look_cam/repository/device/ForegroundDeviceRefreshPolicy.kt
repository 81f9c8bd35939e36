/*
 * Maps a foreground return to a refresh scope. The device list is refreshed in full unless the app
 * was in the background only briefly, with nothing else calling for a refresh.
 */
package com.pelvivio.look_cam.repository.device

class ForegroundDeviceRefreshPolicy(
    private val shortBackgroundThresholdMs: Long = SHORT_BACKGROUND_THRESHOLD_MS
) {
    /**
     * Any one true condition gives All. With the default threshold, 9_999 ms in the background, no
     * network change, no pending compensation and home not visible gives None.
     */
    fun resolve(
        backgroundDurationMs: Long,
        networkChanged: Boolean,
        compensationPending: Boolean,
        homeVisible: Boolean
    ): ForegroundDeviceRefreshScope = when {
        networkChanged || compensationPending -> ForegroundDeviceRefreshScope.All
        // Uses >=, so exactly 10_000 ms already counts as a long absence.
        backgroundDurationMs >= shortBackgroundThresholdMs -> ForegroundDeviceRefreshScope.All
        homeVisible -> ForegroundDeviceRefreshScope.All
        else -> ForegroundDeviceRefreshScope.None
    }

    companion object {
        const val SHORT_BACKGROUND_THRESHOLD_MS: Long = 10_000L
    }
}
