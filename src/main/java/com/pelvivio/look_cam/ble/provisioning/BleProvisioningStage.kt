/*
 * Names the provisioning steps, declared in order from Connecting through WaitingForNetwork.
 */
package com.pelvivio.look_cam.ble.provisioning

enum class BleProvisioningStage {
    Connecting,
    ReadingDeviceInfo,
    SendingCredentials,
    WaitingForNetwork,
}
