package com.pelvivio.look_cam.ppcs.session

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.p2p.pppp_api.PPCS_APIs

/** Works out how a logged-in session reaches the camera. Called off the main thread. */
interface PpcsWorkModeResolver {
    fun resolve(sessionId: Int, lanSearch: Byte): PpcsWorkMode
}

/**
 * Asks the SDK for the session's mode. A local session opened in access-point mode, while the phone's network has
 * no internet (the camera's own access point), is reported as [PpcsWorkMode.Ap].
 */
class PpcsWorkModeResolverImpl(
    private val context: Context,
) : PpcsWorkModeResolver {
    override fun resolve(sessionId: Int, lanSearch: Byte): PpcsWorkMode {
        val mode = IntArray(1)
        if (PPCS_APIs.PPCS_Check(sessionId, mode) < 0) return PpcsWorkMode.Unknown
        return when (mode[0]) {
            PPCS_APIs.MODE_LAN ->
                if (lanSearch == PpcsSessionConnectRequest.AP_LAN_SEARCH && !hasInternet()) PpcsWorkMode.Ap else PpcsWorkMode.Lan
            PPCS_APIs.MODE_RELAY -> PpcsWorkMode.Relay
            PPCS_APIs.MODE_P2P -> PpcsWorkMode.P2p
            else -> PpcsWorkMode.Unknown
        }
    }

    private fun hasInternet(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
