/*
 * Fetches one page of a camera's alarm messages with a GET to the message server and turns the
 * JSON body into an AlarmMessagePage. The request and the parsing run inside safeCallResult from
 * BaseRepository. The caller's id is trimmed once and is used in the query, in every message and
 * in the logs. Each outcome is logged before it is returned.
 */
package com.pelvivio.look_cam.datasource.message

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.network.api.NetworkClient
import com.pelvivio.look_cam.repository.message.AlarmMessage
import com.pelvivio.look_cam.repository.message.AlarmMessageFile
import com.pelvivio.look_cam.repository.message.AlarmMessagePage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a camera's alarm messages from the message server (baseUrl):
 * GET getmsg?deviceId=&page=&pageSize= answers {"code": 0, "total": n, "list": [{"id", "type",
 * "time", "files": [{"id", "url"}]}]}, newest first; a non-zero code comes with "msg". Picture
 * addresses go through [NetworkClient.resolveUrl], so the viewers load them where the client's
 * requests go.
 */
class NetworkMessageRemoteDataSource(
    private val baseUrl: String,
    private val logger: Logger,
    private val networkClient: NetworkClient,
) : BaseRepository(), MessageRemoteDataSource {

    override suspend fun fetchMessages(deviceId: String, page: Int, pageSize: Int): AppResult<AlarmMessagePage> {
        val id = deviceId.trim()
        val result = safeCallResult {
            val query = mapOf("deviceId" to id, "page" to page.toString(), "pageSize" to pageSize.toString())
            // The path is plain concatenation, so baseUrl must end with a slash for getmsg to
            // become its own segment; a base ending in "api/" gives "api/getmsg".
            when (val response = networkClient.get(path = baseUrl + LIST_PATH, query = query)) {
                is AppResult.Error -> response
                is AppResult.Success -> {
                    val json = JSONObject(response.data)
                    // A body without a code reads as -1, so it counts as a failure, not as
                    // success.
                    val code = json.optInt("code", -1)
                    if (code == 0) {
                        AppResult.Success(json.toPage(id, page, pageSize))
                    } else {
                        // Server text is shown as it is when present; blank text falls back to the
                        // generic load-failed string.
                        val text = json.optString("msg").trim()
                        AppResult.Error(
                            code = code,
                            message = if (text.isBlank()) UiText.Resource(R.string.base_error_load_failed) else UiText.Dynamic(text),
                        )
                    }
                }
            }
        }
        when (result) {
            is AppResult.Success ->
                logger.i(TAG, "messages.fetch device=$id page=$page count=${result.data.messages.size} total=${result.data.total}")
            is AppResult.Error -> logger.w(TAG, "messages.fetch.failed device=$id page=$page code=${result.code}", result.throwable)
        }
        return result
    }

    /**
     * page and pageSize echo the request rather than anything in the body.
     */
    private fun JSONObject.toPage(deviceId: String, page: Int, pageSize: Int): AlarmMessagePage {
        val list = optJSONArray("list") ?: JSONArray()
        val messages = (0 until list.length()).map { index ->
            val item = list.getJSONObject(index)
            val files = item.optJSONArray("files") ?: JSONArray()
            AlarmMessage(
                id = item.getString("id"),
                deviceId = deviceId,
                type = item.optInt("type"),
                time = item.optString("time").trim(),
                files = (0 until files.length()).map { fileIndex ->
                    val file = files.getJSONObject(fileIndex)
                    // A missing file id becomes an empty string, but a missing url throws, as does
                    // a missing message id.
                    AlarmMessageFile(id = file.optString("id"), url = networkClient.resolveUrl(file.getString("url")))
                },
            )
        }
        // Without a total, the size of this page is used: 7 messages and no total give a total of
        // 7.
        return AlarmMessagePage(deviceId, page, pageSize, total = optInt("total", messages.size), messages = messages)
    }

    private companion object {
        const val TAG = "MessageRemote"
        const val LIST_PATH = "getmsg"
    }
}
