package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.loggedCommand
import com.pelvivio.look_cam.ppcs.protocol.optSwitch
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.session.toStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.toSwitch
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import org.json.JSONObject

/** Reads the IR/LED settings. */
class PpcsGetLedInfoRequest : PpcsJsonCommandRequest {
    override val cmd: String get() = "getLedInfo"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd)
}

/**
 * The IR/LED settings: [control] 0 automatic, 1 on, 2 off; a schedule from [startTime] to [endTime] and a second
 * one from [twoTime] to [twoEnd] (minutes of the day); [flag] switches the schedule on.
 */
data class PpcsLedInfoResponse(
    val result: Int,
    val control: Int,
    val startTime: Int,
    val endTime: Int,
    val flag: Int,
    val twoTime: Int,
    val twoEnd: Int,
)

data class PpcsSetLedInfoRequest(
    val control: Int,
    val startTime: Int,
    val endTime: Int,
    val flag: Int,
    val twoTime: Int,
    val twoEnd: Int,
) : PpcsJsonCommandRequest {
    override val cmd: String get() = "setLedInfo"

    override fun toJsonObject(): JSONObject = JSONObject()
        .put("cmd", cmd)
        .put("control", control)
        .put("startTime", startTime)
        .put("endTime", endTime)
        .put("flag", flag)
        .put("twoTime", twoTime)
        .put("twoEnd", twoEnd)
}

/** Reads the alarm (motion detection) settings. */
class PpcsGetAlarmInfoRequest : PpcsJsonCommandRequest {
    override val cmd: String get() = "getAlarmInfo"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd)
}

/**
 * The alarm settings: mail, the armed periods ([timeEnabled] from [startTime] to [endTime], [twoEnabled] from
 * [twoTime] to [twoEnd], minutes of the day), [flag] arming detection, sound, push and picture-overlay switches,
 * the seconds between alarms and recorded per alarm, and the [sensitivity] (1 low .. 3 high).
 */
data class PpcsAlarmInfoResponse(
    val result: Int,
    val mailEnabled: Boolean,
    val timeEnabled: Boolean,
    val startTime: Int,
    val endTime: Int,
    val flag: Int,
    val twoEnabled: Boolean,
    val twoTime: Int,
    val twoEnd: Int,
    val audioEnabled: Boolean,
    val pushEnabled: Boolean,
    val osdEnabled: Boolean,
    val intervalSeconds: Int,
    val recordSeconds: Int,
    val sensitivity: Int,
)

/** Writes every alarm setting; [switchFlag] is the reply's flag. */
data class PpcsSetAlarmInfoRequest(
    val mailEnabled: Boolean,
    val timeEnabled: Boolean,
    val startTime: Int,
    val endTime: Int,
    val switchFlag: Int,
    val twoEnabled: Boolean,
    val twoTime: Int,
    val twoEnd: Int,
    val audioEnabled: Boolean,
    val pushEnabled: Boolean,
    val osdEnabled: Boolean,
    val intervalSeconds: Int,
    val recordSeconds: Int,
    val sensitivity: Int,
) : PpcsJsonCommandRequest {
    override val cmd: String get() = "setAlarmInfo"

    override fun toJsonObject(): JSONObject = JSONObject()
        .put("cmd", cmd)
        .put("mailEnabled", mailEnabled.toSwitch())
        .put("timeEnabled", timeEnabled.toSwitch())
        .put("startTime", startTime)
        .put("endTime", endTime)
        .put("flag", switchFlag)
        .put("twoEnabled", twoEnabled.toSwitch())
        .put("twoTime", twoTime)
        .put("twoEnd", twoEnd)
        .put("audioEnabled", audioEnabled.toSwitch())
        .put("pushEnabled", pushEnabled.toSwitch())
        .put("osdEnabled", osdEnabled.toSwitch())
        .put("intervalSeconds", intervalSeconds)
        .put("recordSeconds", recordSeconds)
        .put("sensitivity", sensitivity)
}

/** Changes the device password; the reply's result is -1 when [oldPassword] is wrong. */
data class PpcsModifyPasswordRequest(val oldPassword: String, val newPassword: String) : PpcsJsonCommandRequest {
    override val cmd: String get() = "modifyPassword"

    override fun toJsonObject(): JSONObject =
        JSONObject().put("cmd", cmd).put("oldPassword", oldPassword).put("newPassword", newPassword)
}

fun JSONObject.toLedInfoResponse(): PpcsLedInfoResponse = PpcsLedInfoResponse(
    result = getInt("result"),
    control = optInt("control"),
    startTime = optInt("startTime"),
    endTime = optInt("endTime"),
    flag = optInt("flag"),
    twoTime = optInt("twoTime"),
    twoEnd = optInt("twoEnd"),
)

fun JSONObject.toAlarmInfoResponse(): PpcsAlarmInfoResponse = PpcsAlarmInfoResponse(
    result = getInt("result"),
    mailEnabled = optSwitch("mailEnabled"),
    timeEnabled = optSwitch("timeEnabled"),
    startTime = optInt("startTime"),
    endTime = optInt("endTime"),
    flag = optInt("flag"),
    twoEnabled = optSwitch("twoEnabled"),
    twoTime = optInt("twoTime"),
    twoEnd = optInt("twoEnd"),
    audioEnabled = optSwitch("audioEnabled"),
    pushEnabled = optSwitch("pushEnabled"),
    osdEnabled = optSwitch("osdEnabled"),
    intervalSeconds = optInt("intervalSeconds"),
    recordSeconds = optInt("recordSeconds"),
    sensitivity = optInt("sensitivity"),
)

suspend fun PpcsSessionManager.getLedInfoLogged(
    logger: Logger,
    tag: String,
    op: String,
    deviceId: String,
    request: PpcsGetLedInfoRequest,
): PpcsTypedCommandResult<PpcsLedInfoResponse> = loggedCommand(logger, tag, op, deviceId) {
    sendTypedCommand(this::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) { it.toLedInfoResponse() }
}

suspend fun PpcsSessionManager.setLedInfoLogged(
    logger: Logger,
    tag: String,
    op: String,
    deviceId: String,
    request: PpcsSetLedInfoRequest,
): PpcsTypedCommandResult<PpcsStateResultResponse> = loggedCommand(logger, tag, op, deviceId) {
    sendTypedCommand(this::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) { it.toStateResultResponse() }
}

suspend fun getAlarmInfoLogged(
    sessionManager: PpcsSessionManager,
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsGetAlarmInfoRequest,
): PpcsTypedCommandResult<PpcsAlarmInfoResponse> = loggedCommand(logger, tag, operation, deviceId) {
    sendTypedCommand(sessionManager::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) {
        it.toAlarmInfoResponse()
    }
}

/**
 * Writes the alarm settings and folds the outcome for a config write: Success only when the camera answered 0; no
 * session or no reply carries the config-write transport code (48101, CONFIG_WRITE_TRANSPORT_FAILURE_CODE in
 * repository.device), so the write-retry helper can retry; a refusal or a bad reply carries [failureMessage] only.
 */
suspend fun setAlarmInfoLogged(
    sessionManager: PpcsSessionManager,
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsSetAlarmInfoRequest,
    failureMessage: UiText,
): AppResult<PpcsStateResultResponse> {
    val result = loggedCommand(logger, tag, operation, deviceId) {
        sendTypedCommand(sessionManager::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) {
            it.toStateResultResponse()
        }
    }
    return when (result) {
        is PpcsTypedCommandResult.Success -> if (result.value.preferredCode(default = -1) == 0) {
            AppResult.Success(result.value)
        } else {
            AppResult.Error(message = failureMessage)
        }
        PpcsTypedCommandResult.NotConnected,
        PpcsTypedCommandResult.Timeout,
        -> AppResult.Error(code = CONFIG_WRITE_TRANSPORT_FAILURE_CODE, message = failureMessage)
        is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(message = failureMessage)
    }
}

/** The passwords themselves never reach the log; [logDetail] stands for them. */
suspend fun modifyPasswordLogged(
    sessionManager: PpcsSessionManager,
    logger: Logger,
    logTag: String,
    operation: String,
    targetDeviceId: String,
    request: PpcsModifyPasswordRequest,
    logDetail: String,
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    loggedCommand(logger, logTag, operation, targetDeviceId, detail = logDetail) {
        sendTypedCommand(sessionManager::sendCommand, targetDeviceId, request, TimeUtil.currentTimezoneOffsetHours()) {
            it.toStateResultResponse()
        }
    }

/** Same value as repository.device's CONFIG_WRITE_TRANSPORT_FAILURE_CODE, which its write-retry helper tests for. */
private const val CONFIG_WRITE_TRANSPORT_FAILURE_CODE = 48101
