/*
 * Resolves a waiting job's device from the map and passes it on to refreshScheduledDevice with the
 * generation.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceStatusRefreshHandle

/**
 * 按刷新任务的 deviceId 找回设备实体，再交给 `refreshScheduledDevice` 处理；找不到设备时直接跳过。
 */
internal suspend fun DeviceViewModel.refreshWaitingDevice(
    devicesById: Map<String, Device>,
    job: DeviceStatusRefreshHandle,
    generation: Long
) {
    // Missing IDs return without refreshing.
    val device = devicesById[job.deviceId] ?: return
    refreshScheduledDevice(device, job, generation)
}
