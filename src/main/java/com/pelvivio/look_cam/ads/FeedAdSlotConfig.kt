package com.pelvivio.look_cam.ads

/** One feed ad slot: its log tag and ad unit, and how it behaves. */
data class FeedAdSlotConfig(
    val tag: String,
    val adUnitId: String,
    /** Log the ads environment once, on the first request. */
    val logEnvironment: Boolean = false,
    /** Retry with backoff when the network has no ad to fill the slot. */
    val enableNoFillRetry: Boolean = false,
)
