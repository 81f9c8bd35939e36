/*
 * Maps integer status codes to named outcomes, each marked as retryable or not; fromCode turns a
 * raw code back into an entry.
 */
package com.pelvivio.look_cam.ble.provisioning

enum class Atbm6162Status(
    val code: Int,
    val retryable: Boolean,
) {
    Success(0x00, retryable = false),
    Busy(0xF0, retryable = true),
    Timeout(0xF1, retryable = true),
    SsidLengthError(0xF2, retryable = false),
    SsidError(0xF3, retryable = false),
    PasswordLengthError(0xF4, retryable = false),
    PasswordError(0xF5, retryable = false),
    TransferEnd(0xFE, retryable = false),
    End(0xFF, retryable = false),
    ;

    companion object {
        /**
         * Scans entries in declaration order; an unlisted code such as 0xF6 yields null, and only
         * Busy and Timeout are retryable.
         */
        fun fromCode(code: Int): Atbm6162Status? = entries.firstOrNull { it.code == code }
    }
}
