package com.pelvivio.look_cam.ui.dialog

import android.view.View

/** Builds a dialog's own view when the dialog is shown. */
fun interface DialogViewFactory {
    fun create(): View
}

/**
 * A question with two buttons. [cancelable] lets back or a tap outside close it without either
 * callback.
 */
data class ConfirmDialogRequest(
    val title: String,
    val message: String,
    val confirmText: String,
    val cancelText: String,
    val onConfirm: () -> Unit = {},
    val onCancel: () -> Unit = {},
    val cancelable: Boolean = true,
)

/**
 * A message with a confirm button, an optional second button and optional content below the
 * message. [onNegativeClick] answers the second button; returning true keeps the dialog open.
 * [onDismiss] runs when it closes without its confirm button (the second button, back or a tap
 * outside).
 */
data class MessageDialogRequest(
    val title: String,
    val message: String,
    val confirmText: String,
    val cancelText: String? = null,
    val onConfirm: () -> Unit = {},
    val onNegativeClick: (() -> Boolean)? = null,
    val onDismiss: () -> Unit = {},
    val cancelable: Boolean = true,
    val contentFactory: DialogViewFactory? = null,
)

enum class CustomContentDialogWidthPolicy {
    /** As wide as the content, up to a compact width. */
    WrapContentCompact,
}

/** A dialog that is only [contentFactory]'s view, which draws its own frame and buttons. */
data class CustomContentDialogRequest(
    val contentFactory: DialogViewFactory,
    val widthPolicy: CustomContentDialogWidthPolicy,
    val maskColor: Int? = null,
    val cancelable: Boolean = true,
    val onDismiss: () -> Unit = {},
)

/** Pick one of [options]; [checkedIndex] is marked as the current one. */
data class SingleChoiceDialogRequest(
    val title: String,
    val options: List<String>,
    val checkedIndex: Int,
    val onConfirm: (Int) -> Unit,
)

data class DialogActionItem(
    val label: String,
    val onClick: () -> Unit,
)

data class ActionMenuDialogRequest(
    val title: String,
    val items: List<DialogActionItem>,
    val cancelLabel: String,
)
