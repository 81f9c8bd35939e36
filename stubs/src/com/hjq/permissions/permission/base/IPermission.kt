/*
 * Stand-in for XXPermissions (com.hjq.permissions, not served): a permission as the library
 * names it. Only the members the app calls are here.
 */
package com.hjq.permissions.permission.base

interface IPermission {
    /** The Android manifest permission, e.g. android.permission.CAMERA. */
    fun getPermissionName(): String

    /** The Android release (API level) that introduced the permission. */
    fun getFromAndroidVersion(): Int
}
