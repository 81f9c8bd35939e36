package com.pelvivio.look_cam.ui.dialog

import android.app.Activity
import com.pelvivio.look_cam.di.ServiceLocator

/** A wait dialog over the app's dialogs; nothing shows until [AppWaitDialogController.show]. */
fun createAppWaitDialog(message: String, action: WaitDialogAction? = null): AppWaitDialogController =
    AppWaitDialogController(ServiceLocator.dialogs, message, action)

/** Gives a back press to the dialog open over [activity]; true when one took it. */
fun consumeDialogBackIfNeeded(activity: Activity): Boolean =
    ServiceLocator.dialogBackDispatcher.dispatchBack(activity)

@JvmName("consumeDialogBackIfNeededOn")
fun Activity.consumeDialogBackIfNeeded(): Boolean = consumeDialogBackIfNeeded(this)
