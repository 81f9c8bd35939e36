package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

/** A camera's night light (IR/LED) settings. */
interface IrSettingsRepository {
    suspend fun load(deviceId: String, password: String): AppResult<IrSettings>

    suspend fun save(deviceId: String, password: String, settings: IrSettings): AppResult<Unit>
}

/**
 * [control] 0 automatic, 1 on, 2 off; [flag] 1 turns the light on by schedule, from [startTime] to [endTime] and from
 * [twoTime] to [twoEnd] (minutes of the day).
 */
data class IrSettings(
    val control: Int,
    val startTime: Int,
    val endTime: Int,
    val flag: Int,
    val twoTime: Int,
    val twoEnd: Int,
)
