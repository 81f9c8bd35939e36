package com.pelvivio.look_cam.base.permission

import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission

/**
 * The when has no else branch, so adding an AppPermission entry will not compile until it is
 * mapped here.
 */
private fun AppPermission.toXxPermission(): IPermission {
    return when (this) {
        AppPermission.Camera -> PermissionLists.getCameraPermission()
        AppPermission.RecordAudio -> PermissionLists.getRecordAudioPermission()
        AppPermission.ReadExternalStorage -> PermissionLists.getReadExternalStoragePermission()
        AppPermission.WriteExternalStorage -> PermissionLists.getWriteExternalStoragePermission()
        AppPermission.PostNotifications -> PermissionLists.getPostNotificationsPermission()
        AppPermission.AccessFineLocation -> PermissionLists.getAccessFineLocationPermission()
        AppPermission.AccessCoarseLocation -> PermissionLists.getAccessCoarseLocationPermission()
        AppPermission.BluetoothScan -> PermissionLists.getBluetoothScanPermission()
        AppPermission.BluetoothConnect -> PermissionLists.getBluetoothConnectPermission()
        AppPermission.NearbyWifiDevices -> PermissionLists.getNearbyWifiDevicesPermission()
    }
}
