/*
 * Supplies an entry-key function that forwards each route to navigation3's defaultContentKey.
 */
package com.pelvivio.look_cam.navigation

import androidx.navigation3.runtime.defaultContentKey

object LookCamNavigationHostEntryKey69 : (Any) -> Any {
    override fun invoke(route: Any): Any {
        return defaultContentKey(route)
    }
}
