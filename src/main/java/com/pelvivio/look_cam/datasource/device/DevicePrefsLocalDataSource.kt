/*
 * Maps rows of the Room `devices` table to the list and detail entities, and writes camera changes
 * back through the DAO. The database and DAO are opened on first use and shared by every method
 * after that. Most writes either copy the stored row with changed fields and update it, or call a
 * DAO update for a few columns, and report whether at least one row changed.
 */
package com.pelvivio.look_cam.datasource.device

import android.content.Context
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.device.db.DeviceDatabase
import com.pelvivio.look_cam.datasource.device.db.DeviceDbEntity
import java.io.File

/**
 * The saved cameras, kept in the Room table `devices`. Every call runs the database on the
 * calling thread, so callers call it off the main thread. A write that finds no row reports
 * false.
 */
class DevicePrefsLocalDataSource(
    private val context: Context,
    private val logger: Logger,
) : DeviceLocalDataSource {
    /**
     * Opened on first use, so building this class does no database work; the DAO below is obtained
     * the same way.
     */
    private val database: DeviceDatabase by lazy { DeviceDatabase.create(context) }
    private val dao by lazy { database.deviceDao() }

    /**
     * Each row's thumbnail path comes from a file check, so a list of N cameras makes N disk
     * checks; isFourGDevice is taken from the stored expected 4G flag.
     */
    override fun readDeviceList(): List<LocalDeviceEntity> = dao.getAll().map { row ->
        LocalDeviceEntity(
            deviceId = row.deviceId,
            alias = row.alias,
            password = row.password,
            sortIndex = row.sortIndex,
            isOnline = row.isOnline,
            isFourGDevice = row.expectedNetworkType4G,
            supportsTimeFlag = row.supportsTimeFlag,
            timeStatus = row.timeStatusCapability,
            thumbnailPath = getDeviceThumbnailPath(row.deviceId),
        )
    }

    /**
     * Null when no row has the id; unlike the list entity, the detail entity has no thumbnail
     * path.
     */
    override fun readDevice(deviceId: String): LocalDeviceDetailEntity? = dao.getById(deviceId)?.let { row ->
        LocalDeviceDetailEntity(
            deviceId = row.deviceId,
            alias = row.alias,
            password = row.password,
            deviceType = row.deviceType,
            imei = row.deviceImei,
            iccid = row.deviceIccid,
            expectedFourG = row.expectedNetworkType4G,
            networkTypeResolved = row.networkTypeResolved,
            supportsTimeFlag = row.supportsTimeFlag,
            timeStatus = row.timeStatusCapability,
            isOnline = row.isOnline,
            defaultPasswordPromptSuppressed = row.defaultPasswordPromptSuppressed,
            hdMode = row.hdMode,
            stream = row.stream,
        )
    }

    /** The live preview saves one thumbnail per camera under its output directory. */
    override fun getDeviceThumbnailPath(deviceId: String): String? =
        File(CacheRootPath.livePreviewDir(context), "thumbnail/$deviceId.jpg")
            .takeIf { it.isFile }
            ?.absolutePath

    /** A new camera goes to the end of the list; an id already saved is left as it is. */
    override fun addDevice(deviceId: String, alias: String?, password: String): Boolean {
        // The new sortIndex is one past the DAO's current maximum, so stored indexes 0, 1 and 4
        // give 5; a result of -1 counts as not inserted.
        val inserted = dao.insertIgnore(
            DeviceDbEntity(
                deviceId = deviceId,
                alias = alias.orEmpty(),
                password = password,
                sortIndex = dao.maxSortIndex() + 1,
                createdAt = System.currentTimeMillis(),
            ),
        ) != -1L
        logger.i(TAG, "device.add device=$deviceId inserted=$inserted")
        return inserted
    }

    /** A null alias or password keeps the stored one. */
    override fun updateDevice(deviceId: String, alias: String?, password: String?): Boolean {
        // For example, alias null and password "x" keeps the stored alias and writes only the
        // password; a missing row returns false before any write.
        val row = dao.getById(deviceId) ?: return false
        return dao.update(row.copy(alias = alias ?: row.alias, password = password ?: row.password)) > 0
    }

    /**
     * A new id moves the row, keeping its place in the list; it fails when the new id is already
     * saved.
     */
    override fun updateDeviceConnectionInfo(
        oldDeviceId: String,
        newDeviceId: String,
        alias: String?,
        password: String,
    ): Boolean = database.runInTransaction<Boolean> {
        // The copy keeps every other column, sortIndex included, which keeps a moved camera in its
        // list place; the password is always replaced, the alias only when given.
        val row = dao.getById(oldDeviceId) ?: return@runInTransaction false
        val updated = row.copy(deviceId = newDeviceId, alias = alias ?: row.alias, password = password)
        // The same id means a plain update. When the new id already has a row, false is returned
        // and neither row is touched. Otherwise the old row is deleted and the copy inserted, all
        // inside one transaction.
        if (oldDeviceId == newDeviceId) {
            dao.update(updated) > 0
        } else if (dao.getById(newDeviceId) != null) {
            false
        } else {
            dao.deleteById(oldDeviceId)
            dao.insertIgnore(updated) != -1L
        }
    }

    override fun updateDeviceStreamSettings(deviceId: String, hdMode: Boolean, stream: Int): Boolean {
        // Changes only hdMode and stream on a copy of the stored row.
        val row = dao.getById(deviceId) ?: return false
        return dao.update(row.copy(hdMode = hdMode, stream = stream)) > 0
    }

    /**
     * This update and the ones below write only their own columns, without reading the row first,
     * and give true when the DAO reports at least one changed row.
     */
    override fun updateDeviceNetworkIdentity(deviceId: String, imei: String, iccid: String): Boolean =
        dao.updateDeviceNetworkIdentity(deviceId, imei, iccid) > 0

    override fun updateDeviceType(deviceId: String, deviceType: String): Boolean =
        dao.updateDeviceType(deviceId, deviceType) > 0

    override fun updateExpectedNetworkType(deviceId: String, expectedFourG: Boolean): Boolean =
        dao.updateExpectedNetworkType(deviceId, expectedFourG) > 0

    override fun updateDevicePassword(deviceId: String, password: String): Boolean =
        dao.updatePassword(deviceId, password) > 0

    override fun updateDefaultPasswordPromptSuppressed(deviceId: String, suppressed: Boolean): Boolean =
        dao.updateDefaultPasswordPromptSuppressed(deviceId, suppressed) > 0

    override fun updateTimeFlagCapability(deviceId: String, supportsTimeFlag: Boolean, timeStatus: Int): Boolean =
        dao.updateTimeFlagCapability(deviceId, supportsTimeFlag, timeStatus) > 0

    override fun updateNetworkTypeResolved(deviceId: String, resolved: Boolean): Boolean =
        dao.updateNetworkTypeResolved(deviceId, resolved) > 0

    override fun deleteDevice(deviceId: String): Boolean {
        val deleted = dao.deleteById(deviceId) > 0
        logger.i(TAG, "device.delete device=$deviceId deleted=$deleted")
        return deleted
    }

    /**
     * Passes on the count that deleteAll reports, where the single delete gives a Boolean.
     */
    override fun deleteAllDevices(): Int = dao.deleteAll()

    private companion object {
        const val TAG = "DeviceLocalDataSource"
    }
}
