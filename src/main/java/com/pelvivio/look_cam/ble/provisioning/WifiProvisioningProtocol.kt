/*
 * Describes one family of BLE Wi-Fi provisioning devices. It says how to recognise their
 * advertisements and which GATT service and characteristics to use. It also turns credentials into
 * an ordered list of write and wait steps, and turns notification packets into signals. Callers
 * use matches to pick a protocol and validate to check input. They run the steps from plan and
 * pass each notification to decode.
 */
package com.pelvivio.look_cam.ble.provisioning

import com.pelvivio.look_cam.ble.BleAdvertisementSnapshot

/**
 * BLE Wi-Fi 配网协议。
 *
 * 这里只表达“这类设备如何识别、如何把 SSID/密码写给设备、如何解释设备通知”。
 * 它不知道录影控制、媒体下载或播放。Android GATT 权限、扫描、连接和写队列
 * 由调用方负责。
 */
interface WifiProvisioningProtocol {
    val id: String
    val serviceUuid: String
    val writeCharacteristicUuid: String
    val notifyCharacteristicUuid: String
    val preferredMtu: Int
    val maxChunkSize: Int
    val advertisedServiceUuids: List<String>

    /**
     * 协议附加声明的诊断只读属性。
     */
    val diagnosticReads: List<ProvisioningDiagnosticRead> get() = emptyList()

    /**
     * 用于读取设备身份的诊断读取项；协议不提供时为 null。
     */
    val identityRead: ProvisioningDiagnosticRead? get() = null

    /**
     * 用于配网扫描硬件 filter 的广播名。
     */
    val advertisedDeviceNames: List<String> get() = emptyList()

    /**
     * 用于配网扫描硬件 filter 的 manufacturer data。
     */
    val advertisedManufacturerFilters: List<ProvisioningManufacturerFilter> get() = emptyList()

    /**
     * 解码设备可读身份。
     */
    fun decodeIdentity(payload: ByteArray): String? = null

    /**
     * Returns a failure that describes why the input cannot be sent, or null when the input is
     * acceptable.
     */
    fun validate(input: WifiProvisioningInput): BleProvisioningFailure?

    /**
     * 生成出站计划。
     *
     * 协议可以把敏感数据拆为多批写入，并在批次之间插入等待信号。
     */
    fun plan(input: WifiProvisioningInput, maxChunkSize: Int): List<ProvisioningStep>

    /**
     * Decides from a scan snapshot whether the device speaks this protocol; the registry's resolve
     * depends on this check.
     */
    fun matches(advertisement: BleAdvertisementSnapshot): Boolean

    fun describeAdvertisement(advertisement: BleAdvertisementSnapshot): List<ProvisioningAdvertisementCheck> =
        emptyList()

    /**
     * Converts one notification packet from the notify characteristic into a ProvisioningSignal.
     */
    fun decode(packet: ByteArray): ProvisioningSignal
}
