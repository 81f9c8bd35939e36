/*
 * Stand-in for the vendor's IMEI lookup server (http://lookup.vendor.example:8000/): tells which
 * camera id a 4G camera's IMEI belongs to, per app ("business"), from the table in
 * stubs/data/vendor/imei/imei-devices.json (or the data file named by the system property
 * lookcam.vendor.imei, a name under stubs/data/vendor). GET imei/lookup?imei=...&business=...
 * answers {"code": 0, "deviceId": ...} when the table has the IMEI, {"code": 1, "msg": ...} when it
 * has not; a table that cannot be read makes the request fail with HTTP 500.
 */
package com.pelvivio.stubs.vendor.routes

import com.pelvivio.stubs.vendor.VendorResponse
import com.pelvivio.stubs.vendor.VendorRoutes
import com.pelvivio.stubs.vendor.VendorServer
import org.json.JSONObject

object ImeiLookupRoutes : VendorRoutes {
    const val HOST = "lookup.vendor.example"
    const val DATA_PROPERTY = "lookcam.vendor.imei"
    private const val DEFAULT_DATA = "imei/imei-devices.json"

    override fun register(server: VendorServer) {
        server.route(HOST, "imei/lookup", method = "GET") { request ->
            val imei = request.param("imei").orEmpty().trim()
            val business = request.param("business").orEmpty().trim()
            val name = System.getProperty(DATA_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_DATA
            val table = VendorServer.readJsonObject(name) ?: error("lookup table $name missing")
            val devices = table.getJSONArray("devices")
            val match = (0 until devices.length()).map { devices.getJSONObject(it) }.firstOrNull {
                it.optString("imei") == imei && it.optString("business") == business
            }
            if (match == null) {
                VendorResponse.json(JSONObject().put("code", 1).put("msg", "imei not registered"))
            } else {
                VendorResponse.json(JSONObject().put("code", 0).put("deviceId", match.getString("deviceId")))
            }
        }
    }
}
