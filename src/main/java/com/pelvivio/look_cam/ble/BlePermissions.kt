/*
 * Works out which Android runtime permissions BLE needs on the running OS version and which of
 * them are not yet granted. required picks the set by API level, missing turns it into manifest
 * strings and keeps those not granted, and allGranted is true when missing returns nothing.
 */
package com.pelvivio.look_cam.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object BlePermissions {
    fun required(): List<BlePermission> {
        // Android 12 (S) and later use the Bluetooth scan and connect permissions; older versions
        // need fine location instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(BlePermission.Scan, BlePermission.Connect)
        } else {
            listOf(BlePermission.FineLocation)
        }
    }

    /**
     * Returns manifest permission strings ready for a system request; an empty list means
     * everything is granted.
     */
    fun missing(context: Context): List<String> {
        return required()
            .map { permission -> permission.toSystemPermission() }
            .filter { permission ->
                ContextCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED
            }
    }

    fun allGranted(context: Context): Boolean = missing(context).isEmpty()
}

private fun BlePermission.toSystemPermission(): String {
    return when (this) {
        BlePermission.Scan -> Manifest.permission.BLUETOOTH_SCAN
        BlePermission.Connect -> Manifest.permission.BLUETOOTH_CONNECT
        BlePermission.FineLocation -> Manifest.permission.ACCESS_FINE_LOCATION
    }
}
