/*
 * Loads the device list once at construction and turns each device into a grid cell with a display
 * name and the password its preview connects with. If a device's list entry has no password, one
 * detail load is made for it. A failed detail load gives an empty password rather than dropping
 * the cell. A failed list load shows its error and no cells.
 */
package com.pelvivio.look_cam.ui.device.multi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceRepository

/** One camera of the grid; password is what its preview connects with. */
data class MultiPreviewCell(
    val deviceId: String,
    val name: String,
    val password: String,
)

/**
 * isLoading goes false after the single load either way; nothing here loads again.
 */
data class MultiPreviewUiState(
    val isLoading: Boolean = true,
    val cells: List<MultiPreviewCell> = emptyList(),
    val errorMessage: UiText? = null,
)

/** Lists the cameras the grid previews, in the device list's order. */
class MultiPreviewViewModel(
    private val repository: DeviceRepository,
) : BaseViewModel<MultiPreviewUiState>(MultiPreviewUiState()) {

    class Factory(private val repository: DeviceRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MultiPreviewViewModel(repository) as T
    }

    init {
        launchCatching {
            when (val result = repository.loadDevices()) {
                is AppResult.Success -> {
                    // The detail loads run one after another inside map, so no cell shows until
                    // every missing password has been fetched.
                    val cells = result.data.map { device ->
                        // The list may leave the password out; the device record has it.
                        val password = device.password
                            ?: (repository.loadDeviceDetail(device.deviceId) as? AppResult.Success)?.data?.password
                            .orEmpty()
                        // A blank alias falls back to the device id.
                        MultiPreviewCell(device.deviceId, device.alias.ifBlank { device.deviceId }, password)
                    }
                    setState { copy(isLoading = false, cells = cells) }
                }
                is AppResult.Error -> setState { copy(isLoading = false, errorMessage = result.message) }
            }
        }
    }
}
