package com.pelvivio.look_cam.repository.device

/** Repository access to device status generations and load tickets. */
interface DeviceStatusTicketRepository {
    /**
     * Unlike the store, record calls here require a non-null generation token; a ticket without
     * one skips the generation check.
     */
    suspend fun captureStatusGeneration(deviceId: String): DeviceStatusGenerationToken?
    suspend fun prepareDeviceStatusCheck(
        deviceId: String,
        forceRefresh: Boolean,
        expectedGeneration: DeviceStatusGenerationToken?,
    ): DeviceStatusLoadTicket

    suspend fun recordObservedStatus(
        deviceId: String,
        snapshot: DeviceStatusSnapshot,
        expectedGeneration: DeviceStatusGenerationToken,
    ): Boolean
}
