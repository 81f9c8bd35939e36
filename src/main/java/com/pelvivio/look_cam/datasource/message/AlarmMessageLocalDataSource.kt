package com.pelvivio.look_cam.datasource.message

import com.pelvivio.look_cam.repository.message.AlarmMessagePage

/** The last first page of each camera's messages, kept on the phone for when the server can't be reached. */
interface AlarmMessageLocalDataSource {
    fun readFirstPage(deviceId: String): AlarmMessagePage?

    fun saveFirstPage(page: AlarmMessagePage)

    /** Drops the copies of cameras that are no longer saved. */
    fun retainDevices(deviceIds: Set<String>)
}
