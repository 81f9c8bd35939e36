/*
 * Identifies one labelled characteristic to read by its service and characteristic UUID strings.
 */
package com.pelvivio.look_cam.ble.provisioning

data class ProvisioningDiagnosticRead(
    val serviceUuid: String,
    val characteristicUuid: String,
    val label: String,
)
