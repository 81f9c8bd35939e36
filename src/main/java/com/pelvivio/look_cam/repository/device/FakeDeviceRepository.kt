/*
 * Serves a fixed in-memory list of three sample devices through the DeviceRepository interface,
 * running each body inside the inherited safeCall. Only loadDevices and deleteAllDevices touch
 * that list. The update, add and delete methods return Unit without changing anything, while
 * status checks, detail loading and LAN import throw inside safeCall.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.result.AppResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Device Repository 的假实现。
 */
class FakeDeviceRepository : BaseRepository(), DeviceRepository {

    /**
     * Starts as an empty map, and no method in this class ever emits a new value to it.
     */
    private val _observedStatuses = MutableStateFlow<Map<String, DeviceStatusSnapshot>>(emptyMap())
    override val observedStatuses: StateFlow<Map<String, DeviceStatusSnapshot>> = _observedStatuses

    /**
     * The list is mutable so deleteAllDevices can empty it. After that, loadDevices returns an
     * empty list for the rest of this instance's life.
     */
    private val devices = mutableListOf(
        Device(deviceId = "TK-0001-ABCD", alias = "Front Door", status = DeviceStatus.Online, password = null),
        Device(deviceId = "TK-0002-EFGH", alias = "Backyard", status = DeviceStatus.Offline, password = null),
        Device(deviceId = "TK-0003-IJKL", alias = "Garage", status = DeviceStatus.Connecting, password = null)
    )

    override suspend fun loadDevices(): AppResult<List<Device>> = safeCall {
        delay(450)
        // toList returns a copy, so callers never hold the same list that deleteAllDevices later
        // clears.
        devices.toList()
    }

    override suspend fun checkDeviceStatus(deviceId: String): AppResult<DeviceStatusSnapshot> = safeCall {
        throw UnsupportedOperationException()
    }

    override suspend fun loadDeviceDetail(deviceId: String): AppResult<DeviceDetail> = safeCall {
        throw NoSuchElementException(deviceId)
    }

    /**
     * Nothing is appended to devices, so a following loadDevices still returns only the entries
     * that existed before.
     */
    override suspend fun addDevice(deviceId: String, alias: String, password: String): AppResult<Unit> = safeCall {
        Unit
    }

    override suspend fun importLanDevice(
        scanResult: LanSearchDevice,
        disablePushNotificationsByDefault: Boolean
    ): AppResult<Device> = safeCall {
        throw UnsupportedOperationException()
    }

    override suspend fun updateDevice(deviceId: String, alias: String, password: String): AppResult<Unit> = safeCall {
        Unit
    }

    override suspend fun updateDeviceConnectionInfo(
        oldDeviceId: String,
        newDeviceId: String,
        alias: String,
        password: String
    ): AppResult<Unit> = safeCall {
        Unit
    }

    override suspend fun updateDeviceStreamSettings(
        deviceId: String,
        hdMode: Boolean,
        stream: Int
    ): AppResult<Unit> = safeCall {
        Unit
    }

    override suspend fun deleteDevice(deviceId: String): AppResult<Unit> = safeCall {
        Unit
    }

    override suspend fun deleteAllDevices(): AppResult<Unit> = safeCall {
        // Waits 120 ms before clearing, the same way loadDevices waits 450 ms before returning.
        delay(120)
        devices.clear()
    }
}
