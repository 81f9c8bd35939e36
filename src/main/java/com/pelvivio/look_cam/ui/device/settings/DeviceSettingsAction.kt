package com.pelvivio.look_cam.ui.device.settings

/** What a tap in the settings hub asks the route entry to do: open a sub-screen or ask to confirm a command. */
sealed interface DeviceSettingsAction {
    data object OpenWifi : DeviceSettingsAction
    data object OpenAccessPassword : DeviceSettingsAction
    data object OpenSdCardSettings : DeviceSettingsAction
    data object OpenIrSettings : DeviceSettingsAction
    data object OpenAlarmSettings : DeviceSettingsAction
    data class EditImei(val currentImei: String) : DeviceSettingsAction
    data object ConfirmReboot : DeviceSettingsAction
    data object ConfirmResetFactory : DeviceSettingsAction
    data object ConfirmDestroyDevice : DeviceSettingsAction
    data object ConfirmUnbind : DeviceSettingsAction

    /** The camera's status changed (it restarts), so the device list refreshes it when the user goes back. */
    data object RefreshStatusOnNavigateUp : DeviceSettingsAction
}
