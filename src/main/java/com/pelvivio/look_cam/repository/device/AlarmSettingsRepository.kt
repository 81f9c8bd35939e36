package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

/** A camera's alarm (motion detection) settings. */
interface AlarmSettingsRepository {
    suspend fun load(deviceId: String, password: String): AppResult<AlarmSettings>

    suspend fun save(deviceId: String, password: String, settings: AlarmSettings): AppResult<Unit>
}

/**
 * [flag] 1 arms motion detection; with [timeEnabled] only from [timeStart] to [timeEnd] and from [timeDay] to
 * [timeDayEnd] (minutes of the day). An alarm sounds ([soundEnabled]), pushes a message ([pushEnabled]) and marks the
 * picture ([osdEnabled]), at most once every [intervalSeconds]; [sensitivity] 1 low .. 3 high.
 */
data class AlarmSettings(
    val timeEnabled: Boolean,
    val timeStart: Int,
    val timeEnd: Int,
    val flag: Int,
    val timeDay: Int,
    val timeDayEnd: Int,
    val soundEnabled: Boolean,
    val pushEnabled: Boolean,
    val osdEnabled: Boolean,
    val intervalSeconds: Int,
    val sensitivity: Int,
)
