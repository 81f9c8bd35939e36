/*
 * Stand-in for XXPermissions (com.hjq.permissions, not served). It hands the request on to
 * Android's own runtime-permission prompt through the activity's ActivityResultRegistry and
 * reports granted and denied permissions the way the library's callback does. A permission newer
 * than the running Android counts as granted, since such systems do not ask for it.
 */
package com.hjq.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.hjq.permissions.permission.base.IPermission
import java.util.concurrent.atomic.AtomicInteger

fun interface OnPermissionCallback {
    fun onResult(grantedList: List<IPermission>, deniedList: List<IPermission>)
}

class XXPermissions private constructor(private val activity: Activity) {
    private val permissions = mutableListOf<IPermission>()

    fun permission(permission: IPermission): XXPermissions = apply { permissions += permission }

    fun permissions(permissions: List<IPermission>): XXPermissions = apply { this.permissions += permissions }

    fun request(callback: OnPermissionCallback) {
        val requested = permissions.distinct()
        val missing = requested.filterNot { isGranted(activity, it) }
        if (missing.isEmpty()) {
            callback.onResult(requested, emptyList())
            return
        }
        val registry = (activity as ComponentActivity).activityResultRegistry
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = registry.register(
            "xxpermissions#${requestCounter.incrementAndGet()}",
            ActivityResultContracts.RequestMultiplePermissions(),
        ) {
            launcher?.unregister()
            // The state is read back from the system rather than from the result map, so a
            // permission granted elsewhere meanwhile also counts.
            val granted = requested.filter { isGranted(activity, it) }
            callback.onResult(granted, requested - granted.toSet())
        }
        launcher.launch(missing.map(IPermission::getPermissionName).toTypedArray())
    }

    companion object {
        private val requestCounter = AtomicInteger()

        @JvmStatic
        fun with(activity: Activity): XXPermissions = XXPermissions(activity)

        @JvmStatic
        fun isGrantedPermissions(context: Context, permissions: List<IPermission>): Boolean =
            permissions.all { isGranted(context, it) }

        /** True when a denied permission can no longer be asked for: the system hides its prompt. */
        @JvmStatic
        fun isDoNotAskAgainPermissions(activity: Activity, permissions: List<IPermission>): Boolean =
            permissions.any {
                !isGranted(activity, it) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, it.getPermissionName())
            }

        private fun isGranted(context: Context, permission: IPermission): Boolean =
            Build.VERSION.SDK_INT < permission.getFromAndroidVersion() ||
                ContextCompat.checkSelfPermission(context, permission.getPermissionName()) ==
                PackageManager.PERMISSION_GRANTED
    }
}
