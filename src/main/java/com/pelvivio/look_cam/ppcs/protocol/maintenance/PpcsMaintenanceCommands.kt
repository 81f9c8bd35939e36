package com.pelvivio.look_cam.ppcs.protocol.maintenance

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.loggedCommand
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.session.toStateResultResponse
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import org.json.JSONObject

/** Restarts the camera; it answers first, then drops its sessions while it starts again. */
class PpcsRebootDevRequest : PpcsJsonCommandRequest {
    override val cmd: String get() = "rebootDev"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd)
}

/** Puts every setting of the camera (its password too) back to the factory values, then restarts it. */
class PpcsResetDevRequest : PpcsJsonCommandRequest {
    override val cmd: String get() = "resetDev"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd)
}

/** Disables the camera for good; [pwd] is the device password the user typed, which the camera checks (-1 wrong). */
data class PpcsDestroyDevRequest(val pwd: String) : PpcsJsonCommandRequest {
    override val cmd: String get() = "destroyDev"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd).put("pwd", pwd)
}

/** Writes the IMEI the camera's mobile modem reports (4G cameras). */
data class PpcsSetDevImeiRequest(val imei: String) : PpcsJsonCommandRequest {
    override val cmd: String get() = "setDevImei"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd).put("imei", imei)
}

/** Sends one of the maintenance commands above; the reply's result is 0 when done. */
suspend fun PpcsSessionManager.sendMaintenanceCommandLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsJsonCommandRequest,
): PpcsTypedCommandResult<PpcsStateResultResponse> = loggedCommand(logger, tag, operation, deviceId) {
    sendTypedCommand(this::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) { it.toStateResultResponse() }
}
