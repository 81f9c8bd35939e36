package com.pelvivio.dialog.api

import android.app.Activity

/**
 * Gives a back press to the dialog open on top of [Activity], if there is one. Returns true when a
 * dialog took it, so the screen underneath must not handle it too.
 */
fun interface DialogBackDispatcher {
    fun dispatchBack(activity: Activity): Boolean
}
