/*
 * Wraps another DeviceRepository and adds a shared device status cache. Device loading, details
 * and edits go to the delegate. Status checks and refreshes pass their delegate call to a
 * DeviceStatusStore as a lambda, so the store owns the cached snapshots and the set of devices
 * being checked. Loaded devices get a cached status laid over them when that status is fresh and
 * not offline. Successful edits to a device's id, alias or password, and deletes, clear its cached
 * entry so an old status is not shown for the changed device.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * When no store is passed, the default store gets the same logger and nowProvider. Freshness
 * checks here and the timestamps inside the store then use one clock.
 */
class CachingDeviceRepository(
    private val delegate: DeviceRepository,
    private val logger: Logger,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val deviceStatusStore: DeviceStatusStore = DeviceStatusStoreImpl(
        logger = logger,
        nowProvider = nowProvider
    )
) : DeviceRepository, DeviceStatusTicketRepository {

    // Both flows come straight from the store, so observers see the same state that the
    // status-check methods below update.
    override val observedStatuses = deviceStatusStore.snapshots
    override val checkingDeviceIds: StateFlow<Set<String>> = deviceStatusStore.checkingDeviceIds

    override fun observeObservedStatus(deviceId: String): Flow<DeviceStatusSnapshot?> {
        return deviceStatusStore.observe(deviceId)
    }

    override suspend fun loadDevices(): AppResult<List<Device>> {
        return when (val result = delegate.loadDevices()) {
            is AppResult.Success -> {
                // The StateFlow value is read once before mapping. Every device in one result is
                // then compared against the same map, even if the store publishes a new one during
                // the map.
                val observedStatuses = observedStatuses.value
                AppResult.Success(
                    result.data.map { device ->
                        applyPreviewStatus(device, observedStatuses)
                    }
                )
            }

            is AppResult.Error -> result
        }
    }

    // This uses the same store call as checkDeviceStatusWithSource, with forceRefresh false. It
    // then narrows the result to a bare snapshot, so a result that is not publishable becomes an
    // error.
    override suspend fun checkDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> {
        return deviceStatusStore.runStatusCheck(
            deviceId = deviceId,
            forceRefresh = false
        ) {
            // The delegate call is handed to the store as a lambda rather than invoked here.
            delegate.checkDeviceStatusWithSource(deviceId)
        }.let { result ->
            when (result) {
                is AppResult.Success -> result.data.toSnapshotResult()
                is AppResult.Error -> result
            }
        }
    }

    override suspend fun checkDeviceStatusWithSource(deviceId: String): AppResult<DeviceStatusCheckResult> {
        return deviceStatusStore.runStatusCheck(
            deviceId = deviceId,
            forceRefresh = false
        ) {
            delegate.checkDeviceStatusWithSource(deviceId)
        }
    }

    // This has the same shape as checkDeviceStatus, but passes forceRefresh true and uses the
    // delegate's refresh path.
    override suspend fun refreshDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> {
        return deviceStatusStore.runStatusCheck(
            deviceId = deviceId,
            forceRefresh = true
        ) {
            delegate.refreshDeviceStatusWithSource(deviceId)
        }.let { result ->
            when (result) {
                is AppResult.Success -> result.data.toSnapshotResult()
                is AppResult.Error -> result
            }
        }
    }

    override suspend fun refreshDeviceStatusWithSource(deviceId: String): AppResult<DeviceStatusCheckResult> {
        return deviceStatusStore.runStatusCheck(
            deviceId = deviceId,
            forceRefresh = true
        ) {
            delegate.refreshDeviceStatusWithSource(deviceId)
        }
    }

    // The returned ticket is built by the store. The lambda chooses refresh or check from the same
    // forceRefresh flag that the store receives, so the store's mode and the delegate call cannot
    // disagree.
    override suspend fun prepareDeviceStatusCheck(
        deviceId: String,
        forceRefresh: Boolean,
        expectedGeneration: DeviceStatusGenerationToken?
    ): DeviceStatusLoadTicket {
        return deviceStatusStore.prepareStatusCheck(
            deviceId = deviceId,
            forceRefresh = forceRefresh,
            expectedGeneration = expectedGeneration
        ) {
            if (forceRefresh) {
                delegate.refreshDeviceStatusWithSource(deviceId)
            } else {
                delegate.checkDeviceStatusWithSource(deviceId)
            }
        }
    }

    override suspend fun captureStatusGeneration(deviceId: String): DeviceStatusGenerationToken? {
        return deviceStatusStore.captureGeneration(deviceId)
    }

    // This overload returns the store's Boolean for a write guarded by expectedGeneration. The
    // overload below, which takes no token, discards any result.
    override suspend fun recordObservedStatus(
        deviceId: String,
        snapshot: DeviceStatusSnapshot,
        expectedGeneration: DeviceStatusGenerationToken
    ): Boolean {
        return deviceStatusStore.record(
            deviceId = deviceId,
            snapshot = snapshot,
            expectedGeneration = expectedGeneration
        )
    }

    override suspend fun recordObservedStatus(
        deviceId: String,
        snapshot: DeviceStatusSnapshot
    ) {
        deviceStatusStore.record(deviceId, snapshot)
    }

    override suspend fun peekObservedStatus(deviceId: String): DeviceStatusSnapshot? {
        return deviceStatusStore.peek(deviceId)
    }

    override suspend fun loadDeviceDetail(deviceId: String): AppResult<DeviceDetail> {
        return delegate.loadDeviceDetail(deviceId)
    }

    override suspend fun addDevice(
        deviceId: String,
        alias: String,
        password: String
    ): AppResult<Unit> {
        // The cache is cleared only on Success. An Error is returned unchanged through also, and
        // the cached status stays in place.
        return delegate.addDevice(deviceId, alias, password).also { result ->
            if (result is AppResult.Success) {
                clearStatus(deviceId)
            }
        }
    }

    override suspend fun importLanDevice(
        scanResult: LanSearchDevice,
        disablePushNotificationsByDefault: Boolean
    ): AppResult<Device> {
        return delegate.importLanDevice(scanResult, disablePushNotificationsByDefault).also { result ->
            if (result is AppResult.Success) {
                // The id that gets cleared is taken from the device the delegate returned, not
                // from the scan result.
                clearStatus(result.data.deviceId)
            }
        }
    }

    override suspend fun updateDevice(
        deviceId: String,
        alias: String,
        password: String
    ): AppResult<Unit> {
        return delegate.updateDevice(deviceId, alias, password).also { result ->
            if (result is AppResult.Success) {
                clearStatus(deviceId)
            }
        }
    }

    override suspend fun updateDevicePassword(deviceId: String, password: String): AppResult<Unit> {
        return delegate.updateDevicePassword(deviceId, password).also { result ->
            if (result is AppResult.Success) {
                clearStatus(deviceId)
            }
        }
    }

    override suspend fun updateDeviceConnectionInfo(
        oldDeviceId: String,
        newDeviceId: String,
        alias: String,
        password: String
    ): AppResult<Unit> {
        return delegate.updateDeviceConnectionInfo(oldDeviceId, newDeviceId, alias, password).also { result ->
            if (result is AppResult.Success) {
                // Both ids are cleared. This drops the entry under the old id and any earlier
                // entry already stored under the new id.
                clearStatus(oldDeviceId)
                clearStatus(newDeviceId)
            }
        }
    }

    override suspend fun updateDeviceStreamSettings(
        deviceId: String,
        hdMode: Boolean,
        stream: Int
    ): AppResult<Unit> {
        // Stream settings and the cache-field updates below pass through to the delegate without
        // touching the cached status.
        return delegate.updateDeviceStreamSettings(deviceId, hdMode, stream)
    }

    override suspend fun updateDefaultPasswordPromptSuppressed(
        deviceId: String,
        suppressed: Boolean
    ): AppResult<Unit> {
        return delegate.updateDefaultPasswordPromptSuppressed(deviceId, suppressed)
    }

    override suspend fun updateDeviceTypeCache(deviceId: String, deviceType: String): AppResult<Unit> {
        return delegate.updateDeviceTypeCache(deviceId, deviceType)
    }

    override suspend fun updateExpectedNetworkTypeCache(deviceId: String, expectedFourG: Boolean): AppResult<Unit> {
        return delegate.updateExpectedNetworkTypeCache(deviceId, expectedFourG)
    }

    override suspend fun updateDeviceNetworkIdentityCache(
        deviceId: String,
        imei: String,
        iccid: String
    ): AppResult<Unit> {
        return delegate.updateDeviceNetworkIdentityCache(deviceId, imei, iccid)
    }

    override suspend fun updateNetworkTypeResolvedCache(deviceId: String, resolved: Boolean): AppResult<Unit> {
        return delegate.updateNetworkTypeResolvedCache(deviceId, resolved)
    }

    override suspend fun deleteDevice(deviceId: String): AppResult<Unit> {
        return delegate.deleteDevice(deviceId).also { result ->
            if (result is AppResult.Success) {
                clearStatus(deviceId)
            }
        }
    }

    override suspend fun deleteAllDevices(): AppResult<Unit> {
        return delegate.deleteAllDevices().also { result ->
            if (result is AppResult.Success) {
                // The whole status cache is cleared only after the delegate reports that every
                // device was deleted.
                clearAllStatuses()
            }
        }
    }

    // Overlays a cached, still fresh and non-offline status onto the loaded device.
    private fun applyPreviewStatus(
        device: Device,
        cachedStatuses: Map<String, DeviceStatusSnapshot>
    ): Device {
        // The id is trimmed before lookup, so a device id of " cam1 " reads the entry keyed
        // "cam1". A blank id skips the overlay and returns the device as loaded.
        val deviceId = device.deviceId.trim()
        if (deviceId.isBlank()) {
            return device
        }

        val observedStatus = cachedStatuses[deviceId] ?: return device
        val accessValidationStatus = observedStatus.toAccessValidationStatus()
        // An Offline cached status is never laid over the device. The device keeps whatever status
        // the delegate loaded, so a cached offline result cannot hide a newer online one from the
        // list.
        if (accessValidationStatus == DeviceStatus.Offline) {
            return device
        }

        // The preview freshness rule compares the snapshot's own timestamp with the injected
        // clock. Tests can therefore pin nowProvider to decide whether a cached entry is used.
        val isFresh = DeviceStatusFreshness.isPreviewFresh(
            statusUpdatedAtMs = observedStatus.statusUpdatedAtMs,
            nowMs = nowProvider()
        )
        if (!isFresh) {
            return device
        }

        // Only the status fields and their timestamp are replaced. Every other device field comes
        // from the delegate's load.
        return device.copy(
            status = accessValidationStatus,
            supportsTimeFlag = observedStatus.supportsTimeFlag,
            timeStatus = observedStatus.timeStatus,
            statusUpdatedAtMs = observedStatus.statusUpdatedAtMs
        )
    }

    private suspend fun clearStatus(deviceId: String) {
        deviceStatusStore.clear(deviceId)
    }

    private suspend fun clearAllStatuses() {
        deviceStatusStore.clearAll()
    }

    // A check result that is not publishable is turned into a generic refresh-failed error, and
    // its snapshot is dropped. Callers of the snapshot-only methods therefore never receive an
    // unpublishable snapshot as a Success.
    private fun DeviceStatusCheckResult.toSnapshotResult(): AppResult<DeviceStatusSnapshot> =
        if (isPublishable) {
            AppResult.Success(snapshot)
        } else {
            AppResult.Error(
                message = UiText.Resource(R.string.global_refresh_failed)
            )
        }

}
