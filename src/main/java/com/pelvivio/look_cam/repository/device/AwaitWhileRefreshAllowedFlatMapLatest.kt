/*
 * Emits into the collector either nothing when refresh is not allowed, or a single Boolean that is
 * false if the handle's await outlasts the coordinator's request timeout.
 */
package com.pelvivio.look_cam.repository.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun FlowCollector<Boolean>.emitWhileRefreshAllowed(
    allowed: Boolean,
    coordinator: ForegroundDeviceStatusRefreshCoordinator,
    handle: DeviceStatusRefreshHandle,
) {
    emitAll(
        if (!allowed) {
            emptyFlow()
        } else {
            flow {
                emit(
                    withTimeoutOrNull(coordinator.requestTimeoutMs) {
                        handle.await()
                    } != null,
                )
            }
        },
    )
}
