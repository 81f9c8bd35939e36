/*
 * Declares the BLE Wi-Fi provisioning entry point. scanDevices emits scan states over a time
 * window. openSession connects and runs the protocol open step, and only a Ready result means the
 * connection is usable. provision does the connect, open and credential write within one
 * connection. Both suspend calls report progress through onStage.
 */
package com.pelvivio.look_cam.ble

import com.pelvivio.look_cam.ble.provisioning.BleProvisioningResult
import com.pelvivio.look_cam.ble.provisioning.BleProvisioningStage
import kotlinx.coroutines.flow.Flow

/**
 * BLE 配网业务入口：**先连后配**（`openSession` 完成后才算连上），再发送配网。
 */
interface BleWifiProvisioning {

    /**
     * 在约定窗口内扫描可配网设备。
     */
    fun scanDevices(windowMs: Long = DEFAULT_SCAN_WINDOW_MS): Flow<BleScanState>

    /**
     * 按 identifier 连接并调用协议层 open。
     * 只有返回 [BleProvisioningSessionResult.Ready] 才表示连接完成。
     */
    suspend fun openSession(
        identifier: String,
        protocolId: String,
        onStage: (BleProvisioningStage) -> Unit = {},
    ): BleProvisioningSessionResult

    /**
     * 在 **单次连接** 内：连接 → 调协议 open → 写入 Wi‑Fi 凭据。
     */
    suspend fun provision(
        identifier: String,
        protocolId: String,
        ssid: String,
        password: String,
        onStage: (BleProvisioningStage) -> Unit = {},
    ): BleProvisioningResult

    companion object {
        /**
         * Default scan window of 12 seconds, used when scanDevices is called without windowMs.
         */
        const val DEFAULT_SCAN_WINDOW_MS: Long = 12_000L
    }
}
