/*
 * Stand-in for the vendor's native PPCS parse tool (mykj.ppcstool.com.LuPPCSParseTool), with only the members the
 * project calls. It frames the app's JSON commands and talk audio for the wire (LuPacketCodec) and parses the bytes
 * read from a session back into the callbacks registered for a parser id: command replies, video frames and audio
 * frames (the simulated camera serves SD downloads as chunked command replies, so no download packets arrive). The
 * devid handed to each callback is the parser id the bytes were decoded under.
 */
package mykj.ppcstool.com

import java.util.concurrent.ConcurrentHashMap

object LuPPCSParseTool {
    interface LuPPCSParseToolCallback {
        fun handleVideoData(
            devid: String,
            userid: Int,
            data: ByteArray,
            length: Int,
            width: Int,
            height: Int,
            frameNum: Long,
            frameType: Int,
            timestamp: Long,
            videoDuration: Long,
            paramArr: IntArray?,
        )

        fun handleAudioData(devid: String, data: ByteArray, length: Int, frameType: Int, timestamp: Long)

        fun handleCmdData(devid: String, json: ByteArray)

        fun handleDownloadData(devid: String, data: ByteArray, length: Int, pakNum: Int, userid: Int)
    }

    private val callbacks = ConcurrentHashMap<String, LuPPCSParseToolCallback>()
    private val assemblers = ConcurrentHashMap<String, LuPacketCodec.Assembler>()

    @JvmStatic
    fun getVersion(): String = "lookcam-parse-standin-1"

    @JvmStatic
    fun registCallback(id: String?, callback: LuPPCSParseToolCallback?): Int {
        if (id == null || callback == null) return -1
        callbacks[id] = callback
        return 0
    }

    @JvmStatic
    fun unregistCallback(id: String?): Int {
        if (id == null) return -1
        callbacks.remove(id)
        assemblers.remove(id)
        return 0
    }

    /** Drops bytes kept for a packet that has not fully arrived yet. */
    @JvmStatic
    fun clearMediaCache(id: String?): Int {
        if (id == null) return -1
        assemblers[id]?.clear()
        return 0
    }

    /** Parses [len] bytes of [data] under parser [id]; returns the number of whole packets handed to callbacks. */
    @JvmStatic
    fun decodeMediaData(id: String?, data: ByteArray?, len: Int): Int {
        if (id == null || data == null) return -1
        val packets = assemblers.getOrPut(id) { LuPacketCodec.Assembler() }.append(data, len)
        val callback = callbacks[id] ?: return packets.size
        packets.forEach { packet -> dispatch(id, packet, callback) }
        return packets.size
    }

    /** Frames the first [len] characters of [json] as one command packet. */
    @JvmStatic
    fun encodeJson(json: String, len: Int, timezoneHours: Int): ByteArray =
        LuPacketCodec.json(json.take(len.coerceIn(0, json.length)), timezoneHours)

    /** Frames talk audio; [flag] is 1 while talking and 0 for the closing packet, which may carry no data. */
    @JvmStatic
    fun encodeAudioData(data: ByteArray?, channels: Int, bits: Int, sampleRate: Int, flag: Int): ByteArray =
        LuPacketCodec.audio(data ?: ByteArray(0), frameType = 0, timestamp = System.currentTimeMillis(), channels, bits, sampleRate, flag)

    private fun dispatch(id: String, packet: LuPacketCodec.Packet, callback: LuPPCSParseToolCallback) {
        val h = packet.header
        when (packet.type) {
            LuPacketCodec.TYPE_JSON -> callback.handleCmdData(id, packet.payload)
            LuPacketCodec.TYPE_VIDEO -> {
                val userId = h.int
                val width = h.int
                val height = h.int
                val frameNum = h.long
                val frameType = h.int
                val timestamp = h.long
                val duration = h.long
                val params = IntArray(h.int) { h.int }
                callback.handleVideoData(
                    id, userId, packet.payload, packet.payload.size, width, height, frameNum, frameType, timestamp,
                    duration, params,
                )
            }
            LuPacketCodec.TYPE_AUDIO -> {
                val frameType = h.int
                val timestamp = h.long
                callback.handleAudioData(id, packet.payload, packet.payload.size, frameType, timestamp)
            }
        }
    }
}
