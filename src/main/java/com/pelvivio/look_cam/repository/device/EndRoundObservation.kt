/*
 * Closes the status-check observation with this id in the coordinator's device status store for
 * the handle's device.
 */
package com.pelvivio.look_cam.repository.device

internal suspend fun ForegroundDeviceStatusRefreshCoordinator.endRoundObservation(
    handle: DeviceStatusRefreshHandle,
    observationId: Long,
) {
    deviceStatusStore.endStatusCheckObservation(handle.deviceId, observationId)
}
