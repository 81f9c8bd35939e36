package com.pelvivio.look_cam.ui.message

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource

/** The Message tab: one camera's alarm messages, newest first, and the saved cameras to pick from. */
data class MessageUiState(
    val title: UiText = UiText.Resource(R.string.tabbar_message),
    val noMessageText: UiText = UiText.Resource(R.string.global_no_message),
    val selectedDeviceId: String? = null,
    val deviceOptions: List<MessageDeviceOption> = emptyList(),
    val messages: List<MessageItemUi> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val canLoadMore: Boolean = false,
    val isLoadingMore: Boolean = false,
)

data class MessageDeviceOption(
    val deviceId: String,
    val alias: String,
)

/** One message row; [id] is unique within the list (the list is keyed by it). */
data class MessageItemUi(
    val id: String,
    val deviceId: String,
    val deviceAlias: String,
    val messageType: Int,
    val datetime: String,
    val typeLabel: UiText,
    val fileCount: Int,
    val firstFileUrl: String?,
    val firstFileId: String?,
)

/**
 * What applying a shared camera choice came to: the camera now shown, and the choice to store back
 * when it differs from the one given.
 */
data class MessageSharedSelectionResolution(
    val effectiveDeviceId: String?,
    val writeBackSelection: SharedDeviceSelection?,
    val writeBackSource: SharedSelectionSource?,
)
