// Stand-in for the ADP ads SDK's feed ad view (see ADP): rendering shows a plain placeholder
// labelled "Ad"; a tap reports a click.
package com.adp.sdk

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class ADPFeedAdView internal constructor(
    context: Context,
    val adUnitId: String,
    private val listener: ADPFeedAd.AdViewListener,
) : FrameLayout(context) {

    fun render() {
        removeAllViews()
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE))
        addView(
            TextView(context).apply {
                text = "Ad"
                gravity = Gravity.CENTER
                setTextColor(Color.DKGRAY)
                minHeight = (context.resources.displayMetrics.density * 60).toInt()
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        setOnClickListener { listener.onAdClicked(this) }
        listener.onAdOpen(this)
    }

    fun destroy() {
        setOnClickListener(null)
        removeAllViews()
    }
}
