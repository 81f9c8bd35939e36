/*
 * Shows a DialogX WaitDialog built from a WaitSpec and returns a WaitHandle that can query,
 * re-show, dismiss or update it. show sets the message, the optional style and theme, and the
 * cancel behaviour. When the dialog appears, a restyle is posted onto its view, which reveals a
 * fallback progress view and the info text looked up by name, hides views implementing
 * ProgressViewInterface, tints progress bars and colours text. The handle's message update repeats
 * the same restyle. The optional action button is shown and wired, or hidden, from spec.action.
 */
package com.pelvivio.dialog.dialogx.presenter

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.kongzue.dialogx.dialogs.WaitDialog
import com.kongzue.dialogx.interfaces.ProgressViewInterface
import com.pelvivio.dialog.api.UiText
import com.pelvivio.dialog.api.WaitHandle
import com.pelvivio.dialog.api.spec.WaitSpec
import com.pelvivio.dialog.dialogx.R
import com.pelvivio.dialog.dialogx.resolve
import com.pelvivio.dialog.dialogx.toCancelability
import com.pelvivio.dialog.dialogx.toDialogXStyle
import com.pelvivio.dialog.dialogx.toDialogXTheme
import com.pelvivio.dialog.dialogx.waitHandle

internal class DialogXWaitPresenter {
    fun show(spec: WaitSpec): WaitHandle {
        val dialog = WaitDialog.build()
            .setMessageContent(spec.message.resolve() as CharSequence)
        spec.presentation.style?.let { dialog.setStyle(it.toDialogXStyle()) }
        spec.presentation.theme?.let { dialog.setTheme(it.toDialogXTheme()) }

        // The cancel policy maps to three flags: cancelable goes straight to DialogX, and the two
        // intercept flags only decide whether the back and mask listeners below are installed at
        // all.
        val cancelability = spec.cancelPolicy.toCancelability()
        dialog.setCancelable(cancelability.cancelable)
        if (cancelability.interceptBack) {
            dialog.setOnBackPressedListener { false }
        }
        if (cancelability.interceptMask) {
            dialog.setOnBackgroundMaskClickListener { _, _ -> true }
        }
        dialog.onShow { current ->
            val dialogView = current.dialogView ?: return@onShow
            // Both colours are resolved before posting, from the theme and configuration at show
            // time; the handle's update resolves them inside its post instead.
            val accentColor = dialogView.resolveAccentColor()
            val messageColor = dialogView.resolveMessageColor()
            // Posting defers the restyle until after this callback returns, so it runs on the
            // view's queue.
            dialogView.post {
                dialogView.findViewById<View>(dialogView.id("dialogx_wait_progress_fallback"))?.visibility = View.VISIBLE
                dialogView.styleWaitContent(accentColor, messageColor)
                // The info text is forced visible and refilled from the dialog's current
                // messageContent, so a message set before the view existed still appears.
                dialogView.findViewById<TextView>(dialogView.id("txt_info"))?.apply {
                    visibility = View.VISIBLE
                    text = current.messageContent
                }
            }
            // The action button uses this module's compiled R id, not a name lookup, and is wired
            // at once rather than in the post; without it the callback ends here.
            val actionButton = dialogView.findViewById<TextView>(R.id.dialogx_wait_action) ?: return@onShow
            val action = spec.action
            if (action == null) {
                actionButton.visibility = View.GONE
                // Clears any earlier listener so a null action leaves no click behaviour behind.
                actionButton.setOnClickListener(null)
            } else {
                actionButton.visibility = View.VISIBLE
                actionButton.text = action.label.resolve()
                actionButton.setOnClickListener { action.onClick() }
            }
        }
        dialog.show()
        // The lambdas map the handle onto the same dialog instance: isShow, show again, doDismiss,
        // and a message update.
        return waitHandle(
            { dialog.isShow },
            { dialog.show() },
            { dialog.doDismiss() },
            { message: UiText ->
                dialog.setMessageContent(message.resolve() as CharSequence)
                // With no view yet, only the message content is stored; the onShow callback later
                // shows it.
                val dialogView = dialog.dialogView
                if (dialogView != null) {
                    dialogView.post {
                        dialogView.findViewById<View>(dialogView.id("dialogx_wait_progress_fallback"))?.visibility = View.VISIBLE
                        dialogView.styleWaitContent(dialogView.resolveAccentColor(), dialogView.resolveMessageColor())
                        dialogView.findViewById<TextView>(dialogView.id("txt_info"))?.apply {
                            visibility = View.VISIBLE
                            text = dialog.messageContent
                        }
                    }
                }
            },
        )
    }

    /**
     * Falls back to a fixed RGB colour when the theme does not define colorAccent.
     */
    private fun View.resolveAccentColor(): Int {
        val typedValue = TypedValue()
        return if (context.theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true)) {
            typedValue.data
        } else {
            Color.rgb(48, 164, 253)
        }
    }

    /**
     * Walks the view tree depth-first, and the branch order matters. A ProgressViewInterface view
     * is hidden before any other test, so its children are never visited. A TextView is coloured
     * before the ViewGroup branch; the action button keeps its own colour. Views that match no
     * branch are left unchanged.
     */
    private fun View.styleWaitContent(accentColor: Int, messageColor: Int) {
        when (this) {
            is ProgressViewInterface -> visibility = View.GONE
            is ProgressBar -> indeterminateTintList = ColorStateList.valueOf(accentColor)
            is TextView -> if (id != R.id.dialogx_wait_action) setTextColor(messageColor)
            is ViewGroup -> for (index in 0 until childCount) {
                getChildAt(index).styleWaitContent(accentColor, messageColor)
            }
        }
    }

    /**
     * Kotlin's infix and binds tighter than ==, so uiMode is masked first; for example NIGHT_YES
     * plus TYPE_NORMAL masks to NIGHT_YES and gives white, any other night value gives the fixed
     * dark colour.
     */
    private fun View.resolveMessageColor(): Int {
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        return if (nightMode) Color.WHITE else Color.rgb(51, 51, 51)
    }

    /**
     * Resolves the id by name against context.packageName at run time; getIdentifier returns 0
     * when the name is unknown.
     */
    private fun View.id(name: String): Int =
        resources.getIdentifier(name, "id", context.packageName)
}
