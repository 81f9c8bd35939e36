/*
 * Converts device IDs between a compact virtual form and a dashed real form, and sorts IDs by
 * their real prefix. virtualToReal and realToVirtual are inverse mappings over the same eleven
 * prefix pairs, and the other functions build on them. IDs starting with PPCS- or RTOS- pass
 * through both conversions unchanged. The object holds no state.
 */
package com.pelvivio.look_cam.ppcs

object PpcsIdConverter {
    fun bleSerialNumberToVirtual(deviceId: String): String {
        // Only the text before the first comma is converted, so "AHCC-ABCDEF-123,extra" becomes
        // "9ABCDEF123".
        val real = deviceId.trim()
            .substringBefore(',')
            .trim()
        return realToVirtual(real).trim()
    }

    fun virtualToReal(deviceId: String): String {
        val deviceId = deviceId.trim()
        if (deviceId.isBlank()) return ""
        if (deviceId.startsWith("PPCS-") || deviceId.startsWith("RTOS-")) return deviceId
        // The first character picks the real prefix, and the rest is split after six characters,
        // so "9ABCDEF123" becomes "AHCC-ABCDEF-123".
        val prefix = when {
            deviceId.startsWith("9") -> "AHCC"
            deviceId.startsWith("B") -> "BHCC"
            deviceId.startsWith("C") -> "CHCC"
            deviceId.startsWith("F") -> "FHBB"
            deviceId.startsWith("G") -> "GHBB"
            deviceId.startsWith("H") -> "HHBB"
            deviceId.startsWith("I") -> "IHBB"
            deviceId.startsWith("J") -> "JHBB"
            deviceId.startsWith("K") -> "KHBB"
            deviceId.startsWith("T") -> "THBB"
            deviceId.startsWith("X") -> "XHBB"
            else -> ""
        }

        // An ID shorter than seven characters makes substring throw, and the trimmed input is
        // returned as is. A long enough ID with an unknown first character yields "".
        return try {
            val serialPart1 = deviceId.substring(1, 7)
            val serialPart2 = deviceId.substring(7)
            if (prefix.isNotBlank()) "$prefix-$serialPart1-$serialPart2" else ""
        } catch (e: Exception) {
            deviceId
        }
    }

    fun realToVirtual(deviceId: String): String {
        val deviceId = deviceId.trim()
        if (deviceId.isBlank()) return ""
        if (deviceId.startsWith("PPCS-") || deviceId.startsWith("RTOS-")) return deviceId
        val parts = deviceId.split("-")
        // Input without exactly three dash-separated parts and a known prefix comes back trimmed
        // but otherwise unchanged.
        if (parts.size != 3) return deviceId
        val prefix = when (parts[0]) {
            "AHCC" -> "9"
            "BHCC" -> "B"
            "CHCC" -> "C"
            "FHBB" -> "F"
            "GHBB" -> "G"
            "HHBB" -> "H"
            "IHBB" -> "I"
            "JHBB" -> "J"
            "KHBB" -> "K"
            "THBB" -> "T"
            "XHBB" -> "X"
            else -> return deviceId
        }
        val serialPart1 = parts[1]
        val serialPart2 = parts[2]
        return "$prefix$serialPart1$serialPart2"
    }

    /**
     * Compares the raw string, so a lowercase, untrimmed or virtual ID gives false.
     */
    fun isMykjPlatform(realDeviceId: String): Boolean =
        realDeviceId.startsWith("FHBB") ||
            realDeviceId.startsWith("GHBB") ||
            realDeviceId.startsWith("HHBB") ||
            realDeviceId.startsWith("IHBB") ||
            realDeviceId.startsWith("JHBB") ||
            realDeviceId.startsWith("KHBB") ||
            realDeviceId.startsWith("THBB") ||
            realDeviceId.startsWith("XHBB")

    /** true для устройств с реальным ID XHBB-/THBB- (виртуальный ID сначала переводится в реальный). */
    fun isSingleStreamAlarmVideoDevice(deviceId: String): Boolean {
        // Uppercasing first lets a lowercase virtual ID such as "x123456789" map to
        // "XHBB-123456-789".
        val normalized = deviceId.trim().uppercase()
        if (normalized.isBlank()) return false
        val real = if (normalized.startsWith("XHBB-") || normalized.startsWith("THBB-")) {
            normalized
        } else {
            virtualToReal(normalized).uppercase()
        }
        return real.startsWith("XHBB-") || real.startsWith("THBB-")
    }
}
