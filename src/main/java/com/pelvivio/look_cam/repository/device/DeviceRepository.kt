/*
 * Declares the contract for listing, adding, editing, deleting and status-checking cameras, with
 * every result wrapped in AppResult. Many members have defaults, so an implementation only has to
 * supply the abstract ones. By default, observed status and checking ids come from shared empty
 * flows, and cache updates succeed without storing anything. The WithSource variants wrap a plain
 * check as a fresh check. Overriding checkDeviceStatus alone also changes refreshDeviceStatus and
 * both WithSource methods.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

interface DeviceRepository {
    /**
     * Maps a device id to its last known snapshot. The default getter returns one shared flow that
     * stays empty, so observers see nothing unless an implementation overrides it.
     */
    val observedStatuses: StateFlow<Map<String, DeviceStatusSnapshot>>
        get() = EmptyObservedStatuses

    val checkingDeviceIds: StateFlow<Set<String>>
        get() = EmptyCheckingDeviceIds

    /**
     * A blank id, after trimming, yields a flow of a single null. Otherwise the lookup uses the
     * trimmed id, so keys must be stored trimmed. distinctUntilChanged drops repeats, so an update
     * that touches only another device does not re-emit here.
     */
    fun observeObservedStatus(deviceId: String): Flow<DeviceStatusSnapshot?> {
        val normalized = deviceId.trim()
        if (normalized.isBlank()) return flowOf(null)
        return observedStatuses.map { statuses -> statuses[normalized] }.distinctUntilChanged()
    }

    /**
     * By default nothing is remembered, so this always returns null.
     */
    suspend fun peekObservedStatus(deviceId: String): DeviceStatusSnapshot? = null

    /**
     * The default drops the snapshot, so it never reaches observedStatuses.
     */
    suspend fun recordObservedStatus(
        deviceId: String,
        snapshot: DeviceStatusSnapshot,
    ) = Unit

    suspend fun loadDevices(): AppResult<List<Device>>

    suspend fun loadDeviceDetail(deviceId: String): AppResult<DeviceDetail>

    suspend fun checkDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot>

    /**
     * By default this is the same call as checkDeviceStatus.
     */
    suspend fun refreshDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> =
        checkDeviceStatus(deviceId)

    /**
     * Marks every success as FreshCheck, leaving the other result fields at their defaults. Errors
     * pass through unchanged.
     */
    suspend fun checkDeviceStatusWithSource(deviceId: String): AppResult<DeviceStatusCheckResult> =
        when (val result = checkDeviceStatus(deviceId)) {
            is AppResult.Success -> AppResult.Success(
                DeviceStatusCheckResult(
                    snapshot = result.data,
                    source = DeviceStatusCheckSource.FreshCheck,
                ),
            )
            is AppResult.Error -> result
        }

    /**
     * Goes through refreshDeviceStatus, not checkDeviceStatus, so an override of refresh is
     * honoured here.
     */
    suspend fun refreshDeviceStatusWithSource(deviceId: String): AppResult<DeviceStatusCheckResult> =
        when (val result = refreshDeviceStatus(deviceId)) {
            is AppResult.Success -> AppResult.Success(
                DeviceStatusCheckResult(
                    snapshot = result.data,
                    source = DeviceStatusCheckSource.FreshCheck,
                ),
            )
            is AppResult.Error -> result
        }

    suspend fun addDevice(
        deviceId: String,
        alias: String,
        password: String,
    ): AppResult<Unit>

    /**
     * Saves a camera that answered a LAN search. disablePushNotificationsByDefault keeps push
     * messages off for it, as for every camera after the first.
     */
    suspend fun importLanDevice(
        scanResult: LanSearchDevice,
        disablePushNotificationsByDefault: Boolean,
    ): AppResult<Device>

    suspend fun updateDevice(
        deviceId: String,
        alias: String,
        password: String,
    ): AppResult<Unit>

    /**
     * Reads the current detail first so the stored alias is kept. If that read fails, its error is
     * returned and no update is made.
     */
    suspend fun updateDevicePassword(
        deviceId: String,
        password: String,
    ): AppResult<Unit> = when (val detailResult = loadDeviceDetail(deviceId)) {
        is AppResult.Success ->
            updateDevice(deviceId = deviceId, alias = detailResult.data.alias, password = password)
        is AppResult.Error -> detailResult
    }

    suspend fun updateDeviceConnectionInfo(
        oldDeviceId: String,
        newDeviceId: String,
        alias: String,
        password: String,
    ): AppResult<Unit>

    suspend fun updateDeviceStreamSettings(
        deviceId: String,
        hdMode: Boolean,
        stream: Int,
    ): AppResult<Unit>

    suspend fun deleteDevice(deviceId: String): AppResult<Unit>

    suspend fun deleteAllDevices(): AppResult<Unit>

    /**
     * This and the other cache updates below succeed by default without storing anything, so a
     * Success here does not prove the value was saved.
     */
    suspend fun updateDeviceTypeCache(
        deviceId: String,
        deviceType: String,
    ): AppResult<Unit> =
        AppResult.Success(Unit)

    suspend fun updateDeviceNetworkIdentityCache(
        deviceId: String,
        imei: String,
        iccid: String,
    ): AppResult<Unit> =
        AppResult.Success(Unit)

    suspend fun updateNetworkTypeResolvedCache(
        deviceId: String,
        resolved: Boolean,
    ): AppResult<Unit> =
        AppResult.Success(Unit)

    suspend fun updateExpectedNetworkTypeCache(
        deviceId: String,
        expectedFourG: Boolean,
    ): AppResult<Unit> =
        AppResult.Success(Unit)

    suspend fun updateDefaultPasswordPromptSuppressed(
        deviceId: String,
        suppressed: Boolean,
    ): AppResult<Unit> =
        AppResult.Success(Unit)
}
