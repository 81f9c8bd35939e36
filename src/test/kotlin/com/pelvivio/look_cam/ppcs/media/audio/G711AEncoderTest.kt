/*
 * Checks A-law encoding of little-endian 16-bit PCM: input is read from a byte offset over a byte
 * length, one code per sample, stopping when the output is full, and the count written is
 * returned.
 */
package com.pelvivio.look_cam.ppcs.media.audio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class G711AEncoderTest {
    /**
     * Low byte first, so 1000 (0x03E8) becomes E8 03.
     */
    private fun pcm(vararg samples: Int): ByteArray =
        ByteArray(samples.size * 2).also { out ->
            samples.forEachIndexed { i, s ->
                out[2 * i] = (s and 0xFF).toByte()
                out[2 * i + 1] = (s shr 8).toByte()
            }
        }

    @Test
    fun encodesKnownSamplesToTheirALawCodes() {
        val out = ByteArray(6)
        val written = G711AEncoder.encode(pcm(0, 1000, -1000, 32767, -32768, -1), 0, 12, out)

        assertEquals(6, written)
        val expected = intArrayOf(0xD5, 0xFA, 0x7A, 0xAA, 0x2A, 0x55).map { it.toByte() }.toByteArray()
        assertArrayEquals(expected, out)
    }

    @Test
    fun stopsAtTheOutputSizeAndHonoursTheOffset() {
        val out = ByteArray(1)
        // Offset 2 skips the 7, and the one-byte output stops encoding after 1000.
        val written = G711AEncoder.encode(pcm(7, 1000, 0), 2, 4, out)

        assertEquals(1, written)
        assertEquals(0xFA.toByte(), out[0])
    }
}
