/*
 * Fetches changed device IDs from the graph's saved state and reloads just those in the view
 * model; an empty result triggers nothing.
 */
package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.SavedStateHandle

import com.pelvivio.look_cam.navigation.DeviceListResult

internal fun reloadAffectedDevices(
    graphHandle: SavedStateHandle,
    vm: DeviceViewModel
) {
    val affectedIds = DeviceListResult.consumeAffectedDeviceIds(graphHandle)
    if (affectedIds.isNotEmpty()) {
        vm.reloadAfterDeviceListChanged(affectedIds)
    }
}
