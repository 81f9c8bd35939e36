/*
 * Fixed identifiers and limits for ATBM6162 provisioning: scan-matching values, GATT service and
 * characteristic UUIDs, write sizing and pacing, credential byte limits and the serial-number XOR
 * key, all read by Atbm6162Protocol and Atbm6162SerialNumber.
 */
package com.pelvivio.look_cam.ble.provisioning.atbm6162

/** AltoBeam ATBM6162 constants used by tk-* devices. */
object Atbm6162Profile {
    /**
     * An advertised name matches if it starts with this prefix in any letter case, while
     * DEVICE_NAME must match exactly.
     */
    const val DEVICE_NAME_PREFIX = "tk-"
    const val DEVICE_NAME = "AltoBeam"
    const val MANUFACTURER_ID = 0xABAB

    val MANUFACTURER_DATA_PREFIX = byteArrayOf(0xA0.toByte())
    val ADVERTISED_SERVICE_UUIDS = listOf(
        "0000bbb0-0000-1000-8000-00805f9b34fb",
        "0000bbb1-0000-1000-8000-00805f9b34fb",
    )

    const val PREFERRED_MTU = 255
    const val MAX_CHUNK_SIZE = 244
    const val WRITE_PACING_MS = 50L

    const val SERVICE_USER_DATA = "0000181c-0000-1000-8000-00805f9b34fb"
    const val SERVICE_DEVICE_INFO = "0000180a-0000-1000-8000-00805f9b34fb"
    const val CHARACTERISTIC_SMART_DATA = "00002a8a-0000-1000-8000-00805f9b34fb"
    const val CHARACTERISTIC_SMART_NOTIFY = "00002a90-0000-1000-8000-00805f9b34fb"
    const val CHARACTERISTIC_SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb"
    const val CHARACTERISTIC_FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb"
    const val CHARACTERISTIC_SOFTWARE_REVISION = "00002a28-0000-1000-8000-00805f9b34fb"
    const val CHARACTERISTIC_MANUFACTURER_NAME = "00002a29-0000-1000-8000-00805f9b34fb"

    const val SERIAL_NUMBER_XOR = 0x5A
    /**
     * validate counts these limits in UTF-8 bytes, not characters, and accepts passwords of 5 to
     * 64 bytes inclusive and SSIDs of 1 to 32 bytes.
     */
    const val MIN_PASSWORD_BYTES = 5
    const val MAX_PASSWORD_BYTES = 64
    const val MAX_SSID_BYTES = 32
    /**
     * 900,000 ms is 15 minutes, the wait for a result after the last password chunk.
     */
    const val NETWORK_RESULT_TIMEOUT_MS = 900_000L
}
