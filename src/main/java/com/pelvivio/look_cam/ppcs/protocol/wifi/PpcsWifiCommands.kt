/*
 * Wi-Fi scan and Wi-Fi change commands for a camera session. Each request turns itself into a JSON
 * object that carries its cmd, and toSearchWifiListResponse maps the scan reply into typed items.
 * Two PpcsSessionManager extensions send a request through sendTypedCommand, stamped with the
 * phone's current timezone offset and wrapped in loggedCommand. The scan reply is parsed by
 * toSearchWifiListResponse and the setWifi reply by toStateResultResponse.
 */
package com.pelvivio.look_cam.ppcs.protocol.wifi

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.loggedCommand
import com.pelvivio.look_cam.ppcs.protocol.optSwitch
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.session.toStateResultResponse
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import org.json.JSONArray
import org.json.JSONObject

/** Asks the camera for the Wi-Fi networks it sees. */
class PpcsSearchWifiListRequest : PpcsJsonCommandRequest {
    override val cmd: String get() = "searchWifiList"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd)
}

/** One network: its name, its signal (dBm) and whether it is the camera's "other network" entry. */
data class PpcsWifiListItemResponse(val ssid: String, val signal: Int, val isOther: Boolean)

data class PpcsSearchWifiListResponse(val result: Int, val items: List<PpcsWifiListItemResponse>)

/** Moves the camera to the network [ssid] with [password]. */
data class PpcsSetWifiRequest(val ssid: String, val password: String) : PpcsJsonCommandRequest {
    override val cmd: String get() = "setWifi"

    override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd).put("ssid", ssid).put("password", password)
}

fun JSONObject.toSearchWifiListResponse(): PpcsSearchWifiListResponse {
    // A reply without "list" gives an empty item list instead of failing, but a missing "result"
    // makes getInt throw.
    val list = optJSONArray("list") ?: JSONArray()
    return PpcsSearchWifiListResponse(
        result = getInt("result"),
        items = (0 until list.length()).map { i ->
            val item = list.getJSONObject(i)
            // Missing ssid or signal fields fall back to the optString and optInt defaults instead
            // of throwing, so one item is built for each array entry.
            PpcsWifiListItemResponse(item.optString("ssid"), item.optInt("signal"), item.optSwitch("other"))
        },
    )
}

suspend fun PpcsSessionManager.searchWifiListLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsSearchWifiListRequest,
): PpcsTypedCommandResult<PpcsSearchWifiListResponse> = loggedCommand(logger, tag, operation, deviceId) {
    // The timezone offset is read at send time, so it follows the phone's current zone, and the
    // reply JSON is mapped by toSearchWifiListResponse.
    sendTypedCommand(this::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) { it.toSearchWifiListResponse() }
}

/** The SSID's length, not the SSID or the password, reaches the log. */
suspend fun PpcsSessionManager.setWifiLogged(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    request: PpcsSetWifiRequest,
): PpcsTypedCommandResult<PpcsStateResultResponse> =
    loggedCommand(logger, tag, operation, deviceId, detail = "ssidLen=${request.ssid.length}") {
        // This takes the same send path as the scan, but the reply is read as a plain state
        // result.
        sendTypedCommand(this::sendCommand, deviceId, request, TimeUtil.currentTimezoneOffsetHours()) { it.toStateResultResponse() }
    }
