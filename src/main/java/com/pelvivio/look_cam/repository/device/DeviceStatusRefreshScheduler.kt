/*
 * Implementations turn request lists into handles and provide pause and cancel controls, while
 * refreshingDeviceIds defaults to a flow that stays empty.
 */
package com.pelvivio.look_cam.repository.device

import kotlinx.coroutines.flow.StateFlow

/** Status-refresh scheduler. */
interface DeviceStatusRefreshScheduler : AutoCloseable {
    val refreshingDeviceIds: StateFlow<Set<String>>
        get() = EmptyRefreshingDeviceIds

    fun setPaused(paused: Boolean)

    fun cancelPending()

    fun pauseAndCancelPending()

    fun enqueue(requests: List<DeviceStatusRefreshRequest>): List<DeviceStatusRefreshHandle>
}
