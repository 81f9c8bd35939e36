package com.pelvivio.dialog.api

/** A wait dialog that is shown, updated and closed by whoever opened it. */
interface WaitHandle {
    val isShowing: Boolean

    fun show()

    fun dismiss()

    fun updateMessage(message: UiText)
}
