/*
 * Defines the contract for storing devices locally: listing, reading one device, finding its
 * thumbnail path, adding, updating and deleting. Each write reports success as a Boolean. Several
 * update methods have default bodies that return false, so an implementation that skips them
 * reports failure.
 */
package com.pelvivio.look_cam.datasource.device

interface DeviceLocalDataSource {
    fun readDeviceList(): List<LocalDeviceEntity>
    fun readDevice(deviceId: String): LocalDeviceDetailEntity?
    fun getDeviceThumbnailPath(deviceId: String): String?
    fun addDevice(deviceId: String, alias: String?, password: String): Boolean
    fun updateDevice(deviceId: String, alias: String?, password: String?): Boolean
    /**
     * Takes both the old and the new id, so the record's id can change together with its alias.
     * Unlike updateDevice, the password is required here.
     */
    fun updateDeviceConnectionInfo(
        oldDeviceId: String,
        newDeviceId: String,
        alias: String?,
        password: String
    ): Boolean
    fun updateDeviceStreamSettings(deviceId: String, hdMode: Boolean, stream: Int): Boolean
    /**
     * An implementation that does not override this default reports false, as with the other
     * defaulted updates below.
     */
    fun updateDeviceNetworkIdentity(deviceId: String, imei: String, iccid: String): Boolean {
        return false
    }

    fun updateDeviceType(deviceId: String, deviceType: String): Boolean {
        return false
    }

    fun updateExpectedNetworkType(deviceId: String, expectedFourG: Boolean): Boolean {
        return false
    }

    fun updateDevicePassword(deviceId: String, password: String): Boolean {
        return false
    }

    fun updateDefaultPasswordPromptSuppressed(deviceId: String, suppressed: Boolean): Boolean {
        return false
    }

    fun updateTimeFlagCapability(deviceId: String, supportsTimeFlag: Boolean, timeStatus: Int): Boolean
    fun updateNetworkTypeResolved(deviceId: String, resolved: Boolean): Boolean {
        return false
    }

    fun deleteDevice(deviceId: String): Boolean
    /**
     * Returns an Int rather than the Boolean used by deleteDevice.
     */
    fun deleteAllDevices(): Int
}
