/*
 * Declares the Room queries over the devices table. None are suspend functions, so callers run
 * them off the main thread. Single-row changes are keyed by deviceId and return the affected row
 * count, so 0 means no device matched. insertIgnore returns the new rowid, or -1 when a conflict
 * skips the row.
 */
package com.pelvivio.look_cam.datasource.device.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DeviceDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIgnore(device: DeviceDbEntity): Long

    /**
     * REPLACE deletes the conflicting row and then inserts the new one, so no column of the old
     * row survives.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrReplace(devices: List<DeviceDbEntity>)

    /**
     * Matches on the primary key and returns the number of rows changed, which is 0 when the row
     * is absent.
     */
    @Update
    fun update(device: DeviceDbEntity): Int

    /**
     * A device whose syncSource is 'bind' keeps its type unless that type is still 'TYPE_UNKNOWN';
     * for such a bound, typed device the call returns 0.
     */
    @Query(
        "UPDATE devices SET deviceType = :deviceType " +
            "WHERE deviceId = :deviceId AND (syncSource != 'bind' OR deviceType = 'TYPE_UNKNOWN')"
    )
    fun updateDeviceType(deviceId: String, deviceType: String): Int

    @Query(
        "UPDATE devices SET supportsTimeFlag = :supportsTimeFlag, " +
            "timeStatusCapability = :timeStatus WHERE deviceId = :deviceId"
    )
    fun updateTimeFlagCapability(
        deviceId: String,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
    ): Int

    @Query("DELETE FROM devices WHERE deviceId = :deviceId")
    fun deleteById(deviceId: String): Int

    @Query("DELETE FROM devices")
    fun deleteAll(): Int

    /**
     * Rows that share a sortIndex fall back to creation order.
     */
    @Query("SELECT * FROM devices ORDER BY sortIndex ASC, createdAt ASC")
    fun getAll(): List<DeviceDbEntity>

    @Query("SELECT * FROM devices WHERE deviceId = :deviceId")
    fun getById(deviceId: String): DeviceDbEntity?

    @Query("UPDATE devices SET password = :password WHERE deviceId = :deviceId")
    fun updatePassword(deviceId: String, password: String): Int

    @Query("SELECT MAX(sortIndex) FROM devices")
    fun maxSortIndex(): Int

    @Query("SELECT COUNT(*) FROM devices")
    fun count(): Int

    @Query(
        "UPDATE devices SET deviceImei = :imei, deviceIccid = :iccid " +
            "WHERE deviceId = :deviceId"
    )
    fun updateDeviceNetworkIdentity(
        deviceId: String,
        imei: String,
        iccid: String,
    ): Int

    /**
     * Changing the expected type also clears networkTypeResolved and marks the device offline, so
     * the type counts as unresolved until updateNetworkTypeResolved sets it again.
     */
    @Query(
        "UPDATE devices SET expectedNetworkType4G = :expectedFourG, " +
            "networkTypeResolved = 0, isOnline = 0 WHERE deviceId = :deviceId"
    )
    fun updateExpectedNetworkType(
        deviceId: String,
        expectedFourG: Boolean,
    ): Int

    @Query("UPDATE devices SET networkTypeResolved = :resolved WHERE deviceId = :deviceId")
    fun updateNetworkTypeResolved(
        deviceId: String,
        resolved: Boolean,
    ): Int

    @Query(
        "UPDATE devices SET defaultPasswordPromptSuppressed = :suppressed " +
            "WHERE deviceId = :deviceId",
    )
    fun updateDefaultPasswordPromptSuppressed(
        deviceId: String,
        suppressed: Boolean,
    ): Int
}
