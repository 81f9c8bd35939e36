/*
 * Reads the serial number characteristic's raw bytes from the peripheral on every invocation, with
 * no decoding.
 */
package com.pelvivio.look_cam.ble

import com.juul.kable.Characteristic
import com.juul.kable.Peripheral

internal class SerialNumberReader(
    private val peripheral: Peripheral,
    private val characteristic: Characteristic,
) {
    suspend operator fun invoke(): ByteArray {
        return peripheral.read(characteristic)
    }
}
