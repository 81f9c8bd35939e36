/*
 * Keeps at most one provisioning session behind a mutex and publishes it through a StateFlow.
 * Attach swaps in a new session and closes the old one, take hands the session to the caller
 * without closing it, and release clears the session and closes it.
 */
package com.pelvivio.look_cam.ble

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the active BLE provisioning session together with the virtual device id
 * it belongs to. Replaced or released sessions are closed, ignoring close failures.
 */
class BleProvisioningSessionStore {

    data class Held(
        val session: BleProvisioningSession,
        val virtualDeviceId: String,
    )

    private val mutex = Mutex()
    private val _held = MutableStateFlow<Held?>(null)
    val held: StateFlow<Held?> = _held.asStateFlow()

    /**
     * Reads without the lock, so a concurrent attach, take or release may change the value right
     * after.
     */
    fun peek(): Held? = _held.value

    suspend fun attach(session: BleProvisioningSession, virtualDeviceId: String) {
        mutex.withLock {
            val previous = _held.value
            _held.value = Held(session, virtualDeviceId)
            // The identity check stops a re-attach of the same session from closing the session
            // just stored.
            if (previous != null && previous.session !== session) {
                runCatching { previous.session.close() }
            }
        }
    }

    /**
     * The caller now owns the returned session and must close it, because a later release sees
     * null.
     */
    suspend fun take(): Held? = mutex.withLock {
        val held = _held.value
        _held.value = null
        held
    }

    suspend fun release() {
        mutex.withLock {
            val previous = _held.value
            _held.value = null
            if (previous != null) {
                runCatching { previous.session.close() }
            }
        }
    }
}
