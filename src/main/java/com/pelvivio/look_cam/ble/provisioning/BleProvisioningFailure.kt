/*
 * Lists the ways provisioning can fail as a sealed set, so a when over it can cover every case.
 * Most cases carry no data, while a few keep a cause, a byte count or a device status.
 */
package com.pelvivio.look_cam.ble.provisioning

sealed interface BleProvisioningFailure {
    data object PermissionMissing : BleProvisioningFailure
    data object BluetoothUnavailable : BleProvisioningFailure
    data object LocationServicesDisabled : BleProvisioningFailure
    data object DeviceNotFound : BleProvisioningFailure
    data class ConnectFailed(val cause: Throwable? = null) : BleProvisioningFailure
    data object SerialNumberUnavailable : BleProvisioningFailure
    data object WriteCharacteristicUnavailable : BleProvisioningFailure
    data object DisconnectedBeforeResult : BleProvisioningFailure
    data object Timeout : BleProvisioningFailure
    data object SsidEmpty : BleProvisioningFailure
    data class SsidTooLong(val actualBytes: Int) : BleProvisioningFailure
    data class PasswordLengthInvalid(val actualBytes: Int) : BleProvisioningFailure
    /**
     * status defaults to null, so a rejection can be recorded without a known Atbm6162Status.
     */
    data class RejectedByDevice(val status: Atbm6162Status? = null) : BleProvisioningFailure
    data class Unexpected(val cause: Throwable? = null) : BleProvisioningFailure
}
