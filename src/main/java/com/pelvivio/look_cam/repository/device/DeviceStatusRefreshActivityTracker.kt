/*
 * Counts in-flight refresh requests per device under one lock and, after every enqueue or
 * completion, publishes the set of device ids whose count is still above zero.
 */
package com.pelvivio.look_cam.repository.device

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Publishes the ids of devices with status refresh requests in flight. */
class DeviceStatusRefreshActivityTracker {
    private val lock = Any()
    private val requestCountByDeviceId = mutableMapOf<String, Int>()
    private val _refreshingDeviceIds = MutableStateFlow<Set<String>>(emptySet())
    val refreshingDeviceIds: StateFlow<Set<String>> = _refreshingDeviceIds.asStateFlow()

    fun onRequestEnqueued(deviceId: String) = synchronized(lock) {
        requestCountByDeviceId[deviceId] = (requestCountByDeviceId[deviceId] ?: 0) + 1
        publishLocked()
    }

    fun onRequestCompleted(deviceId: String) = synchronized(lock) {
        // Count 2 becomes 1 and stays; count 1 becomes 0 and the id is dropped, as does an
        // unmatched completion.
        val remaining = (requestCountByDeviceId[deviceId] ?: 0) - 1
        if (remaining > 0) {
            requestCountByDeviceId[deviceId] = remaining
        } else {
            requestCountByDeviceId.remove(deviceId)
        }
        publishLocked()
    }

    private fun publishLocked() {
        // Publishes a new set copied from the keys, so later map changes do not alter it.
        _refreshingDeviceIds.value = requestCountByDeviceId.keys.toSet()
    }
}
