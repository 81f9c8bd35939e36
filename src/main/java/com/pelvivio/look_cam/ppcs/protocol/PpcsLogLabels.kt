package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

/** The short names log lines use for session states and command outcomes. */
fun PpcsSessionState.toLogLabel(): String = name

fun PpcsTypedCommandResult<*>.toLogLabel(): String = when (this) {
    is PpcsTypedCommandResult.Success -> "success"
    PpcsTypedCommandResult.Timeout -> "timeout"
    PpcsTypedCommandResult.NotConnected -> "notConnected"
    is PpcsTypedCommandResult.DecodeFailed -> "decodeFailed"
}
