/*
 * Draws SD-card playback as layers in a black box: the camera's video surface, a tap layer, an
 * error or progress overlay, and then the top bar and bottom controls. It holds no playback logic.
 * All state comes from DeviceFilePlaybackUiState and the caller's flags, and every action goes out
 * through a callback. The caller learns the surface's life in order: onPreviewCreated when the
 * view is built, ready true or false from the SurfaceHolder, and onPreviewReleased when the view
 * leaves composition. The slider keeps its own drag position and sends a single seek when
 * released.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.view.SurfaceHolder
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.text.asStringResourceOrEmpty
import java.util.Locale

/**
 * Plays one recording from the camera's SD card: the picture, a play/pause button, the position
 * slider for seeking, and full screen. In full screen the controls hide after a while and a tap
 * on the picture brings them back.
 */
@Composable
fun DeviceFilePlaybackScreen(
    state: DeviceFilePlaybackUiState,
    logger: Logger,
    isFullscreen: Boolean,
    controlsVisible: Boolean,
    showCenterFeedback: Boolean,
    centerFeedbackShowsPlay: Boolean,
    onNavigateUp: () -> Unit,
    onRetryClick: () -> Unit,
    onPlayPauseClick: () -> Unit,
    onPreviewTapped: () -> Unit,
    onCenterTapped: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onOrientationChanged: (Int) -> Unit,
    surfaceHostGeneration: Int,
    onPreviewCreated: (DisplayManagerView) -> Unit,
    onPreviewReleased: (DisplayManagerView) -> Unit,
    onPreviewSurfaceReadyChanged: (Boolean) -> Unit,
    onSeek: (Long) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    // The effect is keyed on the orientation value, so it runs on first composition and again
    // whenever the orientation changes, passing the Configuration orientation constant up each
    // time.
    LaunchedEffect(configuration.orientation) { onOrientationChanged(configuration.orientation) }
    // Outside full screen the chrome is always shown. In full screen it shows only when the
    // controls are visible, or when an error or loading is active, so that back and retry stay
    // reachable. Example: full screen, controls hidden, no error, not loading gives false, and the
    // top bar and controls disappear.
    val chromeShown = controlsVisible || !isFullscreen || state.isError || state.isLoading
    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        // A new generation throws the old surface away and builds a fresh one.
        key(surfaceHostGeneration) {
            // The factory runs once per key generation. onRelease runs when that generation leaves
            // composition, for example when surfaceHostGeneration changes.
            AndroidView(
                factory = { context ->
                    DisplayManagerView(context).apply {
                        // Readiness follows only create and destroy. Size or format changes in
                        // surfaceChanged do not change whether the surface can take frames.
                        val callback = object : SurfaceHolder.Callback {
                            override fun surfaceCreated(holder: SurfaceHolder) {
                                logger.d(TAG, "surface.created")
                                onPreviewSurfaceReadyChanged(true)
                            }

                            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

                            override fun surfaceDestroyed(holder: SurfaceHolder) {
                                onPreviewSurfaceReadyChanged(false)
                            }
                        }
                        // The tag keeps this exact callback instance so that onRelease can find it
                        // and remove it from the holder. Without it the callback could not be
                        // unregistered.
                        tag = callback
                        holder.addCallback(callback)
                        // The callback is registered before the view is handed out, so a surface
                        // created after this point is reported through
                        // onPreviewSurfaceReadyChanged.
                        onPreviewCreated(this)
                    }
                },
                onRelease = { view ->
                    (view.tag as? SurfaceHolder.Callback)?.let(view.holder::removeCallback)
                    onPreviewSurfaceReadyChanged(false)
                    onPreviewReleased(view)
                    view.tag = null
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Taps on the picture toggle the chrome; a tap in the middle plays or pauses.
        Box(modifier = Modifier.fillMaxSize().clickable(onClick = onPreviewTapped)) {
            // This 96dp box has its own clickable, nested inside the full-size one. Taps in the
            // middle reach onCenterTapped instead of onPreviewTapped, and taps elsewhere still
            // toggle the chrome.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(96.dp)
                    .clickable(onClick = onCenterTapped),
                contentAlignment = Alignment.Center,
            ) {
                // Shown briefly after a tap, with the icon of the state the tap asked for.
                if (showCenterFeedback) {
                    // When centerFeedbackShowsPlay is true the play icon is drawn, otherwise the
                    // pause icon. It is decorative, so it has no content description.
                    Image(
                        painter = painterResource(
                            if (centerFeedbackShowsPlay) R.drawable.ic_playback_play else R.drawable.ic_playback_pause,
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(56.dp),
                    )
                }
            }
        }
        // Error takes precedence over the spinner. While an error is shown, no progress indicator
        // appears, even if loading or a seek is also pending.
        if (state.isError) {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(text = state.errorMessage.asStringResourceOrEmpty(), color = Color.White)
                Button(onClick = onRetryClick, modifier = Modifier.padding(top = 12.dp)) {
                    Text(text = stringResource(R.string.playback_retry))
                }
            }
        } else if (state.isLoading || state.isAwaitingSeekFrame || state.isResumingPlayback) {
            // The spinner covers initial loading, waiting for the first frame after a seek, and
            // resuming after a pause.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
        }
        // The chrome is drawn after the picture and the tap layer, so in this Box it sits on top
        // and takes its own taps before the tap layer sees them.
        if (chromeShown) {
            LookCamTopBar(
                title = state.title.asStringResource(),
                onBackClick = onNavigateUp,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = Color.Black.copy(alpha = 0.52f),
                contentColor = Color.White,
            )
            PlaybackControls(
                state = state,
                isFullscreen = isFullscreen,
                onPlayPauseClick = onPlayPauseClick,
                onToggleFullscreen = onToggleFullscreen,
                onSeek = onSeek,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/**
 * The bottom bar, in order: play/pause, elapsed time, seek slider, total duration and full-screen
 * toggle. Its only local state is the position being dragged.
 */
@Composable
private fun PlaybackControls(
    state: DeviceFilePlaybackUiState,
    isFullscreen: Boolean,
    onPlayPauseClick: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // While the thumb is dragged it shows the dragged position; the seek goes out on release.
    var dragPositionMs by remember { mutableStateOf<Long?>(null) }
    // A negative duration is clamped to 0. That disables the slider and shows the total as 00:00.
    val duration = state.durationMs.coerceAtLeast(0L)
    // While dragging, both the time label and the thumb follow the finger instead of the position
    // reported by the device.
    val shownPosition = dragPositionMs ?: state.positionMs
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.52f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled during loading or error. The icon shows the action a tap would take: pause
        // while playing, play otherwise.
        IconButton(onClick = onPlayPauseClick, enabled = !state.isLoading && !state.isError) {
            Image(
                painter = painterResource(if (state.isPlaying) R.drawable.ic_playback_pause else R.drawable.ic_playback_play),
                contentDescription = stringResource(
                    if (state.isPlaying) R.string.playback_action_pause else R.string.playback_action_play,
                ),
                modifier = Modifier.size(28.dp),
            )
        }
        Text(text = formatPlaybackTime(shownPosition), color = Color.White)
        // The slider works in fractions of duration. Example: position 30000 ms of 120000 ms gives
        // 0.25. Dragging to 0.5 sets dragPositionMs to 60000, and on release onSeek(60000) is
        // called once. The drag is then cleared so the reported position shows again. With a
        // duration of 0 the value is 0 and the slider is disabled, which avoids dividing by zero.
        Slider(
            value = if (duration > 0L) shownPosition.coerceIn(0L, duration).toFloat() / duration else 0f,
            onValueChange = { fraction -> dragPositionMs = (fraction * duration).toLong() },
            onValueChangeFinished = {
                dragPositionMs?.let(onSeek)
                dragPositionMs = null
            },
            enabled = duration > 0L && !state.isLoading && !state.isError,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
        )
        Text(text = formatPlaybackTime(duration), color = Color.White)
        // The full-screen toggle stays enabled during loading and error. Only its icon switches
        // between enter and exit, and the content description stays the same.
        IconButton(onClick = onToggleFullscreen) {
            Image(
                painter = painterResource(if (isFullscreen) R.drawable.ic_fullscreen_exit else R.drawable.ic_fullscreen),
                contentDescription = stringResource(R.string.multi_preview_action_fullscreen),
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

/**
 * Time is truncated to whole seconds, and minutes are not wrapped into hours. Example: 3725000 ms
 * is 3725 s, shown as "62:05". Negative input is clamped to 0, giving "00:00".
 */
private fun formatPlaybackTime(ms: Long): String {
    val seconds = (ms / 1000L).coerceAtLeast(0L)
    return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
}

/**
 * Tag used with the logger for surface events.
 */
private const val TAG = "DeviceFilePlaybackScreen"
