package com.pelvivio.dialog.api

import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.result.InputResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.dialog.api.spec.WaitSpec

/**
 * Shows dialogs described by specs. The suspend calls return once the dialog has been answered or
 * dismissed; cancelling the calling coroutine closes the dialog.
 */
interface Dialogs {
    suspend fun showAlert(spec: AlertSpec): AlertResult

    suspend fun showActionSheet(spec: ActionSheetSpec): ActionSheetResult

    /**
     * The dialog stays open while the field's validator rejects the text; each rejection goes to
     * [onValidationError].
     */
    suspend fun showInput(spec: InputSpec, onValidationError: (ValidationMessage) -> Unit): InputResult

    /** Shows a wait dialog at once; the handle updates or closes it. */
    fun showWait(spec: WaitSpec): WaitHandle
}

suspend fun Dialogs.alert(spec: AlertSpec): AlertResult = showAlert(spec)

suspend fun Dialogs.actionSheet(spec: ActionSheetSpec): ActionSheetResult = showActionSheet(spec)

suspend fun Dialogs.input(
    spec: InputSpec,
    onFieldValidationError: (ValidationMessage) -> Unit = {},
): InputResult = showInput(spec, onFieldValidationError)
