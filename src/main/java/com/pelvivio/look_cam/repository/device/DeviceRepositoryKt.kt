/*
 * Holds the shared, initially empty flows that DeviceRepository's default getters return.
 */
package com.pelvivio.look_cam.repository.device

import kotlinx.coroutines.flow.MutableStateFlow

internal val EmptyObservedStatuses = MutableStateFlow<Map<String, DeviceStatusSnapshot>>(emptyMap())

internal val EmptyCheckingDeviceIds = MutableStateFlow<Set<String>>(emptySet())
