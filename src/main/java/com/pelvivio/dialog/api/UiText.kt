package com.pelvivio.dialog.api

import androidx.annotation.StringRes

/**
 * Text shown in a dialog: a plain string, or a string resource with its format arguments that the
 * renderer resolves when the dialog is built.
 */
sealed interface UiText {
    data class Raw(val value: String) : UiText

    data class Res(
        @StringRes val resId: Int,
        val args: List<Any> = emptyList(),
    ) : UiText
}

fun String.asUiText(): UiText = UiText.Raw(this)
