/*
 * Builds one FeedAdSlotController for the Activity and hands it to both the device home binder and
 * the More screen binder. Both screens therefore share one ad slot, one load state and one retry
 * schedule. The controller is initialized on construction and released by onDestroy.
 */
package com.pelvivio.look_cam.ads

import android.app.Activity
import com.pelvivio.look_cam.common.log.Logger

/**
 * 共通フィード枠の controller を保持し、
 * デバイスホームとモアの binder で共有する。
 */
class ActivityFeedAdManager(
    activity: Activity,
    logger: Logger,
    consentManager: ConsentManager,
    oemId: Int,
) {
    private val sharedFeedAdController = FeedAdSlotController(
        activity = activity,
        logger = logger,
        consentManager = consentManager,
        oemId = oemId,
        config = FeedAdSlotConfig(
            tag = "SharedFeedAd",
            adUnitId = LOOKCAM_FEED_AD_UNIT_ID,
            logEnvironment = true,
            enableNoFillRetry = true,
        ),
    )

    private val deviceHomeFeedBinder = DeviceFeedAdBinder(sharedFeedAdController)
    private val morePromoFeedBinder = AboutPromoAdBinder(sharedFeedAdController)

    /**
     * Creates the feed ad object at once, so later init calls through the binders return early
     * because it already exists.
     */
    init {
        sharedFeedAdController.init()
    }

    fun deviceHomeFeedAdBinder(): DeviceFeedAdBinder = deviceHomeFeedBinder

    fun morePromoAdBinder(): AboutPromoAdBinder = morePromoFeedBinder

    fun onDestroy() {
        sharedFeedAdController.onDestroy()
    }

    companion object {
        private const val LOOKCAM_FEED_AD_UNIT_ID = "YOUR_FEED_AD_UNIT_ID"
    }
}
