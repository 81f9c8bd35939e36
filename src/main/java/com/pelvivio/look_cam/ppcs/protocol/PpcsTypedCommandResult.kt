package com.pelvivio.look_cam.ppcs.protocol

/**
 * Outcome of a command whose reply is decoded into [T]: the decoded reply, no reply in time, no session, or a
 * reply that did not decode (with the command's name, the start of the raw reply and the cause, for the logs).
 */
sealed interface PpcsTypedCommandResult<out T> {
    data class Success<out T>(val value: T) : PpcsTypedCommandResult<T>

    data object Timeout : PpcsTypedCommandResult<Nothing>

    data object NotConnected : PpcsTypedCommandResult<Nothing>

    data class DecodeFailed(
        val commandName: String,
        val rawSummary: String,
        val cause: Throwable? = null,
    ) : PpcsTypedCommandResult<Nothing>
}
