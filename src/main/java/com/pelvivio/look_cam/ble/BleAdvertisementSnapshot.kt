/*
 * Holds the fields parsed from one BLE advertisement and answers two matching questions: whether
 * it lists any of the given service UUIDs, ignoring case, and whether its manufacturer data starts
 * with a byte prefix.
 */
package com.pelvivio.look_cam.ble

class BleAdvertisementSnapshot(
    val name: String?,
    val serviceUuids: List<String>,
    val manufacturerId: Int?,
    val manufacturerData: ByteArray?,
) {
    fun advertisesAnyService(uuids: Collection<String>): Boolean {
        return serviceUuids.any { service ->
            uuids.any { uuid -> uuid.equals(service, ignoreCase = true) }
        }
    }

    fun hasManufacturerDataPrefix(companyId: Int, prefix: ByteArray): Boolean {
        if (manufacturerId != companyId) return false
        val data = manufacturerData ?: return false
        if (data.size < prefix.size) return false
        // Compares bytes only up to the prefix length, so 2 matching bytes match 5 bytes of data,
        // and an empty prefix matches any data.
        return prefix.indices.all { index -> data[index] == prefix[index] }
    }
}
