package com.pelvivio.look_cam.ppcs.session

import com.p2p.pppp_api.PPCS_APIs
import com.pelvivio.look_cam.common.log.Logger

/** The native byte I/O of a session's channels. */
interface PpcsCommandExecutor {
    /** Writes [data] to [channel]; false when the SDK refused. */
    fun write(sessionId: Int, channel: Byte, data: ByteArray): Boolean

    /**
     * Reads what arrived on [channel] within [timeoutMs] into [buffer]: the byte count (0 when nothing came), or the
     * SDK's negative error code once the session is gone.
     */
    fun read(sessionId: Int, channel: Byte, buffer: ByteArray, timeoutMs: Int): Int
}

class PpcsCommandExecutorImpl(
    private val logger: Logger,
) : PpcsCommandExecutor {
    override fun write(sessionId: Int, channel: Byte, data: ByteArray): Boolean {
        val ret = PPCS_APIs.PPCS_Write(sessionId, channel, data, data.size)
        if (ret < 0) logger.w(TAG, "write.failed session=$sessionId channel=$channel ret=$ret")
        return ret >= 0
    }

    override fun read(sessionId: Int, channel: Byte, buffer: ByteArray, timeoutMs: Int): Int {
        val length = intArrayOf(buffer.size)
        return when (val ret = PPCS_APIs.PPCS_Read(sessionId, channel, buffer, length, timeoutMs)) {
            0 -> length[0]
            PPCS_APIs.ERROR_TIMEOUT -> length[0]
            else -> ret
        }
    }

    private companion object {
        const val TAG = "PpcsCommandExecutor"
    }
}
