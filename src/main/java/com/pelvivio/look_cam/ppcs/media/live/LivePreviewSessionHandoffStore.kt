package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import kotlinx.coroutines.runBlocking

/**
 * Carries a session opened before the live view (for example by the device list's preview
 * preparation) to the live view that uses it, so the preview starts without a second connect.
 */
interface LivePreviewSessionHandoffStore {
    /** Keeps the lease for the device, closing one that was still waiting. */
    fun put(virtualDeviceId: String, lease: PpcsSessionLease)

    /** Hands the device's lease over once; null when none waits. */
    fun take(virtualDeviceId: String): PpcsSessionLease?

    /** Closes and drops every lease still waiting. */
    fun clear()
}

class InMemoryLivePreviewSessionHandoffStore : LivePreviewSessionHandoffStore {
    private val leases = mutableMapOf<String, PpcsSessionLease>()

    override fun put(virtualDeviceId: String, lease: PpcsSessionLease) {
        val replaced = synchronized(leases) { leases.put(virtualDeviceId.trim(), lease) }
        replaced?.let(::closeAsync)
    }

    override fun take(virtualDeviceId: String): PpcsSessionLease? =
        synchronized(leases) { leases.remove(virtualDeviceId.trim()) }

    override fun clear() {
        val waiting = synchronized(leases) { leases.values.toList().also { leases.clear() } }
        waiting.forEach(::closeAsync)
    }

    // Closing waits for the session manager, so it runs off the caller's thread.
    private fun closeAsync(lease: PpcsSessionLease) {
        Thread { runBlocking { lease.close() } }.start()
    }
}
