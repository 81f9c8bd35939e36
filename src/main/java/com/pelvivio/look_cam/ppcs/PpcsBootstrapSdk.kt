package com.pelvivio.look_cam.ppcs

/**
 * The SDK as the rest of the app sees it: make sure it is initialised, search the local network, and check
 * whether a device can be reached with a password.
 */
interface PpcsBootstrapSdk {
    fun ensureInitialized(): Boolean

    /** Real ids and addresses ("DID,IP") of the devices answering on the local network within [timeoutMs]. */
    fun lanSearch(timeoutMs: Int): List<String>

    suspend fun checkAccess(virtualDeviceId: String, password: String): PpcsAccessResult
}
