package com.pelvivio.look_cam.repository.device

/** A claimed loader that can be started or abandoned before it starts. */
interface DeviceStatusLoaderClaim {
    suspend fun awaitCompletion()

    fun start(): Boolean

    /**
     * Valid only before start; a still-wanted, current pending loader goes back to its slot.
     */
    fun abandonBeforeStart()
}
