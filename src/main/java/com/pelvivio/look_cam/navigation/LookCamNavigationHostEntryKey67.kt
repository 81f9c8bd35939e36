/*
 * Exposes an (Any) -> Any key function that delegates to defaultContentKey.
 */
package com.pelvivio.look_cam.navigation

import androidx.navigation3.runtime.defaultContentKey

object LookCamNavigationHostEntryKey67 : (Any) -> Any {
    override fun invoke(route: Any): Any {
        return defaultContentKey(route)
    }
}
