/*
 * Pairs a status snapshot with its source. loginDevExecuted follows openedNewSession unless it is
 * set, and results are publishable by default.
 */
package com.pelvivio.look_cam.repository.device

data class DeviceStatusCheckResult(
    val snapshot: DeviceStatusSnapshot,
    val source: DeviceStatusCheckSource,
    val openedNewSession: Boolean = false,
    val loginDevExecuted: Boolean = openedNewSession,
    val isPublishable: Boolean = true,
    val rawErrorCode: Int? = null,
)
