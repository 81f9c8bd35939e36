/*
 * A registry of the known provisioning protocols, which at present holds only Atbm6162Protocol. It
 * merges each protocol's advertisement hints into one set of scan filter targets, and it picks the
 * protocol for a scanned device by walking the all list in order.
 */
package com.pelvivio.look_cam.ble.provisioning

import com.pelvivio.look_cam.ble.BleAdvertisementSnapshot
import com.pelvivio.look_cam.ble.provisioning.atbm6162.Atbm6162Protocol

/**
 * Wi-Fi 配网协议注册表。
 */
object WifiProvisioningProtocols {
    val atbm6162: WifiProvisioningProtocol = Atbm6162Protocol

    // 按优先级排列；resolve 取第一个匹配的协议。
    val all: List<WifiProvisioningProtocol> = listOf(atbm6162)

    fun advertisedServiceUuids(): List<String> =
        all.flatMap { it.advertisedServiceUuids }.distinct()

    /**
     * Gathers service UUIDs, names and manufacturer filters from every protocol and removes
     * duplicates. The filters are keyed by company id plus the prefix as a List, because a List
     * compares by content.
     */
    fun scanFilterTargets(): ScanFilterTargets =
        ScanFilterTargets(
            serviceUuids = advertisedServiceUuids(),
            deviceNames = all.flatMap { it.advertisedDeviceNames }.distinct(),
            manufacturerFilters = all
                .flatMap { it.advertisedManufacturerFilters }
                .distinctBy { filter ->
                    filter.companyId to filter.dataPrefix.toList()
                }
        )

    /**
     * Returns the first protocol whose matches accepts the snapshot, or null if none does, so the
     * order of the list settles overlaps.
     */
    fun resolve(advertisement: BleAdvertisementSnapshot): WifiProvisioningProtocol? =
        all.firstOrNull { it.matches(advertisement) }

    data class ScanFilterTargets(
        val serviceUuids: List<String>,
        val deviceNames: List<String>,
        val manufacturerFilters: List<ProvisioningManufacturerFilter>
    )
}
