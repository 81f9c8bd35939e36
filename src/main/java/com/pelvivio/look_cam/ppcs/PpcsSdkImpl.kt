package com.pelvivio.look_cam.ppcs

import com.p2p.pppp_api.PPCS_APIs
import com.pelvivio.look_cam.common.log.Logger

/**
 * The app's one wrapper of the PPCS SDK's session calls: it initialises the SDK once for the app's OEM, then opens,
 * checks and closes native sessions and runs LAN searches.
 */
class PpcsSdkImpl(
    private val logger: Logger,
    private val oemId: Int,
) {
    @Volatile
    private var initialized = false

    /** Initialises the SDK on first use; false when it refuses. */
    @Synchronized
    fun ensureInitialized(): Boolean {
        if (initialized) return true
        val ret = PPCS_APIs.PPCS_Initialize("$INIT_PREFIX$oemId")
        initialized = ret >= 0
        if (initialized) {
            logger.i(TAG, "init.ok oem=$oemId")
        } else {
            logger.w(TAG, "init.failed oem=$oemId ret=$ret")
        }
        return initialized
    }

    /** Returns the new session's handle, or the SDK's negative error code. */
    fun connect(realDeviceId: String, lanSearch: Byte): Int {
        val handle = PPCS_APIs.PPCS_Connect(realDeviceId, lanSearch)
        logger.i(TAG, "connect real=$realDeviceId lanSearch=${lanSearch.toInt()} ret=$handle")
        return handle
    }

    fun close(sessionId: Int) {
        val ret = PPCS_APIs.PPCS_Close(sessionId)
        logger.i(TAG, "close session=$sessionId ret=$ret")
    }

    /** The session's PPCS_APIs.MODE_* value, or null when the SDK no longer knows the session. */
    fun checkMode(sessionId: Int): Int? {
        val mode = IntArray(1)
        return if (PPCS_APIs.PPCS_Check(sessionId, mode) >= 0) mode[0] else null
    }

    /** Real ids and addresses of the devices answering on the local network, as "DID,IP". */
    fun lanSearch(timeoutMs: Int): List<String> =
        if (ensureInitialized()) PPCS_APIs.PPCS_LanSearch(timeoutMs).toList() else emptyList()

    companion object {
        const val ERROR_NOT_INITIALIZED: Int = PPCS_APIs.ERROR_NOT_INITIALIZED
        private const val TAG = "PpcsSdk"
        private const val INIT_PREFIX = "lookcam-oem-"
    }
}
