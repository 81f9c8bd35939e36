/*
 * Draws the live camera view: a full-screen video surface with loading or error overlays, top and
 * bottom control bars, a cloud-service tip and a talk indicator, all driven by one LiveViewUiState
 * and a set of event callbacks. LiveViewScreen decides from the fullscreen flag, chrome visibility
 * and loading/error state which layers to show, and passes padding it has already computed down to
 * the private pieces. The preview surface is a DisplayManagerView hosted through AndroidView; its
 * creation, surface readiness and release are reported back through callbacks, so the caller owns
 * the view's lifetime. The private composables hold no shared state; the adjustment slider keeps
 * only a local drag position until the drag ends.
 */
package com.pelvivio.look_cam.ui.device.live

import android.view.SurfaceHolder
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.interop.bindSingleAndDoubleTapGestures
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.text.asStringResourceOrEmpty
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Stateless root screen: every user action is forwarded to a callback, and visibility is derived
 * from state plus the isFullscreen, chromeVisible and surfaceHostGeneration inputs.
 */
@Composable
fun LiveViewScreen(
    state: LiveViewUiState,
    logger: Logger,
    surfaceHostGeneration: Int,
    chromeVisible: Boolean,
    isFullscreen: Boolean,
    onNavigateUp: () -> Unit,
    onRetryClick: () -> Unit,
    onPreviewCreated: (DisplayManagerView) -> Unit,
    onPreviewReleased: (DisplayManagerView) -> Unit,
    onPreviewSurfaceReadyChanged: (Boolean) -> Unit,
    onPreviewTapped: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onMuteClick: () -> Unit,
    onTalkDown: () -> Unit,
    onTalkUp: () -> Unit,
    onCaptureClick: () -> Unit,
    onRecordClick: () -> Unit,
    onFlipHClick: () -> Unit,
    onFlipVClick: () -> Unit,
    onBrightnessClick: () -> Unit,
    onSaturationClick: () -> Unit,
    onBrightnessSeekStop: (Int) -> Unit,
    onSaturationSeekStop: (Int) -> Unit,
    onLedClick: () -> Unit,
    onLightClick: () -> Unit,
    onLockClick: () -> Unit,
    onQualityClick: () -> Unit,
    qualitySelectionEnabled: Boolean = true,
    onCloudTipClick: () -> Unit,
    onOrientationChanged: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Reading the configuration here makes the screen recompose when the device rotates.
    val configuration = LocalConfiguration.current
    // Keyed on the orientation value, so the effect runs once on first composition and again only
    // when the orientation actually changes, not on every recomposition.
    LaunchedEffect(configuration.orientation) {
        onOrientationChanged(configuration.orientation)
    }
    // Top inset of the status bar; with no status bar this is 0.dp.
    val statusBarTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Total height taken by the non-fullscreen top bar, status bar included. For example, a 56dp
    // bar dimension plus a 24dp status bar gives 80dp.
    val topBarHeight = dimensionResource(R.dimen.top_app_bar_height) + statusBarTopPadding
    // The larger of the navigation-bar inset and the gesture-area inset, so bottom controls clear
    // whichever is taller. With a 48dp button bar and no gesture area, 48dp wins.
    val bottomSystemInset = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding(),
    )
    // Estimated space taken by the bottom control card, used only to lift the cloud tip above it.
    // With a 24dp inset this is 134dp.
    val bottomChromeHeight = 110.dp + bottomSystemInset
    // Chrome hides only in fullscreen when the caller has hidden it, and never while an error or
    // the initial load is showing, so the retry button and back navigation stay reachable. For
    // example, fullscreen + chromeVisible=false + isLoading=true still shows the chrome.
    // isSwitchingQuality is not part of this check.
    val chromeHidden = isFullscreen && !chromeVisible && !state.isError && !state.isLoading
    // In fullscreen the top chrome starts just under the status bar and overlaps the top bar row;
    // otherwise it sits below the full top bar.
    val topChromePadding = if (isFullscreen) {
        statusBarTopPadding + 10.dp
    } else {
        topBarHeight + 10.dp
    }
    // Same rule as the chrome padding but 2dp lower, used by overlays that replace the chrome
    // while it is hidden.
    val contentTopPadding = if (isFullscreen) {
        statusBarTopPadding + 12.dp
    } else {
        topBarHeight + 12.dp
    }
    // Children are stacked in order, so later ones draw on top: video, then loading/error overlay,
    // then chrome, then the talk overlay.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Changing surfaceHostGeneration drops the current AndroidView, which runs its onRelease,
        // and builds a fresh DisplayManagerView through the factory. Keeping the same value keeps
        // the same view across recompositions.
        key(surfaceHostGeneration) {
            LivePreviewSurfaceHost(
                logger = logger,
                onPreviewCreated = onPreviewCreated,
                onPreviewReleased = onPreviewReleased,
                onPreviewSurfaceReadyChanged = onPreviewSurfaceReadyChanged,
                onPreviewTapped = onPreviewTapped,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Error takes precedence over loading; when both flags are set only the error overlay with
        // retry is drawn.
        if (state.isError) {
            LivePreviewError(
                message = state.errorMessage.asStringResourceOrEmpty(),
                onRetryClick = onRetryClick,
                modifier = Modifier.fillMaxSize(),
            )
        } else if (state.isLoading || state.isSwitchingQuality) {
            // The loading spinner also covers a quality switch, even though chromeHidden ignores
            // isSwitchingQuality.
            LivePreviewLoading(modifier = Modifier.fillMaxSize())
        }
        // The top bar is drawn even in fullscreen while chrome is visible; LiveTopChrome then
        // shifts its icons past the back button slot.
        if (!chromeHidden) {
            LookCamTopBar(
                title = state.title.asStringResource(),
                onBackClick = onNavigateUp,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = Color.Black.copy(alpha = 0.52f),
                contentColor = Color.White,
            )

            // Placed at TopCenter like the top bar, and kept from overlapping it through
            // topChromePadding.
            LiveTopChrome(
                state = state,
                isFullscreen = isFullscreen,
                topPadding = topChromePadding,
                onBrightnessClick = onBrightnessClick,
                onSaturationClick = onSaturationClick,
                onLedClick = onLedClick,
                onLightClick = onLightClick,
                onLockClick = onLockClick,
                onToggleFullscreen = onToggleFullscreen,
                onQualityClick = onQualityClick,
                qualitySelectionEnabled = qualitySelectionEnabled,
                onBrightnessSeekStop = onBrightnessSeekStop,
                onSaturationSeekStop = onSaturationSeekStop,
                modifier = Modifier.align(Alignment.TopCenter),
            )

            // Bottom card with the audio, capture, record and flip actions, padded by the same
            // inset computed above.
            LiveBottomChrome(
                state = state,
                isFullscreen = isFullscreen,
                bottomSystemInset = bottomSystemInset,
                onMuteClick = onMuteClick,
                onTalkDown = onTalkDown,
                onTalkUp = onTalkUp,
                onCaptureClick = onCaptureClick,
                onRecordClick = onRecordClick,
                onFlipHClick = onFlipHClick,
                onFlipVClick = onFlipVClick,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
            // The cloud tip is only shown outside fullscreen.
            if (!isFullscreen) {
                LiveCloudTip(
                    type = state.cloudTipType,
                    bottomChromeHeight = bottomChromeHeight,
                    onClick = onCloudTipClick,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        } else {
            // While the chrome is hidden, a small name label replaces the top bar. A blank display
            // name falls back to the device id.
            LiveDeviceNameOverlay(
                text = state.displayName.ifBlank { state.deviceId },
                topPadding = contentTopPadding,
                modifier = Modifier.align(Alignment.TopStart),
            )
            // Keeps the quality badge and recording timer on screen while the chrome is hidden.
            if (isFullscreen) {
                // When quality selection is disabled, takeUnless yields the fixed "1080P" label;
                // when it is enabled it yields null, and the button falls back to
                // state.qualityTitle.
                LiveQualityButton(
                    state = state,
                    qualityText = "1080P".takeUnless { qualitySelectionEnabled },
                    enabled = qualitySelectionEnabled,
                    onClick = onQualityClick,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = contentTopPadding, end = 12.dp),
                )
                // The timer is drawn here directly because LiveTopChrome, which normally shows it,
                // is not composed in this branch.
                if (state.isRecording) {
                    LiveRecordingIndicator(
                        recordSeconds = state.recordSeconds,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = contentTopPadding),
                    )
                }
            }
        }
        // Drawn last so the talk indicator sits above every other layer, whether the chrome is
        // shown or not.
        if (state.isSpeaking) {
            LiveTalkOverlay(Modifier.align(Alignment.Center))
        }
    }
}

/**
 * Hosts the native preview view and turns its SurfaceHolder lifecycle into
 * onPreviewSurfaceReadyChanged(true/false) calls. The factory runs once per host instance, so each
 * instance registers exactly one callback and removes it again in onRelease.
 */
@Composable
private fun LivePreviewSurfaceHost(
    logger: Logger,
    onPreviewCreated: (DisplayManagerView) -> Unit,
    onPreviewReleased: (DisplayManagerView) -> Unit,
    onPreviewSurfaceReadyChanged: (Boolean) -> Unit,
    onPreviewTapped: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory builds the view and wires callbacks. onRelease undoes that wiring when the host
    // leaves composition or its key changes.
    AndroidView(
        factory = { context ->
            DisplayManagerView(context).apply {
                // Single and double taps both invoke the same tap callback.
                bindSingleAndDoubleTapGestures(
                    onSingleTap = onPreviewTapped,
                    onDoubleTap = onPreviewTapped,
                )
                // Surface size and format changes are ignored; only creation and destruction
                // change readiness.
                val callback = object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        // identityHashCode of the view, not the holder, is logged so lines from
                        // different host generations can be told apart.
                        logger.d(
                            LIVE_VIEW_SURFACE_TAG,
                            "surface.created hash=${System.identityHashCode(this@apply)}",
                        )
                        onPreviewSurfaceReadyChanged(true)
                    }

                    // Explicit no-op; readiness does not depend on surface dimensions.
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        logger.d(
                            LIVE_VIEW_SURFACE_TAG,
                            "surface.destroyed hash=${System.identityHashCode(this@apply)}",
                        )
                        onPreviewSurfaceReadyChanged(false)
                    }
                }
                // The callback is kept in the tag so it can be detached on release.
                tag = callback
                // Registered before onPreviewCreated, so the caller gets the view with readiness
                // reporting already in place.
                holder.addCallback(callback)
                onPreviewCreated(this)
            }
        },
        onRelease = {
            val callback = it.tag as? SurfaceHolder.Callback
            callback?.let(it.holder::removeCallback)
            logger.d(
                LIVE_VIEW_SURFACE_TAG,
                "preview.release hash=${System.identityHashCode(it)} hasWindowFocus=${it.hasWindowFocus()} visibility=${it.visibility}",
            )
            onPreviewSurfaceReadyChanged(false)
            onPreviewReleased(it)
            it.tag = null
        },
        modifier = modifier,
    )
}

/**
 * Top overlay. The first row holds either a single lock button or the adjustment, LED, light and
 * fullscreen icons, followed by the quality badge. Optional slider rows and the recording timer
 * sit beneath it.
 */
@Composable
private fun LiveTopChrome(
    state: LiveViewUiState,
    isFullscreen: Boolean,
    topPadding: Dp,
    onBrightnessClick: () -> Unit,
    onSaturationClick: () -> Unit,
    onLedClick: () -> Unit,
    onLightClick: () -> Unit,
    onLockClick: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onQualityClick: () -> Unit,
    qualitySelectionEnabled: Boolean,
    onBrightnessSeekStop: (Int) -> Unit,
    onSaturationSeekStop: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // In fullscreen this row overlaps the top bar, so it is pushed right by the width of the bar's
    // navigation button slot plus its margins to keep the back button uncovered. Outside
    // fullscreen the row is already below the bar and needs no inset.
    val fullscreenLeftInset = if (isFullscreen) {
        dimensionResource(R.dimen.toolbar_action_touch_size) +
            dimensionResource(R.dimen.toolbar_navigation_slot_margin_start) +
            dimensionResource(R.dimen.toolbar_center_host_horizontal_padding)
    } else {
        0.dp
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = topPadding, end = 10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The quality button is the last child of this row in both branches.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A locked device shows only the lock button. With no weight on it, the quality badge
            // follows right after it instead of being pushed to the row's end.
            if (state.isLockDevice) {
                IconButton(
                    onClick = onLockClick,
                    modifier = Modifier
                        .padding(start = fullscreenLeftInset)
                        .size(45.dp),
                ) {
                    Image(
                        painter = painterResource(R.mipmap.video_icon_lock),
                        contentDescription = stringResource(R.string.live_view_lock),
                        modifier = Modifier.size(25.dp),
                    )
                }
            } else {
                // weight(1f) makes this icon group take the free width, so the quality badge ends
                // up at the right edge.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = fullscreenLeftInset),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The icon shows the pressed variant while its slider is open, so the button
                    // also reflects the slider toggle.
                    LiveSmallIconButton(
                        iconRes = if (state.showBrightnessSeekbar) {
                            R.mipmap.video_icon_brightness_pressed
                        } else {
                            R.mipmap.video_icon_brightness
                        },
                        contentDescription = stringResource(R.string.live_view_brightness),
                        onClick = onBrightnessClick,
                    )
                    LiveSmallIconButton(
                        iconRes = if (state.showSaturationSeekbar) {
                            R.mipmap.video_icon_compared_pressed
                        } else {
                            R.mipmap.video_icon_compared
                        },
                        contentDescription = stringResource(R.string.live_view_saturation),
                        onClick = onSaturationClick,
                    )
                    // LED and light buttons appear only when the device state enables them; the
                    // icon variant shows the current on/off value.
                    if (state.showLed) {
                        LiveSmallIconButton(
                            iconRes = if (state.ledEnabled) {
                                R.mipmap.video_icon_led_pressed
                            } else {
                                R.mipmap.video_icon_led
                            },
                            contentDescription = stringResource(R.string.live_view_led),
                            onClick = onLedClick,
                        )
                    }
                    if (state.showLight) {
                        LiveSmallIconButton(
                            iconRes = if (state.lightEnabled) {
                                R.mipmap.video_icon_light_pressed
                            } else {
                                R.mipmap.video_icon_light
                            },
                            contentDescription = stringResource(R.string.live_view_light),
                            onClick = onLightClick,
                        )
                    }
                    // Icon reflects the current mode: the exit icon in fullscreen, the enter icon
                    // otherwise.
                    LiveSmallIconButton(
                        iconRes = if (isFullscreen) {
                            R.drawable.ic_fullscreen_exit
                        } else {
                            R.drawable.ic_fullscreen
                        },
                        contentDescription = stringResource(R.string.multi_preview_action_fullscreen),
                        onClick = onToggleFullscreen,
                    )
                }
            }
            // Same fixed-label rule as the fullscreen badge in LiveViewScreen: "1080P" only when
            // selection is disabled.
            LiveQualityButton(
                state = state,
                qualityText = "1080P".takeUnless { qualitySelectionEnabled },
                enabled = qualitySelectionEnabled,
                onClick = onQualityClick,
            )
        }
        // Both sliders can be open at once; each shows only when its own flag is set and reports
        // only its own seek-stop callback.
        if (state.showBrightnessSeekbar) {
            LiveAdjustmentSlider(
                iconRes = R.mipmap.video_icon_brightness_pressed,
                value = state.brightness,
                onValueFinished = onBrightnessSeekStop,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        if (state.showSaturationSeekbar) {
            LiveAdjustmentSlider(
                iconRes = R.mipmap.video_icon_compared_pressed,
                value = state.saturation,
                onValueFinished = onSaturationSeekStop,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        // Timer shown under the controls whenever chrome is visible. The hidden-chrome case is
        // handled by LiveViewScreen.
        if (state.isRecording) {
            LiveRecordingIndicator(
                recordSeconds = state.recordSeconds,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 10.dp),
            )
        }
    }
}

/**
 * Small dark pill with a red dot and the elapsed time in minutes and seconds.
 */
@Composable
private fun LiveRecordingIndicator(
    recordSeconds: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0x661A1A1A))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // RoundedCornerShape(50) is 50 percent of the size, turning the 8dp square into a circle.
        Box(
            modifier = Modifier
                .padding(end = 6.dp)
                .size(8.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.Red),
        )
        Text(
            text = recordSeconds.formatLiveTime(),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Shared 45dp touch target around a 25dp icon, matching the lock button's sizes.
 */
@Composable
private fun LiveSmallIconButton(
    iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(45.dp),
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(25.dp),
        )
    }
}

/**
 * Pill showing the quality label and, when the battery type is known, a battery icon. Clicks are
 * blocked both when disabled and while a quality switch is in progress.
 */
@Composable
private fun LiveQualityButton(
    state: LiveViewUiState,
    qualityText: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A switch in progress disables the button even when selection is enabled, so a second request
    // cannot start before the first finishes.
    val clickable = enabled && !state.isSwitchingQuality
    // The non-clickable state uses a lower alpha on the same dark grey, together with dimmed text,
    // to look disabled.
    val backgroundColor = Color(if (clickable) 0x661A1A1A else 0x4D1A1A1A)
    val contentColor = if (clickable) {
        Color.White
    } else {
        Color.White.copy(alpha = 0.68f)
    }

    Row(
        modifier = modifier
            .height(32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(backgroundColor)
            .clickable(enabled = clickable, onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Single line with ellipsis so a long quality title cannot grow the fixed 32dp pill.
        Text(
            text = qualityText ?: state.qualityTitle,
            color = contentColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Battery types without a mapped icon add nothing, and the pill shrinks to the text alone.
        batteryIconRes(state.batteryType)?.let { iconRes ->
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(width = 32.dp, height = 18.dp),
            )
        }
    }
}

/**
 * Slider over the integer range 0..63 that keeps the drag position locally and reports only the
 * final value when the user lets go.
 */
@Composable
private fun LiveAdjustmentSlider(
    iconRes: Int,
    value: Int?,
    onValueFinished: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember(value) resets the local position whenever the state value changes. Null becomes 0
    // and out-of-range input is clamped, so 70 starts at 63 and -5 starts at 0.
    var sliderValue by remember(value) { mutableFloatStateOf((value ?: 0).coerceIn(0, 63).toFloat()) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(30.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        // steps = 62 adds 62 stops between the two ends, giving 64 positions, one per integer from
        // 0 to 63.
        Slider(
            value = sliderValue,
            onValueChange = { sliderValue = it.coerceIn(0f, 63f) },
            modifier = Modifier
                .padding(start = 8.dp)
                .weight(1f),
            valueRange = 0f..63f,
            steps = 62,
            onValueChangeFinished = {
                onValueFinished(sliderValue.roundToInt().coerceIn(0, 63))
            },
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = LookCamComposeColors.ThemeBlue,
                inactiveTrackColor = Color.White.copy(alpha = 0.24f),
            ),
        )
    }
}

/**
 * Bottom card with six equally spaced actions: listen toggle, hold-to-talk, snapshot, record, and
 * the horizontal and vertical flips.
 */
@Composable
private fun LiveBottomChrome(
    state: LiveViewUiState,
    isFullscreen: Boolean,
    bottomSystemInset: Dp,
    onMuteClick: () -> Unit,
    onTalkDown: () -> Unit,
    onTalkUp: () -> Unit,
    onCaptureClick: () -> Unit,
    onRecordClick: () -> Unit,
    onFlipHClick: () -> Unit,
    onFlipVClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Fullscreen uses tighter padding. The bottom padding always adds the system inset, so with a
    // 24dp inset it is 32dp in fullscreen and 36dp otherwise.
    val topPadding = if (isFullscreen) 10.dp else 16.dp
    val bottomPadding = bottomSystemInset + if (isFullscreen) 8.dp else 12.dp
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF161C23)),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 12.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = topPadding, bottom = bottomPadding),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled while a listening switch is in progress, so taps during the switch are
            // ignored.
            LiveActionItem(
                iconRes = if (state.isListening) R.mipmap.video_tab_jy else R.mipmap.video_tab_jy_pressed,
                isActive = state.isListening,
                enabled = !state.isListeningSwitching,
                onClick = onMuteClick,
            )
            // Press and release callbacks instead of onClick, so talking lasts exactly as long as
            // the finger is down.
            LiveActionItem(
                iconRes = if (state.isSpeaking) R.mipmap.video_tab_yy_pressed else R.mipmap.video_tab_yy,
                isActive = state.isSpeaking,
                onPress = onTalkDown,
                onRelease = onTalkUp,
            )
            LiveActionItem(
                iconRes = R.mipmap.video_tab_camera,
                onClick = onCaptureClick,
            )
            LiveActionItem(
                iconRes = if (state.isRecording) R.mipmap.video_tab_video_pressed else R.mipmap.video_tab_video,
                isActive = state.isRecording,
                onClick = onRecordClick,
            )
            LiveActionItem(
                iconRes = R.mipmap.video_tab_zuoyou,
                onClick = onFlipHClick,
            )
            LiveActionItem(
                iconRes = R.mipmap.video_tab_shangxia,
                onClick = onFlipVClick,
            )
        }
    }
}

/**
 * Square action tile. Input is chosen in order: disabled means no input, a press and release pair
 * means hold, otherwise a plain click when onClick is given.
 */
@Composable
private fun LiveActionItem(
    iconRes: Int,
    isActive: Boolean = false,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    onPress: (() -> Unit)? = null,
    onRelease: (() -> Unit)? = null,
) {
    // isActive is checked first, so an item that is both active and disabled still shows the
    // active colours.
    val backgroundColor = when {
        isActive -> LookCamComposeColors.ThemeBlue.copy(alpha = 0.22f)
        !enabled -> Color.White.copy(alpha = 0.08f)
        else -> Color.White.copy(alpha = 0.12f)
    }
    val contentColor = when {
        isActive -> Color.White
        !enabled -> Color.White.copy(alpha = 0.42f)
        else -> Color.White.copy(alpha = 0.88f)
    }
    val itemModifier = Modifier
        .size(46.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(backgroundColor)
        .then(
            if (!enabled) {
                Modifier
            } else if (onPress != null && onRelease != null) {
                // Keyed on both lambdas so the gesture handler restarts with the current callbacks
                // when they change.
                Modifier.pointerInput(onPress, onRelease) {
                    detectTapGestures(
                        onPress = {
                            onPress()
                            try {
                                tryAwaitRelease()
                            } finally {
                                onRelease()
                            }
                        },
                    )
                }
            } else if (onClick != null) {
                // enabled is always true at this point, because disabled items were filtered out
                // by the first branch.
                Modifier.clickable(enabled = enabled, onClick = onClick)
            } else {
                Modifier
            },
        )

    Box(
        modifier = itemModifier,
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(contentColor),
        )
    }
}

/**
 * Clickable tip text above the bottom card. Each tip type maps to a message resource and a keyword
 * resource, and the last occurrence of the keyword in the message is drawn in the highlight
 * colour.
 */
@Composable
private fun LiveCloudTip(
    type: LiveCloudTipType?,
    bottomChromeHeight: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null type means no tip, and nothing is composed.
    if (type == null) return
    val resources = LocalResources.current
    val highlightColor = colorResource(R.color.title_blue)
    // Exhaustive when over the three tip types; each pair is (message, keyword).
    val message = when (type) {
        LiveCloudTipType.NotOpened -> {
            R.string.live_cloud_not_opened to R.string.live_cloud_not_opened_key
        }
        LiveCloudTipType.WillExpired -> {
            R.string.live_cloud_will_expired to R.string.live_cloud_will_expired_key
        }
        LiveCloudTipType.DidExpired -> {
            R.string.live_cloud_did_expired to R.string.live_cloud_did_expired_key
        }
    }
    val messageText = resources.getString(message.first)
    val keywordText = resources.getString(message.second)
    val annotatedText = buildAnnotatedString {
        // lastIndexOf highlights the final match when the keyword occurs more than once. For
        // message "abcXYZ" and keyword "XYZ" the index is 3, giving plain "abc", highlighted "XYZ"
        // and an empty tail.
        val keywordIndex = messageText.lastIndexOf(keywordText)
        // A keyword that is missing from the message, or blank, leaves the whole message unstyled
        // instead of failing.
        if (keywordIndex < 0 || keywordText.isBlank()) {
            append(messageText)
        } else {
            append(messageText.substring(0, keywordIndex))
            withStyle(style = SpanStyle(color = highlightColor)) {
                append(keywordText)
            }
            append(messageText.substring(keywordIndex + keywordText.length))
        }
    }

    Text(
        text = annotatedText,
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, bottom = bottomChromeHeight + 12.dp)
            .heightIn(min = 40.dp)
            .clickable(onClick = onClick),
        color = Color.White,
        fontSize = 14.sp,
    )
}

/**
 * Compact name label used while the chrome is hidden; long names are cut to one line with an
 * ellipsis.
 */
@Composable
private fun LiveDeviceNameOverlay(
    text: String,
    topPadding: Dp,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .padding(start = 12.dp, top = topPadding)
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0x661A1A1A))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Centered indicator shown while talking, using the pressed talk icon.
 */
@Composable
private fun LiveTalkOverlay(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x661A1A1A))
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.mipmap.video_tab_yy_pressed),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
    }
}

/**
 * Translucent dimming layer with a spinner; the video stays faintly visible underneath.
 */
@Composable
private fun LivePreviewLoading(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(Color.Black.copy(alpha = 0.38f)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = Color.White)
    }
}

/**
 * Nearly opaque overlay with the error text and a retry button that calls onRetryClick.
 */
@Composable
private fun LivePreviewError(
    message: String,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.background(Color.Black.copy(alpha = 0.86f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = message,
                color = Color.White.copy(alpha = 0.82f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Button(
                onClick = onRetryClick,
                modifier = Modifier.padding(top = 12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LookCamComposeColors.ThemeBlue,
                ),
            ) {
                Text(text = stringResource(R.string.live_view_retry))
            }
        }
    }
}

/**
 * Maps the known battery type codes to icons; any other code returns null, and no icon is drawn.
 */
private fun batteryIconRes(type: Int): Int? {
    return when (type) {
        0 -> R.mipmap.batterylevel_0
        1 -> R.mipmap.batterylevel_1
        2 -> R.mipmap.batterylevel_2
        3 -> R.mipmap.batterylevel_3
        4 -> R.mipmap.batterylevel_4
        99 -> R.mipmap.batterylevel_99
        else -> null
    }
}

/**
 * Formats seconds as zero-padded minutes:seconds. 125 gives "02:05", negatives give "00:00", and
 * minutes keep growing past an hour (3600 gives "60:00").
 */
private fun Int.formatLiveTime(): String {
    val safeSeconds = coerceAtLeast(0)
    // Uses the default locale, so digits follow the device locale.
    return String.format(Locale.getDefault(), "%02d:%02d", safeSeconds / 60, safeSeconds % 60)
}

/**
 * Design-time preview with chrome visible and quality selection disabled, so the badge shows the
 * fixed label; every callback is a no-op.
 */
@Preview(name = "LiveViewScreen", showBackground = true)
@Composable
private fun LiveViewScreenPreview() {
    LookCamComposeTheme {
        LiveViewScreen(
            state = LiveViewUiState(
                deviceId = "1",
                title = com.pelvivio.look_cam.common.ui.UiText.Dynamic(""),
                displayName = "设备01",
            ),
            logger = previewLogger(),
            surfaceHostGeneration = 0,
            chromeVisible = true,
            isFullscreen = false,
            onNavigateUp = {},
            onRetryClick = {},
            onPreviewCreated = {},
            onPreviewReleased = {},
            onPreviewSurfaceReadyChanged = {},
            onPreviewTapped = {},
            onToggleFullscreen = {},
            onMuteClick = {},
            onTalkDown = {},
            onTalkUp = {},
            onCaptureClick = {},
            onRecordClick = {},
            onFlipHClick = {},
            onFlipVClick = {},
            onBrightnessClick = {},
            onSaturationClick = {},
            onBrightnessSeekStop = {},
            onSaturationSeekStop = {},
            onLedClick = {},
            onLightClick = {},
            onLockClick = {},
            onQualityClick = {},
            qualitySelectionEnabled = false,
            onCloudTipClick = {},
            onOrientationChanged = {},
        )
    }
}

/**
 * Log tag shared by the surface created, destroyed and release messages.
 */
private const val LIVE_VIEW_SURFACE_TAG = "LiveViewSurfaceHost"
