/*
 * Drives a requester from PermissionRequesterFactory against a Robolectric ComponentActivity. Each
 * test calls request, reads the prompt that the shadow activity recorded, sets the grant state on
 * the shadow application, and then passes the matching result to onRequestPermissionsResult by
 * hand, because no system dialog runs. The callback's result is then checked. The first test also
 * requests a second time, to show that a permission already held is answered without a new prompt.
 */
package com.pelvivio.look_cam.base

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionRequesterFactory
import com.pelvivio.look_cam.base.permission.PermissionResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A screen asking for runtime permissions the way the add-device and BLE screens do. */
@RunWith(RobolectricTestRunner::class)
class PermissionRequesterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val requester = PermissionRequesterFactory.create()

    @Test
    fun permissionsAllowedAtThePromptAreGrantedAndNotAskedForAgain() {
        val results = mutableListOf<PermissionResult>()
        requester.request(activity, listOf(AppPermission.Camera)) { results += it }
        val prompt = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), prompt.requestedPermissions)
        // The grant is set on the shadow app before the result is delivered, so any later check of
        // the permission finds it held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(PermissionResult.Granted), results)

        requester.request(activity, listOf(AppPermission.Camera)) { results += it }
        assertEquals(listOf(PermissionResult.Granted, PermissionResult.Granted), results)
        // assertSame on the recorded prompt shows that the second request opened no new prompt.
        assertSame(prompt, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun onlyTheRefusedPermissionsComeBackDenied() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val fine = Manifest.permission.ACCESS_FINE_LOCATION
        var result: PermissionResult? = null
        requester.request(activity, listOf(AppPermission.AccessFineLocation, AppPermission.AccessCoarseLocation)) {
            result = it
        }
        val prompt = shadowOf(activity).lastRequestedPermission
        // Coarse location is already granted above, so only fine location is asked for.
        assertArrayEquals(arrayOf(fine), prompt.requestedPermissions)
        shadowOf(app).denyPermissions(fine)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(prompt.requestCode, arrayOf(fine), intArrayOf(PackageManager.PERMISSION_DENIED))

        // Only the refused fine permission is listed; the coarse one, held beforehand, is left
        // out.
        assertEquals(PermissionResult.Denied(listOf(AppPermission.AccessFineLocation), neverAskAgain = true), result)
    }
}
