package com.pelvivio.look_cam.ui.device.add

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * The add-by-id form. finish is set once the camera is saved; the route entry then reports
 * deviceId to the device list and closes the screen.
 */
data class AddDeviceUiState(
    val entryMode: AddDeviceEntryMode = AddDeviceEntryMode.Online,
    val title: UiText = UiText.Resource(R.string.add_device),
    val alias: String = "",
    val deviceId: String = "",
    val password: String = "",
    val deviceIdError: UiText? = null,
    val passwordError: UiText? = null,
    val isSubmitting: Boolean = false,
    val finish: Boolean = false,
)
