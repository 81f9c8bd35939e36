package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.network.api.NetworkClient
import org.json.JSONObject

/**
 * Asks the vendor's IMEI lookup server (baseUrl) which camera id a 4G camera's IMEI belongs to.
 * The request names the app (imeiBusinessName), because the server keeps one table per app.
 * Answer: {"code": 0, "deviceId": "..."}; a non-zero code means the server knows no camera for it.
 */
class NetworkImeiDeviceLookupRepository(
    private val baseUrl: String,
    private val imeiBusinessName: String,
    private val logger: Logger,
    private val networkClient: NetworkClient,
) : BaseRepository(), ImeiDeviceLookupRepository {

    override suspend fun lookupDeviceId(imei: String): AppResult<String> {
        val normalized = imei.trim()
        if (normalized.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.add_dev_imei_not_found))
        }
        val result = safeCallResult {
            when (
                val response = networkClient.get(
                    path = baseUrl + LOOKUP_PATH,
                    query = mapOf("imei" to normalized, "business" to imeiBusinessName),
                )
            ) {
                is AppResult.Error -> response
                is AppResult.Success -> {
                    val json = JSONObject(response.data)
                    val deviceId = json.optString("deviceId").trim()
                    if (json.optInt("code", -1) == 0 && deviceId.isNotBlank()) {
                        AppResult.Success(deviceId)
                    } else {
                        AppResult.Error(
                            code = json.optInt("code", -1),
                            message = UiText.Resource(R.string.add_dev_imei_not_found),
                        )
                    }
                }
            }
        }
        // The IMEI's length, not the IMEI, reaches the log.
        when (result) {
            is AppResult.Success -> logger.i(TAG, "imei.lookup.found imeiLen=${normalized.length} device=${result.data}")
            is AppResult.Error -> logger.w(TAG, "imei.lookup.failed imeiLen=${normalized.length} code=${result.code}")
        }
        return result
    }

    private companion object {
        const val TAG = "ImeiLookupRepo"
        const val LOOKUP_PATH = "imei/lookup"
    }
}
