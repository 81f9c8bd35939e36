/*
 * Supplies an entry's content key by delegating to navigation3's defaultContentKey.
 */
package com.pelvivio.look_cam.navigation

import androidx.navigation3.runtime.defaultContentKey

object LookCamEntryKey21 : Function1<Any, Any> {
    override fun invoke(entry: Any): Any = defaultContentKey(entry)
}
