/*
 * The alarm screen's view model. It hands the alarm repository's load and save functions to
 * DeviceConfigViewModel, which holds the state and does the loading and saving for this device id.
 * This class adds nothing but a factory.
 */
package com.pelvivio.look_cam.ui.device.settings.alarm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.repository.device.AlarmSettings
import com.pelvivio.look_cam.repository.device.AlarmSettingsRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.device.settings.DeviceConfigViewModel

/** The alarm screen: reads the camera's motion-alarm settings and writes a change back. */
class AlarmSettingsViewModel(
    deviceId: String,
    deviceRepository: DeviceRepository,
    repository: AlarmSettingsRepository,
) : DeviceConfigViewModel<AlarmSettings>(deviceId, deviceRepository, repository::load, repository::save) {

    /**
     * Carries the constructor arguments so the view model can be built by the lifecycle library.
     */
    class Factory(
        private val deviceId: String,
        private val deviceRepository: DeviceRepository,
        private val repository: AlarmSettingsRepository,
    ) : ViewModelProvider.Factory {
        /**
         * Always builds an AlarmSettingsViewModel, whatever modelClass names. The unchecked cast
         * fits only a request for that class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AlarmSettingsViewModel(deviceId, deviceRepository, repository) as T
    }
}
