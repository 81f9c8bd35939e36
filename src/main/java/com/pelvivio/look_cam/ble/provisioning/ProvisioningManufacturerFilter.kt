/*
 * Holds one company id and byte prefix for a manufacturer-data scan filter, so that prefix bytes
 * are compared by content.
 */
package com.pelvivio.look_cam.ble.provisioning

/**
 * 厂商数据前缀过滤条件。
 *
 * Android 硬件广播过滤按 manufacturer data 的前缀匹配，不能直接表达“任意 companyId”。
 */
data class ProvisioningManufacturerFilter(
    val companyId: Int,
    val dataPrefix: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProvisioningManufacturerFilter) return false

        // Data classes compare ByteArray fields by reference, so contentEquals lets two filters
        // with equal bytes count as equal.
        return companyId == other.companyId && dataPrefix.contentEquals(other.dataPrefix)
    }

    override fun hashCode(): Int {
        var result = companyId
        result = 31 * result + dataPrefix.contentHashCode()
        return result
    }
}
