/*
 * Names for BLE permissions; BlePermissions maps each one to an Android manifest permission.
 */
package com.pelvivio.look_cam.ble

enum class BlePermission {
    Scan,
    Connect,
    FineLocation,
}
