package com.pelvivio.dialog.api.result

sealed interface AlertResult {
    /** The confirm button was pressed. */
    data object Confirmed : AlertResult

    /** The cancel button was pressed. */
    data object Cancelled : AlertResult

    /** Closed without a button: back, a tap outside, or the caller's coroutine ended. */
    data object Dismissed : AlertResult
}
