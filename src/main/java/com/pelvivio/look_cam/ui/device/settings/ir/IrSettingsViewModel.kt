/*
 * The night light screen's view model. It passes the IR repository's load and save as function
 * references to DeviceConfigViewModel, which keeps the state for the device id. Only a factory is
 * added here.
 */
package com.pelvivio.look_cam.ui.device.settings.ir

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.IrSettings
import com.pelvivio.look_cam.repository.device.IrSettingsRepository
import com.pelvivio.look_cam.ui.device.settings.DeviceConfigViewModel

/** The night light screen: reads the camera's IR/LED settings and writes a change back. */
class IrSettingsViewModel(
    deviceId: String,
    deviceRepository: DeviceRepository,
    repository: IrSettingsRepository,
) : DeviceConfigViewModel<IrSettings>(deviceId, deviceRepository, repository::load, repository::save) {

    /**
     * Holds the arguments needed to build the view model through the lifecycle library's provider.
     */
    class Factory(
        private val deviceId: String,
        private val deviceRepository: DeviceRepository,
        private val repository: IrSettingsRepository,
    ) : ViewModelProvider.Factory {
        /**
         * Builds an IrSettingsViewModel for any modelClass; the suppressed unchecked cast only
         * fits requests for that class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            IrSettingsViewModel(deviceId, deviceRepository, repository) as T
    }
}
