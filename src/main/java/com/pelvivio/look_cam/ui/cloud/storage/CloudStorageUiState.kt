package com.pelvivio.look_cam.ui.cloud.storage

import androidx.compose.runtime.State
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudObsRegion
import com.pelvivio.look_cam.repository.cloud.CloudObsRegions
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource

/**
 * The cloud storage panel of one device. serviceIsTimeout is the server's plan state (0 none,
 * 1 in service, 2 ending soon, 3 ended) and serviceEndTime its end, blank without a plan.
 */
data class CloudStorageUiState(
    val selectedDeviceId: String? = null,
    val deviceName: String = "",
    val hasDevices: Boolean = true,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val serviceIsTimeout: Int = 0,
    val serviceName: String = "",
    val serviceEndTime: String = "",
    val cloudUploadEnabled: Boolean = false,
    val isCloudUploadToggling: Boolean = false,
    val cloudObsRegion: CloudObsRegion = CloudObsRegions.default,
    val isCloudObsRegionSaving: Boolean = false,
) {
    val hasService: Boolean get() = serviceIsTimeout == 1 || serviceIsTimeout == 2
}

/** The current panel state of a collected state, as the Videos tab reads it. */
fun State<CloudStorageUiState>.cloudStorageStateOf(): CloudStorageUiState = value

/**
 * What applying a shared device choice came to: the device now shown, and the choice to store back
 * when it differs from the one given (an "all devices" choice resolves to one device here).
 */
data class CloudStorageSharedSelectionResolution(
    val effectiveDeviceId: String?,
    val writeBackSelection: SharedDeviceSelection?,
    val writeBackSource: SharedSelectionSource?,
)
