package com.pelvivio.look_cam.repository.message

import com.pelvivio.look_cam.common.result.AppResult

/**
 * A camera's alarm messages from the message server, newest first, a page at a time (pages count
 * from 1). The load call may answer from a cache; the refresh call always asks the server.
 */
interface MessageRepository {
    suspend fun loadMessages(deviceId: String, page: Int, pageSize: Int): AppResult<AlarmMessagePage>

    suspend fun refreshMessages(deviceId: String, page: Int, pageSize: Int): AppResult<AlarmMessagePage>
}

/** One alarm a camera reported: its [type] code, the server's time text and the pictures taken. */
data class AlarmMessage(
    val id: String,
    val deviceId: String,
    val type: Int,
    val time: String,
    val files: List<AlarmMessageFile>,
)

data class AlarmMessageFile(
    val id: String,
    val url: String,
)

/** A page of a camera's messages; [total] is how many the server holds for the camera. */
data class AlarmMessagePage(
    val deviceId: String,
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val messages: List<AlarmMessage>,
) {
    val canLoadMore: Boolean get() = page * pageSize < total
}
