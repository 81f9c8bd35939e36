/*
 * Records one labelled comparison of expected and actual strings, and whether it passed.
 */
package com.pelvivio.look_cam.ble.provisioning

data class ProvisioningAdvertisementCheck(
    val label: String,
    val expected: String,
    val actual: String,
    val passed: Boolean,
)
