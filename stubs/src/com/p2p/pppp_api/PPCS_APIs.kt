/*
 * Stand-in for the vendor's native PPCS peer-to-peer SDK (com.p2p.pppp_api.PPCS_APIs), with the members the project
 * and its wrappers (ppcs.PpcsSdkImpl, session.PpcsCommandExecutorImpl) call. Instead of the network it reaches the
 * simulated cameras of com.p2p.pppp_api.sim in this process; which cameras exist comes from the data file described
 * in SimCameraNetwork. Return codes: >= 0 success (a session handle for connect), ERROR_* below on failure.
 */
package com.p2p.pppp_api

import com.p2p.pppp_api.sim.SimCameraNetwork

object PPCS_APIs {
    const val ERROR_NOT_INITIALIZED: Int = -1
    const val ERROR_TIMEOUT: Int = -3
    const val ERROR_INVALID_ID: Int = -4
    const val ERROR_DEVICE_NOT_ONLINE: Int = -6
    const val ERROR_INVALID_SESSION_HANDLE: Int = -11
    const val ERROR_SESSION_CLOSED_REMOTE: Int = -12
    const val ERROR_MAX_SESSION: Int = -15

    /** Work modes written by [PPCS_Check]. */
    const val MODE_P2P: Int = 0
    const val MODE_RELAY: Int = 1
    const val MODE_LAN: Int = 2

    @Volatile
    private var initialized = false

    @JvmStatic
    fun PPCS_Initialize(initString: String): Int {
        initialized = initString.isNotBlank()
        return if (initialized) 0 else ERROR_NOT_INITIALIZED
    }

    /** Opens a session to the device [did]; [lanSearch] is the connect mode byte. Returns the session handle. */
    @JvmStatic
    fun PPCS_Connect(did: String, lanSearch: Byte): Int =
        if (!initialized) ERROR_NOT_INITIALIZED else SimCameraNetwork.connect(did, lanSearch)

    /** Writes the session's work mode (MODE_*) into modeOut[0]. */
    @JvmStatic
    fun PPCS_Check(sessionHandle: Int, modeOut: IntArray): Int = SimCameraNetwork.check(sessionHandle, modeOut)

    /**
     * Reads up to lenRef[0] bytes of [channel] into [buffer] and writes the count back into lenRef[0]. Returns 0,
     * ERROR_TIMEOUT when nothing came within [timeoutMs], or an error once the session is closed.
     */
    @JvmStatic
    fun PPCS_Read(sessionHandle: Int, channel: Byte, buffer: ByteArray, lenRef: IntArray, timeoutMs: Int): Int =
        SimCameraNetwork.read(sessionHandle, channel.toInt(), buffer, lenRef, timeoutMs)

    /** Writes [length] bytes of [data] to [channel]; returns the count written or an error. */
    @JvmStatic
    fun PPCS_Write(sessionHandle: Int, channel: Byte, data: ByteArray, length: Int): Int =
        SimCameraNetwork.write(sessionHandle, channel.toInt(), data, length)

    @JvmStatic
    fun PPCS_Close(sessionHandle: Int): Int = SimCameraNetwork.close(sessionHandle)

    /** Devices answering on the local network within [timeoutMs] (the call lasts that long), each as "DID,IP". */
    @JvmStatic
    fun PPCS_LanSearch(timeoutMs: Int): Array<String> {
        if (!initialized) return emptyArray()
        Thread.sleep(timeoutMs.coerceIn(0, 10_000).toLong())
        return SimCameraNetwork.lanSearch()
    }
}
