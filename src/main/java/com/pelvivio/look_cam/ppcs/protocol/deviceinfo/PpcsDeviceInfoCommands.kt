/*
 * Reads what a camera reports about itself, its video streams and its picture settings. Each of
 * the three commands pairs a request that serializes to a JSON object holding only "cmd" with a
 * response class and a JSONObject parser. The PpcsSessionManager extensions hand the request, the
 * device id and a timezone in hours to sendTypedCommand together with this manager's sendCommand,
 * and that parser turns the reply object into the typed response. getDevInfo also has a variant
 * for the session that has just logged in and a variant that goes through loggedCommand.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.loggedCommand
import com.pelvivio.look_cam.ppcs.protocol.optSwitch
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPostLoginContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The request has no fields of its own, so every instance produces the same JSON,
 * {"cmd":"getDevInfo"}.
 */
class PpcsGetDevInfoRequest : PpcsJsonCommandRequest {
    override val cmd: String get() = "getDevInfo"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd)
}

/**
 * What the camera reports about itself: ids and versions, the Wi-Fi it is on, its battery (percent), its clock
 * ([deviceTime] in seconds, [timezone] in hours), and whether it has an LED, a light and a door lock.
 */
data class PpcsGetDevInfoResponse(
    val result: Int,
    val deviceId: String,
    val deviceType: String,
    val model: String,
    val firmwareVersion: String,
    val hardwareVersion: String,
    val wifiSsid: String,
    val wifiSignal: Int,
    val batteryLevel: Int,
    val deviceTime: Long,
    val timezone: Int,
    val supportsLed: Boolean = false,
    val supportsLight: Boolean = false,
    val isLockDevice: Boolean = false,
)

class PpcsGetDevStreamRequest : PpcsJsonCommandRequest {
    override val cmd: String get() = "getDevStream"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd)
}

/** One video stream of the camera; [stream] is the number openVideo's videoChannel selects. */
data class PpcsDevStreamItem(val stream: Int, val width: Int, val height: Int, val name: String)

data class PpcsDevStreamResponse(val result: Int, val streams: List<PpcsDevStreamItem>)

class PpcsGetDevVideoInfoRequest : PpcsJsonCommandRequest {
    override val cmd: String get() = "getDevVideoInfo"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd)
}

/** The picture settings: brightness and saturation (0..100), the two flips, and the LED and light switches. */
data class PpcsDevVideoInfoResponse(
    val result: Int,
    val brightness: Int,
    val saturation: Int,
    val levelFlip: Boolean,
    val verticalFlip: Boolean,
    val ledEnabled: Boolean,
    val lightEnabled: Boolean,
)

/**
 * Only "result" is read with getInt, so a reply without it throws JSONException. The other fields
 * are read with opt calls: a missing string becomes "" and a missing number 0. batteryLevel is the
 * exception and falls back to -1, so a camera that omits it is not read as an empty battery.
 */
fun JSONObject.toGetDevInfoResponse(): PpcsGetDevInfoResponse = PpcsGetDevInfoResponse(
    result = getInt("result"),
    deviceId = optString("deviceId"),
    deviceType = optString("deviceType"),
    model = optString("model"),
    firmwareVersion = optString("firmwareVersion"),
    hardwareVersion = optString("hardwareVersion"),
    wifiSsid = optString("wifiSsid"),
    wifiSignal = optInt("wifiSignal"),
    batteryLevel = optInt("batteryLevel", -1),
    deviceTime = optLong("deviceTime"),
    timezone = optInt("timezone"),
    supportsLed = optSwitch("led"),
    supportsLight = optSwitch("light"),
    isLockDevice = optSwitch("lock"),
)

/**
 * The stream list is rebuilt in the order the camera sent it; nothing is sorted or deduplicated.
 */
fun JSONObject.toDevStreamResponse(): PpcsDevStreamResponse {
    /**
     * A reply without a "streams" array yields an empty list instead of failing.
     */
    val list = optJSONArray("streams") ?: JSONArray()
    return PpcsDevStreamResponse(
        result = getInt("result"),
        streams = (0 until list.length()).map { i ->
            val item = list.getJSONObject(i)
            // Each entry must carry an integer "stream" or the whole parse throws; a missing width
            // or height becomes 0 and a missing name "".
            PpcsDevStreamItem(item.getInt("stream"), item.optInt("width"), item.optInt("height"), item.optString("name"))
        },
    )
}

/**
 * As with device info, only "result" is required and the other fields fall back to their opt
 * defaults.
 */
fun JSONObject.toDevVideoInfoResponse(): PpcsDevVideoInfoResponse = PpcsDevVideoInfoResponse(
    result = getInt("result"),
    brightness = optInt("brightness"),
    saturation = optInt("saturation"),
    levelFlip = optSwitch("levelFlip"),
    verticalFlip = optSwitch("verticalFlip"),
    ledEnabled = optSwitch("led"),
    lightEnabled = optSwitch("light"),
)

/**
 * The timezone default is computed at each call, so it follows the current offset rather than a
 * value fixed once.
 */
suspend fun PpcsSessionManager.getDevInfo(
    deviceId: String,
    request: PpcsGetDevInfoRequest = PpcsGetDevInfoRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsGetDevInfoResponse> =
    sendTypedCommand(this::sendCommand, deviceId, request, timezoneHours) { it.toGetDevInfoResponse() }

/** Device info over the session that just logged in. */
suspend fun PpcsSessionPostLoginContext.getDevInfo(
    request: PpcsGetDevInfoRequest = PpcsGetDevInfoRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsGetDevInfoResponse> =
    sendTypedCommand(sendCommand, virtualDeviceId, request, timezoneHours) { it.toGetDevInfoResponse() }

/**
 * No timezone is passed here, so getDevInfo's default, the current offset, is used; loggedCommand
 * receives the logger, tag, operation and device id along with the call.
 */
suspend fun PpcsSessionManager.getDevInfoLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsGetDevInfoRequest,
): PpcsTypedCommandResult<PpcsGetDevInfoResponse> =
    loggedCommand(logger, tag, operation, deviceId) { getDevInfo(deviceId, request) }

/**
 * Unlike getDevInfo, this takes no default request, so callers must build one, for example
 * PpcsGetDevStreamRequest().
 */
suspend fun PpcsSessionManager.getDevStream(
    deviceId: String,
    request: PpcsGetDevStreamRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsDevStreamResponse> =
    sendTypedCommand(this::sendCommand, deviceId, request, timezoneHours) { it.toDevStreamResponse() }

/**
 * Like getDevStream, this needs an explicit request and shares the same per-call timezone default.
 */
suspend fun PpcsSessionManager.getDevVideoInfo(
    deviceId: String,
    request: PpcsGetDevVideoInfoRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsDevVideoInfoResponse> =
    sendTypedCommand(this::sendCommand, deviceId, request, timezoneHours) { it.toDevVideoInfoResponse() }
