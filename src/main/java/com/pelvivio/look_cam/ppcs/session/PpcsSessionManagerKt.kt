/*
 * Marks session states that end a connection attempt for good, and sets the default warm-session
 * lifetime.
 */
package com.pelvivio.look_cam.ppcs.session

internal fun PpcsSessionState.isConclusiveFailureState(): Boolean =
    this == PpcsSessionState.PasswordError ||
        this == PpcsSessionState.ConnectOver ||
        this == PpcsSessionState.InvalidId ||
        this == PpcsSessionState.Denied ||
        this == PpcsSessionState.Offline

/**
 * 5 × 60 × 1,000 = 300,000 ms, which is five minutes.
 */
const val DEFAULT_WARM_SESSION_TTL_MS: Long = 5 * 60 * 1_000L
