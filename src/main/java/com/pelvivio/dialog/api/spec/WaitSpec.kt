package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.DialogStyle
import com.pelvivio.dialog.api.DialogTheme
import com.pelvivio.dialog.api.UiText

/** A progress dialog with a message and an optional button below it. */
data class WaitSpec(
    val message: UiText,
    val presentation: Presentation = Presentation(),
    val cancelPolicy: CancelPolicy = CancelPolicy.BlockAll,
    val action: Action? = null,
) {
    /** Null keeps the app-wide style or theme. */
    data class Presentation(
        val style: DialogStyle? = null,
        val theme: DialogTheme? = null,
    )

    data class Action(
        val label: UiText,
        val onClick: () -> Unit,
    )
}
