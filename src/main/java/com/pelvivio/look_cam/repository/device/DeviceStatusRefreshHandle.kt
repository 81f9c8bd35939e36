/*
 * Lets a caller cancel a scheduled refresh only before it starts, or suspend until its result.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

/** Handle for a scheduled status-refresh request. */
interface DeviceStatusRefreshHandle {
    val deviceId: String
    val wasCancelledBeforeStart: Boolean

    fun cancelIfNotStarted()

    suspend fun await(): AppResult<DeviceStatusCheckResult>
}
