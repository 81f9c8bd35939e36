/*
 * Holds the shared empty flow that schedulers return by default for refreshing device ids.
 */
@file:JvmName("DeviceStatusRefreshSchedulerKt")

package com.pelvivio.look_cam.repository.device

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Nothing writes the underlying flow, so it always holds the empty set.
 */
internal val EmptyRefreshingDeviceIds: StateFlow<Set<String>> =
    MutableStateFlow<Set<String>>(emptySet()).asStateFlow()
