/*
 * Stand-in for XXPermissions (com.hjq.permissions, not served): the permission constants the app
 * maps its AppPermission values to.
 */
package com.hjq.permissions.permission

import android.Manifest
import com.hjq.permissions.permission.base.IPermission

object PermissionLists {
    private class RuntimePermission(private val name: String, private val fromAndroidVersion: Int) : IPermission {
        override fun getPermissionName(): String = name

        override fun getFromAndroidVersion(): Int = fromAndroidVersion

        override fun equals(other: Any?): Boolean = other is IPermission && other.getPermissionName() == name

        override fun hashCode(): Int = name.hashCode()

        override fun toString(): String = name
    }

    @JvmStatic fun getCameraPermission(): IPermission = RuntimePermission(Manifest.permission.CAMERA, 23)

    @JvmStatic fun getRecordAudioPermission(): IPermission = RuntimePermission(Manifest.permission.RECORD_AUDIO, 23)

    @JvmStatic fun getReadExternalStoragePermission(): IPermission =
        RuntimePermission(Manifest.permission.READ_EXTERNAL_STORAGE, 23)

    @JvmStatic fun getWriteExternalStoragePermission(): IPermission =
        RuntimePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 23)

    @JvmStatic fun getPostNotificationsPermission(): IPermission =
        RuntimePermission(Manifest.permission.POST_NOTIFICATIONS, 33)

    @JvmStatic fun getAccessFineLocationPermission(): IPermission =
        RuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION, 23)

    @JvmStatic fun getAccessCoarseLocationPermission(): IPermission =
        RuntimePermission(Manifest.permission.ACCESS_COARSE_LOCATION, 23)

    @JvmStatic fun getBluetoothScanPermission(): IPermission = RuntimePermission(Manifest.permission.BLUETOOTH_SCAN, 31)

    @JvmStatic fun getBluetoothConnectPermission(): IPermission =
        RuntimePermission(Manifest.permission.BLUETOOTH_CONNECT, 31)

    @JvmStatic fun getNearbyWifiDevicesPermission(): IPermission =
        RuntimePermission(Manifest.permission.NEARBY_WIFI_DEVICES, 33)
}
