package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.session.toStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.toCommandRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import org.json.JSONObject

/**
 * The audio codings a camera names in its login reply and audio frames: G.711 A-law, 16-bit PCM, G.711 mu-law
 * and AAC.
 */
object PpcsAudioType {
    const val G711A: Int = 0
    const val PCM: Int = 1
    const val G711U: Int = 2
    const val AAC: Int = 3

    /** Older cameras report no or unknown types and send G.711 A-law. */
    const val LEGACY_DEFAULT: Int = G711A

    fun normalizeOrLegacyDefault(type: Int): Int = if (type in G711A..AAC) type else LEGACY_DEFAULT
}

/**
 * Starts the stream [videoChannel] at quality [command] (0 stops the video); [sequence] is the user id the
 * camera stamps on the frames it sends for this request.
 */
data class PpcsOpenVideoRequest(
    val command: Int,
    val password: String,
    val videoChannel: Int,
    val sequence: Int,
) : PpcsJsonCommandRequest {
    override val cmd: String get() = "openVideo"

    override fun toJsonObject(): JSONObject = JSONObject()
        .put("cmd", cmd)
        .put("command", command)
        .put("pwd", password)
        .put("videoChannel", videoChannel)
        .put("sequence", sequence)
}

/** Turns the camera's sound on ([value] 1) or off (0). */
data class PpcsOpenAudioRequest(val password: String, val value: Int) : PpcsJsonCommandRequest {
    override val cmd: String get() = "openAudio"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd).put("pwd", password).put("value", value)
}

/** Opens a door lock wired to the camera; the reply's state is 0 when it opened. */
data class PpcsOpenLockRequest(val lockPassword: String, val value: Int) : PpcsJsonCommandRequest {
    override val cmd: String get() = "openLock"

    override fun toJsonObject(): JSONObject =
        JSONObject().put("cmd", cmd).put("lockPassword", lockPassword).put("value", value)
}

/**
 * Controls the playback of the SD file [fileName] (its path): [operate] 1 start at [seekTimePts] ms, 2 pause,
 * 3 resume, 4 seek to [seekTimePts], 5 stop. [userId] marks the frames of this playback.
 */
data class PpcsPlaybackFileRequest(
    val password: String,
    val userId: Int,
    val operate: Int,
    val seekTimePts: Long,
    val fileName: String,
) : PpcsJsonCommandRequest {
    override val cmd: String get() = "playbackFile"

    override fun toJsonObject(): JSONObject = JSONObject()
        .put("cmd", cmd)
        .put("pwd", password)
        .put("userId", userId)
        .put("operate", operate)
        .put("seekTimePts", seekTimePts)
        .put("fileName", fileName)
}

suspend fun PpcsSessionManager.openVideo(
    deviceId: String,
    request: PpcsOpenVideoRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendCommand(request.toCommandRequest(deviceId, timezoneHours))

suspend fun PpcsSessionManager.openAudio(
    deviceId: String,
    request: PpcsOpenAudioRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendCommand(request.toCommandRequest(deviceId, timezoneHours))

suspend fun PpcsSessionManager.playbackFile(
    deviceId: String,
    request: PpcsPlaybackFileRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendCommand(request.toCommandRequest(deviceId, timezoneHours))

suspend fun PpcsSessionManager.openLock(
    deviceId: String,
    request: PpcsOpenLockRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    sendTypedCommand(this::sendCommand, deviceId, request, timezoneHours) { it.toStateResultResponse() }
