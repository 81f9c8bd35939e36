/*
 * Connects the app's AppPermission values to the XXPermissions library. Each value maps to one
 * library permission object. request passes the deduplicated list to XXPermissions and turns its
 * callback into a PermissionResult, matching refused permissions back to AppPermission by
 * permission name.
 */
package com.pelvivio.look_cam.base.permission

import android.app.Activity
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission

/**
 * The when is exhaustive, so a new AppPermission value will not compile until it has a branch
 * here.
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

/**
 * Requests through XXPermissions, which skips the prompt for permissions already granted and
 * reports the refused ones.
 */
internal class XxPermissionRequester : PermissionRequester {
    override fun request(
        activity: Activity,
        permissions: List<AppPermission>,
        onResult: (PermissionResult) -> Unit,
    ) {
        // Removes duplicates but keeps first-occurrence order, so each permission is requested
        // once and listed once in Denied.
        val requested = permissions.distinct()
        XXPermissions.with(activity)
            .permissions(requested.map { it.toXxPermission() })
            .request { _, deniedList ->
                if (deniedList.isEmpty()) {
                    onResult(PermissionResult.Granted)
                } else {
                    // Matches by name because the library reports its own permission objects; a
                    // set gives fast lookup.
                    val deniedNames = deniedList.map { it.getPermissionName() }.toSet()
                    onResult(
                        PermissionResult.Denied(
                            deniedPermissions = requested.filter { it.toXxPermission().getPermissionName() in deniedNames },
                            neverAskAgain = XXPermissions.isDoNotAskAgainPermissions(activity, deniedList),
                        ),
                    )
                }
            }
    }
}
