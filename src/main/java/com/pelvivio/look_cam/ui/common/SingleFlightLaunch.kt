package com.pelvivio.look_cam.ui.common

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs [block] unless [action] is already running one; returns null when refused. The action is
 * freed when the block ends, however it ends.
 */
fun launchSingleFlight(
    scope: CoroutineScope,
    action: SingleFlightAction,
    block: suspend CoroutineScope.() -> Unit,
): Job? {
    if (!action.tryAcquire()) return null
    return scope.launch {
        try {
            block()
        } finally {
            action.release()
        }
    }.also(action::attach)
}

@JvmName("launchSingleFlightOn")
fun CoroutineScope.launchSingleFlight(
    singleFlight: SingleFlightAction,
    block: suspend CoroutineScope.() -> Unit,
): Job? = launchSingleFlight(this, singleFlight, block)

/** [launchSingleFlight] that hands a failure of [block] to [onError] instead of the scope. */
fun launchSingleFlightCatching(
    scope: CoroutineScope,
    action: SingleFlightAction,
    onError: (Throwable) -> Unit,
    block: suspend CoroutineScope.() -> Unit,
): Job? = launchSingleFlight(scope, action) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        onError(e)
    }
}
