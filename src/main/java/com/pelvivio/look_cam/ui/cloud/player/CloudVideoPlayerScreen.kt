/*
 * Draws the cloud player inside a black box, with the video view as the bottom layer. Encrypted
 * playback (`multipleScreen`) hosts a `DisplayManagerView`; otherwise a `VideoView` is used. Each
 * view is handed to the caller through created and released callbacks, so the caller drives
 * playback. Above the video sit a full-size tap layer, one centre overlay (retry, spinner or
 * play/pause sign), and the top bar and controls whenever the chrome is shown. The controls keep a
 * local drag position: they send tracking seeks while dragging and one committed seek on release.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.view.SurfaceHolder
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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

/**
 * The cloud player: a VideoView for plain recordings or the YUV view for encrypted ones, and the
 * controls over them (the end of the playlist is asked about in the dialog service's dialog). A
 * new [playerReloadToken] builds the views afresh.
 */
@Composable
fun CloudVideoPlayerScreen(
    state: CloudVideoPlayerUiState,
    logger: Logger,
    isFullscreen: Boolean,
    playerReloadToken: Int,
    onNavigateUp: () -> Unit,
    onVideoViewCreated: (VideoView) -> Unit,
    onVideoViewReleased: (VideoView) -> Unit,
    onDisplayViewCreated: (DisplayManagerView) -> Unit,
    onDisplayViewReleased: (DisplayManagerView) -> Unit,
    onDisplaySurfaceChanged: (Boolean) -> Unit,
    onPreviewTapped: () -> Unit,
    onRetryClick: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onSeekTracking: (Long) -> Unit,
    onSeekCommitted: (Long) -> Unit,
    onOrientationChanged: (Int) -> Unit,
    onPlayPauseClick: () -> Unit = {},
    playPauseFeedbackVisible: Boolean = false,
    playPauseFeedbackIsPlaying: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    // Reports the current orientation on first composition and again on each change.
    LaunchedEffect(configuration.orientation) { onOrientationChanged(configuration.orientation) }
    // In fullscreen the bars hide only during normal playback with controls toggled off. They
    // always show when not fullscreen, on error and while loading.
    val chromeShown = state.isControlsVisible || !isFullscreen || state.isError || state.isLoading
    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        // A new reload token or a switch between modes disposes the old view, running its
        // `onRelease`, and builds a new one.
        key(playerReloadToken, state.multipleScreen) {
            if (state.multipleScreen) {
                // On release the callback is removed first, so `surfaceDestroyed` can no longer
                // arrive. The release block therefore reports the surface as gone itself before
                // handing the view back.
                AndroidView(
                    factory = { context ->
                        DisplayManagerView(context).apply {
                            // Reports whether the view's surface exists, so frames can be drawn
                            // only while it does.
                            val callback = object : SurfaceHolder.Callback {
                                override fun surfaceCreated(holder: SurfaceHolder) {
                                    logger.d(TAG, "surface.created")
                                    onDisplaySurfaceChanged(true)
                                }

                                // Size and format changes are ignored; only creation and
                                // destruction are reported.
                                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

                                override fun surfaceDestroyed(holder: SurfaceHolder) {
                                    onDisplaySurfaceChanged(false)
                                }
                            }
                            // Kept in the view's tag so `onRelease` can remove this exact callback
                            // instance from the holder.
                            tag = callback
                            holder.addCallback(callback)
                            // The view is handed over before its surface exists, so the caller
                            // must wait for `onDisplaySurfaceChanged(true)` before drawing.
                            onDisplayViewCreated(this)
                        }
                    },
                    onRelease = { view ->
                        (view.tag as? SurfaceHolder.Callback)?.let(view.holder::removeCallback)
                        onDisplaySurfaceChanged(false)
                        onDisplayViewReleased(view)
                        view.tag = null
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // The `VideoView` goes to the caller as soon as it is built, and the release
                // callback receives the same instance.
                AndroidView(
                    factory = { context -> VideoView(context).also(onVideoViewCreated) },
                    onRelease = onVideoViewReleased,
                    modifier = Modifier.fillMaxSize().align(Alignment.Center),
                )
            }
        }
        // A transparent, full-size click layer above the video. Taps on the picture go to
        // `onPreviewTapped`, while the buttons composed after it take their own clicks.
        Box(modifier = Modifier.fillMaxSize().clickable(onClick = onPreviewTapped))
        // Only one centre overlay shows, in this order: error first, then loading or buffering,
        // then the brief play/pause sign.
        if (state.isError) {
            // The reason of a failed encrypted run was shown as a toast; the button starts again.
            Button(onClick = onRetryClick, modifier = Modifier.align(Alignment.Center).padding(24.dp)) {
                Text(text = stringResource(R.string.playback_retry))
            }
        } else if (state.isLoading || state.isBuffering) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
        } else if (playPauseFeedbackVisible) {
            // A tap on play or pause shows its sign in the middle for a moment.
            Image(
                painter = painterResource(
                    if (playPauseFeedbackIsPlaying) R.drawable.ic_playback_play else R.drawable.ic_playback_pause,
                ),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(56.dp),
            )
        }
        if (chromeShown) {
            // The record label is the title; the device name is used when the label is blank.
            LookCamTopBar(
                title = state.recordLabel.ifBlank { state.deviceName },
                onBackClick = onNavigateUp,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = Color.Black.copy(alpha = 0.52f),
                contentColor = Color.White,
            )
            CloudPlayerControls(
                state = state,
                isFullscreen = isFullscreen,
                onPlayPauseClick = onPlayPauseClick,
                onToggleFullscreen = onToggleFullscreen,
                onSeekTracking = onSeekTracking,
                onSeekCommitted = onSeekCommitted,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

@Composable
private fun CloudPlayerControls(
    state: CloudVideoPlayerUiState,
    isFullscreen: Boolean,
    onPlayPauseClick: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onSeekTracking: (Long) -> Unit,
    onSeekCommitted: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // While the thumb is dragged it shows the dragged position; the seek goes out on release.
    var dragPositionMs by remember { mutableStateOf<Long?>(null) }
    // A negative maximum counts as 0, which disables the slider and pins it at the start.
    val duration = state.maxProgress.coerceAtLeast(0L)
    // While dragging, the dragged position wins over incoming progress, so the thumb does not jump
    // back.
    val shownPosition = dragPositionMs ?: state.progress
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.52f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled while loading or on error. The icon follows `isPlaybackActive`, not
        // `isPlaying`.
        IconButton(onClick = onPlayPauseClick, enabled = !state.isLoading && !state.isError) {
            Image(
                painter = painterResource(if (state.isPlaybackActive) R.drawable.ic_playback_pause else R.drawable.ic_playback_play),
                contentDescription = stringResource(
                    if (state.isPlaybackActive) R.string.playback_action_pause else R.string.playback_action_play,
                ),
                modifier = Modifier.size(28.dp),
            )
        }
        Text(text = state.durationText, color = Color.White)
        // Fraction = position / duration, clamped. For example, 30,000 of 120,000 ms gives 0.25.
        // Dragging to 0.5 of 120,000 sends 60,000 ms while tracking. On release that last value is
        // committed and the drag state cleared.
        Slider(
            value = if (duration > 0L) shownPosition.coerceIn(0L, duration).toFloat() / duration else 0f,
            onValueChange = { fraction ->
                dragPositionMs = (fraction * duration).toLong()
                onSeekTracking((fraction * duration).toLong())
            },
            onValueChangeFinished = {
                dragPositionMs?.let(onSeekCommitted)
                dragPositionMs = null
            },
            enabled = duration > 0L && !state.isLoading && !state.isError,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
        )
        // The fullscreen toggle stays enabled in every state, including loading and error.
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
 * Log tag for the surface messages above.
 */
private const val TAG = "CloudVideoPlayerScreen"
