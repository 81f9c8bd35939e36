/*
 * Keeps the saved cameras in local storage and checks their status over PPCS. Reads map storage
 * entities to Device or DeviceDetail, and writes report success from the Boolean the data source
 * returns. Adds, id changes and deletes tell the selection cleaner and the device-list listener
 * only after storage reports success. A status check first loads the stored detail, consults the
 * restriction policy, then logs in through the access checker and writes what the login reports
 * back to storage. Each storage step runs inside io, which switches to ioDispatcher.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.device.DeviceLocalDataSource
import com.pelvivio.look_cam.datasource.device.LocalDeviceDetailEntity
import com.pelvivio.look_cam.datasource.device.LocalDeviceEntity
import com.pelvivio.look_cam.ppcs.PpcsAccessChecker
import com.pelvivio.look_cam.ppcs.PpcsAccessState
import com.pelvivio.look_cam.ppcs.PpcsBootstrapSdk
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The saved cameras from local storage, with their status checked over PPCS. A status check logs
 * in to the camera with its stored password; what the login reports about the time flag and the
 * camera type is stored with the camera. Storage runs on [ioDispatcher].
 */
class LocalDeviceRepository(
    private val localDataSource: DeviceLocalDataSource,
    private val sdk: PpcsBootstrapSdk,
    private val accessChecker: PpcsAccessChecker,
    private val logger: Logger,
    private val restrictionPolicy: LegacyMykjStatusRestrictionPolicy,
    private val deviceListChangeListener: DeviceListChangeListener? = null,
    private val deviceSelectionCleaner: DeviceSelectionCleaner? = null,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : BaseRepository(), DeviceRepository {

    /**
     * The status here comes only from the stored isOnline flag, so a listed camera is either
     * Online or Offline, never a richer status.
     */
    override suspend fun loadDevices(): AppResult<List<Device>> = io {
        safeCall { localDataSource.readDeviceList().map { it.toDevice() } }
    }

    /**
     * readDevice returning null means no such camera, which becomes the device_not_found error
     * rather than an exception.
     */
    override suspend fun loadDeviceDetail(deviceId: String): AppResult<DeviceDetail> = io {
        safeCallResult {
            localDataSource.readDevice(deviceId.trim())?.let { AppResult.Success(it.toDetail()) }
                ?: notFound()
        }
    }

    /**
     * Keeps only the snapshot and drops the source and session flags; an Error passes through
     * unchanged.
     */
    override suspend fun checkDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> =
        checkDeviceStatusWithSource(deviceId).toSnapshotResult()

    override suspend fun refreshDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> =
        refreshDeviceStatusWithSource(deviceId).toSnapshotResult()

    /** An ordinary check may reuse a session that is already open. */
    override suspend fun checkDeviceStatusWithSource(deviceId: String): AppResult<DeviceStatusCheckResult> =
        runStatusCheck(deviceId, allowWarmSessionReuse = true)

    /** A refresh logs in again, so it sees a password changed on the camera. */
    override suspend fun refreshDeviceStatusWithSource(deviceId: String): AppResult<DeviceStatusCheckResult> =
        runStatusCheck(deviceId, allowWarmSessionReuse = false)

    override suspend fun addDevice(deviceId: String, alias: String, password: String): AppResult<Unit> =
        io {
            safeCallResult {
                // A false return means the id is already saved, and then no listener is told.
                if (localDataSource.addDevice(deviceId.trim(), alias, password)) {
                    deviceListChangeListener?.onDeviceAdded(deviceId.trim(), pushNotificationsEnabled = true)
                    AppResult.Success(Unit)
                } else {
                    AppResult.Error(message = UiText.Resource(R.string.device_already_added))
                }
            }
        }

    /**
     * A camera found on the LAN is saved under its id with the factory password; only the first
     * camera of an empty list gets push messages turned on.
     */
    override suspend fun importLanDevice(
        scanResult: LanSearchDevice,
        disablePushNotificationsByDefault: Boolean,
    ): AppResult<Device> = io {
        safeCallResult {
            // The trimmed id is used for storage, as the alias, for the read-back and for the
            // listener, so they all agree.
            val deviceId = scanResult.deviceId.trim()
            if (!localDataSource.addDevice(deviceId, deviceId, DEFAULT_PASSWORD)) {
                return@safeCallResult AppResult.Error(message = UiText.Resource(R.string.device_already_added))
            }
            logger.i(TAG, "lanImport.added device=$deviceId ip=${scanResult.ipAddress}")
            // The flag is inverted, so a caller passing true for disablePushNotificationsByDefault
            // registers the camera with push off.
            deviceListChangeListener?.onDeviceAdded(deviceId, pushNotificationsEnabled = !disablePushNotificationsByDefault)
            // Reads the stored row back to return it; if it is not there, the result is notFound
            // even though the add succeeded and the listener was already told.
            localDataSource.readDeviceList().firstOrNull { it.deviceId == deviceId }
                ?.let { AppResult.Success(it.toDevice()) }
                ?: notFound()
        }
    }

    /**
     * Through write, a false from storage becomes device_not_found.
     */
    override suspend fun updateDevice(deviceId: String, alias: String, password: String): AppResult<Unit> =
        write { localDataSource.updateDevice(deviceId, alias, password) }

    override suspend fun updateDevicePassword(deviceId: String, password: String): AppResult<Unit> =
        write { localDataSource.updateDevicePassword(deviceId, password) }

    override suspend fun updateDeviceConnectionInfo(
        oldDeviceId: String,
        newDeviceId: String,
        alias: String,
        password: String,
    ): AppResult<Unit> = io {
        safeCallResult {
            // On failure this gives global_operation_failed rather than not found.
            if (localDataSource.updateDeviceConnectionInfo(oldDeviceId, newDeviceId, alias, password)) {
                // Only an actual id change moves the registration: the old id is cleaned and
                // removed, and the new one is added with push on. An unchanged id triggers no
                // listener calls.
                if (oldDeviceId != newDeviceId) {
                    deviceSelectionCleaner?.clearDeviceSelection(oldDeviceId)
                    deviceListChangeListener?.onDeviceRemoved(oldDeviceId)
                    deviceListChangeListener?.onDeviceAdded(newDeviceId, pushNotificationsEnabled = true)
                }
                AppResult.Success(Unit)
            } else {
                AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
            }
        }
    }

    override suspend fun updateDeviceStreamSettings(deviceId: String, hdMode: Boolean, stream: Int): AppResult<Unit> =
        write { localDataSource.updateDeviceStreamSettings(deviceId, hdMode, stream) }

    override suspend fun updateDefaultPasswordPromptSuppressed(deviceId: String, suppressed: Boolean): AppResult<Unit> =
        write { localDataSource.updateDefaultPasswordPromptSuppressed(deviceId, suppressed) }

    /** Cache writes succeed even when a storage rule skips the row (e.g. a bound camera's type). */
    override suspend fun updateDeviceTypeCache(deviceId: String, deviceType: String): AppResult<Unit> =
        io { safeCall { localDataSource.updateDeviceType(deviceId, deviceType); Unit } }

    /**
     * The data source's Boolean is discarded by the trailing Unit, so a skipped row still reports
     * success.
     */
    override suspend fun updateDeviceNetworkIdentityCache(deviceId: String, imei: String, iccid: String): AppResult<Unit> =
        io { safeCall { localDataSource.updateDeviceNetworkIdentity(deviceId, imei, iccid); Unit } }

    override suspend fun updateNetworkTypeResolvedCache(deviceId: String, resolved: Boolean): AppResult<Unit> =
        io { safeCall { localDataSource.updateNetworkTypeResolved(deviceId, resolved); Unit } }

    override suspend fun updateExpectedNetworkTypeCache(deviceId: String, expectedFourG: Boolean): AppResult<Unit> =
        io { safeCall { localDataSource.updateExpectedNetworkType(deviceId, expectedFourG); Unit } }

    /**
     * The cleaner runs before the listener; a false from storage is reported as notFound, with no
     * notifications.
     */
    override suspend fun deleteDevice(deviceId: String): AppResult<Unit> = io {
        safeCallResult {
            if (localDataSource.deleteDevice(deviceId)) {
                deviceSelectionCleaner?.clearDeviceSelection(deviceId)
                deviceListChangeListener?.onDeviceRemoved(deviceId)
                AppResult.Success(Unit)
            } else {
                notFound()
            }
        }
    }

    override suspend fun deleteAllDevices(): AppResult<Unit> = io {
        safeCall {
            // The ids are read before the delete, because afterwards they could not be listed for
            // the notifications below.
            val deviceIds = localDataSource.readDeviceList().map { it.deviceId }
            // If this throws, the block ends here and no camera is notified.
            localDataSource.deleteAllDevices()
            deviceIds.forEach { deviceId ->
                deviceSelectionCleaner?.clearDeviceSelection(deviceId)
                deviceListChangeListener?.onDeviceRemoved(deviceId)
            }
        }
    }

    /**
     * Logs in to the camera for its status. A camera held back by the restriction policy, or a
     * check that reached no conclusion, gives a result the store does not publish.
     */
    private suspend fun runStatusCheck(
        deviceId: String,
        allowWarmSessionReuse: Boolean,
    ): AppResult<DeviceStatusCheckResult> {
        // loadDeviceDetail trims again, but the trimmed id is also needed for the policy, the
        // access check and the storage writes.
        val normalizedId = deviceId.trim()
        // An unknown camera returns its Error at once, without contacting anything.
        val detail = when (val result = loadDeviceDetail(normalizedId)) {
            is AppResult.Success -> result.data
            is AppResult.Error -> return result
        }
        // A restricted camera is not contacted: the snapshot repeats the stored status and 4G flag
        // and is marked unpublishable.
        if (restrictionPolicy.shouldRestrictStatusQuery(normalizedId)) {
            logger.i(TAG, "status.restricted device=$normalizedId")
            return AppResult.Success(
                DeviceStatusCheckResult(
                    snapshot = DeviceStatusSnapshot(status = detail.status, isFourGDevice = detail.isFourGDevice()),
                    source = DeviceStatusCheckSource.FreshCheck,
                    isPublishable = false,
                ),
            )
        }
        return safeCallResult {
            // The SDK is initialised before the access check, which relies on it.
            sdk.ensureInitialized()
            // allowWarmSessionReuse is false for a refresh, which forces a new login.
            val access = accessChecker.checkAccess(
                virtualDeviceId = normalizedId,
                password = detail.password,
                allowWarmSessionReuse = allowWarmSessionReuse,
                purpose = PpcsSessionPurpose.StatusCheck,
            )
            val status = access.state.toDeviceStatus()
            val login = access.loginResponse
            // Only a completed login carries capabilities, so storage is updated only then;
            // otherwise the stored values stand.
            if (login != null) {
                // The access check runs on the caller's context, so the storage writes switch to
                // ioDispatcher here.
                io {
                    localDataSource.updateTimeFlagCapability(normalizedId, login.supportsTimeFlag, login.timeStatus)
                    localDataSource.updateDeviceType(normalizedId, login.deviceType)
                }
            }
            logger.i(TAG, "status.checked device=$normalizedId state=${access.state} conclusive=${access.isConclusive} code=${access.errorCode}")
            // statusUpdatedAtMs stays 0, leaving the stamp to the store. Without a login the
            // time-flag fields fall back to the stored detail.
            AppResult.Success(
                DeviceStatusCheckResult(
                    snapshot = DeviceStatusSnapshot(
                        status = status,
                        isFourGDevice = detail.isFourGDevice(),
                        supportsTimeFlag = login?.supportsTimeFlag ?: detail.supportsTimeFlag,
                        timeStatus = login?.timeStatus ?: detail.timeStatus,
                        lastContactAtMillis = if (status == DeviceStatus.Online) System.currentTimeMillis() else 0L,
                    ),
                    source = DeviceStatusCheckSource.FreshCheck,
                    openedNewSession = access.openedNewSession,
                    loginDevExecuted = access.loginDevExecuted,
                    isPublishable = access.isConclusive,
                    rawErrorCode = access.errorCode,
                ),
            )
        }
    }

    /**
     * Every storage call in this class is wrapped by this helper.
     */
    private suspend fun <T> io(block: suspend () -> T): T = withContext(ioDispatcher) { block() }

    /**
     * Turns a data-source Boolean into a result: true gives Success, false gives device_not_found.
     */
    private suspend fun write(block: () -> Boolean): AppResult<Unit> = io {
        safeCallResult { if (block()) AppResult.Success(Unit) else notFound() }
    }

    private fun notFound(): AppResult.Error = AppResult.Error(message = UiText.Resource(R.string.device_not_found))

    /**
     * Used by the snapshot-only status methods to strip the check metadata.
     */
    private fun AppResult<DeviceStatusCheckResult>.toSnapshotResult(): AppResult<DeviceStatusSnapshot> = when (this) {
        is AppResult.Success -> AppResult.Success(data.snapshot)
        is AppResult.Error -> this
    }

    /**
     * Example: UnknownError and Offline both become Offline; Ready is the only state shown as
     * Online.
     */
    private fun PpcsAccessState.toDeviceStatus(): DeviceStatus = when (this) {
        PpcsAccessState.Ready -> DeviceStatus.Online
        PpcsAccessState.PasswordError -> DeviceStatus.PasswordError
        PpcsAccessState.InvalidId -> DeviceStatus.InvalidId
        PpcsAccessState.Denied -> DeviceStatus.Denied
        PpcsAccessState.ConnectOver -> DeviceStatus.ConnectOver
        PpcsAccessState.Offline,
        PpcsAccessState.UnknownError,
        -> DeviceStatus.Offline
    }

    /**
     * statusUpdatedAtMs is not set, so it stays 0 and DeviceStatusFreshness.isFresh returns false
     * for a listed camera.
     */
    private fun LocalDeviceEntity.toDevice(): Device = Device(
        deviceId = deviceId,
        alias = alias,
        status = if (isOnline) DeviceStatus.Online else DeviceStatus.Offline,
        password = password,
        thumbnailPath = thumbnailPath,
        isFourGDevice = isFourGDevice,
        supportsTimeFlag = supportsTimeFlag,
        timeStatus = timeStatus,
        sortIndex = sortIndex,
    )

    /**
     * As in toDevice, the stored state yields only Online or Offline, and statusUpdatedAtMs stays
     * 0.
     */
    private fun LocalDeviceDetailEntity.toDetail(): DeviceDetail = DeviceDetail(
        deviceId = deviceId,
        alias = alias,
        password = password,
        status = if (isOnline) DeviceStatus.Online else DeviceStatus.Offline,
        deviceType = deviceType,
        imei = imei,
        iccid = iccid,
        expectedFourG = expectedFourG,
        supportsTimeFlag = supportsTimeFlag,
        timeStatus = timeStatus,
        suppressDefaultPasswordPrompt = defaultPasswordPromptSuppressed,
        hdMode = hdMode,
        stream = stream,
    )

    /**
     * TAG prefixes every log line; DEFAULT_PASSWORD is used only for cameras imported from a LAN
     * search.
     */
    private companion object {
        const val TAG = "LocalDeviceRepository"
        /** The password cameras leave the factory with. */
        const val DEFAULT_PASSWORD = "123456"
    }
}
