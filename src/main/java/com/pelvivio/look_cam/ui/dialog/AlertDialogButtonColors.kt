package com.pelvivio.look_cam.ui.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.TypedValue

/** Shows a platform dialog (e.g. a date picker) with its buttons in the app's accent colour. */
fun AlertDialog.showWithLookCamButtonColors() {
    show()
    val value = TypedValue()
    if (!context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) return
    listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
        .forEach { getButton(it)?.setTextColor(value.data) }
}
