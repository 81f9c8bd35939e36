package com.pelvivio.look_cam.base.network

/**
 * Watches the device's default network, so screens and schedulers can pause network work while
 * offline and resume when a network comes back.
 */
interface NetworkAvailabilityMonitor {
    fun isNetworkAvailable(): Boolean

    fun currentSnapshot(): NetworkSnapshot

    /** The listener hears every later change until the registration is unregistered. */
    fun register(listener: NetworkAvailabilityListener): NetworkAvailabilityRegistration
}

fun interface NetworkAvailabilityListener {
    fun onSnapshotChanged(snapshot: NetworkSnapshot)
}

fun interface NetworkAvailabilityRegistration {
    fun unregister()
}

/** The default network at one moment; networkId is null when there is none. */
data class NetworkSnapshot(
    val isAvailable: Boolean,
    val transportType: TransportType,
    val networkId: String?,
) {
    enum class TransportType { None, Wifi, Cellular, Ethernet, Other }
}
