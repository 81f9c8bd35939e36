/*
 * Implements Dialogs on top of the DialogX library. Every suspending show call switches to the
 * main thread, configures a DialogX dialog, wires its button and dismissal callbacks to a channel
 * and waits for the first event. showInput keeps reading the channel so that each confirm is
 * checked by the field's validator before it becomes the answer. Wait dialogs are handed to
 * DialogXWaitPresenter, and app-wide choices such as button layout and auto-dismiss come from
 * DialogXSettings.uiConfig.
 */
package com.pelvivio.dialog.dialogx

import android.content.res.Resources
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.kongzue.dialogx.dialogs.BottomDialog
import com.kongzue.dialogx.dialogs.BottomMenu
import com.kongzue.dialogx.dialogs.CustomDialog
import com.kongzue.dialogx.dialogs.InputDialog
import com.kongzue.dialogx.dialogs.MessageDialog
import com.kongzue.dialogx.interfaces.BaseDialog
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback
import com.kongzue.dialogx.interfaces.OnBindView
import com.kongzue.dialogx.interfaces.OnBottomMenuButtonClickListener
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener
import com.kongzue.dialogx.interfaces.OnInputDialogButtonClickListener
import com.kongzue.dialogx.util.InputInfo
import com.kongzue.dialogx.util.views.MaxRelativeLayout
import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.Dialogs
import com.pelvivio.dialog.api.WaitHandle
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.result.InputResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.CustomContentSpec
import com.pelvivio.dialog.api.spec.DialogButton
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.dialog.api.spec.WaitSpec
import com.pelvivio.dialog.dialogx.presenter.DialogXWaitPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/**
 * Each dialog reports its clicks and its dismissal into a channel that the suspended caller reads.
 * A dialog still open when the caller stops waiting (an answer arrived or the coroutine was
 * cancelled) is closed in `finally`.
 */
internal class DialogXDialogs : Dialogs {
    /**
     * One presenter serves every showWait call on this instance.
     */
    private val waitPresenter = DialogXWaitPresenter()

    /**
     * Main.immediate runs at once when the caller is already on the main thread; all DialogX calls
     * and callbacks then happen there.
     */
    override suspend fun showAlert(spec: AlertSpec): AlertResult = withContext(Dispatchers.Main.immediate) {
        // Unlimited, so trySend from a callback never fails; only the first event is read, and a
        // later one such as the dismissal after a button is ignored.
        val events = Channel<AlertResult>(Channel.UNLIMITED)
        val content = spec.customContent as? CustomContentSpec.ViewContent
        // A compact ViewContent that comes with a title, message or any button goes to a
        // MessageDialog instead.
        val frameless = content != null && content.compactWidth && spec.title == null &&
            spec.message == null && spec.confirm == null && spec.cancel == null
        // checkNotNull narrows content's type; it cannot throw here because frameless is true only
        // when content is non-null.
        val dialog = if (frameless) customDialog(spec, checkNotNull(content), events) else messageDialog(spec, content, events)
        try {
            events.receive()
        } finally {
            close(dialog)
        }
    }

    override suspend fun showActionSheet(spec: ActionSheetSpec): ActionSheetResult =
        withContext(Dispatchers.Main.immediate) {
            val events = Channel<ActionSheetResult>(Channel.UNLIMITED)
            val menu = BottomMenu.build()
            spec.title?.let { menu.setTitle(it.resolve()) }
            menu.setMenuList(spec.items.map<ActionSheetSpec.Item, CharSequence> { it.label })
            // The default -1 leaves the menu without a marked item.
            if (spec.selectedIndex >= 0) menu.setSelection(spec.selectedIndex)
            menu.setOnMenuItemClickListener { _, _, index ->
                events.trySend(ActionSheetResult.ItemSelected(index, spec.items[index].id))
                false
            }
            spec.cancelLabel?.let { label ->
                menu.setCancelButton(
                    label.resolve(),
                    OnBottomMenuButtonClickListener<BottomMenu> { _, _ ->
                        events.trySend(ActionSheetResult.Cancelled)
                        false
                    },
                )
            }
            // Any closing, including one after a click, sends Dismissed; it is only read when no
            // click came first.
            menu.setDialogLifecycleCallback(onDismiss { events.trySend(ActionSheetResult.Dismissed) })
            menu.show()
            try {
                events.receive()
            } finally {
                close(menu)
            }
        }

    override suspend fun showInput(
        spec: InputSpec,
        onValidationError: (ValidationMessage) -> Unit,
    ): InputResult = withContext(Dispatchers.Main.immediate) {
        // A Confirmed event carries the text of a confirm click, before validation.
        val events = Channel<InputResult>(Channel.UNLIMITED)
        val dialog = InputDialog.build()
        spec.title?.let { dialog.setTitle(it.resolve()) }
        spec.message?.let { dialog.setMessage(it.resolve()) }
        spec.field.hint?.let { dialog.setInputHintText(it.resolve().toString()) }
        dialog.setInputText(spec.field.initialValue)
        dialog.setInputInfo(InputInfo().setInputType(spec.field.inputType))
        spec.maskColor?.let { dialog.setMaskColor(it) }
        // Two buttons share the row side by side when the app-wide setting asks for it.
        if (DialogXSettings.uiConfig.alignButtons) dialog.setButtonOrientation(LinearLayout.HORIZONTAL)
        spec.confirm?.let { button ->
            // The dialog stays open until the validator has accepted the text.
            dialog.setOkButton(
                button.label,
                OnInputDialogButtonClickListener<InputDialog> { _, _, text ->
                    events.trySend(InputResult.Confirmed(text.orEmpty()))
                    true
                },
            )
        }
        spec.cancel?.let { button ->
            dialog.setCancelButton(
                button.label,
                OnInputDialogButtonClickListener<InputDialog> { _, _, _ ->
                    events.trySend(InputResult.Cancelled)
                    // Cancelled is sent before DialogX closes the dialog, so it is received ahead
                    // of the Dismissed that follows.
                    false
                },
            )
        }
        // InputSpec has no cancel policy of its own, so input dialogs always follow the app-wide
        // defaults.
        applyCancelPolicy(dialog, CancelPolicy.Default)
        dialog.setDialogLifecycleCallback(onDismiss { events.trySend(InputResult.Dismissed) })
        dialog.show()
        try {
            var answer: InputResult? = null
            // Cancelled and Dismissed are answers at once; a Confirmed event is one only when the
            // validator returns null or there is none. Should the validator reject "",
            // onValidationError gets the message and the loop waits with the dialog still open.
            while (answer == null) {
                val event = events.receive()
                // The validator suspends on the main thread; clicks that arrive meanwhile wait in
                // the channel.
                val rejection = (event as? InputResult.Confirmed)?.let { spec.field.validator?.invoke(it.value) }
                if (rejection == null) answer = event else onValidationError(rejection)
            }
            answer
        } finally {
            close(dialog)
        }
    }

    /**
     * Not suspending: the handle is returned as soon as the presenter has shown the dialog.
     */
    override fun showWait(spec: WaitSpec): WaitHandle = waitPresenter.show(spec)

    private fun messageDialog(
        spec: AlertSpec,
        content: CustomContentSpec.ViewContent?,
        events: Channel<AlertResult>,
    ): BaseDialog {
        val dialog = MessageDialog.build()
        spec.title?.let { dialog.setTitle(it.resolve()) }
        spec.message?.let { dialog.setMessage(it.resolve()) }
        spec.maskColor?.let { dialog.setMaskColor(it) }
        // The custom view is created while the dialog is being built.
        content?.let { dialog.setCustomView(bindView(it.createView())) }
        if (DialogXSettings.uiConfig.alignButtons) dialog.setButtonOrientation(LinearLayout.HORIZONTAL)
        spec.confirm?.let { button ->
            dialog.setOkButton(button.label, buttonListener(button, events, AlertResult.Confirmed))
        }
        spec.cancel?.let { button ->
            dialog.setCancelButton(button.label, buttonListener(button, events, AlertResult.Cancelled))
        }
        applyCancelPolicy(dialog, spec.cancelPolicy)
        dialog.setDialogLifecycleCallback(onDismiss { events.trySend(AlertResult.Dismissed) })
        // The shown dialog is returned so the caller's finally can close it.
        return dialog.show()
    }

    private fun customDialog(
        spec: AlertSpec,
        content: CustomContentSpec.ViewContent,
        events: Channel<AlertResult>,
    ): BaseDialog {
        val view = content.createView()
        val metrics = Resources.getSystem().displayMetrics
        // Width and margin are converted from dp with the system density; at density 3 on a 1080
        // px screen the margin is 72 px and the box width min(1080 - 144, 1080) = 936 px.
        val margin = (COMPACT_MARGIN_DP * metrics.density).toInt()
        // CustomDialog only forces a width, so the content sits centred in a box that wraps it up to the
        // compact width.
        val box = MaxRelativeLayout(view.context).apply {
            setMaxWidth(minOf(metrics.widthPixels - 2 * margin, (COMPACT_WIDTH_DP * metrics.density).toInt()))
            val wrap = RelativeLayout.LayoutParams.WRAP_CONTENT
            addView(view, RelativeLayout.LayoutParams(wrap, wrap).apply { addRule(RelativeLayout.CENTER_HORIZONTAL) })
        }
        val dialog = CustomDialog.build(bindView(box))
        spec.maskColor?.let { dialog.setMaskColor(it) }
        // Applies the same three cancellability settings as applyCancelPolicy, which only accepts
        // a MessageDialog.
        val cancelability = spec.cancelPolicy.toCancelability()
        dialog.setCancelable(cancelability.cancelable)
        if (cancelability.interceptBack) dialog.setOnBackPressedListener { false }
        if (cancelability.interceptMask) dialog.setOnBackgroundMaskClickListener { _, _ -> true }
        dialog.setDialogLifecycleCallback(onDismiss { events.trySend(AlertResult.Dismissed) })
        return dialog.show()
    }

    private fun buttonListener(
        button: DialogButton,
        events: Channel<AlertResult>,
        result: AlertResult,
    ) = OnDialogButtonClickListener<MessageDialog> { _, _ ->
        if (button.onClick?.invoke() == true) return@OnDialogButtonClickListener true
        events.trySend(result)
        // Returning true keeps DialogX from closing the dialog; the waiting caller then closes it.
        result == AlertResult.Confirmed && !DialogXSettings.uiConfig.autoDismissOnPositiveDefault
    }

    /**
     * Shared by alerts and input dialogs.
     */
    private fun applyCancelPolicy(dialog: MessageDialog, policy: CancelPolicy) {
        val cancelability = policy.toCancelability()
        dialog.setCancelable(cancelability.cancelable)
        if (cancelability.interceptBack) dialog.setOnBackPressedListener { false }
        if (cancelability.interceptMask) dialog.setOnBackgroundMaskClickListener { _, _ -> true }
    }

    /**
     * Wraps a view that is already complete, so onBind has nothing to do.
     */
    private fun <D : BaseDialog> bindView(view: View) = object : OnBindView<D>(view) {
        override fun onBind(dialog: D, v: View) = Unit
    }

    private fun <D : BaseDialog> onDismiss(block: () -> Unit) = object : DialogLifecycleCallback<D>() {
        override fun onDismiss(dialog: D) = block()
    }

    /** DialogX ignores a dismiss while a dialog is already closing, so this may follow a button's. */
    private fun close(dialog: BaseDialog) {
        // Skips a dialog that back, a tap outside or a button has already closed.
        if (!dialog.isShow) return
        // dismiss is called on the concrete type; a dialog that is none of these three types is
        // left as it is.
        when (dialog) {
            is MessageDialog -> dialog.dismiss()
            is BottomDialog -> dialog.dismiss()
            is CustomDialog -> dialog.dismiss()
        }
    }

    private companion object {
        /**
         * Both values are in dp and are converted to pixels with the system density.
         */
        const val COMPACT_WIDTH_DP = 360
        const val COMPACT_MARGIN_DP = 24
    }
}
