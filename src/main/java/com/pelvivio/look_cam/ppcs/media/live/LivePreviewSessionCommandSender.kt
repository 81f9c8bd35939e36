/*
 * Fills in the device id and timezone for each live-view command before passing it to the session
 * manager. Queries for device info, picture settings, stream options and the lock return parsed
 * typed results. Opening video, audio or a playback file returns a plain PpcsCommandResult. The
 * picture, LED, light and flip setters build small JSON requests that all go through send.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevStreamResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevVideoInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevStreamRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevVideoInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevInfo
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevStream
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevVideoInfo
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenAudioRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenLockRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenVideoRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsPlaybackFileRequest
import com.pelvivio.look_cam.ppcs.protocol.media.openAudio
import com.pelvivio.look_cam.ppcs.protocol.media.openLock
import com.pelvivio.look_cam.ppcs.protocol.media.openVideo
import com.pelvivio.look_cam.ppcs.protocol.media.playbackFile
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.protocol.toCommandRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import org.json.JSONObject

/**
 * Sends the live view's commands to the current device's session through the session manager,
 * which matches each reply to its command.
 */
internal class LivePreviewSessionCommandSender(
    private val sessionManager: PpcsSessionManager,
    private val getVirtualDeviceId: () -> String,
    private val getTimezoneHours: () -> Int,
) {
    /**
     * The device id and timezone hours are read through the lambdas on every call, so each command
     * goes to the device and timezone that hold at that moment.
     */
    suspend fun getDevInfo(request: PpcsGetDevInfoRequest): PpcsTypedCommandResult<PpcsGetDevInfoResponse> =
        sessionManager.getDevInfo(getVirtualDeviceId(), request, getTimezoneHours())

    suspend fun getDevVideoInfo(request: PpcsGetDevVideoInfoRequest): PpcsTypedCommandResult<PpcsDevVideoInfoResponse> =
        sessionManager.getDevVideoInfo(getVirtualDeviceId(), request, getTimezoneHours())

    suspend fun getDevStream(request: PpcsGetDevStreamRequest): PpcsTypedCommandResult<PpcsDevStreamResponse> =
        sessionManager.getDevStream(getVirtualDeviceId(), request, getTimezoneHours())

    suspend fun openLock(request: PpcsOpenLockRequest): PpcsTypedCommandResult<PpcsStateResultResponse> =
        sessionManager.openLock(getVirtualDeviceId(), request, getTimezoneHours())

    /**
     * Unlike the queries above, the open and playback commands give back the untyped
     * PpcsCommandResult and leave it to the caller to read.
     */
    suspend fun openVideo(request: PpcsOpenVideoRequest): PpcsCommandResult =
        sessionManager.openVideo(getVirtualDeviceId(), request, getTimezoneHours())

    suspend fun openAudio(request: PpcsOpenAudioRequest): PpcsCommandResult =
        sessionManager.openAudio(getVirtualDeviceId(), request, getTimezoneHours())

    suspend fun playbackFile(request: PpcsPlaybackFileRequest): PpcsCommandResult =
        sessionManager.playbackFile(getVirtualDeviceId(), request, getTimezoneHours())

    /**
     * The value is passed on unchecked; for example, setBrightness(70) sends
     * {"cmd":"setDevVideoInfo","brightness":70}.
     */
    suspend fun setBrightness(value: Int): PpcsCommandResult = send(SetDevVideoInfoRequest(BRIGHTNESS, value))

    suspend fun setSaturation(value: Int): PpcsCommandResult = send(SetDevVideoInfoRequest(SATURATION, value))

    /**
     * The LED shares the setDevVideoInfo command with the picture settings, and the Boolean
     * becomes 1 or 0, so setLed(true) sends {"cmd":"setDevVideoInfo","led":1}.
     */
    suspend fun setLed(enabled: Boolean): PpcsCommandResult = send(SetDevVideoInfoRequest(LED, if (enabled) 1 else 0))

    suspend fun setLight(enabled: Boolean): PpcsCommandResult = send(SetDevVideoInfoRequest(LIGHT, if (enabled) 1 else 0))

    /**
     * The constant is the command name itself, so the request is just {"cmd":"levelFlip"} with no
     * other field.
     */
    suspend fun levelFlip(): PpcsCommandResult = send(FlipRequest(LEVEL_FLIP))

    suspend fun verticalFlip(): PpcsCommandResult = send(FlipRequest(VERTICAL_FLIP))

    /**
     * Every setter and flip goes through here. The JSON request becomes a command request for the
     * current device and timezone and is sent through the generic sendCommand rather than a typed
     * helper.
     */
    private suspend fun send(request: PpcsJsonCommandRequest): PpcsCommandResult =
        sessionManager.sendCommand(request.toCommandRequest(getVirtualDeviceId(), getTimezoneHours()))

    /** Sets one picture setting; the camera keeps the others. */
    private class SetDevVideoInfoRequest(private val field: String, private val value: Int) : PpcsJsonCommandRequest {
        // cmd is both the interface's command name and the first key written into the JSON.
        override val cmd: String get() = "setDevVideoInfo"

        // The key is whichever constant the setter passed, so one request class serves brightness,
        // saturation, LED and light alike.
        override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd).put(field, value)
    }

    /** Mirrors the picture (levelFlip) or turns it upside down (verticalFlip); each call toggles. */
    private class FlipRequest(override val cmd: String) : PpcsJsonCommandRequest {
        override fun toJsonObject(): JSONObject = JSONObject().put("cmd", cmd)
    }

    /**
     * These strings go onto the wire as they stand: the first four as JSON keys, the last two as
     * command names, so changing one changes what the camera receives.
     */
    private companion object {
        const val BRIGHTNESS = "brightness"
        const val SATURATION = "saturation"
        const val LED = "led"
        const val LIGHT = "light"
        const val LEVEL_FLIP = "levelFlip"
        const val VERTICAL_FLIP = "verticalFlip"
    }
}
