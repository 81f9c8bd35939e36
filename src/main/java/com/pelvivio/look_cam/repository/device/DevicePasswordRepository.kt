/*
 * Declares the device password change call, whose outcome is a DevicePasswordChangeResult rather
 * than an AppResult.
 */
package com.pelvivio.look_cam.repository.device

interface DevicePasswordRepository {
    suspend fun changePassword(
        deviceId: String,
        oldPassword: String,
        newPassword: String
    ): DevicePasswordChangeResult
}
