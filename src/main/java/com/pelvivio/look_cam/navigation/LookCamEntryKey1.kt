package com.pelvivio.look_cam.navigation

/**
 * Holds no state; every LookCamEntryKey object computes keys through this same call.
 * It is entry<T>'s default content key: navigation3's defaultContentKey(entry) is entry.toString()
 * and internal to the library, so the key is written out here.
 */
object LookCamEntryKey1 : Function1<Any, Any> {
    override fun invoke(entry: Any): Any = entry.toString()
}
