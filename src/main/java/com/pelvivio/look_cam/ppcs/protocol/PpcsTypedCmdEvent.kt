package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.session.toStateResultResponse
import org.json.JSONObject

/**
 * A message the camera sent on its own, or a reply no request was waiting for, decoded by its "cmd". Carries the
 * device it came from, when it arrived (elapsed realtime) and the start of its text for the logs.
 */
sealed interface PpcsTypedCmdEvent {
    val virtualDeviceId: String
    val cmd: String
    val receivedAtMs: Long
    val rawSummary: String
}

/** A playback notification: "state" 4 means the file has played to its end. */
data class PpcsPlaybackFileCmdEvent(
    override val virtualDeviceId: String,
    override val receivedAtMs: Long,
    override val rawSummary: String,
    val response: PpcsStateResultResponse,
) : PpcsTypedCmdEvent {
    override val cmd: String get() = CMD_PLAYBACK_FILE
}

/** Any other command message, kept as its JSON. */
data class PpcsOtherCmdEvent(
    override val virtualDeviceId: String,
    override val cmd: String,
    override val receivedAtMs: Long,
    override val rawSummary: String,
    val json: JSONObject,
) : PpcsTypedCmdEvent

internal const val CMD_PLAYBACK_FILE = "playbackFile"

/** Decodes one camera message; null when it is not a JSON object with a "cmd". */
fun decodeTypedCmdEvent(virtualDeviceId: String, json: String, receivedAtMs: Long): PpcsTypedCmdEvent? {
    val obj = runCatching { JSONObject(json) }.getOrNull() ?: return null
    val cmd = obj.optString("cmd").ifBlank { return null }
    val summary = json.take(200)
    return when (cmd) {
        CMD_PLAYBACK_FILE -> PpcsPlaybackFileCmdEvent(virtualDeviceId, receivedAtMs, summary, obj.toStateResultResponse())
        else -> PpcsOtherCmdEvent(virtualDeviceId, cmd, receivedAtMs, summary, obj)
    }
}
