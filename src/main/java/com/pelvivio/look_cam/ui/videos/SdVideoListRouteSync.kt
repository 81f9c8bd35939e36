package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore

internal class SdVideoListRouteSync(
    private val model: SdVideoViewModel,
    private val validateSelection: suspend (String?) -> DeviceFilterAccessValidation?,
    private val store: SharedDeviceSelectionStore,
) : suspend (SharedDeviceSelection?) -> Unit {
    /**
     * Forwards every selection, null included, to syncSharedSelection with the model, validator
     * and store bound at construction.
     */
    override suspend fun invoke(selection: SharedDeviceSelection?) {
        syncSharedSelection(model, validateSelection, store, selection)
    }
}
