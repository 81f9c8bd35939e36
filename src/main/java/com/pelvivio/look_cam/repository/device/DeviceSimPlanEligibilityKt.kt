/*
 * Normalizes a SIM ICCID and checks it against a fixed set of prefixes to decide plan eligibility.
 */
package com.pelvivio.look_cam.repository.device

import java.util.Locale

private val SUPPORTED_SIM_ICCID_PREFIXES = setOf("893204", "891030")

fun normalizeSimPlanIccid(raw: String): String {
    val normalized = raw.trim().uppercase(Locale.ROOT)
    // Only a 20-character value ending in F loses that F, leaving 19 characters. Any other length
    // is kept as is.
    return if (normalized.length == 20 && normalized.endsWith('F')) {
        normalized.dropLast(1)
    } else {
        normalized
    }
}

fun isSimPlanEligibleIccid(raw: String): Boolean {
    val normalized = normalizeSimPlanIccid(raw)
    // Blank input is never eligible.
    return normalized.isNotEmpty() &&
        SUPPORTED_SIM_ICCID_PREFIXES.any { prefix -> normalized.startsWith(prefix) }
}
