package com.pelvivio.look_cam.push

import com.pelvivio.look_cam.common.result.AppResult

/** Tells the message server where to push the alarms of which cameras. */
interface PushRepository {
    /** Registers [token] of the app [appId] for the alarms of [deviceIds] (replacing what it had for the token). */
    suspend fun register(token: String, appId: String, deviceIds: List<String>): AppResult<Unit>
}
