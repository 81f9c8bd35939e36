/*
 * Stand-in for the AliPay SDK's PayTask (com.alipay.sdk.app), a billing service that cannot be had
 * here. Only the member the project calls. The buyer always cancels: payV2 answers resultStatus
 * 6001, so no order is ever paid through it.
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(@Suppress("unused") private val activity: Activity) {
    /** Blocks like the real call; the answer holds resultStatus, memo and result. */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> {
        return mapOf(
            "resultStatus" to RESULT_USER_CANCELLED,
            "memo" to "The buyer cancelled the payment",
            "result" to ""
        )
    }

    private companion object {
        const val RESULT_USER_CANCELLED = "6001"
    }
}
