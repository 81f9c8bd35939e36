package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.ppcs.PpcsIdConverter

/** The SDK-level target of a connect: the device's real id, its platform, and the connect mode byte. */
data class PpcsConnectRoute(
    val realDeviceId: String,
    val lanSearch: Byte,
    val isMykjPlatform: Boolean,
)

/** Turns the app's virtual device ids into the SDK's real ids. */
interface PpcsDeviceIdMapper {
    fun virtualToReal(virtualDeviceId: String): String

    fun isMykjPlatform(realDeviceId: String): Boolean
}

object DefaultPpcsDeviceIdMapper : PpcsDeviceIdMapper {
    override fun virtualToReal(virtualDeviceId: String): String = PpcsIdConverter.virtualToReal(virtualDeviceId)

    override fun isMykjPlatform(realDeviceId: String): Boolean = PpcsIdConverter.isMykjPlatform(realDeviceId)
}

object PpcsRouteResolver {
    /** OEM id 0 is the unconfigured (debug) build, which may not reach Mykj-platform devices. */
    private const val DEBUG_OEM_ID = 0

    fun isMykjForbiddenForDebug(oemId: Int): Boolean = oemId == DEBUG_OEM_ID

    /** Null when no route reaches the device: its id has no real form, or its platform is forbidden here. */
    fun resolve(
        deviceId: String,
        deviceIdMapper: PpcsDeviceIdMapper,
        lanSearch: Byte,
        oemId: Int,
    ): PpcsConnectRoute? {
        val realDeviceId = deviceIdMapper.virtualToReal(deviceId).trim()
        if (realDeviceId.isBlank()) return null
        val isMykj = deviceIdMapper.isMykjPlatform(realDeviceId)
        if (isMykj && isMykjForbiddenForDebug(oemId)) return null
        return PpcsConnectRoute(realDeviceId = realDeviceId, lanSearch = lanSearch, isMykjPlatform = isMykj)
    }
}

/**
 * Decides whether a connect may go ahead. The app blocks devices whose status queries are restricted
 * ([shouldBlockConnect]); [resolve] turns a block into the state the connect fails with, null to go ahead.
 */
interface PpcsConnectRestrictionPolicy {
    fun shouldBlockConnect(virtualDeviceId: String): Boolean

    fun resolve(virtualDeviceId: String, realDeviceId: String): PpcsSessionState? =
        if (shouldBlockConnect(virtualDeviceId)) PpcsSessionState.Offline else null

    companion object {
        val None: PpcsConnectRestrictionPolicy = object : PpcsConnectRestrictionPolicy {
            override fun shouldBlockConnect(virtualDeviceId: String): Boolean = false
        }
    }
}
