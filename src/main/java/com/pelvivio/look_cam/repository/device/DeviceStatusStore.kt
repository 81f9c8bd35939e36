package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface DeviceStatusStore {
    val snapshots: StateFlow<Map<String, DeviceStatusSnapshot>>
    val checkingDeviceIds: StateFlow<Set<String>>

    suspend fun peek(deviceId: String): DeviceStatusSnapshot?

    fun observe(deviceId: String): Flow<DeviceStatusSnapshot?>

    /**
     * Returns false when expectedGeneration is no longer current, which discards a late update.
     */
    suspend fun record(
        deviceId: String,
        snapshot: DeviceStatusSnapshot,
        expectedGeneration: DeviceStatusGenerationToken? = null,
    ): Boolean

    /**
     * Pass the returned id to endStatusCheckObservation to end exactly this observation. A blank id
     * or a closed store gives null.
     */
    suspend fun beginStatusCheckObservation(deviceId: String): Long?

    suspend fun endStatusCheckObservation(deviceId: String, observationId: Long)

    /**
     * Capture before loading, so record and runStatusCheck can reject results that arrive after
     * the generation moved.
     */
    suspend fun captureGeneration(deviceId: String): DeviceStatusGenerationToken?

    /** Clears the status state of all devices. */
    suspend fun clearAll()

    /** Clears the status state of one device. */
    suspend fun clear(deviceId: String)

    /** Advances the network generation. */
    suspend fun advanceNetworkGeneration()

    /** Runs one status check for the device through [loader]. */
    suspend fun runStatusCheck(
        deviceId: String,
        forceRefresh: Boolean,
        expectedGeneration: DeviceStatusGenerationToken? = null,
        loader: suspend () -> AppResult<DeviceStatusCheckResult>,
    ): AppResult<DeviceStatusCheckResult>

    /** Prepares a load ticket for a status check of the device. */
    suspend fun prepareStatusCheck(
        deviceId: String,
        forceRefresh: Boolean,
        expectedGeneration: DeviceStatusGenerationToken? = null,
        loader: suspend () -> AppResult<DeviceStatusCheckResult>,
    ): DeviceStatusLoadTicket
    fun close()
}
