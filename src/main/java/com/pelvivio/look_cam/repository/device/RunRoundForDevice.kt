/*
 * Runs one device's share of a refresh round: it opens a status-check observation, waits via
 * awaitWithForegroundResume for the device's request and handle, and logs a warning with the round
 * id and timeout when that reports not attached.
 */
package com.pelvivio.look_cam.repository.device

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun ForegroundDeviceStatusRefreshCoordinator.runRoundForDevice(
    initialHandle: DeviceStatusRefreshHandle,
    requestsByDeviceId: Map<String, DeviceStatusRefreshRequest>,
    handles: MutableList<DeviceStatusRefreshHandle>,
    roundId: Long,
) {
    var observationId: Long? = null
    try {
        observationId = deviceStatusStore.beginStatusCheckObservation(initialHandle.deviceId)
        val attached = awaitWithForegroundResume(
            requestsByDeviceId.getValue(initialHandle.deviceId),
            initialHandle,
            handles,
        )
        if (!attached) {
            logger.w(
                "ForegroundStatusRefresh",
                "round.device.detached id=$roundId device=${initialHandle.deviceId} " +
                    "timeoutMs=$requestTimeoutMs",
            )
        }
    } finally {
        // observationId stays null if beginning the observation threw, so nothing is ended;
        // NonCancellable lets the suspending end call finish even when the round is cancelled.
        observationId?.let { id ->
            withContext(NonCancellable) {
                endRoundObservation(initialHandle, id)
            }
        }
    }
}
