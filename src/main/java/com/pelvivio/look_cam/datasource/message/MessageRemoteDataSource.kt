package com.pelvivio.look_cam.datasource.message

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.message.AlarmMessagePage

/** Where a camera's alarm messages come from. */
interface MessageRemoteDataSource {
    suspend fun fetchMessages(deviceId: String, page: Int, pageSize: Int): AppResult<AlarmMessagePage>
}
