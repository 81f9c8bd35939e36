package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

/** Reaches a camera through its own access point, which the phone has joined. */
interface ApDeviceProvisioningRepository {
    /** Succeeds when the camera answers with this password over its access point. */
    suspend fun connect(deviceId: String, password: String): AppResult<Unit>

    /** Drops the connection a connect left open, if it is idle. */
    suspend fun cancel(deviceId: String)
}
