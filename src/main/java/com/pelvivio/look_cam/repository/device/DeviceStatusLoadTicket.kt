package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

/** Ticket for a device status load that can be claimed or awaited. */
interface DeviceStatusLoadTicket {
    val deviceId: String
    val hasClaimOpportunity: Boolean

    suspend fun awaitClaimOpportunity(): Boolean

    /**
     * A null result means no loader was claimed; the ticket's result can still be awaited.
     */
    suspend fun tryClaim(): DeviceStatusLoaderClaim?

    fun releaseDemand()

    suspend fun awaitResult(): AppResult<DeviceStatusCheckResult>
}
