package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.repository.device.Device

/**
 * The order in which the device list checks statuses: the visible rows that need it first, then
 * the other stale ones, then the fresh ones.
 */
internal data class StatusRefreshPlan(
    val priorityRefreshDevices: List<Device>,
    val followUpRefreshDevices: List<Device>,
    val deferredRefreshDevices: List<Device>,
)
