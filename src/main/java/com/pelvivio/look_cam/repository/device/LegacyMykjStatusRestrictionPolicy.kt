package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.ppcs.PpcsIdConverter

/**
 * Holds back status queries of cameras on the legacy Mykj platform while the phone cannot reach
 * the P2P servers for them: during a BLE provisioning, or while it is joined to a camera's own
 * access point. Other cameras, and other OEM builds, are never held back.
 */
class LegacyMykjStatusRestrictionPolicy(
    private val oemId: Int,
    private val isBleProvisioningActive: Boolean,
    private val isOnApNetwork: () -> Boolean,
) {
    fun shouldRestrictStatusQuery(virtualDeviceId: String): Boolean {
        if (oemId != OEM_LOOKCAM) return false
        val realDeviceId = PpcsIdConverter.virtualToReal(virtualDeviceId)
        if (realDeviceId.isBlank() || !PpcsIdConverter.isMykjPlatform(realDeviceId)) return false
        return isBleProvisioningActive || isOnApNetwork()
    }

    private companion object {
        const val OEM_LOOKCAM = 1
    }
}
