package com.pelvivio.look_cam.ui.photos

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.Device

/** Which of the app's media the Photos tab lists. */
enum class PhotosMode { Photo, Video }

/** One saved snapshot or video in the Photos grid. */
data class PhotoItemUi(
    val path: String,
    val name: String,
    val isVideo: Boolean,
    val sizeBytes: Long,
    val lastModified: Long?,
    val isSelected: Boolean = false,
)

/**
 * The Photos tab: the media of [mode] for the camera [selectedDeviceId] (null: every camera),
 * newest first, shown [items] at a time as the grid scrolls.
 */
data class PhotosUiState(
    val mode: PhotosMode = PhotosMode.Photo,
    val deviceOptions: List<Device> = emptyList(),
    val selectedDeviceId: String? = null,
    val selectedDeviceLabel: UiText = UiText.Resource(R.string.media_filter_all_devices),
    val items: List<PhotoItemUi> = emptyList(),
    val canLoadMore: Boolean = false,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isEditMode: Boolean = false,
    val selectedCount: Int = 0,
)
