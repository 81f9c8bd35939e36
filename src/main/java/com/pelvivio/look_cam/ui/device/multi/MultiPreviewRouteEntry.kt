/*
 * Shows a grid of live camera previews, two per row, built from the cells that a route-scoped view
 * model publishes. Each cell hosts a DisplayManagerView whose surface lifecycle drives one
 * LivePreviewController per device: a created surface starts playback, and a destroyed or released
 * surface stops it. Decoded frames are drawn straight into that cell's view, and failures land in
 * a state map that shows as text over the cell. Every running controller is stopped when the
 * screen leaves composition and before a tap opens a camera's live view. A helper also updates a
 * device password through the repository, then opens settings or shows a toast.
 */
package com.pelvivio.look_cam.ui.device.multi

import android.content.Context
import android.view.SurfaceHolder
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceSettingsRoute
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.MultiPreviewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewError
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewFailureReason
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.device.toUiError

// ─────────────────────────────────────────────────────────────────────────────
// 密码更新辅助（updatePasswordAndNavigate）
// ─────────────────────────────────────────────────────────────────────────────

private suspend fun updatePasswordAndNavigate(
    deviceId: String,
    newPwd: String,
    navigator: LookCamNavigator,
    context: Context
) {
    // A successful update opens that device's settings. A failure shows the error text, resolved
    // with the given context, as a toast.
    when (val res = ServiceLocator.deviceRepository.updateDevicePassword(deviceId, newPwd)) {
        is AppResult.Success -> navigator.navigate(DeviceSettingsRoute(deviceId))
        is AppResult.Error -> ServiceLocator.toaster.show(res.message.asString(context))
    }
}

/**
 * Several cameras at once: each cell plays its camera's live picture while its surface exists,
 * and tapping a cell opens that camera's live view.
 */
@Composable
fun MultiPreviewRouteEntry(
    route: MultiPreviewRoute,
    onGoHome: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    val activity = rememberMainActivity()
    // Keyed on the activity, and created in the store the navigator keeps for this route, so later
    // lookups for the same route get the same view model instance.
    val vm = remember(activity) {
        ViewModelProvider.create(
            activity.requireLookCamNavigator().state.routeViewModelStore(route),
            MultiPreviewViewModel.Factory(ServiceLocator.deviceRepository),
        )[MultiPreviewViewModel::class]
    }
    // Collection stops while the lifecycle is below started, so the grid does not recompose in the
    // background.
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    CollectUiEventsWithLifecycle(vm.uiEvent, onUiEvent)
    // The controllers playing now, by device, and each cell's failure text.
    val playing = remember { mutableMapOf<String, LivePreviewController>() }
    // A snapshot state map, so setting or removing a message recomposes the affected cell. The
    // playing map is a plain map because nothing on screen reads it.
    val cellErrors = remember { mutableStateMapOf<String, String>() }
    val context = LocalContext.current
    // Clearing after stopping means a later onSurfaceGone finds no entry and does not stop a
    // controller twice.
    val stopAll = {
        playing.values.forEach { it.stop() }
        playing.clear()
    }
    // Runs once for the screen's whole time in composition. When it leaves, every controller still
    // playing is stopped.
    DisposableEffect(Unit) { onDispose { stopAll() } }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        LookCamTopBar(title = stringResource(R.string.multi_preview_title), onBackClick = onGoHome)
        // Shown only after loading finishes with no cells. A load error message takes priority
        // over the generic empty text, and the grid below stays empty.
        if (!uiState.isLoading && uiState.cells.isEmpty()) {
            Text(
                text = uiState.errorMessage?.asString(context) ?: stringResource(R.string.multi_preview_empty),
                color = Color.White,
                modifier = Modifier.padding(24.dp),
            )
        }
        // With two fixed columns, five cameras make three rows, and the last row holds one cell.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            contentPadding = PaddingValues(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Keying by device id keeps each cell's view and surface attached to the same camera
            // when the list changes. Device ids must be unique, since lazy grid keys must be.
            items(uiState.cells, key = { it.deviceId }) { cell ->
                MultiPreviewCellView(
                    cell = cell,
                    error = cellErrors[cell.deviceId],
                    onSurfaceReady = { view ->
                        cellErrors.remove(cell.deviceId)
                        val controller = ServiceLocator.livePreviewController(cell.deviceId)
                        playing[cell.deviceId] = controller
                        controller.start(
                            config = LivePreviewConfig(cell.deviceId, cell.password, level = 2, stream = 2),
                            renderTarget = YuvRenderTarget { yuv, width, height ->
                                view.currentDisplay().displayVideo(yuv, width, height, 0)
                                // Each frame from the controller is handed to the view's current
                                // display with its width and height, then a redraw is requested.
                                view.requestFrameRender()
                            },
                            preparedSessionLease = null,
                            allowWarmSessionReuse = true,
                            callback = object : LivePreviewController.Callback {
                                // Connection progress and the first frame are ignored, so the cell
                                // shows no loading state.
                                override fun onConnecting() = Unit
                                override fun onFirstFrame() = Unit
                                // A bare failure reason is wrapped with a null second argument and
                                // passed to the other overload, so both kinds of error end up in
                                // cellErrors.
                                override fun onError(reason: LivePreviewFailureReason) =
                                    onError(LivePreviewError(reason, null))

                                override fun onError(error: LivePreviewError) {
                                    // The message stays over the cell until its surface is created
                                    // again, because onSurfaceReady removes it before restarting.
                                    cellErrors[cell.deviceId] = error.toUiError().message.asString(context)
                                }

                                // A live stream has no progress or end to show, so these are
                                // ignored.
                                override fun onPlaybackProgress(positionMs: Long, durationMs: Long) = Unit
                                override fun onPlaybackEnded() = Unit
                            },
                        )
                    },
                    onSurfaceGone = { playing.remove(cell.deviceId)?.stop() },
                    onClick = {
                        // The live view takes over the device's controller, so the grid lets go
                        // of every camera first.
                        stopAll()
                        navigator.navigate(LiveViewRoute(route.topLevelTab, cell.deviceId))
                    },
                )
            }
        }
    }
}

/**
 * One camera tile: the video view fills it, with the name and any error text drawn on top.
 */
@Composable
private fun MultiPreviewCellView(
    cell: MultiPreviewCell,
    error: String?,
    onSurfaceReady: (DisplayManagerView) -> Unit,
    onSurfaceGone: () -> Unit,
    onClick: () -> Unit,
) {
    // The width comes from the grid column and the height from the ratio. A 180dp column gives
    // about 101dp of height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(Color.DarkGray)
            .clickable(onClick = onClick),
    ) {
        // The factory runs once per view, so the surface callback is registered once for that
        // view's lifetime. onRelease also calls onSurfaceGone; if the surface was already
        // destroyed, that call finds no controller and does nothing.
        AndroidView(
            factory = { context ->
                DisplayManagerView(context).apply {
                    // Taps go to the cell, which opens the live view.
                    setTouchHandlingEnabled(false)
                    holder.addCallback(
                        object : SurfaceHolder.Callback {
                            // The view is resumed before playback starts, so it is active when the
                            // first frames arrive.
                            override fun surfaceCreated(holder: SurfaceHolder) {
                                onResume()
                                onSurfaceReady(this@apply)
                            }

                            // Size changes need no action here.
                            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

                            // The controller is stopped before the view is paused, so no frames
                            // are sent to a paused view.
                            override fun surfaceDestroyed(holder: SurfaceHolder) {
                                onSurfaceGone()
                                onPause()
                            }
                        },
                    )
                }
            },
            onRelease = { onSurfaceGone() },
            modifier = Modifier.fillMaxSize(),
        )
        // The camera name sits in the bottom-left corner over the video.
        Text(
            text = cell.name,
            color = Color.White,
            modifier = Modifier.align(Alignment.BottomStart).padding(6.dp),
        )
        // The error overlay is drawn only while this cell has a message in cellErrors.
        if (error != null) {
            Text(text = error, color = Color.White, modifier = Modifier.align(Alignment.Center).padding(6.dp))
        }
    }
}
