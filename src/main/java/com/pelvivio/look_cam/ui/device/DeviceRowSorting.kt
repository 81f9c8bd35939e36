package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.repository.device.DeviceStatus

/**
 * The home list's order: online cameras first, then the most recently previewed, then the order
 * they were saved in. Equal rows keep their order.
 */
fun sortDeviceRowsForHome(rows: List<DeviceRowUi>): List<DeviceRowUi> = rows.sortedWith(
    compareBy<DeviceRowUi> { it.resolvedStatus != DeviceStatus.Online }
        .thenByDescending { it.lastPreviewAtMs }
        .thenBy { it.sortIndex },
)
