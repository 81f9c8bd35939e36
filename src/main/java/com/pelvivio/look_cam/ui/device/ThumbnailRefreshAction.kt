/*
 * Takes the device ids that DeviceListResult hands back from the graph's saved state and, when
 * there are any, refreshes only those devices' thumbnails.
 */
package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.SavedStateHandle

import com.pelvivio.look_cam.navigation.DeviceListResult

internal suspend fun thumbnailRefreshAction(
    backStack: ArrayList<String>,
    graphHandle: SavedStateHandle,
    vm: DeviceViewModel,
) {
    val ids = DeviceListResult.consumeThumbnailDeviceIds(graphHandle)
    if (ids.isNotEmpty()) {
        vm.refreshThumbnailsOnly(ids)
    }
}
