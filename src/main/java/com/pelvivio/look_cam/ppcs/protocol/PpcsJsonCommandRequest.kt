package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.session.PpcsCommandRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import org.json.JSONObject

/**
 * A camera command sent as one JSON object. Its "cmd" field is [cmd]; the camera answers with an object carrying
 * the same "cmd" and a "result" code (0 = done), which is how a reply is matched to its request.
 */
interface PpcsJsonCommandRequest {
    val cmd: String

    /** The command with all its fields, "cmd" included. */
    fun toJsonObject(): JSONObject
}

/** How long a command waits for its reply unless the caller says otherwise. */
const val DEFAULT_COMMAND_TIMEOUT_MS: Long = 6_000L

/** Reply text kept in logs and decode failures: the first 200 characters. */
private const val RAW_SUMMARY_CHARS = 200

/**
 * The session-level request for this command. With [waitForReply] the command waits up to [timeoutMs] for the
 * reply named like it; without, it is sent and not answered for.
 */
fun PpcsJsonCommandRequest.toCommandRequest(
    virtualDeviceId: String,
    timezoneHours: Int,
    waitForReply: Boolean = true,
    timeoutMs: Long = DEFAULT_COMMAND_TIMEOUT_MS,
): PpcsCommandRequest = PpcsCommandRequest(
    virtualDeviceId = virtualDeviceId,
    payload = toJsonObject().toString(),
    waitForCmd = cmd.takeIf { waitForReply },
    timezoneHours = timezoneHours,
    timeoutMs = timeoutMs,
)

/**
 * Sends [request] through [send] (a session manager's, a lease's or a post-login context's sendCommand), waits for
 * its reply and decodes it with [decode]. A decoder that throws gives DecodeFailed.
 */
suspend fun <T> sendTypedCommand(
    send: suspend (PpcsCommandRequest) -> PpcsCommandResult,
    virtualDeviceId: String,
    request: PpcsJsonCommandRequest,
    timezoneHours: Int,
    timeoutMs: Long = DEFAULT_COMMAND_TIMEOUT_MS,
    decode: (JSONObject) -> T,
): PpcsTypedCommandResult<T> =
    when (val result = send(request.toCommandRequest(virtualDeviceId, timezoneHours, waitForReply = true, timeoutMs))) {
        is PpcsCommandResult.Success -> {
            val raw = result.response.json
            try {
                PpcsTypedCommandResult.Success(decode(JSONObject(raw)))
            } catch (error: Exception) {
                PpcsTypedCommandResult.DecodeFailed(request.cmd, raw.take(RAW_SUMMARY_CHARS), error)
            }
        }
        PpcsCommandResult.Timeout -> PpcsTypedCommandResult.Timeout
        PpcsCommandResult.NotConnected -> PpcsTypedCommandResult.NotConnected
    }

/**
 * Runs [block] between a start line and an outcome line in [logger]: debug on success, warning otherwise, with
 * [detail] appended to the start line.
 */
internal suspend fun <T> loggedCommand(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    detail: String? = null,
    block: suspend () -> PpcsTypedCommandResult<T>,
): PpcsTypedCommandResult<T> {
    logger.d(tag, "cmd.start op=$operation device=$deviceId${detail?.let { " $it" }.orEmpty()}")
    val result = block()
    when (result) {
        is PpcsTypedCommandResult.Success -> logger.d(tag, "cmd.complete op=$operation device=$deviceId")
        is PpcsTypedCommandResult.DecodeFailed -> logger.w(
            tag,
            "cmd.failed op=$operation device=$deviceId reason=decodeFailed raw=${result.rawSummary}",
            result.cause,
        )
        else -> logger.w(tag, "cmd.failed op=$operation device=$deviceId reason=${result.toLogLabel()}")
    }
    return result
}

/** Optional Int field: null when the key is absent. */
internal fun JSONObject.optIntOrNull(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

/** A 0/1 switch field as a Boolean. */
internal fun JSONObject.optSwitch(key: String): Boolean = optInt(key) == 1

internal fun Boolean.toSwitch(): Int = if (this) 1 else 0
