package com.pelvivio.look_cam.repository.device

/**
 * Opaque snapshot of the store generation for one device plus global invalidation generations.
 *
 * Pass the token back to [DeviceStatusStore.record] to discard late updates.
 */
data class DeviceStatusGenerationToken internal constructor(
    val deviceId: String,
    val deviceGeneration: Long,
    val globalGeneration: Long,
    val networkGeneration: Long,
)
