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
     * Forwards every selection to syncSharedSelection with the model, validator and store bound at
     * construction; a null selection has nothing to apply.
     */
    override suspend fun invoke(selection: SharedDeviceSelection?) {
        syncSharedSelection(model, validateSelection, store, selection ?: return)
    }
}
