package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceStatus

/**
 * Device list row presentation model.
 */
data class DeviceRowUi(
    val deviceId: String,
    val alias: String,
    val status: DeviceStatus,
    val resolvedStatus: DeviceStatus = status,
    val statusPhase: DeviceRowStatusPhase = DeviceRowStatusPhase.Idle,
    val isStatusCheckRunning: Boolean = false,
    val statusText: UiText,
    val statusColorRes: Int,
    val thumbnailPath: String?,
    val thumbnailVersion: Long = 0,
    val isFourGDevice: Boolean = false,
    val supportsTimeFlag: Boolean = false,
    val timeStatus: Int = 0,
    val statusUpdatedAtMs: Long = 0L,
    val sortIndex: Int = Int.MAX_VALUE,
    val lastPreviewAtMs: Long = 0L
)
