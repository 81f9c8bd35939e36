/*
 * Stand-in for the vendor cloud (https://api.vendor.example/): the cloud operations the app's
 * NetworkCloudRepository calls, answered from the data files in stubs/data/vendor/cloud (devices,
 * plans, recording schedules, price lists) and from the state kept here while the server runs:
 * uploads switched, regions saved, recordings deleted (they stay deleted), orders created (unpaid,
 * and paid only once the PayPal stand-in reports an approved payment for them). Requests are JSON
 * posted to cloud/<operation>; answers are {"code": 0, "msg": "", "data": ...}, or a non-zero code
 * with a message when the request cannot be served. Signed file addresses are served by
 * GET cloud/media/<deviceId>/<fileId>?expires=...&sign=... (the file a download fetches) and, for playback,
 * GET cloud/stream/<deviceId>/<fileId>?expires=...&sign=...: the recording as the cameras' encrypted media stream,
 * the frame packets the vendor media library reads (LuPacketCodec video packets of LuFrameFormat pictures, ten a
 * second through the recording's length, each with its time and the recording's length).
 */
package com.pelvivio.stubs.vendor.routes

import com.paypal.checkout.PayPalCheckout
import com.pelvivio.stubs.vendor.VendorRequest
import com.pelvivio.stubs.vendor.VendorResponse
import com.pelvivio.stubs.vendor.VendorRoutes
import com.pelvivio.stubs.vendor.VendorServer
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import mykj.ppcstool.com.LuFrameFormat
import mykj.ppcstool.com.LuPacketCodec
import org.json.JSONArray
import org.json.JSONObject

object CloudRoutes : VendorRoutes {
    const val HOST = "api.vendor.example"

    @Volatile
    private var service = CloudStandInService()

    override fun register(server: VendorServer) {
        server.route(HOST, "cloud/*") { request -> service.handle(request) }
    }

    override fun reset() {
        service = CloudStandInService()
    }
}

/** The cloud's state while the server runs; a new instance starts again from the data files. */
internal class CloudStandInService(
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    private class Recording(
        val fileId: Int,
        val begin: Long,
        val durationMs: Long,
        val sizeBytes: Long,
        val media: String,
    )

    private class Device(
        val deviceId: String,
        var uploadEnabled: Boolean,
        var region: String,
        var timeZone: String,
        var serviceName: String,
        var recordType: Int,
        var saveDay: Int,
        var planEnd: Long?,
        var messageOpened: Boolean,
        val recordings: MutableList<Recording>,
    )

    private class Order(
        val orderId: String,
        val deviceId: String,
        val option: JSONObject,
        val payType: Int,
        val createdAt: Long,
        var paidAt: Long? = null,
        var planBegin: Long? = null,
        var planEnd: Long? = null,
    )

    private val lock = Any()
    private val devices = linkedMapOf<String, Device>()
    private val orders = linkedMapOf<String, Order>()
    private val prices: JSONObject = readJson("cloud/cloud-prices.json").getJSONObject("priceTypes")
    private var nextOrder = 1

    init {
        val list = readJson("cloud/cloud-devices.json").getJSONArray("devices")
        for (i in 0 until list.length()) {
            val d = list.getJSONObject(i)
            val plan = d.optJSONObject("plan")
            val device = Device(
                deviceId = d.getString("deviceId"),
                uploadEnabled = d.optBoolean("uploadEnabled"),
                region = d.optString("region"),
                timeZone = TimeZone.getDefault().id,
                serviceName = plan?.optString("serviceName").orEmpty(),
                recordType = plan?.optInt("recordType") ?: 0,
                saveDay = plan?.optInt("saveDay") ?: 0,
                planEnd = plan?.let { nowProvider() + it.getInt("daysLeft") * DAY_MS },
                messageOpened = d.optBoolean("messageOpened"),
                recordings = mutableListOf(),
            )
            d.optJSONObject("recordings")?.let { schedule(device, it) }
            devices[device.deviceId] = device
        }
    }

    fun handle(http: VendorRequest): VendorResponse {
        val op = http.path.trim('/').removePrefix("cloud/")
        if (http.method == "GET" && op.startsWith("media/")) return media(op.removePrefix("media/"), http.query)
        if (http.method == "GET" && op.startsWith("stream/")) return stream(op.removePrefix("stream/"), http.query)
        if (http.method != "POST") return VendorResponse.error(405, "method not allowed")
        val request = try {
            http.json()
        } catch (e: Exception) {
            return VendorResponse.error(400, "bad json")
        }
        synchronized(lock) {
            val deviceId = request.optString("deviceId").trim()
            if (deviceId.isBlank()) return fail(4001, "deviceId is required")
            val device = devices.getOrPut(deviceId) {
                Device(deviceId, false, "", TimeZone.getDefault().id, "", 0, 0, null, false, mutableListOf())
            }
            return when (op) {
                "device/info" -> ok(
                    JSONObject().put("deviceId", deviceId).put("uploadEnabled", device.uploadEnabled).put("region", device.region)
                )
                "service/index" -> ok(index(device))
                "device/upload" -> {
                    device.uploadEnabled = request.getBoolean("enabled")
                    ok(JSONObject())
                }
                "device/region" -> {
                    val region = request.optString("region")
                    if (region !in REGIONS) return fail(4003, "unknown region $region")
                    device.region = region
                    device.timeZone = request.optString("timeZone").ifBlank { device.timeZone }
                    ok(JSONObject())
                }
                "record/ruler" -> ok(JSONObject().put("segments", ruler(device, request.getString("day"))))
                "record/files" -> ok(files(device, request))
                "record/play" -> ok(JSONObject().put("items", playlist(device, request.getString("beginTime"))))
                "record/url" -> {
                    val recording = device.recordings.firstOrNull { it.fileId == request.getInt("fileId") }
                        ?: return fail(4004, "no such file")
                    ok(signedUrl(device, recording))
                }
                "record/delete" -> {
                    val begin = parseTime(request.getString("beginTime")) ?: return fail(4005, "bad beginTime")
                    val end = parseTime(request.getString("endTime")) ?: return fail(4005, "bad endTime")
                    if (end < begin) return fail(4005, "endTime before beginTime")
                    val before = device.recordings.size
                    device.recordings.removeAll { it.begin < end + 1000 && it.begin + it.durationMs > begin }
                    ok(JSONObject().put("deleted", before - device.recordings.size))
                }
                "record/delete_all" -> {
                    val count = device.recordings.size
                    device.recordings.clear()
                    ok(JSONObject().put("deleted", count))
                }
                "service/history" -> ok(JSONObject().put("orders", history(deviceId)))
                "service/prices" -> priceList(device, request.optInt("priceType"))
                "order/create" -> createOrder(device, request)
                "order/query" -> {
                    val order = orders[request.optString("orderId")]?.takeIf { it.deviceId == deviceId }
                        ?: return fail(4006, "no such order")
                    ok(JSONObject().put("orderId", order.orderId).put("paid", order.paidAt != null))
                }
                "order/paypal_confirm" -> confirmPayPal(device, request)
                else -> VendorResponse.error(404, "unknown operation $op")
            }
        }
    }

    private fun index(device: Device): JSONObject {
        val end = device.planEnd
        val state = when {
            end == null -> 0
            end <= nowProvider() -> 3
            end - nowProvider() <= ENDING_SOON_MS -> 2
            else -> 1
        }
        return JSONObject()
            .put("serviceIsTimeout", state)
            .put("endTime", end?.let(::formatTime).orEmpty())
            .put("serviceName", device.serviceName)
            .put("recordType", device.recordType)
            .put("saveDay", device.saveDay)
    }

    /** Recordings at firstAt and every everyMinutes after it, on today and the days before, up to now. */
    private fun schedule(device: Device, spec: JSONObject) {
        val now = nowProvider()
        val first = spec.getString("firstAt").split(':').map { it.toInt() }
        val step = spec.getInt("everyMinutes") * 60_000L
        val duration = spec.getInt("durationSeconds") * 1000L
        val media = spec.getString("media")
        val size = readBytes(media).size.toLong()
        for (daysAgo in spec.getInt("days") - 1 downTo 0) {
            val day = Calendar.getInstance().apply {
                timeInMillis = now
                add(Calendar.DAY_OF_MONTH, -daysAgo)
                set(Calendar.HOUR_OF_DAY, first[0])
                set(Calendar.MINUTE, first[1])
                set(Calendar.SECOND, first[2])
                set(Calendar.MILLISECOND, 0)
            }
            val dayStart = day.timeInMillis
            var begin = dayStart
            while (begin + duration <= now && sameDay(begin, dayStart)) {
                device.recordings += Recording(device.recordings.size + 1, begin, duration, size, media)
                begin += step
            }
        }
    }

    private fun ruler(device: Device, day: String): JSONArray {
        val segments = JSONArray()
        var current: Pair<Long, Long>? = null
        for (r in device.recordings.filter { formatDay(it.begin) == day }) {
            val open = current
            current = if (open != null && r.begin <= open.second + 1000) open.first to maxOf(open.second, r.begin + r.durationMs)
            else {
                open?.let { segments.put(segment(it)) }
                r.begin to r.begin + r.durationMs
            }
        }
        current?.let { segments.put(segment(it)) }
        return segments
    }

    private fun segment(span: Pair<Long, Long>) =
        JSONObject().put("beginTime", formatTime(span.first)).put("endTime", formatTime(span.second))

    private fun files(device: Device, request: JSONObject): JSONObject {
        val day = request.getString("day")
        val page = request.optInt("page", 1).coerceAtLeast(1)
        val limit = request.optInt("limit", 20).coerceIn(1, 100)
        val ofDay = device.recordings.filter { formatDay(it.begin) == day }.sortedByDescending { it.begin }
        val items = JSONArray()
        ofDay.drop((page - 1) * limit).take(limit).forEach { items.put(fileJson(it)) }
        return JSONObject().put("page", page).put("limit", limit).put("total", ofDay.size).put("items", items)
    }

    private fun fileJson(r: Recording) = JSONObject()
        .put("fileId", r.fileId)
        .put("name", "${FILE_NAME.get()!!.format(Date(r.begin))}.mp4")
        .put("beginTime", formatTime(r.begin))
        .put("endTime", formatTime(r.begin + r.durationMs))
        .put("sizeBytes", r.sizeBytes)
        .put("lastModifiedMs", r.begin + r.durationMs)

    /** The recording playing at beginTime (or the next one) and the rest of that day, in order. */
    private fun playlist(device: Device, beginTime: String): JSONArray {
        val begin = parseTime(beginTime) ?: return JSONArray()
        val items = JSONArray()
        device.recordings
            .filter { formatDay(it.begin) == formatDay(begin) && it.begin + it.durationMs > begin }
            .sortedBy { it.begin }
            .forEach { r ->
                items.put(
                    JSONObject().put("fileId", r.fileId).put("url", signedUrl(device, r, "stream").getString("url"))
                        .put("beginTime", formatTime(r.begin)).put("durationMs", r.durationMs)
                )
            }
        return items
    }

    private fun signedUrl(device: Device, r: Recording, kind: String = "media"): JSONObject {
        val expires = nowProvider() + URL_LIFETIME_MS
        val sign = sign("${device.deviceId}/${r.fileId}/$expires")
        return JSONObject()
            .put("url", "https://${CloudRoutes.HOST}/cloud/$kind/${device.deviceId}/${r.fileId}?expires=$expires&sign=$sign")
            .put("expireTime", formatTime(expires))
    }

    private fun media(path: String, params: Map<String, String>): VendorResponse =
        signedRecording(path, params) { recording -> VendorResponse.bytes(readBytes(recording.media), "video/mp4") }

    private fun stream(path: String, params: Map<String, String>): VendorResponse = signedRecording(path, params) { recording ->
        val out = ByteArrayOutputStream()
        // A colour of its own per recording, so recordings played one after another differ.
        val colour = intArrayOf(40 + recording.fileId * 37 % 160, 90 + recording.fileId * 53 % 80, 120 + recording.fileId * 29 % 90)
        var frame = 0
        var timestamp = 0L
        while (timestamp < recording.durationMs) {
            val picture = LuFrameFormat.encode(STREAM_WIDTH, STREAM_HEIGHT, frame, colour, STREAM_FRAME_BYTES)
            val frameType = if (frame % 10 == 0) 1 else 0
            out.write(
                LuPacketCodec.video(
                    picture, 0, STREAM_WIDTH, STREAM_HEIGHT, frame.toLong(), frameType, timestamp, recording.durationMs, IntArray(0),
                )
            )
            frame++
            timestamp += STREAM_FRAME_MS
        }
        VendorResponse.bytes(out.toByteArray(), "application/octet-stream")
    }

    /** Serves the recording a signed address names; refuses an unsigned or expired address and a file that is gone. */
    private fun signedRecording(path: String, params: Map<String, String>, serve: (Recording) -> VendorResponse): VendorResponse {
        val expires = params["expires"]?.toLongOrNull() ?: return VendorResponse.error(403, "unsigned")
        if (params["sign"] != sign("$path/$expires") || expires < nowProvider()) {
            return VendorResponse.error(403, "bad or expired signature")
        }
        val recording = synchronized(lock) {
            devices[path.substringBeforeLast('/')]?.recordings?.firstOrNull { it.fileId == path.substringAfterLast('/').toIntOrNull() }
        } ?: return VendorResponse.error(404, "deleted or unknown file")
        return serve(recording)
    }

    private fun history(deviceId: String): JSONArray {
        val list = JSONArray()
        orders.values.filter { it.deviceId == deviceId }.sortedByDescending { it.createdAt }.forEach { o ->
            list.put(
                JSONObject()
                    .put("orderId", o.orderId)
                    .put("serviceName", o.option.optString("serviceName"))
                    .put("price", o.option.getString("price"))
                    .put("payType", o.payType)
                    .put("paid", o.paidAt != null)
                    .put("createTime", formatTime(o.createdAt))
                    .put("beginTime", o.planBegin?.let(::formatTime).orEmpty())
                    .put("endTime", o.planEnd?.let(::formatTime).orEmpty())
            )
        }
        return list
    }

    private fun priceList(device: Device, priceType: Int): VendorResponse {
        val type = prices.optJSONObject(priceType.toString()) ?: return fail(4007, "unknown price type $priceType")
        val options = JSONArray()
        val source = type.getJSONArray("options")
        for (i in 0 until source.length()) {
            val o = source.getJSONObject(i)
            options.put(JSONObject(o.toString()).put("endTime", formatTime(planEndIfBought(device, o.getInt("monthCount")))))
        }
        val messages = JSONArray()
        val messageSource = type.getJSONArray("messageOptions")
        for (i in 0 until messageSource.length()) {
            messages.put(JSONObject(messageSource.getJSONObject(i).toString()).put("isOpenMessage", device.messageOpened))
        }
        return ok(JSONObject().put("options", options).put("messageOptions", messages))
    }

    /** A plan bought now starts when the running one ends. */
    private fun planEndIfBought(device: Device, months: Int): Long {
        val start = maxOf(nowProvider(), device.planEnd ?: 0L)
        return Calendar.getInstance().apply {
            timeInMillis = start
            add(Calendar.MONTH, months)
        }.timeInMillis
    }

    private fun findOption(serviceId: String): JSONObject? {
        for (type in prices.keys()) {
            val t = prices.getJSONObject(type)
            for (key in listOf("options", "messageOptions")) {
                val list = t.getJSONArray(key)
                for (i in 0 until list.length()) {
                    if (list.getJSONObject(i).getString("serviceId") == serviceId) return list.getJSONObject(i)
                }
            }
        }
        return null
    }

    private fun createOrder(device: Device, request: JSONObject): VendorResponse {
        val option = findOption(request.optString("serviceId")) ?: return fail(4008, "no such plan")
        val payType = request.optInt("payType")
        if (payType !in 1..3) return fail(4009, "pay type $payType is not accepted")
        if (!option.has("recordType") && device.messageOpened) return fail(4010, "picture push is already on")
        val orderId = "CO" + FILE_NAME.get()!!.format(Date(nowProvider())) + "%04d".format(nextOrder++)
        val order = Order(orderId, device.deviceId, option, payType, nowProvider())
        orders[orderId] = order
        val data = JSONObject().put("orderId", orderId)
        val price = option.getString("price")
        when (payType) {
            1 -> {
                // The order string carries only app_id and biz_content and is signed with a
                // truncated SHA-256 hex digest. An Alipay app-payment order string also carries
                // method, charset, sign_type, timestamp and version, and has an RSA signature in
                // Base64. So this string is not one Alipay would take as a real payment.
                val content = "app_id=standin&biz_content={\"out_trade_no\":\"$orderId\",\"total_amount\":\"$price\"}"
                data.put("aliPaySignPayStr", "$content&sign=${sign(content)}")
            }
            2 -> {
                val stamp = (nowProvider() / 1000).toString()
                val nonce = sign(orderId).take(16)
                data.put(
                    "weChatPayRequest",
                    JSONObject().put("appId", "standin").put("partnerId", "standin").put("prepayId", "wx$orderId")
                        .put("packageValue", "Sign=WXPay").put("nonceStr", nonce).put("timeStamp", stamp)
                        .put("sign", sign("wx$orderId$nonce$stamp"))
                )
            }
        }
        return ok(data)
    }

    /** Paid only when PayPal reports an approved payment for this order and its price. */
    private fun confirmPayPal(device: Device, request: JSONObject): VendorResponse {
        val order = orders[request.optString("orderId")]?.takeIf { it.deviceId == device.deviceId }
            ?: return fail(4006, "no such order")
        if (order.paidAt != null) return ok(JSONObject())
        val approved = PayPalCheckout.approvedOrder(request.optString("payPalOrderId"))
        val unit = approved?.purchaseUnitList?.firstOrNull()
        if (unit == null || unit.customId != order.orderId || unit.amount.value != order.option.getString("price")) {
            return fail(4011, "the PayPal payment was not completed")
        }
        order.paidAt = nowProvider()
        if (order.option.has("recordType")) {
            order.planBegin = maxOf(nowProvider(), device.planEnd ?: 0L)
            order.planEnd = planEndIfBought(device, order.option.getInt("monthCount"))
            device.planEnd = order.planEnd
            device.serviceName = order.option.optString("serviceName")
            device.recordType = order.option.getInt("recordType")
            device.saveDay = order.option.getInt("saveDay")
        } else {
            device.messageOpened = true
        }
        return ok(JSONObject())
    }

    private fun ok(data: JSONObject) =
        json(JSONObject().put("code", 0).put("msg", "").put("data", data))

    private fun fail(code: Int, message: String) =
        json(JSONObject().put("code", code).put("msg", message))

    private fun json(body: JSONObject) = VendorResponse.json(body)

    private fun sameDay(a: Long, b: Long) = formatDay(a) == formatDay(b)

    private fun formatTime(ms: Long): String = TIME.get()!!.format(Date(ms))

    private fun formatDay(ms: Long): String = DAY.get()!!.format(Date(ms))

    private fun parseTime(value: String): Long? = runCatching { TIME.get()!!.parse(value.trim())?.time }.getOrNull()

    private fun sign(value: String): String =
        MessageDigest.getInstance("SHA-256").digest((SECRET + value).toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)

    private companion object {
        const val DAY_MS = 24 * 60 * 60 * 1000L
        const val ENDING_SOON_MS = 7 * DAY_MS
        const val URL_LIFETIME_MS = 60 * 60 * 1000L
        const val STREAM_WIDTH = 320
        const val STREAM_HEIGHT = 180
        const val STREAM_FRAME_MS = 100L
        const val STREAM_FRAME_BYTES = 48
        const val SECRET = "lookcam-cloud-stand-in"
        val REGIONS = setOf("cn", "ap", "eu", "us")
        val TIME = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) }
        val DAY = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd", Locale.US) }
        val FILE_NAME = ThreadLocal.withInitial { SimpleDateFormat("yyyyMMddHHmmss", Locale.US) }

        fun readBytes(resource: String): ByteArray =
            requireNotNull(CloudStandInService::class.java.getResourceAsStream("/vendor/$resource")) { "missing $resource" }
                .use { it.readBytes() }

        fun readJson(resource: String) = JSONObject(requireNotNull(VendorServer.readData(resource)) { "missing $resource" })
    }
}
