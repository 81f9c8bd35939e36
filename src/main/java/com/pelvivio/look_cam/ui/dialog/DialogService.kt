/*
 * Dialogs are shown in two layers. DialogService launches each request in its own coroutine on a
 * main-thread supervisor scope and returns a handle that wraps that job.
 * LegacyDialogServiceAdapter does the suspending part: it builds an AlertSpec or ActionSheetSpec,
 * suspends in Dialogs until the dialog is answered, logs the result and runs the matching
 * callback. Cancelling the job cancels that suspended call, so no button callback runs afterwards.
 * Only custom-content onDismiss still runs, because it hangs on the job's completion.
 */
package com.pelvivio.look_cam.ui.dialog

import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.Dialogs
import com.pelvivio.dialog.api.UiText
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.CustomContentSpec
import com.pelvivio.look_cam.common.log.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A dialog shown by [DialogService]; dismissing it closes it without its button callbacks (a
 * custom-content request's onDismiss still runs).
 */
class AppDialogHandle internal constructor(private val job: Job) {
    /**
     * False once the dialog's coroutine has ended, whether by an answer, by dismiss or by a
     * callback that threw.
     */
    val isShowing: Boolean get() = job.isActive

    fun dismiss() {
        // Cancels the coroutine waiting for the answer, so the request's button callbacks never
        // run after this. Calling it again does nothing more.
        job.cancel()
    }
}

/**
 * Shows the screens' callback-style dialogs at once and hands back a handle; each request's
 * callbacks run when it is answered.
 */
class DialogService(
    private val dialogs: LegacyDialogServiceAdapter,
    private val logger: Logger,
) {
    /**
     * SupervisorJob keeps one failing dialog from cancelling the scope or the other dialogs.
     * Main.immediate starts the block at once when the caller is already on the main thread. The
     * handler logs a callback that throws instead of letting it crash the app.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate +
            CoroutineExceptionHandler { _, error -> logger.e(TAG, "dialog callback failed", error) },
    )

    fun showConfirm(request: ConfirmDialogRequest): AppDialogHandle = show { dialogs.confirm(request) }

    fun showMessage(request: MessageDialogRequest): AppDialogHandle = show { dialogs.message(request) }

    /**
     * Only custom content passes onClosed, so its onDismiss runs on every end of the job:
     * answered, dismissed through the handle, or failed.
     */
    fun showCustomContent(request: CustomContentDialogRequest): AppDialogHandle =
        show(onClosed = request.onDismiss) { dialogs.customContent(request) }

    fun showActionMenu(request: ActionMenuDialogRequest): AppDialogHandle = show { dialogs.actionMenu(request) }

    fun showSingleChoice(request: SingleChoiceDialogRequest): AppDialogHandle = show { dialogs.singleChoice(request) }

    private fun show(onClosed: () -> Unit = {}, block: suspend () -> Unit): AppDialogHandle {
        val job = scope.launch { block() }
        // invokeOnCompletion fires on normal completion, cancellation and failure alike, and fires
        // at once if the job has already finished.
        job.invokeOnCompletion { onClosed() }
        return AppDialogHandle(job)
    }

    private companion object {
        const val TAG = "DialogService"
    }
}

/**
 * Turns the screens' dialog requests into [Dialogs] specs, waits for the answer and runs the
 * request's callback for it.
 */
class LegacyDialogServiceAdapter(
    private val dialogs: Dialogs,
    private val logger: Logger,
) {
    suspend fun confirm(request: ConfirmDialogRequest) {
        val result = dialogs.alert(
            AlertSpec {
                title = request.title.asUiText()
                message = request.message.asUiText()
                confirm(CONFIRM_ID, request.confirmText)
                cancel(CANCEL_ID, request.cancelText)
                cancelPolicy = request.cancelable.toCancelPolicy()
            },
        )
        logger.d(TAG, "confirm.result title=${request.title} result=$result")
        // Dismissed runs neither callback; only the two buttons reach onConfirm or onCancel.
        when (result) {
            AlertResult.Confirmed -> request.onConfirm()
            AlertResult.Cancelled -> request.onCancel()
            AlertResult.Dismissed -> Unit
        }
    }

    suspend fun message(request: MessageDialogRequest) {
        val result = dialogs.alert(
            AlertSpec {
                title = request.title.asUiText()
                // An empty message is passed as null rather than as empty text.
                message = request.message.takeIf { it.isNotEmpty() }?.asUiText()
                confirm(CONFIRM_ID, request.confirmText)
                // The second button exists only when cancelText is set. onNegativeClick is handed
                // to that button itself, not run after the result comes back.
                request.cancelText?.let { cancel(CANCEL_ID, it, request.onNegativeClick) }
                // The factory runs inside the spec's lambda, so the view is built when Dialogs
                // builds the dialog, not here.
                request.contentFactory?.let { factory -> setCustomContent(CustomContentSpec.ViewContent { factory.create() }) }
                cancelPolicy = request.cancelable.toCancelPolicy()
            },
        )
        logger.d(TAG, "message.result title=${request.title} result=$result")
        // Closed any other way than by its confirm button, the dialog is answered by onDismiss.
        if (result == AlertResult.Confirmed) request.onConfirm() else request.onDismiss()
    }

    suspend fun customContent(request: CustomContentDialogRequest) {
        // The result is ignored: this content draws its own buttons, and DialogService runs
        // onDismiss when this call ends.
        dialogs.alert(
            AlertSpec {
                maskColor = request.maskColor
                cancelPolicy = request.cancelable.toCancelPolicy()
                // The only width policy there is maps to compactWidth = true.
                setCustomContent(
                    CustomContentSpec.ViewContent(
                        compactWidth = request.widthPolicy == CustomContentDialogWidthPolicy.WrapContentCompact,
                    ) { request.contentFactory.create() },
                )
            },
        )
    }

    suspend fun actionMenu(request: ActionMenuDialogRequest) {
        val result = dialogs.actionSheet(
            ActionSheetSpec {
                title = request.title.asUiText()
                cancelLabel = request.cancelLabel.asUiText()
                // The ids are "item_" plus the position, and the result's index is used directly
                // on items, so the spec keeps the list's order.
                request.items.forEachIndexed { index, item -> item("item_$index", item.label) }
            },
        )
        logger.d(TAG, "actionMenu.result title=${request.title} result=$result")
        if (result is ActionSheetResult.ItemSelected) request.items[result.index].onClick()
    }

    suspend fun singleChoice(request: SingleChoiceDialogRequest) {
        val result = dialogs.actionSheet(
            ActionSheetSpec {
                title = request.title.asUiText()
                selectedIndex = request.checkedIndex
                // The cancel label is the platform's own string here, unlike actionMenu, which
                // takes it from the request.
                cancelLabel = UiText.Res(android.R.string.cancel)
                // The ids are plain positions, so onConfirm receives the chosen option's index;
                // for example, 2 for the third option.
                request.options.forEachIndexed { index, option -> item(index.toString(), option) }
            },
        )
        logger.d(TAG, "singleChoice.result title=${request.title} result=$result")
        if (result is ActionSheetResult.ItemSelected) request.onConfirm(result.index)
    }

    /**
     * Used by confirm, message and custom content, so a request's cancelable flag means the same
     * in all three.
     */
    private fun Boolean.toCancelPolicy() = if (this) CancelPolicy.Default else CancelPolicy.BlockAll

    private companion object {
        /**
         * Same tag as DialogService, so both classes log together.
         */
        const val TAG = "DialogService"
        const val CONFIRM_ID = "confirm"
        const val CANCEL_ID = "cancel"
    }
}
