package com.pelvivio.look_cam.ui.cloud.player

import com.pelvivio.look_cam.common.ui.UiText
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** What the cloud player shows; positions are across the whole playlist, in milliseconds. */
data class CloudVideoPlayerUiState(
    val titleText: String = "",
    val isEncrypted: Boolean = false,
    val isLoading: Boolean = true,
    val isBuffering: Boolean = false,
    val isPlaying: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val controlsVisible: Boolean = true,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val timeText: String = "",
)

/**
 * Tells the callbacks of the current playback run from those of a replaced one, and stops them all
 * once the route is gone.
 */
class CloudVideoPlayerRouteRunGuard {
    private val generation = AtomicLong(0L)
    private val active = AtomicBoolean(true)

    val isActive: Boolean get() = active.get()

    fun beginRun(): Long = generation.incrementAndGet()

    fun isCurrentRun(runGeneration: Long): Boolean = active.get() && generation.get() == runGeneration

    fun deactivate() {
        active.set(false)
    }
}
