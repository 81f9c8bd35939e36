package com.pelvivio.look_cam.startup

import com.pelvivio.look_cam.repository.device.Device
import java.util.concurrent.atomic.AtomicReference

/**
 * Hands the device list a startup step already loaded to the first device screen, so that
 * screen can show it at once instead of loading it again.
 */
interface StartupBootstrapStore {
    fun setPreloadedDevices(devices: List<Device>)

    /** The preloaded list, once: later calls return null until a new list is set. */
    fun consumePreloadedDevices(): List<Device>?

    fun clear()
}

class InMemoryStartupBootstrapStore : StartupBootstrapStore {
    private val preloadedDevices = AtomicReference<List<Device>?>(null)

    override fun setPreloadedDevices(devices: List<Device>) {
        preloadedDevices.set(devices)
    }

    override fun consumePreloadedDevices(): List<Device>? = preloadedDevices.getAndSet(null)

    override fun clear() {
        preloadedDevices.set(null)
    }
}
