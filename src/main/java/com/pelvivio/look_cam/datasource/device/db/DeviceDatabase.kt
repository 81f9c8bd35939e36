/*
 * Builds the Room database of saved cameras through create, on the application context so no
 * activity is kept alive, and hands out its DeviceDao for the queries on the devices table.
 */
package com.pelvivio.look_cam.datasource.device.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The app's Room database of saved cameras. */
@Database(entities = [DeviceDbEntity::class], version = 1, exportSchema = false)
abstract class DeviceDatabase : RoomDatabase() {
    abstract fun deviceDao(): DeviceDao

    companion object {
        private const val DATABASE_NAME = "lookcam_devices.db"

        fun create(context: Context): DeviceDatabase =
            Room.databaseBuilder(context.applicationContext, DeviceDatabase::class.java, DATABASE_NAME)
                .build()
    }
}
