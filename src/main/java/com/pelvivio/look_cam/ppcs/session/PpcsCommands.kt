package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.ppcs.protocol.DEFAULT_COMMAND_TIMEOUT_MS

/**
 * One JSON command for a device's session: its text, the "cmd" of the reply to wait for (null: send only), the
 * timezone (hours) stamped on the frame, and how long to wait.
 */
data class PpcsCommandRequest(
    val virtualDeviceId: String,
    val payload: String,
    val waitForCmd: String? = null,
    val timezoneHours: Int = 0,
    val timeoutMs: Long = DEFAULT_COMMAND_TIMEOUT_MS,
)

/** A reply's JSON text; empty for a command sent without waiting. */
data class PpcsCommandResponse(val json: String = "")

sealed interface PpcsCommandResult {
    data class Success(val response: PpcsCommandResponse) : PpcsCommandResult

    data object Timeout : PpcsCommandResult

    data object NotConnected : PpcsCommandResult
}
