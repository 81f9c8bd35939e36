package com.pelvivio.look_cam.ui.device.add.ble

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ble.provisioning.Atbm6162Status
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningFailure
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningStage
import com.pelvivio.look_cam.common.ui.UiText

/**
 * Exhaustive with no else branch, so a new stage will not compile until it gets its own text.
 */
private fun BleProvisioningStage.toUiText(): UiText = when (this) {
    BleProvisioningStage.Connecting -> UiText.Resource(R.string.ble_config_connecting)
    BleProvisioningStage.ReadingDeviceInfo -> UiText.Resource(R.string.ble_config_reading_device)
    BleProvisioningStage.SendingCredentials -> UiText.Resource(R.string.ble_config_sending)
    BleProvisioningStage.WaitingForNetwork -> UiText.Resource(R.string.ble_config_waiting_network)
}

/**
 * Exhaustive with no else branch; a new failure type must be mapped here before it compiles.
 * Several failures deliberately share the generic failure text.
 */
fun BleProvisioningFailure.toUiText(): UiText = when (this) {
    BleProvisioningFailure.SsidEmpty -> UiText.Resource(R.string.settings_wifi_name_required)
    is BleProvisioningFailure.SsidTooLong -> UiText.Resource(R.string.ble_config_ssid_too_long)
    is BleProvisioningFailure.PasswordLengthInvalid -> UiText.Resource(R.string.settings_wifi_pwd_short)
    BleProvisioningFailure.BluetoothUnavailable -> UiText.Resource(R.string.ble_config_bluetooth_disabled)
    BleProvisioningFailure.PermissionMissing -> UiText.Resource(R.string.ble_config_permission_required)
    BleProvisioningFailure.LocationServicesDisabled -> UiText.Resource(R.string.ble_config_location_disabled)
    BleProvisioningFailure.DeviceNotFound -> UiText.Resource(R.string.ble_config_device_lost)
    is BleProvisioningFailure.ConnectFailed -> UiText.Resource(R.string.ble_config_connect_failed)
    BleProvisioningFailure.WriteCharacteristicUnavailable -> UiText.Resource(R.string.ble_config_failed)
    BleProvisioningFailure.SerialNumberUnavailable -> UiText.Resource(R.string.ble_config_device_info_failed)
    is BleProvisioningFailure.RejectedByDevice -> status.toUiText()
    BleProvisioningFailure.Timeout -> UiText.Resource(R.string.ble_config_network_timeout)
    BleProvisioningFailure.DisconnectedBeforeResult -> UiText.Resource(R.string.ble_config_failed)
    is BleProvisioningFailure.Unexpected -> UiText.Resource(R.string.ble_config_failed)
}

// An unknown (null) device status falls back to the generic failure text.
private fun Atbm6162Status?.toUiText(): UiText = when (this) {
    Atbm6162Status.Busy -> UiText.Resource(R.string.ble_config_device_busy)
    // A device-reported timeout reuses the same text as the provisioning Timeout failure.
    Atbm6162Status.Timeout -> UiText.Resource(R.string.ble_config_network_timeout)
    // These four statuses all concern the submitted credentials, so they share one "Wi-Fi
    // rejected" message.
    Atbm6162Status.SsidLengthError,
    Atbm6162Status.SsidError,
    Atbm6162Status.PasswordLengthError,
    Atbm6162Status.PasswordError -> UiText.Resource(R.string.ble_config_wifi_rejected)
    else -> UiText.Resource(R.string.ble_config_failed)
}

/**
 * Used while scanning: only the three environment problems get specific text, and every other
 * failure shows the generic scan-failed message.
 */
internal fun BleProvisioningFailure.toScanUiText(): UiText = when (this) {
    BleProvisioningFailure.PermissionMissing -> UiText.Resource(R.string.ble_config_permission_required)
    BleProvisioningFailure.BluetoothUnavailable -> UiText.Resource(R.string.ble_config_bluetooth_disabled)
    BleProvisioningFailure.LocationServicesDisabled -> UiText.Resource(R.string.ble_config_location_disabled)
    else -> UiText.Resource(R.string.ble_config_scan_failed)
}
