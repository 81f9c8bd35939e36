package com.pelvivio.look_cam.ppcs.protocol.maintenance

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import org.json.JSONObject

/**
 * Sets the camera's clock: [deviceTime] is the local wall time in seconds, [timezone] the offset in hours and
 * [localTimezoneOffset] in seconds; [pwd] is the device password and [appType] names the sending app.
 */
data class PpcsAppointDevRequest(
    val appType: Int,
    val pwd: String,
    val timezone: Int,
    val localTimezoneOffset: Int,
    val deviceTime: Long,
) : PpcsJsonCommandRequest {
    override val cmd: String get() = "appointDev"

    override fun toJsonObject(): JSONObject = JSONObject()
        .put("cmd", cmd)
        .put("appType", appType)
        .put("pwd", pwd)
        .put("timezone", timezone)
        .put("localTimezoneOffset", localTimezoneOffset)
        .put("deviceTime", deviceTime)
}
