/*
 * Adapts validateSdSelection into a suspend function of a nullable device id, bound to the
 * DeviceAccessValidator given at construction. The id, null included, is passed on as given.
 */
package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.ui.device.DeviceAccessValidator
import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation

internal class SdVideoSelectionValidator(
    private val deviceAccessValidator: DeviceAccessValidator,
) : suspend (String?) -> DeviceFilterAccessValidation {

    override suspend fun invoke(deviceId: String?): DeviceFilterAccessValidation {
        val id = deviceId
        return validateSdSelection(deviceAccessValidator, id)
    }
}
