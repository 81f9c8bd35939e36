package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

/**
 * The settings hub's maintenance commands to a camera, each sent with the saved [password]. Destroying a camera also
 * removes it from the app, and a new IMEI is kept with the saved camera.
 */
interface DeviceMaintenanceRepository {
    suspend fun reboot(deviceId: String, password: String): AppResult<Unit>

    suspend fun resetFactory(deviceId: String, password: String): AppResult<Unit>

    /** [destroyPassword] is what the user typed to confirm; the camera refuses a wrong one. */
    suspend fun destroyDevice(deviceId: String, password: String, destroyPassword: String): AppResult<Unit>

    suspend fun setImei(deviceId: String, password: String, imei: String): AppResult<Unit>
}
