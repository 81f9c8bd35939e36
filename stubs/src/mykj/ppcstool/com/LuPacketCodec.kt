/*
 * Stand-in helper (no vendor counterpart): the wire framing shared by the LuPPCSParseTool stand-in and the simulated
 * camera behind the PPCS_APIs stand-in. One packet is
 *   "LC" | type (1 byte) | flags (1 byte) | header length H (int) | payload length P (int) | H header bytes | P bytes
 * with big-endian numbers. Types: JSON command or reply, video frame, audio frame.
 */
package mykj.ppcstool.com

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

internal object LuPacketCodec {
    const val TYPE_JSON: Int = 1
    const val TYPE_VIDEO: Int = 2
    const val TYPE_AUDIO: Int = 3
    private const val FIXED_HEADER = 12

    /** A decoded packet: the type, its header fields as a buffer, and the payload. */
    class Packet(val type: Int, val header: ByteBuffer, val payload: ByteArray)

    fun encode(type: Int, payload: ByteArray, header: DataOutputStream.() -> Unit = {}): ByteArray {
        val headerBytes = ByteArrayOutputStream().also { DataOutputStream(it).header() }.toByteArray()
        val out = ByteArrayOutputStream(FIXED_HEADER + headerBytes.size + payload.size)
        DataOutputStream(out).apply {
            writeByte('L'.code)
            writeByte('C'.code)
            writeByte(type)
            writeByte(0)
            writeInt(headerBytes.size)
            writeInt(payload.size)
            write(headerBytes)
            write(payload)
        }
        return out.toByteArray()
    }

    fun json(json: String, timezoneHours: Int): ByteArray =
        encode(TYPE_JSON, json.toByteArray(Charsets.UTF_8)) { writeInt(timezoneHours) }

    fun video(
        payload: ByteArray,
        userId: Int,
        width: Int,
        height: Int,
        frameNum: Long,
        frameType: Int,
        timestamp: Long,
        duration: Long,
        params: IntArray,
    ): ByteArray = encode(TYPE_VIDEO, payload) {
        writeInt(userId)
        writeInt(width)
        writeInt(height)
        writeLong(frameNum)
        writeInt(frameType)
        writeLong(timestamp)
        writeLong(duration)
        writeInt(params.size)
        params.forEach { writeInt(it) }
    }

    fun audio(payload: ByteArray, frameType: Int, timestamp: Long, channels: Int, bits: Int, sampleRate: Int, flag: Int): ByteArray =
        encode(TYPE_AUDIO, payload) {
            writeInt(frameType)
            writeLong(timestamp)
            writeInt(channels)
            writeInt(bits)
            writeInt(sampleRate)
            writeInt(flag)
        }

    /**
     * Accumulates stream bytes and hands out every whole packet. Bytes before a packet start are skipped, so a
     * reader that joins mid-stream finds the next packet.
     */
    class Assembler {
        private var buffer = ByteArray(0)

        @Synchronized
        fun append(data: ByteArray, length: Int): List<Packet> {
            val len = length.coerceIn(0, data.size)
            buffer = buffer + data.copyOf(len)
            val packets = mutableListOf<Packet>()
            var pos = 0
            while (true) {
                while (pos + 1 < buffer.size && !(buffer[pos] == 'L'.code.toByte() && buffer[pos + 1] == 'C'.code.toByte())) pos++
                if (buffer.size - pos < FIXED_HEADER) break
                val fixed = ByteBuffer.wrap(buffer, pos, FIXED_HEADER)
                fixed.position(pos + 2)
                val type = fixed.get().toInt()
                fixed.get()
                val headerLen = fixed.int
                val payloadLen = fixed.int
                if (headerLen < 0 || payloadLen < 0) {
                    pos += 2
                    continue
                }
                val total = FIXED_HEADER + headerLen + payloadLen
                if (buffer.size - pos < total) break
                val header = ByteBuffer.wrap(buffer.copyOfRange(pos + FIXED_HEADER, pos + FIXED_HEADER + headerLen))
                val payload = buffer.copyOfRange(pos + FIXED_HEADER + headerLen, pos + total)
                packets += Packet(type, header, payload)
                pos += total
            }
            buffer = buffer.copyOfRange(pos.coerceAtMost(buffer.size), buffer.size)
            return packets
        }

        @Synchronized
        fun clear() {
            buffer = ByteArray(0)
        }
    }
}
