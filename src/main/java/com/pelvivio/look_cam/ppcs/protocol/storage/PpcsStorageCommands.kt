package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.loggedCommand
import com.pelvivio.look_cam.ppcs.protocol.optSwitch
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.session.toStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.toSwitch
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** One page ([page] from 1) of the SD card's videos, newest first, [count] per page. */
data class PpcsGetTfVideoListRequest(val page: Int, val count: Int) : PpcsJsonCommandRequest {
    override val cmd: String get() = "getTfVideoList"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd).put("page", page).put("count", count)
}

/** One SD video: its name, its path on the card ([patch]), its size and its time (seconds). */
data class PpcsTfVideoFileResponse(val name: String, val patch: String, val sizeBytes: Long, val timeSeconds: Long)

/** [result]: 0 a page, -1 no file, -2 no card, -3 card error. [allCount] counts every file on the card. */
data class PpcsTfVideoListResponse(
    val page: Int,
    val count: Int,
    val allCount: Int,
    val result: Int,
    val items: List<PpcsTfVideoFileResponse>,
)

/** Deletes the SD files at [paths]; the reply's result is 0 when all were deleted. */
data class PpcsDeleteTfFileRequest(val paths: List<String>) : PpcsJsonCommandRequest {
    override val cmd: String get() = "deleteTfFile"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd).put("paths", JSONArray(paths))
}

/** Asks for [length] bytes of the SD file [path] from [offset]; the camera answers one chunk per request. */
data class PpcsDownloadFileRequest(val path: String, val offset: Long, val length: Int) : PpcsJsonCommandRequest {
    override val cmd: String get() = "downloadFile"

    override fun toJsonObject(): JSONObject =
        JSONObject().put("cmd", cmd).put("path", path).put("offset", offset).put("length", length)
}

/** A chunk of a file: [data] starts at [offset]; an empty chunk at [fileSize] marks the end. -1: no such file. */
class PpcsDownloadFileResponse(val result: Int, val offset: Long, val fileSize: Long, val data: ByteArray)

class PpcsGetDevTfParamRequest : PpcsJsonCommandRequest {
    override val cmd: String get() = "getDevTfParam"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd)
}

/**
 * The SD card: [state] 0 no card, 1 working, anything else faulty; sizes in MB; and the recording settings (record
 * on open, on alarm, in a loop, with sound; the resolution and the length of each file in seconds).
 */
data class PpcsDevTfParamResponse(
    val result: Int,
    val state: Int,
    val totalSpaceMb: Int,
    val freeSpaceMb: Int,
    val openResEnabled: Boolean,
    val alarmResEnabled: Boolean,
    val loopResEnabled: Boolean,
    val audioEnabled: Boolean,
    val videoRes: Int,
    val videoCycleSeconds: Int,
)

/** Writes every recording setting; the reply's value is 0 or 1 when saved, 2 when not permitted. */
data class PpcsSetDevTfParamRequest(
    val openResEnabled: Boolean,
    val alarmResEnabled: Boolean,
    val loopResEnabled: Boolean,
    val audioEnabled: Boolean,
    val videoRes: Int,
    val videoCycleSeconds: Int,
) : PpcsJsonCommandRequest {
    override val cmd: String get() = "setDevTfParam"

    override fun toJsonObject(): JSONObject = JSONObject()
        .put("cmd", cmd)
        .put("openResEnabled", openResEnabled.toSwitch())
        .put("alarmResEnabled", alarmResEnabled.toSwitch())
        .put("loopResEnabled", loopResEnabled.toSwitch())
        .put("audioEnabled", audioEnabled.toSwitch())
        .put("videoRes", videoRes)
        .put("videoCycleSeconds", videoCycleSeconds)
}

/** Formats the SD card; the reply's value is 0 done, 1 formatting, 2 not permitted, 3 failed. */
class PpcsSetDevTfFormatRequest : PpcsJsonCommandRequest {
    override val cmd: String get() = "setDevTfFormat"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd)
}

fun JSONObject.toTfVideoListResponse(): PpcsTfVideoListResponse {
    val list = optJSONArray("list") ?: JSONArray()
    return PpcsTfVideoListResponse(
        page = optInt("page"),
        count = optInt("count"),
        allCount = optInt("allCount"),
        result = getInt("result"),
        items = (0 until list.length()).map { i ->
            val item = list.getJSONObject(i)
            PpcsTfVideoFileResponse(
                name = item.getString("name"),
                patch = item.getString("path"),
                sizeBytes = item.optLong("sizeBytes"),
                timeSeconds = item.optLong("timeSeconds"),
            )
        },
    )
}

fun JSONObject.toDownloadFileResponse(): PpcsDownloadFileResponse = PpcsDownloadFileResponse(
    result = getInt("result"),
    offset = optLong("offset"),
    fileSize = optLong("fileSize"),
    data = Base64.getDecoder().decode(optString("data")),
)

fun JSONObject.toDevTfParamResponse(): PpcsDevTfParamResponse = PpcsDevTfParamResponse(
    result = getInt("result"),
    state = getInt("state"),
    totalSpaceMb = optInt("totalSpaceMb"),
    freeSpaceMb = optInt("freeSpaceMb"),
    openResEnabled = optSwitch("openResEnabled"),
    alarmResEnabled = optSwitch("alarmResEnabled"),
    loopResEnabled = optSwitch("loopResEnabled"),
    audioEnabled = optSwitch("audioEnabled"),
    videoRes = optInt("videoRes"),
    videoCycleSeconds = optInt("videoCycleSeconds"),
)

suspend fun PpcsSessionManager.getTfVideoList(
    deviceId: String,
    request: PpcsGetTfVideoListRequest,
): PpcsTypedCommandResult<PpcsTfVideoListResponse> =
    sendTypedCommand(this::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) { it.toTfVideoListResponse() }

suspend fun PpcsSessionManager.deleteTfFile(
    deviceId: String,
    request: PpcsDeleteTfFileRequest,
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    sendTypedCommand(this::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) { it.toStateResultResponse() }

suspend fun PpcsSessionManager.downloadFile(
    deviceId: String,
    request: PpcsDownloadFileRequest,
): PpcsTypedCommandResult<PpcsDownloadFileResponse> =
    sendTypedCommand(this::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) { it.toDownloadFileResponse() }

suspend fun PpcsSessionManager.getDevTfParamLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsGetDevTfParamRequest,
): PpcsTypedCommandResult<PpcsDevTfParamResponse> = loggedCommand(logger, tag, operation, deviceId) {
    sendTypedCommand(this::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) { it.toDevTfParamResponse() }
}

suspend fun PpcsSessionManager.setDevTfParam(
    deviceId: String,
    request: PpcsSetDevTfParamRequest,
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    sendTypedCommand(this::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) { it.toStateResultResponse() }

suspend fun PpcsSessionManager.setDevTfFormat(deviceId: String): PpcsTypedCommandResult<PpcsStateResultResponse> =
    sendTypedCommand(this::sendCommand, deviceId, PpcsSetDevTfFormatRequest(), TimeUtil.currentTimezoneOffsetHours()) {
        it.toStateResultResponse()
    }
