package com.pelvivio.dialog.api.result

sealed interface InputResult {
    /** [value] is the text as typed, after the field's validator accepted it. */
    data class Confirmed(val value: String) : InputResult

    data object Cancelled : InputResult

    data object Dismissed : InputResult
}
