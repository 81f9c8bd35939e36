package com.pelvivio.look_cam.ui.dialog

import com.pelvivio.dialog.api.Dialogs
import com.pelvivio.dialog.api.WaitHandle
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.spec.WaitSpec

/** The button under a wait dialog's message. */
data class WaitDialogAction(
    val label: String,
    val onClick: () -> Unit,
)

/**
 * One wait dialog a screen shows and hides as its work starts and ends. Showing it again while it
 * is open only changes its message.
 */
class AppWaitDialogController(
    private val dialogs: Dialogs,
    private val message: String,
    private val action: WaitDialogAction? = null,
) {
    private var handle: WaitHandle? = null

    fun show(message: String = this.message) {
        val open = handle?.takeIf { it.isShowing }
        if (open != null) {
            open.updateMessage(message.asUiText())
            return
        }
        handle = dialogs.showWait(
            WaitSpec(
                message = message.asUiText(),
                action = action?.let { WaitSpec.Action(it.label.asUiText(), it.onClick) },
            ),
        )
    }

    fun dismiss() {
        handle?.dismiss()
        handle = null
    }

    /** For a screen that is going away: closes the dialog. */
    fun dispose() = dismiss()
}
