/*
 * Decodes the serial characteristic: trimmed all-hex text is parsed as byte pairs, any other
 * payload is used raw, each byte is XORed with SERIAL_NUMBER_XOR, and only non-blank printable
 * ASCII is returned.
 */
package com.pelvivio.look_cam.ble.provisioning.atbm6162

/** Decodes ATBM6162's hex + XOR serial characteristic. */
object Atbm6162SerialNumber {
    private val HEX_PATTERN = Regex("^[0-9A-Fa-f]+$")
    private val VISIBLE_ASCII = 0x20..0x7E

    fun decode(payload: ByteArray): String? {
        if (payload.isEmpty()) return null
        val rawText = payload.toString(Charsets.US_ASCII).trim()
        // For example, text "1B" becomes byte 0x1B, and 0x1B xor 0x5A gives 0x41, the letter "A".
        val decoded = if (HEX_PATTERN.matches(rawText)) {
            decodeHexThenXor(rawText)
        } else {
            xorBytes(payload)
        } ?: return null

        return decoded.takeIf { text ->
            text.isNotBlank() && text.all { char -> char.code in VISIBLE_ASCII }
        }
    }

    private fun decodeHexThenXor(hexText: String): String? {
        // Odd-length hex returns null instead of falling back to the raw bytes.
        if (hexText.length % 2 != 0) return null
        val bytes = ByteArray(hexText.length / 2) { index ->
            hexText.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
        return xorBytes(bytes)
    }

    private fun xorBytes(bytes: ByteArray): String = ByteArray(bytes.size) { index ->
        (bytes[index].toInt() xor Atbm6162Profile.SERIAL_NUMBER_XOR).toByte()
    }.toString(Charsets.US_ASCII).trim()
}
