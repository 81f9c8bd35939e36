package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource

/**
 * The camera the SD page shows for a shared (cross-tab) device selection. The page needs one
 * camera, so "all devices" or a camera that is gone resolves to another one, and writeBackSelection
 * then tells the caller to store that choice for the other tabs.
 */
data class SdVideoSharedSelectionResolution(
    val effectiveDeviceId: String?,
    val writeBackSelection: SharedDeviceSelection? = null,
    val writeBackSource: SharedSelectionSource? = null,
)

/**
 * A chosen camera that is listed (or any, before the list is known) is kept as it is. Otherwise
 * the remembered camera if listed, else the first one, is used and written back; with no camera
 * at all nothing is chosen.
 */
internal fun resolveSdVideoSharedSelection(
    selection: SharedDeviceSelection,
    deviceOptions: List<SdVideoDeviceOption>,
    rememberedDeviceId: String?,
): SdVideoSharedSelectionResolution {
    val requested = (selection as? SharedDeviceSelection.Device)?.deviceId?.trim()?.takeIf { it.isNotBlank() }
    if (requested != null && (deviceOptions.isEmpty() || deviceOptions.any { it.deviceId == requested })) {
        return SdVideoSharedSelectionResolution(effectiveDeviceId = requested)
    }
    val remembered = rememberedDeviceId?.trim()?.takeIf { it.isNotBlank() }
    val fallback = when {
        remembered != null && (deviceOptions.isEmpty() || deviceOptions.any { it.deviceId == remembered }) -> remembered
        else -> deviceOptions.firstOrNull()?.deviceId
    } ?: return SdVideoSharedSelectionResolution(effectiveDeviceId = null)
    return SdVideoSharedSelectionResolution(
        effectiveDeviceId = fallback,
        writeBackSelection = SharedDeviceSelection.Device(fallback),
        writeBackSource = SharedSelectionSource.VideosAutoResolve,
    )
}
