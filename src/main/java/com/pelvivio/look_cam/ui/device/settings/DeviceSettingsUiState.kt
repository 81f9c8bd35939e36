package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.common.ui.UiText

/**
 * The hub's state: the camera's name and IMEI, which entries it offers ([capabilities], null until loaded), a
 * command in flight ([isSubmitting]) and [finish] once the camera is gone from the app (deleted or destroyed).
 */
data class DeviceSettingsUiState(
    val deviceId: String,
    val displayName: String = deviceId,
    val imei: String = "",
    val capabilities: DeviceSettingsCapabilities? = null,
    val isLoading: Boolean = true,
    val loadError: UiText? = null,
    val isSubmitting: Boolean = false,
    val finish: Boolean = false,
)
