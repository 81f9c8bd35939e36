// Stand-in for the ADP ads SDK's native feed ad (see ADP). With the SDK initialised a load
// delivers a plain placeholder view; without it the load fails as the SDK reports it.
package com.adp.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.adp.sdk.dto.AdError

class ADPFeedAd(
    private val activity: Activity,
    private val adUnitId: String,
    private val listener: AdViewListener,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var released = false

    interface AdViewListener {
        fun onAdLoaded(feedAdView: ADPFeedAdView)
        fun onAdFailed(error: AdError)
        fun onAdClicked(feedAdView: ADPFeedAdView)
        fun onAdClose(feedAdView: ADPFeedAdView)
        fun onAdOpen(feedAdView: ADPFeedAdView)
    }

    fun loadAd() {
        mainHandler.post {
            if (released) return@post
            if (!ADP.isInitSuccess()) {
                listener.onAdFailed(AdError(code = "1", message = "ADP is not initialised"))
                return@post
            }
            listener.onAdLoaded(ADPFeedAdView(activity, adUnitId, listener))
        }
    }

    fun onResume() = Unit

    fun onPause() = Unit

    fun release() {
        released = true
        mainHandler.removeCallbacksAndMessages(null)
    }
}
