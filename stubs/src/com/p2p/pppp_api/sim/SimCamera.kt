/*
 * Stand-in for an IP camera behind the PPCS SDK (part of the PPCS_APIs stand-in). It holds the state read from its
 * entry in the data file (SimCameraNetwork) and answers the app's JSON commands from that state. Each command is one
 * entry of [SimCamera.handlers]: a handler receives the camera, the session and the request and returns the reply
 * (the camera adds "cmd" and a default "result": 0), or null to send nothing. Add a command by adding a handler.
 */
package com.p2p.pppp_api.sim

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

typealias SimCommandHandler = (camera: SimCamera, session: SimSession, request: JSONObject) -> JSONObject?

class SimCamera(val state: JSONObject) {
    val did: String = state.getString("did")
    val online: Boolean get() = state.optBoolean("online", true)
    val lan: Boolean get() = state.optBoolean("lan", true)
    val relay: Boolean get() = state.optBoolean("relay", false)
    val ip: String get() = state.optString("ip", "192.168.1.10")
    val maxSessions: Int get() = state.optInt("maxSessions", 8)

    @Volatile
    var talkAudioBytes: Long = 0L
        private set

    /** A section of the state (e.g. "tf"), created empty when the data file has none. */
    fun section(name: String): JSONObject = synchronized(state) {
        state.optJSONObject(name) ?: JSONObject().also { state.put(name, it) }
    }

    fun files(): JSONArray = synchronized(state) {
        state.optJSONArray("files") ?: JSONArray().also { state.put("files", it) }
    }

    fun findFile(path: String): JSONObject? = files().let { files ->
        (0 until files.length()).map { files.getJSONObject(it) }.firstOrNull { it.optString("path") == path }
    }

    /** The camera's clock in seconds; appointDev sets it. */
    fun deviceTimeSeconds(): Long =
        (System.currentTimeMillis() + section("clock").optLong("offsetMs", 0L)) / 1000L

    /** The state as the data file gave it: what a factory reset goes back to. */
    private val factoryState = JSONObject(state.toString())

    /**
     * Restarts the camera after its reply went out: it leaves the network (its sessions end) and is back after
     * [offlineMs]; [comesBack] false leaves it off for good (a destroyed camera).
     */
    fun restart(offlineMs: Long = 1_000L, comesBack: Boolean = true) {
        Thread {
            Thread.sleep(200L)
            synchronized(state) { state.put("online", false) }
            SimCameraNetwork.dropSessions(this)
            if (comesBack) {
                Thread.sleep(offlineMs)
                synchronized(state) { state.put("online", true) }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Every setting, the password included, back to the data file's values. */
    fun resetToFactory() {
        state.keys().asSequence().toList().forEach { key -> if (!factoryState.has(key)) state.remove(key) }
        val factory = JSONObject(factoryState.toString())
        factory.keys().forEach { key -> state.put(key, factory.get(key)) }
    }

    fun handle(session: SimSession, request: JSONObject) {
        val cmd = request.optString("cmd")
        val ignored = state.optJSONArray("ignoredCommands")
        if (ignored != null && (0 until ignored.length()).any { ignored.optString(it) == cmd }) return
        val handler = handlers[cmd] ?: return
        val reply = when {
            cmd != "loginDev" && !session.loggedIn -> JSONObject().put("result", -1)
            request.has("pwd") && request.optString("pwd") != state.optString("password") -> JSONObject().put("result", -1)
            else -> synchronized(state) { handler(this, session, request) } ?: return
        }
        if (!reply.has("result")) reply.put("result", 0)
        session.sendJson(reply.put("cmd", cmd))
    }

    /**
     * After a setWifi reply the camera leaves its network (its sessions end, it goes offline) and
     * joins [ssid]: it is back online after [WIFI_JOIN_MS] when [password] is that network's
     * ("networks" entry of the "wifi" section), and stays offline when the password is wrong or
     * the network is unknown.
     */
    fun joinWifi(ssid: String, password: String) {
        val networks = section("wifi").optJSONArray("networks") ?: JSONArray()
        val network = (0 until networks.length()).map { networks.getJSONObject(it) }.firstOrNull { it.optString("ssid") == ssid }
        val joins = network != null && network.optString("password") == password
        state.put("online", false)
        Thread {
            // The sessions end once the setWifi reply is on its way.
            Thread.sleep(WIFI_LEAVE_MS)
            SimCameraNetwork.dropSessions(this)
            if (joins) {
                Thread.sleep(WIFI_JOIN_MS)
                synchronized(state) {
                    state.put("online", true)
                    section("wifi").put("signal", network!!.optInt("signal"))
                }
            }
        }.apply { isDaemon = true }.start()
    }

    fun receiveTalkAudio(bytes: Int) {
        talkAudioBytes += bytes
    }

    companion object {
        private const val DOWNLOAD_CHUNK_MAX = 64 * 1024
        private const val WIFI_LEAVE_MS = 100L
        private const val WIFI_JOIN_MS = 1500L

        /** Request fields that are not settings. */
        private val NON_SETTING_KEYS = setOf("cmd", "pwd")

        /** Replies with a copy of the named section. */
        fun getSection(name: String): SimCommandHandler = { camera, _, _ -> JSONObject(camera.section(name).toString()) }

        /** Merges the request's fields into the named section. */
        fun setSection(name: String): SimCommandHandler = { camera, _, request ->
            val section = camera.section(name)
            request.keys().forEach { key -> if (key !in NON_SETTING_KEYS) section.put(key, request.get(key)) }
            JSONObject().put("value", 0)
        }

        /** Flips a 0/1 field of the named section. */
        fun toggle(name: String, field: String): SimCommandHandler = { camera, _, _ ->
            val section = camera.section(name)
            section.put(field, if (section.optInt(field) == 1) 0 else 1)
            JSONObject().put("value", 0)
        }

        val handlers: MutableMap<String, SimCommandHandler> = mutableMapOf(
            "loginDev" to { camera, session, request ->
                when {
                    request.optString("pwd") != camera.state.optString("password") -> JSONObject().put("result", -1)
                    camera.state.optBoolean("denied", false) -> JSONObject().put("result", 2)
                    else -> {
                        session.loggedIn = true
                        JSONObject(camera.section("login").toString())
                    }
                }
            },
            "timeFlag" to { camera, _, request ->
                camera.section("login").put("timeStatus", request.optInt("timeStatus"))
                JSONObject()
            },
            "appointDev" to { camera, _, request ->
                val deviceTimeMs = request.optLong("deviceTime", System.currentTimeMillis() / 1000L) * 1000L
                camera.section("clock")
                    .put("offsetMs", deviceTimeMs - System.currentTimeMillis())
                    .put("timezone", request.optInt("timezone"))
                JSONObject()
            },
            "getDevInfo" to { camera, _, _ ->
                val wifi = camera.section("wifi")
                JSONObject(camera.section("info").toString())
                    .put("deviceId", camera.did)
                    .put("deviceType", camera.section("login").optString("deviceType"))
                    .put("wifiSsid", wifi.optString("ssid"))
                    .put("wifiSignal", wifi.optInt("signal"))
                    .put("deviceTime", camera.deviceTimeSeconds())
                    .put("timezone", camera.section("clock").optInt("timezone"))
            },
            "getDevStream" to { camera, _, _ -> JSONObject().put("streams", camera.state.optJSONArray("streams") ?: JSONArray()) },
            "getDevVideoInfo" to getSection("videoInfo"),
            "setDevVideoInfo" to setSection("videoInfo"),
            "levelFlip" to toggle("videoInfo", "levelFlip"),
            "verticalFlip" to toggle("videoInfo", "verticalFlip"),
            "openVideo" to { _, session, request ->
                if (request.optInt("command") == 0) {
                    session.streamer.stopLive()
                } else {
                    session.streamer.startLive(request.optInt("videoChannel"), request.optInt("sequence"))
                }
                JSONObject()
            },
            "openAudio" to { _, session, request ->
                session.streamer.audioEnabled = request.optInt("value") == 1
                JSONObject()
            },
            "openLock" to { camera, _, request ->
                val lockPassword = camera.state.optString("lockPassword", "")
                val state = when {
                    lockPassword.isEmpty() -> -1
                    request.optString("lockPassword") == lockPassword -> 0
                    else -> 1
                }
                JSONObject().put("state", state)
            },
            "playbackFile" to { camera, session, request ->
                val path = request.optString("fileName")
                when (request.optInt("operate")) {
                    1 -> camera.findFile(path)?.let { file ->
                        session.streamer.startPlayback(file, request.optInt("userId"), request.optLong("seekTimePts"))
                        JSONObject().put("state", 1)
                    } ?: JSONObject().put("result", -1).put("state", -1)
                    2 -> JSONObject().put("state", session.streamer.pausePlayback(true))
                    3 -> JSONObject().put("state", session.streamer.pausePlayback(false))
                    4 -> JSONObject().put("state", session.streamer.seekPlayback(request.optLong("seekTimePts")))
                    else -> {
                        session.streamer.stopPlayback()
                        JSONObject().put("state", 0)
                    }
                }
            },
            "searchWifiList" to { camera, _, _ ->
                // The networks' passwords (what the camera needs to join them) stay in the camera.
                val networks = camera.section("wifi").optJSONArray("networks") ?: JSONArray()
                JSONObject().put("list", JSONArray((0 until networks.length()).map { JSONObject(networks.getJSONObject(it).toString()).apply { remove("password") } }))
            },
            "setWifi" to { camera, _, request ->
                camera.section("wifi").put("ssid", request.optString("ssid")).put("password", request.optString("password"))
                camera.joinWifi(request.optString("ssid"), request.optString("password"))
                JSONObject()
            },
            "getDevTfParam" to getSection("tf"),
            "setDevTfParam" to setSection("tf"),
            "setDevTfFormat" to { camera, _, _ ->
                val tf = camera.section("tf")
                if (tf.optInt("state") != 1) {
                    JSONObject().put("value", 3)
                } else {
                    camera.state.put("files", JSONArray())
                    tf.put("freeSpaceMb", tf.optInt("totalSpaceMb"))
                    JSONObject().put("value", 0)
                }
            },
            "getTfVideoList" to { camera, _, request ->
                val tfState = camera.section("tf").optInt("state")
                val files = camera.files().let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                    .sortedByDescending { it.optLong("timeSeconds") }
                val page = request.optInt("page", 1).coerceAtLeast(1)
                val count = request.optInt("count", 20).coerceAtLeast(1)
                val slice = files.drop((page - 1) * count).take(count)
                JSONObject()
                    .put("result", if (tfState == 0) -2 else if (tfState != 1) -3 else if (files.isEmpty()) -1 else 0)
                    .put("page", page)
                    .put("count", slice.size)
                    .put("allCount", files.size)
                    .put("list", JSONArray(slice.map { JSONObject(it.toString()) }))
            },
            "downloadFile" to { camera, _, request ->
                val path = request.optString("path")
                val file = camera.findFile(path)
                if (file == null) {
                    JSONObject().put("result", -1)
                } else {
                    val size = file.optLong("sizeBytes")
                    val offset = request.optLong("offset").coerceIn(0L, size)
                    val length = request.optInt("length", DOWNLOAD_CHUNK_MAX).coerceIn(0, DOWNLOAD_CHUNK_MAX)
                    val end = minOf(size, offset + length)
                    val data = ByteArray((end - offset).toInt()) { i -> fileByte(path, offset + i) }
                    JSONObject()
                        .put("offset", offset)
                        .put("fileSize", size)
                        .put("data", Base64.getEncoder().encodeToString(data))
                }
            },
            "deleteTfFile" to { camera, _, request ->
                val paths = request.optJSONArray("paths") ?: JSONArray()
                val targets = (0 until paths.length()).map { paths.optString(it) }.toSet()
                val files = camera.files()
                val kept = (0 until files.length()).map { files.getJSONObject(it) }.filter { it.optString("path") !in targets }
                val removed = files.length() - kept.size
                camera.state.put("files", JSONArray(kept))
                JSONObject().put("result", if (removed == targets.size) 0 else -1)
            },
            "getLedInfo" to getSection("led"),
            "setLedInfo" to setSection("led"),
            "getAlarmInfo" to getSection("alarm"),
            "setAlarmInfo" to setSection("alarm"),
            "modifyPassword" to { camera, _, request ->
                if (request.optString("oldPassword") != camera.state.optString("password")) {
                    JSONObject().put("result", -1)
                } else {
                    camera.state.put("password", request.optString("newPassword"))
                    JSONObject()
                }
            },
            // The camera checks a request's "pwd" itself (handle), so a wrong destroy password never gets here.
            "rebootDev" to { camera, _, _ -> JSONObject().also { camera.restart() } },
            "resetDev" to { camera, _, _ -> JSONObject().also { camera.resetToFactory(); camera.restart() } },
            "destroyDev" to { camera, _, _ -> JSONObject().also { camera.restart(comesBack = false) } },
            "setDevImei" to { camera, _, request -> JSONObject().also { camera.section("info").put("imei", request.optString("imei")) } },
        )

        /** The content of an SD file: the same bytes for the same path and position on every read. */
        fun fileByte(path: String, position: Long): Byte {
            var x = position * 0x9E3779B97F4A7C15uL.toLong() + path.hashCode()
            x = (x xor (x ushr 29)) * 0xBF58476D1CE4E5B9uL.toLong()
            return (x xor (x ushr 32)).toByte()
        }
    }
}
