package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.repository.device.DeviceStatusCheckSource
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot

/** One status result as the device list takes it in. */
data class DeviceStatusResult(
    val snapshot: DeviceStatusSnapshot,
    val source: DeviceStatusCheckSource,
    val openedNewSession: Boolean = false,
    val loginDevExecuted: Boolean = openedNewSession,
)
