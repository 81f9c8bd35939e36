/*
 * Suspends until the given refresh handle yields its status check result, which is returned
 * wrapped in AppResult as-is.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.device.DeviceStatusCheckResult
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshHandle

/**
 * 等待刷新任务给出状态检测结果。
 */
internal suspend fun awaitScheduledDeviceResult(
    job: DeviceStatusRefreshHandle
): AppResult<DeviceStatusCheckResult> {
    return job.await()
}
