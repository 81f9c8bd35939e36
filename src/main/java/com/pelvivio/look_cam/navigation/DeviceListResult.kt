package com.pelvivio.look_cam.navigation

import androidx.lifecycle.SavedStateHandle

/**
 * Hands camera ids back to the camera list through its tab's graph handle. Screens that changed a
 * camera (added it, configured its Wi-Fi, changed its settings) post its id; the list reloads those
 * cameras when it reads them. The keys are the ones DeviceRouteEntry collects.
 */
object DeviceListResult {
    private const val AFFECTED_DEVICE_IDS = "affected_device_ids"
    private const val THUMBNAIL_DEVICE_IDS = "thumbnail_device_ids"

    /** Adds deviceId to the cameras whose state changed; a blank id is not posted. */
    fun notifyChanged(handle: SavedStateHandle, deviceId: String) {
        if (deviceId.isBlank()) return
        val ids = handle.get<ArrayList<String>>(AFFECTED_DEVICE_IDS).orEmpty()
        if (deviceId in ids) return
        handle[AFFECTED_DEVICE_IDS] = ArrayList(ids + deviceId)
    }

    fun notifyChanged(handle: SavedStateHandle, deviceIds: List<String>) = deviceIds.forEach { notifyChanged(handle, it) }

    /** The cameras posted by notifyChanged since the last call; reading clears them. */
    fun consumeAffectedDeviceIds(handle: SavedStateHandle): Set<String> = consume(handle, AFFECTED_DEVICE_IDS)

    /** The cameras whose thumbnails changed since the last call; reading clears them. */
    fun consumeThumbnailDeviceIds(handle: SavedStateHandle): Set<String> = consume(handle, THUMBNAIL_DEVICE_IDS)

    private fun consume(handle: SavedStateHandle, key: String): Set<String> {
        val ids = handle.get<ArrayList<String>>(key).orEmpty().toSet()
        if (ids.isNotEmpty()) {
            handle[key] = arrayListOf<String>()
        }
        return ids
    }
}
