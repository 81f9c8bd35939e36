package com.pelvivio.look_cam.review

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.pelvivio.look_cam.common.log.Logger

interface InAppReviewManager {
    /**
     * Shows Google Play's in-app review over the activity. When Play cannot show it (no Play
     * Store, quota used up), the store listing of packageName opens instead.
     */
    fun requestReview(activity: Activity, packageName: String)
}

class GooglePlayInAppReviewManager(
    context: Context,
    private val logger: Logger,
) : InAppReviewManager {
    private val appContext = context.applicationContext

    // Built on first use: binding to Play belongs to the moment a review is asked for.
    private val reviewManager: ReviewManager by lazy { ReviewManagerFactory.create(appContext) }

    override fun requestReview(activity: Activity, packageName: String) {
        reviewManager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                reviewManager.launchReviewFlow(activity, request.result).addOnCompleteListener {
                    logger.i(TAG, "review.flow.finished")
                }
            } else {
                logger.w(TAG, "review.request.failed, opening the store listing", request.exception)
                openStoreListing(activity, packageName)
            }
        }
    }

    private fun openStoreListing(activity: Activity, packageName: String) {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
        try {
            activity.startActivity(market)
        } catch (_: ActivityNotFoundException) {
            runCatching { activity.startActivity(web) }
                .onFailure { logger.w(TAG, "review.storeListing.unavailable", it) }
        }
    }

    private companion object {
        const val TAG = "InAppReview"
    }
}
