package com.pelvivio.look_cam.repository.device

/**
 * Handle returned by ApNetworkContextMonitor.register, used to end that listener's registration.
 */
internal fun interface ApNetworkContextRegistration {
    fun unregister()
}
