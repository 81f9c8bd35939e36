/*
 * Loading and saving come from DeviceConfigViewModel: the loader is repository::load, and the
 * saver sends only the state's settings part to updateSettings, along with the device id and
 * password. format() runs the repository's format inside submit and turns its result into a toast.
 * On a finished or still-running format it also calls reload, so the card state is read again.
 * Factory builds the view model from the same three dependencies.
 */
package com.pelvivio.look_cam.ui.device.settings.sd

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.SdCardFormatOutcome
import com.pelvivio.look_cam.repository.device.SdCardSettingsRepository
import com.pelvivio.look_cam.repository.device.SdCardState
import com.pelvivio.look_cam.ui.device.settings.DeviceConfigViewModel

/** The SD card screen: the card's state and capacity and its recording settings; formatting it. */
class SdCardSettingsViewModel(
    deviceId: String,
    deviceRepository: DeviceRepository,
    private val repository: SdCardSettingsRepository,
) : DeviceConfigViewModel<SdCardState>(
    deviceId = deviceId,
    deviceRepository = deviceRepository,
    loadConfig = repository::load,
    saveConfig = { id, password, state -> repository.updateSettings(id, password, state.settings) },
) {
    /** Formats the card (the route entry has asked to confirm), then reads its state again. */
    fun format() = submit {
        // There are two layers of result. AppResult.Error means the call itself failed. A Success
        // carries the card's own outcome, and that outcome can still be Failed with its own
        // message.
        when (val result = repository.format(deviceId, password)) {
            is AppResult.Success -> when (val outcome = result.data) {
                SdCardFormatOutcome.Success -> formatted(R.string.dev_setting_sd_format_success)
                // A format still in progress also triggers a reload, so the screen shows whatever
                // the card reports at that moment.
                SdCardFormatOutcome.Formatting -> formatted(R.string.dev_setting_sd_formatting)
                is SdCardFormatOutcome.Failed -> emitEvent(UiEvent.Toast(outcome.message))
            }
            is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
        }
    }

    // Shared by both good outcomes: the toast is emitted first, then reload starts reading the
    // state again.
    private fun formatted(messageRes: Int) {
        emitEvent(UiEvent.Toast(UiText.Resource(messageRes)))
        reload()
    }

    class Factory(
        private val deviceId: String,
        private val deviceRepository: DeviceRepository,
        private val repository: SdCardSettingsRepository,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: whatever modelClass asks for, this factory builds an
         * SdCardSettingsViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SdCardSettingsViewModel(deviceId, deviceRepository, repository) as T
    }
}
