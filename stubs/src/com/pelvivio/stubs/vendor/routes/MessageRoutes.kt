/*
 * Stand-in for the legacy push and message server (http://push.legacy.example:8765/4gcardv/):
 * - GET getmsg?deviceId=&page=&pageSize= pages (from 1) through a camera's alarm messages, newest
 *   first: {"code": 0, "total": n, "list": [{"id", "type", "time", "files": [{"id", "url"}]}]}. The
 *   messages come from each camera's entry in stubs/data/vendor/message/messages.json (or the data
 *   file named by the system property lookcam.vendor.messages, a name under stubs/data/vendor; a
 *   file that cannot be read makes the request fail with HTTP 500): "count" messages, the newest at
 *   "latest", one every "everyMinutes" before it, their type codes and picture sets taken in turn
 *   from "types" and "pictures". A camera without an entry has no messages.
 * - GET pic/<name> serves the picture stubs/data/vendor/message/<name>.
 * - POST register (form: token, platform, app, oemId, deviceIds comma-separated) records which
 *   cameras' alarms go to a push token, replacing what the token had; kept while the server runs
 *   (see registrations) and answered {"code": 0}, or {"code": 1, "msg"} without a token.
 */
package com.pelvivio.stubs.vendor.routes

import com.pelvivio.stubs.vendor.VendorResponse
import com.pelvivio.stubs.vendor.VendorRoutes
import com.pelvivio.stubs.vendor.VendorServer
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object MessageRoutes : VendorRoutes {
    const val HOST = "push.legacy.example"
    const val DATA_PROPERTY = "lookcam.vendor.messages"
    private const val DEFAULT_DATA = "message/messages.json"
    private const val BASE = "4gcardv/"

    /** One register request as the server took it. */
    data class Registration(val token: String, val platform: String, val app: String, val oemId: String, val deviceIds: List<String>)

    private val received = mutableListOf<Registration>()

    /** Every register request received since the last reset, oldest first. */
    @Synchronized
    fun registrations(): List<Registration> = received.toList()

    /** The cameras whose alarms go to token now (the token's last registration). */
    @Synchronized
    fun deviceIdsFor(token: String): List<String>? = received.lastOrNull { it.token == token }?.deviceIds

    @Synchronized
    override fun reset() {
        received.clear()
    }

    override fun register(server: VendorServer) {
        server.route(HOST, BASE + "getmsg", method = "GET") { request ->
            val deviceId = request.param("deviceId").orEmpty().trim()
            val page = request.param("page")?.toIntOrNull() ?: 1
            val pageSize = request.param("pageSize")?.toIntOrNull() ?: 20
            if (page < 1 || pageSize < 1) {
                return@route VendorResponse.json(JSONObject().put("code", 1).put("msg", "bad page"))
            }
            val all = messagesOf(deviceId)
            val list = all.drop((page - 1) * pageSize).take(pageSize)
            VendorResponse.json(JSONObject().put("code", 0).put("total", all.size).put("list", JSONArray(list)))
        }
        server.route(HOST, BASE + "pic/*", method = "GET") { request ->
            val name = request.path.removePrefix(BASE + "pic/")
            val bytes = if ('/' in name) null else MessageRoutes::class.java.getResourceAsStream("/vendor/message/$name")?.use { it.readBytes() }
            if (bytes == null) VendorResponse.error(404, "no picture $name") else VendorResponse.bytes(bytes, "image/png")
        }
        server.route(HOST, BASE + "register", method = "POST") { request ->
            val token = request.param("token").orEmpty().trim()
            if (token.isEmpty()) {
                return@route VendorResponse.json(JSONObject().put("code", 1).put("msg", "token required"))
            }
            val registration = Registration(
                token = token,
                platform = request.param("platform").orEmpty(),
                app = request.param("app").orEmpty(),
                oemId = request.param("oemId").orEmpty(),
                deviceIds = request.param("deviceIds").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty),
            )
            synchronized(this) { received += registration }
            VendorResponse.json(JSONObject().put("code", 0))
        }
    }

    // The camera's messages, newest first, from its entry in the data file.
    private fun messagesOf(deviceId: String): List<JSONObject> {
        val name = System.getProperty(DATA_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_DATA
        val devices = (VendorServer.readJsonObject(name) ?: error("message data $name missing")).getJSONArray("devices")
        val entry = (0 until devices.length()).map(devices::getJSONObject).firstOrNull { it.optString("deviceId") == deviceId }
            ?: return emptyList()
        val count = entry.optInt("count")
        if (count <= 0) return emptyList()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val latest = format.parse(entry.getString("latest"))!!.time
        val everyMs = entry.getLong("everyMinutes") * 60_000
        val types = entry.getJSONArray("types")
        val pictureSets = entry.getJSONArray("pictures")
        return (0 until count).map { age ->
            // Numbered from the oldest, so a message keeps its id and type as newer ones come.
            val number = count - age
            val pictures = pictureSets.getJSONArray(number % pictureSets.length())
            val files = (0 until pictures.length()).map { index ->
                JSONObject()
                    .put("id", "$deviceId-$number-${index + 1}")
                    .put("url", "http://$HOST:8765/${BASE}pic/${pictures.getString(index)}")
            }
            JSONObject()
                .put("id", "$deviceId-$number")
                .put("type", types.getInt(number % types.length()))
                .put("time", format.format(latest - age * everyMs))
                .put("files", JSONArray(files))
        }
    }
}
