package com.pelvivio.look_cam.ui.device.detail

import com.pelvivio.look_cam.common.ui.UiText

/**
 * The edit form of a saved camera: its name, id and password as typed, their field errors, loading and saving, and
 * [isSaved] once the camera was saved. [hasLoadError] with [errorText] is a screen that could not load.
 */
data class DeviceDetailUiState(
    val alias: String = "",
    val deviceId: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val hasLoadError: Boolean = false,
    val errorText: UiText? = null,
    val deviceIdError: UiText? = null,
    val passwordError: UiText? = null,
    val isSaved: Boolean = false,
)
