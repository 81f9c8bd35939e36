/*
 * register builds the form and posts it through NetworkClient inside safeCallResult. It then maps
 * the body's "code" either to success or to an error with a UiText message, and logs any error
 * result before returning it.
 */
package com.pelvivio.look_cam.push

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.network.api.NetworkClient
import org.json.JSONObject

/**
 * Registers the push token with the message server (baseUrl): POST register (form fields token,
 * platform "android", app, oemId, deviceIds comma-separated) answers {"code": 0}, or a non-zero
 * code with "msg".
 */
class NetworkPushRepository(
    private val baseUrl: String,
    private val logger: Logger,
    private val oemId: Int,
    private val networkClient: NetworkClient,
) : BaseRepository(), PushRepository {

    override suspend fun register(token: String, appId: String, deviceIds: List<String>): AppResult<Unit> {
        val result = safeCallResult {
            val fields = mapOf(
                "token" to token,
                "platform" to PLATFORM,
                "app" to appId,
                "oemId" to oemId.toString(),
                "deviceIds" to deviceIds.joinToString(","),
            )
            // The URL is joined by plain concatenation, so baseUrl must end with a slash for the
            // path to come out as .../register.
            when (val response = networkClient.postForm(path = baseUrl + REGISTER_PATH, fields = fields)) {
                is AppResult.Error -> response
                is AppResult.Success -> {
                    // A body that is not a JSON object makes the JSONObject constructor throw
                    // inside the safeCallResult block.
                    val json = JSONObject(response.data)
                    // A missing or non-numeric code becomes -1, so it counts as a failure, not a
                    // success.
                    val code = json.optInt("code", -1)
                    if (code == 0) {
                        AppResult.Success(Unit)
                    } else {
                        // A blank or missing msg falls back to the generic operation-failed string
                        // resource; otherwise the server's text is shown as it came.
                        val text = json.optString("msg").trim()
                        AppResult.Error(
                            code = code,
                            message = if (text.isBlank()) UiText.Resource(R.string.global_operation_failed) else UiText.Dynamic(text),
                        )
                    }
                }
            }
        }
        // Errors from the network call and errors from a non-zero code are both logged here, with
        // their code and throwable.
        if (result is AppResult.Error) logger.w(TAG, "push.register.failed code=${result.code}", result.throwable)
        return result
    }

    private companion object {
        const val TAG = "PushRepo"
        const val PLATFORM = "android"
        const val REGISTER_PATH = "register"
    }
}
