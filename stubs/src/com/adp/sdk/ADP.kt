// Stand-in for the ADP ads SDK (com.adp.sdk), which cannot be had. Initialising it always
// succeeds; there is no ad network behind it.
package com.adp.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

object ADP {
    @Volatile
    private var initSuccess = false

    fun interface InitListener {
        fun onInitFinished(success: Boolean)
    }

    /** Reports success on the main thread, as the SDK's callbacks arrive. */
    fun init(context: Context, appId: String, listener: InitListener) {
        initSuccess = true
        Handler(Looper.getMainLooper()).post { listener.onInitFinished(true) }
    }

    fun isInitSuccess(): Boolean = initSuccess
}
