/*
 * Describes one device status refresh, optionally carrying a generation token.
 */
package com.pelvivio.look_cam.repository.device

data class DeviceStatusRefreshRequest(
    val deviceId: String,
    val forceRefresh: Boolean,
    val expectedGeneration: DeviceStatusGenerationToken? = null,
)
