package com.pelvivio.look_cam.ppcs.protocol.session

import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsAppointDevRequest
import com.pelvivio.look_cam.ppcs.protocol.optIntOrNull
import com.pelvivio.look_cam.ppcs.protocol.optSwitch
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.toCommandRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPostLoginContext
import org.json.JSONObject

/** Logs the session in; every other command needs a logged-in session. */
data class PpcsLoginDevRequest(val password: String) : PpcsJsonCommandRequest {
    override val cmd: String get() = "loginDev"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd).put("pwd", password)
}

/**
 * [result]: 0 logged in, -1 wrong password, 2 denied, -2 too many users. The rest describes the camera: its type
 * (e.g. "ipc", "ipcaudio"), its time-flag status and whether it supports the flag, and the audio it streams (a PpcsAudioType and a rate).
 */
data class PpcsLoginDevResponse(
    val result: Int,
    val deviceType: String = "",
    val timeStatus: Int = 0,
    val supportsTimeFlag: Boolean = false,
    val audioType: Int = 0,
    val sampleRate: Int = 0,
)

/**
 * The common reply of commands that only report an outcome: a "state", a "value" and/or a "result" code, each
 * null when the camera left it out.
 */
data class PpcsStateResultResponse(
    val result: Int? = null,
    val state: Int? = null,
    val value: Int? = null,
) {
    /** The most specific code present: state, then value, then result, else [default]. */
    fun preferredCode(default: Int): Int = state ?: value ?: result ?: default
}

/** Sets the camera's time flag (the time shown on its picture) to [timeStatus]. */
data class PpcsTimeFlagRequest(val timeStatus: Int) : PpcsJsonCommandRequest {
    override val cmd: String get() = "timeFlag"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd).put("timeStatus", timeStatus)
}

fun JSONObject.toStateResultResponse(): PpcsStateResultResponse = PpcsStateResultResponse(
    result = optIntOrNull("result"),
    state = optIntOrNull("state"),
    value = optIntOrNull("value"),
)

internal fun JSONObject.toLoginDevResponse(): PpcsLoginDevResponse = PpcsLoginDevResponse(
    result = getInt("result"),
    deviceType = optString("deviceType"),
    timeStatus = optInt("timeStatus"),
    supportsTimeFlag = optSwitch("timeFlag"),
    audioType = optInt("audioType"),
    sampleRate = optInt("sampleRate"),
)

/** Decodes a raw loginDev reply; throws when it is not one. */
fun PpcsCommandResponse.decodeLoginDev(): PpcsLoginDevResponse = JSONObject(json).toLoginDevResponse()

/** Logs in on the session [sessionManager] holds for [deviceId]. */
suspend fun loginDev(
    sessionManager: PpcsSessionManager,
    deviceId: String,
    request: PpcsLoginDevRequest,
    timezoneHours: Int,
): PpcsTypedCommandResult<PpcsLoginDevResponse> =
    sendTypedCommand(sessionManager::sendCommand, deviceId, request, timezoneHours) { it.toLoginDevResponse() }

/** Logs in again on an open session to check that it still works, waiting less long than a first login. */
suspend fun healthCheckLoginDev(
    sessionManager: PpcsSessionManager,
    deviceId: String,
    request: PpcsLoginDevRequest,
    timezoneHours: Int,
): PpcsTypedCommandResult<PpcsLoginDevResponse> =
    sendTypedCommand(sessionManager::sendCommand, deviceId, request, timezoneHours, HEALTH_CHECK_TIMEOUT_MS) {
        it.toLoginDevResponse()
    }

suspend fun PpcsSessionManager.timeFlag(
    deviceId: String,
    request: PpcsTimeFlagRequest,
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    sendTypedCommand(this::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) { it.toStateResultResponse() }

/**
 * Sets the camera's clock on the session that just logged in. Sent without waiting for a reply, so Success means
 * the camera took the command.
 */
suspend fun PpcsSessionPostLoginContext.appointDev(
    request: PpcsAppointDevRequest,
    timezoneHours: Int,
): PpcsCommandResult = sendCommand(request.toCommandRequest(virtualDeviceId, timezoneHours, waitForReply = false))

private const val HEALTH_CHECK_TIMEOUT_MS = 4_000L
