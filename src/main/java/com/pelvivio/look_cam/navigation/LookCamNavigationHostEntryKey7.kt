/*
 * Provides an entry-key function forwarding every route to navigation3's defaultContentKey
 * unchanged.
 */
package com.pelvivio.look_cam.navigation

import androidx.navigation3.runtime.defaultContentKey

object LookCamNavigationHostEntryKey7 : (Any) -> Any {
    override fun invoke(route: Any): Any {
        return defaultContentKey(route)
    }
}
