/*
 * Checks how each PPCS command family encodes its request JSON and decodes its reply, with no
 * device involved. A scripted session manager records every request it is given and answers with
 * whatever JSON the test's lambda returns. A null answer becomes a timeout. Each test calls the
 * typed command helpers, then checks both the recorded payload and the typed result. The logged
 * helpers also need a logger, a tag and an operation name, and setAlarmInfoLogged folds its
 * outcome into an AppResult. Tests share no state: each one builds its own manager.
 */
package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsGetLedInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsSetAlarmInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.config.getLedInfoLogged
import com.pelvivio.look_cam.ppcs.protocol.config.setAlarmInfoLogged
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevInfo
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsAudioType
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenVideoRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsPlaybackFileRequest
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevRequest
import com.pelvivio.look_cam.ppcs.protocol.session.loginDev
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDeleteTfFileRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDownloadFileRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsGetTfVideoListRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsSetDevTfParamRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.deleteTfFile
import com.pelvivio.look_cam.ppcs.protocol.storage.downloadFile
import com.pelvivio.look_cam.ppcs.protocol.storage.getTfVideoList
import com.pelvivio.look_cam.ppcs.protocol.storage.setDevTfParam
import com.pelvivio.look_cam.ppcs.protocol.wifi.PpcsSearchWifiListRequest
import com.pelvivio.look_cam.ppcs.protocol.wifi.searchWifiListLogged
import com.pelvivio.look_cam.ppcs.session.PpcsCommandRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.ppcs.session.PpcsWorkMode
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each command family: the JSON a request puts on the wire and what its reply decodes into. */
class PpcsProtocolCodecTest {
    /** Answers every command with [reply] (null: no reply in time) and keeps what was sent. */
    private class ScriptedManager(val reply: (JSONObject) -> JSONObject?) : PpcsSessionManager {
        /**
         * Requests are appended in call order, so sent.last() is always the request from the most
         * recent helper call, and tests reparse its payload to check the wire fields.
         */
        val sent = mutableListOf<PpcsCommandRequest>()

        override suspend fun sendCommand(request: PpcsCommandRequest): PpcsCommandResult {
            sent += request
            // The payload is parsed back into a JSONObject so the script can branch on "cmd". When
            // the lambda returns null, the result is Timeout and no response is built.
            val answer = reply(JSONObject(request.payload)) ?: return PpcsCommandResult.Timeout
            // The answer is turned back into text, so the helpers under test decode a string
            // rather than reusing the object built in the script.
            return PpcsCommandResult.Success(PpcsCommandResponse(answer.toString()))
        }

        /**
         * Every other member throws if reached, so a helper that touches state, work mode, events
         * or connection makes the test fail. Only disconnect returns quietly.
         */
        override fun state(virtualDeviceId: String): StateFlow<PpcsSessionState> = error("unused")
        override fun workMode(virtualDeviceId: String): StateFlow<PpcsWorkMode> = error("unused")
        override fun cmdEvents(virtualDeviceId: String): Flow<PpcsTypedCmdEvent> = error("unused")
        override suspend fun connect(request: PpcsSessionConnectRequest): PpcsSessionConnectResult = error("unused")
        override suspend fun reconnect(virtualDeviceId: String): PpcsSessionConnectResult = error("unused")
        override suspend fun disconnect(virtualDeviceId: String) = Unit
    }

    /**
     * Discards every message; only the *Logged helpers and setAlarmInfoLogged need a logger here.
     */
    private object QuietLogger : Logger {
        override fun d(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String, throwable: Throwable?) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
    }

    /**
     * Login and device info share one script: loginDev gets its own reply, and every other command
     * falls through to the getDevInfo reply.
     */
    @Test
    fun loginAndDeviceInfoRoundTrip() = runBlocking {
        val manager = ScriptedManager { request ->
            when (request.getString("cmd")) {
                "loginDev" -> JSONObject("""{"cmd":"loginDev","result":0,"deviceType":"ipcaudio","timeStatus":2,"timeFlag":1,"audioType":3,"sampleRate":16000}""")
                else -> JSONObject("""{"cmd":"getDevInfo","result":0,"firmwareVersion":"V3.2.20240315","wifiSsid":"Home","batteryLevel":80,"led":1,"lock":1}""")
            }
        }
        // loginDev is called as a top-level function with the device id and a timezone of 8 hours.
        // If the result is not Success, the cast fails the test.
        val login = loginDev(manager, "B123", PpcsLoginDevRequest("pw"), timezoneHours = 8) as PpcsTypedCommandResult.Success
        // The request records which command name it waits for, carries the timezone it was given,
        // and puts the password under "pwd".
        assertEquals("loginDev", manager.sent[0].waitForCmd)
        assertEquals(8, manager.sent[0].timezoneHours)
        assertEquals("pw", JSONObject(manager.sent[0].payload).getString("pwd"))
        assertEquals(0, login.value.result)
        assertEquals("ipcaudio", login.value.deviceType)
        // The reply's timeFlag of 1 decodes to supportsTimeFlag = true.
        assertTrue(login.value.supportsTimeFlag)
        assertEquals(2, login.value.timeStatus)
        assertEquals(16000, login.value.sampleRate)

        val info = manager.getDevInfo("B123") as PpcsTypedCommandResult.Success
        assertEquals("V3.2.20240315", info.value.firmwareVersion)
        assertEquals("Home", info.value.wifiSsid)
        assertEquals(80, info.value.batteryLevel)
        // The reply has led 1 and lock 1 but no light field, and the expected true, false, true
        // shows that an absent flag decodes as false.
        assertEquals(listOf(true, false, true), listOf(info.value.supportsLed, info.value.supportsLight, info.value.isLockDevice))
    }

    /**
     * A reply that names the command but lacks "result" fails decoding, while no reply at all is a
     * timeout; the two outcomes stay distinct.
     */
    @Test
    fun replyWithoutResultIsDecodeFailedAndNoReplyIsTimeout() = runBlocking {
        val noResult = ScriptedManager { JSONObject("""{"cmd":"getDevInfo"}""") }
        // DecodeFailed reports which command could not be decoded.
        val failed = noResult.getDevInfo("B123") as PpcsTypedCommandResult.DecodeFailed
        assertEquals("getDevInfo", failed.commandName)
        assertEquals(PpcsTypedCommandResult.Timeout, ScriptedManager { null }.getDevInfo("B123"))
    }

    @Test
    fun mediaRequestsAndPlaybackEvents() {
        // Positional arguments: 2 goes to "command", 1 to "videoChannel" and 42 to "sequence"; the
        // password is not checked here.
        val video = PpcsOpenVideoRequest(2, "pw", 1, 42).toJsonObject()
        assertEquals("openVideo", video.getString("cmd"))
        assertEquals(2, video.getInt("command"))
        assertEquals(1, video.getInt("videoChannel"))
        assertEquals(42, video.getInt("sequence"))
        // The 7 is not asserted. 4 goes out as "operate", 1500 as the long "seekTimePts", and the
        // path as "fileName".
        val playback = PpcsPlaybackFileRequest("pw", 7, 4, 1500L, "/sd/a.mp4").toJsonObject()
        assertEquals(4, playback.getInt("operate"))
        assertEquals(1500L, playback.getLong("seekTimePts"))
        assertEquals("/sd/a.mp4", playback.getString("fileName"))
        // A known audio code such as 1 maps to PCM, and an unknown one such as 9 falls back to
        // LEGACY_DEFAULT.
        assertEquals(PpcsAudioType.PCM, PpcsAudioType.normalizeOrLegacyDefault(1))
        assertEquals(PpcsAudioType.LEGACY_DEFAULT, PpcsAudioType.normalizeOrLegacyDefault(9))

        // decodeTypedCmdEvent picks the event type from "cmd". The cast to
        // PpcsPlaybackFileCmdEvent checks that "playbackFile" maps to that type, and the device id
        // is carried onto the event.
        val ended = decodeTypedCmdEvent("B123", """{"cmd":"playbackFile","result":0,"state":4}""", 5L)
            as PpcsPlaybackFileCmdEvent
        assertEquals(4, ended.response.state)
        assertEquals(0, ended.response.result)
        assertEquals("B123", ended.virtualDeviceId)
        // Text that is not JSON yields null instead of throwing.
        assertEquals(null, decodeTypedCmdEvent("B123", "not json", 5L))
    }

    @Test
    fun storageCommands() = runBlocking {
        // The -4 byte has its high bit set, so the Base64 round trip must keep signed bytes
        // intact.
        val chunk = byteArrayOf(1, 2, 3, -4)
        // The download reply is built with put calls so its "data" can be Base64 encoded at run
        // time. Commands without their own branch echo their cmd with result 0 and value 2.
        val manager = ScriptedManager { request ->
            when (request.getString("cmd")) {
                "getTfVideoList" -> JSONObject("""{"cmd":"getTfVideoList","result":0,"page":2,"count":1,"allCount":21,
                    "list":[{"name":"a.mp4","path":"/sd/a.mp4","sizeBytes":2048,"timeSeconds":1717243200}]}""")
                "downloadFile" -> JSONObject().put("cmd", "downloadFile").put("result", 0).put("offset", 4096)
                    .put("fileSize", 8192).put("data", Base64.getEncoder().encodeToString(chunk))
                else -> JSONObject().put("cmd", request.getString("cmd")).put("result", 0).put("value", 2)
            }
        }
        val list = manager.getTfVideoList("B1", PpcsGetTfVideoListRequest(page = 2, count = 1)) as PpcsTypedCommandResult.Success
        assertEquals(2, JSONObject(manager.sent.last().payload).getInt("page"))
        assertEquals(21, list.value.allCount)
        // The item's patch property carries the reply's "path" value, and exactly one item is
        // decoded.
        assertEquals("/sd/a.mp4", list.value.items.single().patch)
        assertEquals(2048L, list.value.items.single().sizeBytes)

        // The arguments are path, offset 4096 and 1024; only the offset is checked on the wire, as
        // a long.
        val download = manager.downloadFile("B1", PpcsDownloadFileRequest("/sd/a.mp4", 4096L, 1024)) as PpcsTypedCommandResult.Success
        assertEquals(4096L, JSONObject(manager.sent.last().payload).getLong("offset"))
        assertEquals(8192L, download.value.fileSize)
        assertArrayEquals(chunk, download.value.data)

        // The delete result is ignored; the check is only that both paths go out as the JSON array
        // "paths".
        manager.deleteTfFile("B1", PpcsDeleteTfFileRequest(listOf("/sd/a.mp4", "/sd/b.mp4")))
        assertEquals(2, JSONObject(manager.sent.last().payload).getJSONArray("paths").length())

        // The first two booleans, true and false, go out as openResEnabled 1 and alarmResEnabled
        // 0; the remaining arguments are not checked.
        val saved = manager.setDevTfParam("B1", PpcsSetDevTfParamRequest(true, false, true, false, 1, 60)) as PpcsTypedCommandResult.Success
        val sentParam = JSONObject(manager.sent.last().payload)
        assertEquals(1, sentParam.getInt("openResEnabled"))
        assertEquals(0, sentParam.getInt("alarmResEnabled"))
        // The reply's value of 2 wins over the default of 0 passed to preferredCode.
        assertEquals(2, saved.value.preferredCode(default = 0))
    }

    @Test
    fun wifiAndConfigCommands() = runBlocking {
        // setAlarmInfo falls into the last branch and gets result -1, which is a device refusal.
        val manager = ScriptedManager { request ->
            when (request.getString("cmd")) {
                "searchWifiList" -> JSONObject("""{"cmd":"searchWifiList","result":0,"list":[{"ssid":"Home","signal":-40,"other":0},{"ssid":"","signal":-1,"other":1}]}""")
                "getLedInfo" -> JSONObject("""{"cmd":"getLedInfo","result":0,"control":2,"startTime":1080,"endTime":360,"flag":1,"twoTime":0,"twoEnd":0}""")
                else -> JSONObject().put("cmd", request.getString("cmd")).put("result", -1)
            }
        }
        // The logged helpers take a logger, a tag, an operation name, the device id and the
        // request, in that order.
        val wifi = manager.searchWifiListLogged(QuietLogger, "T", "op", "B1", PpcsSearchWifiListRequest()) as PpcsTypedCommandResult.Success
        // "other" values of 0 and 1 decode to isOther false and true. The entry with an empty ssid
        // is kept, so both entries come back.
        assertEquals(listOf(false, true), wifi.value.items.map { it.isOther })
        val led = manager.getLedInfoLogged(QuietLogger, "T", "op", "B1", PpcsGetLedInfoRequest()) as PpcsTypedCommandResult.Success
        assertEquals(2, led.value.control)
        assertEquals(1080, led.value.startTime)

        val alarm = PpcsSetAlarmInfoRequest(
            mailEnabled = false, timeEnabled = true, startTime = 0, endTime = 1439, switchFlag = 1, twoEnabled = true,
            twoTime = 0, twoEnd = 0, audioEnabled = true, pushEnabled = false, osdEnabled = true, intervalSeconds = 60,
            recordSeconds = 60, sensitivity = 3,
        )
        // This message is handed in by the caller and returned unchanged when the device refuses.
        val failure = UiText.Dynamic("save failed")
        // The refusal with result -1 becomes AppResult.Error with no code and the caller's
        // message.
        val refused = setAlarmInfoLogged(manager, QuietLogger, "T", "op", "B1", alarm, failure) as AppResult.Error
        val sentAlarm = JSONObject(manager.sent.last().payload)
        // switchFlag goes out under the key "flag", and timeEnabled true is sent as 1.
        assertEquals(1, sentAlarm.getInt("flag"))
        assertEquals(1, sentAlarm.getInt("timeEnabled"))
        assertEquals(null, refused.code)
        assertEquals(failure, refused.message)
        // A fresh manager that never replies gives an error carrying the numeric code 48101
        // instead of null, which separates a lost reply from a refusal.
        val lost = setAlarmInfoLogged(ScriptedManager { null }, QuietLogger, "T", "op", "B1", alarm, failure) as AppResult.Error
        assertEquals(48101, lost.code)
    }
}
