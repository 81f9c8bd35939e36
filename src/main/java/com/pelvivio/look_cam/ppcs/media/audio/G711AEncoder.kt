package com.pelvivio.look_cam.ppcs.media.audio

/**
 * ITU-T G.711 A-law encoder for 16-bit little-endian mono PCM, as the device expects for talk
 * audio.
 */
object G711AEncoder {
    /**
     * Encodes length bytes of pcm starting at offset (two bytes a sample) into out, one byte a
     * sample. Returns the number of bytes written, which out's size can cut short.
     */
    fun encode(pcm: ByteArray, offset: Int, length: Int, out: ByteArray): Int {
        val samples = minOf(length / 2, out.size)
        for (i in 0 until samples) {
            val lo = pcm[offset + 2 * i].toInt() and 0xFF
            val hi = pcm[offset + 2 * i + 1].toInt()
            out[i] = linearToALaw((hi shl 8) or lo).toByte()
        }
        return samples
    }

    private fun linearToALaw(sample: Int): Int {
        // A-law works on 13-bit magnitudes; the sign goes into bit 7 (set for non-negative).
        val sign = if (sample >= 0) 0x80 else 0x00
        var magnitude = if (sample >= 0) sample else -sample - 1
        magnitude = minOf(magnitude, 0x7FFF) shr 3
        val encoded = if (magnitude < 32) {
            magnitude shr 1
        } else {
            // The segment is the position of the highest set bit above the 5-bit linear range.
            var segment = 1
            var value = magnitude shr 5
            while (value > 1) {
                value = value shr 1
                segment++
            }
            (segment shl 4) or ((magnitude shr segment) and 0x0F)
        }
        // Even bits are inverted on the wire.
        return (sign or encoded) xor 0x55
    }
}
