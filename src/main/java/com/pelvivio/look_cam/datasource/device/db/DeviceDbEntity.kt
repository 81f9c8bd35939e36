package com.pelvivio.look_cam.datasource.device.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved camera, a row of the `devices` table that [DeviceDao] queries. The column names are
 * the ones the DAO's SQL names.
 */
@Entity(tableName = "devices")
data class DeviceDbEntity(
    @PrimaryKey
    val deviceId: String,
    val alias: String,
    val password: String,
    /** TYPE_UNKNOWN until the camera has reported its type. */
    val deviceType: String = TYPE_UNKNOWN,
    /** Where the row came from: [SYNC_SOURCE_LOCAL] for cameras added on this phone. */
    val syncSource: String = SYNC_SOURCE_LOCAL,
    val supportsTimeFlag: Boolean = false,
    val timeStatusCapability: Int = 0,
    val sortIndex: Int = 0,
    val createdAt: Long = 0L,
    val deviceImei: String = "",
    val deviceIccid: String = "",
    val expectedNetworkType4G: Boolean = false,
    val networkTypeResolved: Boolean = false,
    val isOnline: Boolean = false,
    val defaultPasswordPromptSuppressed: Boolean = false,
    val hdMode: Boolean = false,
    val stream: Int = 0,
) {
    companion object {
        const val TYPE_UNKNOWN = "TYPE_UNKNOWN"
        const val SYNC_SOURCE_LOCAL = "local"
    }
}
