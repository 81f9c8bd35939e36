package com.pelvivio.look_cam.ui.common

import android.content.pm.ActivityInfo
import android.content.res.Configuration

/** What put a player into fullscreen. */
enum class FullscreenEntrySource {
    /** The fullscreen button: the screen stays landscape until the user leaves. */
    Button,

    /** The phone was turned: turning it upright leaves again. */
    Rotation,
}

/**
 * Keeps a player's fullscreen state and the activity's requested orientation in step. It holds no
 * state of its own (players rebuild it on every recomposition): everything is read and written
 * through the functions it is given.
 *
 * Entering by button locks landscape; leaving by button locks portrait until the phone is held
 * upright ([isExitPending]), then frees the orientation so turning the phone enters again.
 */
class PlaybackFullscreenOrientationController(
    private val isFullscreen: () -> Boolean,
    private val setFullscreen: (fullscreen: Boolean, fromUser: Boolean) -> Unit,
    private val entrySource: () -> FullscreenEntrySource?,
    private val setEntrySource: (FullscreenEntrySource?) -> Unit,
    private val isOrientationLocked: () -> Boolean,
    private val setOrientationLocked: (Boolean) -> Unit,
    private val requestedOrientation: () -> Int?,
    private val setRequestedOrientation: (Int) -> Unit,
    private val isRotationFullscreen: () -> Boolean = { entrySource() == FullscreenEntrySource.Rotation },
    private val setRotationFullscreen: (Boolean) -> Unit = {},
    private val isExitPending: () -> Boolean = { false },
    private val setExitPending: (Boolean) -> Unit = {},
) {
    fun requestEnterFullscreen() {
        setExitPending(false)
        setEntrySource(FullscreenEntrySource.Button)
        setRotationFullscreen(false)
        setOrientationLocked(true)
        requestOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        setFullscreen(true, true)
    }

    fun requestExitFullscreen() {
        if (!isFullscreen()) return
        setEntrySource(null)
        setRotationFullscreen(false)
        setOrientationLocked(true)
        setExitPending(true)
        requestOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        setFullscreen(false, true)
    }

    /** [orientation] is a [Configuration] orientation, from the activity's configuration change. */
    fun syncFullscreenForOrientation(orientation: Int) {
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                if (isExitPending() || isOrientationLocked() || isFullscreen()) return
                setEntrySource(FullscreenEntrySource.Rotation)
                setRotationFullscreen(true)
                setFullscreen(true, false)
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                if (isExitPending()) {
                    setExitPending(false)
                    setOrientationLocked(false)
                    requestOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                } else if (isFullscreen() && isRotationFullscreen()) {
                    setEntrySource(null)
                    setRotationFullscreen(false)
                    setFullscreen(false, false)
                }
            }
        }
    }

    /** Frees the orientation when the player goes, so the next screen's policy applies. */
    fun resetForDispose() {
        setExitPending(false)
        setOrientationLocked(false)
        setEntrySource(null)
        setRotationFullscreen(false)
        requestOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }

    private fun requestOrientation(orientation: Int) {
        if (requestedOrientation() != orientation) setRequestedOrientation(orientation)
    }
}
