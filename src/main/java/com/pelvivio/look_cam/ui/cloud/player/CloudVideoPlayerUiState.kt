package com.pelvivio.look_cam.ui.cloud.player

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * What the cloud player shows; progress is across the whole playlist, in milliseconds.
 * [multipleScreen] marks the encrypted (YUV view) playback; [isPlaybackActive] is what the
 * play/pause button shows.
 */
data class CloudVideoPlayerUiState(
    val deviceName: String = "",
    val recordLabel: String = "",
    val multipleScreen: Boolean = false,
    val isLoading: Boolean = true,
    val isDeviceOffline: Boolean = false,
    val isBuffering: Boolean = false,
    val isPlaying: Boolean = false,
    val isCurrentPlaying: Boolean = false,
    val isPlaybackActive: Boolean = false,
    val hasMediaPlaybackStarted: Boolean = false,
    val isPlayButtonEnabled: Boolean = true,
    val isPlaybackEnded: Boolean = false,
    val isSeeking: Boolean = false,
    val isError: Boolean = false,
    val isControlsVisible: Boolean = true,
    val progress: Long = 0L,
    val maxProgress: Long = 0L,
    val durationText: String = "",
)

/**
 * Tells the callbacks of the current playback run from those of a replaced one, and stops them all
 * once the route is gone.
 */
class CloudVideoPlayerRouteRunGuard {
    private val generation = AtomicLong(0L)
    private val active = AtomicBoolean(true)

    // The property and the function answer the same; the callers read it either way.
    @get:JvmName("isActiveValue")
    val isActive: Boolean get() = active.get()

    fun isActive(): Boolean = active.get()

    fun currentRunGeneration(): Long = generation.get()

    fun beginRun(): Long = generation.incrementAndGet()

    fun isCurrentRun(runGeneration: Long): Boolean = active.get() && generation.get() == runGeneration

    fun deactivate() {
        active.set(false)
    }
}
