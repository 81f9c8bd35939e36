package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/** The Device tab: the saved cameras as rows, and the list's loading and error state. */
data class DeviceUiState(
    val title: UiText = UiText.Resource(R.string.device_page_title),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val devices: List<DeviceRowUi> = emptyList(),
    /** The ids whose status is being checked, as last applied to the rows. */
    val checkingDeviceIds: Set<String> = emptySet(),
    /** The camera whose preview is being opened; other preview taps wait until it is done. */
    val previewEntryDeviceId: String? = null,
) {
    fun isPreviewEntryBlocked(): Boolean = previewEntryDeviceId != null
}
