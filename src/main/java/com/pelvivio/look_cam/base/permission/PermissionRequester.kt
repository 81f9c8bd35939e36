package com.pelvivio.look_cam.base.permission

import android.app.Activity

/** Asks the user for runtime permissions; the result arrives once, on the main thread. */
interface PermissionRequester {
    fun request(
        activity: Activity,
        permissions: List<AppPermission>,
        onResult: (PermissionResult) -> Unit,
    )
}

sealed interface PermissionResult {
    /** Every requested permission is granted (some may have been granted before). */
    data object Granted : PermissionResult

    /** At least one was refused; neverAskAgain when the system will no longer show the prompt. */
    data class Denied(
        val deniedPermissions: List<AppPermission>,
        val neverAskAgain: Boolean,
    ) : PermissionResult
}

object PermissionRequesterFactory {
    fun create(): PermissionRequester = XxPermissionRequester()
}
