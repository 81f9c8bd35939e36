/*
 * Renders the device list screen: a top bar, a pull-to-refresh area that shows a loading, error,
 * empty or list view, and a feed ad slot at the bottom. DeviceScreen picks which view to show from
 * the DeviceUiState flags and passes each user action to the caller's callbacks; it holds no
 * business state of its own. Each device card loads its thumbnail from a local file path, decoding
 * it off the main thread and keeping it in a shared in-memory LRU cache. The ad slot is a classic
 * FrameLayout whose bind, resume, pause and dispose steps are handed to the caller, tied to the
 * host lifecycle. The visible index range of the list is reported back so the caller can act on
 * only the rows on screen.
 */
package com.pelvivio.look_cam.ui.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.R as BaseR
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.ui.common.RefreshErrorState
import com.pelvivio.look_cam.ui.common.RefreshLoadingState
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.common.RefreshStateIllustration
import com.pelvivio.look_cam.ui.common.RefreshStatePanel
import com.pelvivio.look_cam.ui.compose.component.LookCamInteractiveCard
import com.pelvivio.look_cam.ui.compose.component.LookCamThumbnailNetworkBadge
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DeviceScreen(
    state: DeviceUiState,
    deviceInteractionEnabled: Boolean,
    onNavigateMultiPreview: () -> Unit,
    onAddDeviceClick: () -> Unit,
    onRefresh: () -> Unit,
    onVisibleRangeChanged: (firstVisible: Int, lastVisible: Int) -> Unit,
    onDeviceClick: (DeviceRowUi) -> Unit,
    onActionsClick: (DeviceRowUi) -> Unit,
    onCloudClick: (DeviceRowUi) -> Unit,
    onTimeFlagClick: (DeviceRowUi) -> Unit,
    onRetryClick: () -> Unit,
    onFeedAdBind: (ViewGroup) -> Unit,
    onFeedAdResume: (ViewGroup) -> Unit,
    onFeedAdPause: (ViewGroup) -> Unit,
    onFeedAdDispose: (ViewGroup) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The screen is a fixed top bar above a content column that takes all remaining height.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
    ) {
        LookCamTopBar(
            title = state.title.asStringResource(),
            titleColor = LookCamComposeColors.themeBlue,
            actionIconRes = R.drawable.ic_toolbar_multi_device,
            actionContentDescription = stringResource(R.string.media_filter_select_device),
            onActionClick = onNavigateMultiPreview,
            titleContent = {
                Text(
                    text = state.title.asStringResource(),
                    color = LookCamComposeColors.themeBlue,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            actions = {
                IconButton(
                    onClick = onAddDeviceClick,
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(
                        painter = painterResource(R.mipmap.icon_add2),
                        contentDescription = stringResource(R.string.device_add),
                        modifier = Modifier.size(48.dp),
                        tint = Color.Unspecified,
                    )
                }
            },
        )

        // Splits the remaining height between the refreshable content, which gets weight 1, and
        // the ad slot below it, which takes only its own measured height.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(LookCamComposeColors.background),
            verticalArrangement = Arrangement.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // Shows the loading view both on a first load and on a refresh that has no rows to
                // keep on screen. For example, with isRefreshing true and an empty list the
                // spinner view appears, but with rows present the list stays visible under the
                // refresh indicator.
                val deviceLoading = state.isLoading || (state.isRefreshing && state.devices.isEmpty())
                RefreshOverlayContainer(
                    isRefreshing = state.isRefreshing,
                    onRefresh = {
                        if (deviceInteractionEnabled) {
                            // A pull gesture while interaction is disabled does nothing; the
                            // overlay is still given isRefreshing from state, so no refresh starts
                            // from the UI.
                            onRefresh()
                        }
                    },
                    loadingContent = if (deviceLoading && !state.isError) {
                        { DeviceLoading() }
                    } else {
                        // The error view takes precedence over the loading view: when isError is
                        // true, loadingContent is null even if deviceLoading is true.
                        null
                    },
                    errorContent = if (state.isError) {
                        {
                            // A missing error message falls back to the generic load-failed
                            // string; DeviceError also replaces a blank message with that same
                            // string.
                            val message = state.errorMessage?.asStringResource()
                                ?: stringResource(BaseR.string.base_error_load_failed)
                            DeviceError(
                                message = message,
                                onRetryClick = onRetryClick,
                            )
                        }
                    } else {
                        null
                    },
                ) {
                    // The empty panel is shown only in a settled state with no rows. While
                    // loading, refreshing or in error, the list is composed even if it is empty,
                    // so the overlay content sits over a list instead of the add-device panel.
                    if (!state.isLoading && !state.isRefreshing && !state.isError && state.devices.isEmpty()) {
                        DeviceEmpty(onAddDeviceClick = onAddDeviceClick)
                    } else {
                        DeviceList(
                            list = state.devices,
                            enabled = deviceInteractionEnabled,
                            onVisibleRangeChanged = onVisibleRangeChanged,
                            onDeviceClick = onDeviceClick,
                            onActionsClick = onActionsClick,
                            onCloudClick = onCloudClick,
                            onTimeFlagClick = onTimeFlagClick,
                        )
                    }
                }
            }

            // The ad container stays composed in every content state, so the ad view is not torn
            // down when the list switches between loading, error and data.
            DeviceFeedAdContainer(
                onFeedAdBind = onFeedAdBind,
                onFeedAdResume = onFeedAdResume,
                onFeedAdPause = onFeedAdPause,
                onFeedAdDispose = onFeedAdDispose,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Hosts the device rows and reports which row indexes are on screen each time that range changes.
 */
@Composable
private fun DeviceList(
    list: List<DeviceRowUi>,
    enabled: Boolean,
    onVisibleRangeChanged: (firstVisible: Int, lastVisible: Int) -> Unit,
    onDeviceClick: (DeviceRowUi) -> Unit,
    onActionsClick: (DeviceRowUi) -> Unit,
    onCloudClick: (DeviceRowUi) -> Unit,
    onTimeFlagClick: (DeviceRowUi) -> Unit,
) {
    val listState = rememberLazyListState()
    // Keyed on the list as well as the list state, so a new device list restarts the collector and
    // reports the current range again for the new data.
    LaunchedEffect(listState, list) {
        // snapshotFlow reruns this block whenever the layout info it reads changes, and emits only
        // when the resulting pair differs from the last one, so scrolling within the same range
        // sends nothing.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo
                .map { it.index }
                .let { indexes ->
                    if (indexes.isEmpty()) {
                        -1 to -1
                    } else {
                        // Visible items come in ascending index order, so the first and last
                        // entries bound the range. With nothing visible the caller gets -1 to -1.
                        indexes.first() to indexes.last()
                    }
                }
        }
            .collect { (first, last) -> onVisibleRangeChanged(first, last) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(12.dp),
    ) {
        // Rows are keyed by deviceId, so deviceIds must be unique within the list; LazyColumn
        // rejects duplicate keys. The key also keeps a row's remembered state, such as its loaded
        // thumbnail, attached to the same device when rows move.
        items(list.size, key = { list[it].deviceId }) { index ->
            val item = list[index]
            DeviceCard(
                item = item,
                enabled = enabled,
                onDeviceClick = onDeviceClick,
                onActionsClick = onActionsClick,
                onCloudClick = onCloudClick,
                onTimeFlagClick = onTimeFlagClick,
            )
        }
    }
}

/**
 * Draws one device row: a thumbnail, the alias and id, a connectivity line, and up to three icon
 * actions. A long press falls back to the actions callback unless the caller gives its own
 * handler.
 */
@Composable
fun DeviceCard(
    item: DeviceRowUi,
    enabled: Boolean,
    onDeviceClick: (DeviceRowUi) -> Unit,
    onActionsClick: (DeviceRowUi) -> Unit,
    onCloudClick: (DeviceRowUi) -> Unit,
    onTimeFlagClick: (DeviceRowUi) -> Unit,
    modifier: Modifier = Modifier,
    onItemLongClick: (DeviceRowUi) -> Unit = onActionsClick,
) {
    // One shape value is shared by the card's clip and its border so both corners match.
    val shape = RoundedCornerShape(12.dp)
    LookCamInteractiveCard(
        modifier = modifier.fillMaxWidth(),
        onClick = { onDeviceClick(item) },
        onLongClick = { onItemLongClick(item) },
        enabled = enabled,
        shape = shape,
        containerColor = LookCamComposeColors.surfaceContainer,
        elevation = CardDefaults.elevatedCardElevation(
            defaultElevation = 2.dp,
            pressedElevation = 4.dp,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            DeviceThumbnail(item = item)
            // The text column takes all width left after the thumbnail and the icons, so long
            // aliases and ids are ellipsized rather than pushing the icons off the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            ) {
                Text(
                    text = item.alias,
                    fontSize = 12.sp,
                    lineHeight = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = LookCamComposeColors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = item.deviceId,
                    fontSize = 11.sp,
                    lineHeight = 13.sp,
                    color = LookCamComposeColors.textSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                DeviceConnectivityRow(
                    text = item.statusText.asStringResource(),
                    statusColor = colorResource(item.statusColorRes),
                    phase = item.statusPhase,
                    checking = item.isStatusCheckRunning,
                )
            }

            // The time-flag button appears only when both conditions hold; an offline device, or
            // one without time-flag support, shows just the cloud and settings icons.
            if (item.resolvedStatus == DeviceStatus.Online && item.supportsTimeFlag) {
                // A timeStatus of exactly 1 selects the alternate icon; every other value,
                // including 0 or negative, uses the plain one.
                val timeIconRes = if (item.timeStatus == 1) {
                    R.mipmap.devlist_setting_time_s
                } else {
                    R.mipmap.devlist_setting_time
                }
                DeviceIconAction(
                    iconRes = timeIconRes,
                    contentDescription = stringResource(R.string.device_action_time_flag),
                    enabled = enabled,
                    onClick = { onTimeFlagClick(item) },
                )
            }
            DeviceIconAction(
                iconRes = R.mipmap.icon_yun2,
                contentDescription = stringResource(R.string.cloud_manage_playback),
                enabled = enabled,
                onClick = { onCloudClick(item) },
            )
            // The settings icon and the default long press both call onActionsClick with this row.
            DeviceIconAction(
                iconRes = R.mipmap.settings_icon,
                contentDescription = stringResource(R.string.device_settings),
                enabled = enabled,
                onClick = { onActionsClick(item) },
            )
        }
    }
}

/**
 * Draws the status line for a device, with a small spinner in front of the text while a check is
 * in progress.
 */
@Composable
private fun DeviceConnectivityRow(
    text: String,
    statusColor: Color,
    phase: DeviceRowStatusPhase,
    checking: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner shows when the phase is anything other than Idle, or when a check is running
        // even in the Idle phase.
        if (phase != DeviceRowStatusPhase.Idle || checking) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = LookCamComposeColors.themeBlue,
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            fontSize = 12.sp,
            lineHeight = 14.sp,
            color = statusColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows a fixed 90 by 60 dp thumbnail, or the default icon until a bitmap is ready or when none
 * can be loaded, with a network-type badge in the top-end corner.
 */
@Composable
private fun DeviceThumbnail(item: DeviceRowUi) {
    val bitmapState = rememberDeviceThumbnailBitmap(item)
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier = Modifier
            .size(width = 90.dp, height = 60.dp)
            .clip(shape)
            .border(width = 0.5.dp, color = Color(0xFFF0F0F0), shape = shape),
    ) {
        // The state is null on first composition, since produceState starts from null, so the
        // default icon is drawn until the producer supplies a bitmap.
        if (bitmapState.value != null) {
            Image(
                bitmap = checkNotNull(bitmapState.value).asImageBitmap(),
                contentDescription = stringResource(R.string.tabbar_device),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.icon_default),
                contentDescription = stringResource(R.string.tabbar_device),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        LookCamThumbnailNetworkBadge(
            text = if (item.isFourGDevice) {
                stringResource(R.string.device_network_type_4g)
            } else {
                stringResource(R.string.device_network_type_wifi)
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 4.dp, end = 4.dp),
        )
    }
}

/**
 * Gives back a state that holds the decoded thumbnail for this row. The producer reruns whenever
 * deviceId, path or version changes, and it is cancelled when the row leaves composition.
 */
@Composable
private fun rememberDeviceThumbnailBitmap(item: DeviceRowUi): State<Bitmap?> {
    val deviceId = item.deviceId
    val thumbnailPath = item.thumbnailPath
    val thumbnailVersion = item.thumbnailVersion
    return produceState<Bitmap?>(
        initialValue = null,
        key1 = deviceId,
        key2 = thumbnailPath,
        key3 = thumbnailVersion,
    ) {
        // A null path becomes an empty string after trimming, and is treated the same as a blank
        // path: no bitmap.
        val path = thumbnailPath?.trim().orEmpty()
        if (path.isBlank()) {
            value = null
            return@produceState
        }
        val file = File(path)
        // A missing file clears the value rather than keeping a bitmap from earlier keys.
        if (!file.exists()) {
            value = null
            return@produceState
        }
        // The version is part of the key, so a new version for the same path skips the old cache
        // entry and decodes the file again. For example, device "A" at "/x.jpg" version 2 uses the
        // key "A|/x.jpg|2".
        val key = "$deviceId|$path|${thumbnailVersion}"
        bitmapCache.get(key)?.let {
            value = it
            return@produceState
        }
        // The file is decoded on the IO dispatcher so the disk read and decode stay off the main
        // thread; the result is then assigned back in the producer's context.
        value = withContext(Dispatchers.IO) {
            decodeSampledBitmapFromFile(path, reqWidth = 360, reqHeight = 240)
        }?.also {
            // Only a successful decode is cached. A null result leaves the value null, and the
            // file is tried again the next time the producer runs.
            bitmapCache.put(key, it)
        }
    }
}

/**
 * Shows a 36 dp icon button with a 22 dp icon in the secondary text color; when disabled, clicks
 * are ignored.
 */
@Composable
private fun DeviceIconAction(
    iconRes: Int,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(36.dp),
        enabled = enabled,
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = LookCamComposeColors.textSecondary,
        ),
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(22.dp),
            tint = LookCamComposeColors.textSecondary,
        )
    }
}

/**
 * Creates the native ad host view once and passes it to the caller at each stage of its life.
 */
@Composable
private fun DeviceFeedAdContainer(
    onFeedAdBind: (ViewGroup) -> Unit,
    onFeedAdResume: (ViewGroup) -> Unit,
    onFeedAdPause: (ViewGroup) -> Unit,
    onFeedAdDispose: (ViewGroup) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keeps the created container so lifecycle callbacks can reach it.
    val feedAdContainer = remember { arrayOfNulls<ViewGroup>(1) }

    AndroidView(
        factory = { context ->
            FrameLayout(context).apply {
                // Starts as GONE, so the slot takes no layout space unless the view is made
                // visible later.
                visibility = View.GONE
                // The view is stored in the holder before the bind callback runs, so a lifecycle
                // event that arrives later always finds it.
                feedAdContainer[0] = this
                onFeedAdBind(this)
            }
        },
        modifier = modifier,
        onRelease = { container ->
            container.removeAllViews()
            onFeedAdDispose(container)
        },
    )

    // Forwards host resume and pause to the caller, but only once the container exists; other
    // lifecycle events are ignored.
    LegacyViewLifecycleEffect(
        onEvent = { event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> feedAdContainer[0]?.let(onFeedAdResume)
                Lifecycle.Event.ON_PAUSE -> feedAdContainer[0]?.let(onFeedAdPause)
                else -> Unit
            }
        },
        onDispose = {
            feedAdContainer[0]?.let(onFeedAdDispose)
        },
    )
}

/**
 * Shows the no-device panel, whose action button runs the same add-device callback as the top bar
 * icon.
 */
@Composable
private fun DeviceEmpty(onAddDeviceClick: () -> Unit) {
    RefreshStatePanel(
        title = stringResource(R.string.global_no_device),
        message = stringResource(R.string.device_empty_tip),
        contentPadding = PaddingValues(horizontal = 32.dp),
        actionLabel = stringResource(R.string.device_add),
        onAction = onAddDeviceClick,
        illustrationType = RefreshStateIllustration.DeviceEmpty,
        illustration = {
            Image(
                painter = painterResource(R.mipmap.device_add_empty),
                contentDescription = null,
                modifier = Modifier.size(160.dp, 80.dp),
                contentScale = ContentScale.Fit,
            )
        },
    )
}

@Composable
private fun DeviceLoading() {
    RefreshLoadingState()
}

/**
 * Shows the error panel with a retry button, falling back to the generic load-failed text when the
 * given message is blank.
 */
@Composable
private fun DeviceError(message: String, onRetryClick: () -> Unit) {
    val displayMessage = message.ifBlank { stringResource(BaseR.string.base_error_load_failed) }
    RefreshErrorState(
        message = displayMessage,
        onRetryClick = onRetryClick,
        contentPadding = PaddingValues(horizontal = 32.dp),
    )
}

/**
 * Shared by every row in the process and keyed by the string built in
 * rememberDeviceThumbnailBitmap. Since sizeOf counts whole kilobytes, the limit of 8192 caps the
 * cache at about 8192 KB of bitmap data, and least-recently-used entries are dropped first.
 */
private val bitmapCache = object : LruCache<String, Bitmap>(8192) {
    // Each entry counts as at least 1 unit, so even a tiny bitmap takes up capacity. For example,
    // a 480 by 270 RGB_565 bitmap is 259200 bytes, which counts as 253 units.
    override fun sizeOf(key: String, value: Bitmap): Int = maxOf(1, value.byteCount / 1024)
}

/**
 * Decodes the file scaled down toward the requested size in two passes: one that reads only the
 * dimensions, then one that decodes the pixels. Gives back null when the file cannot be read as an
 * image.
 */
private fun decodeSampledBitmapFromFile(
    path: String,
    reqWidth: Int,
    reqHeight: Int,
): Bitmap? {
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    // With inJustDecodeBounds set, this call allocates no pixels and only fills outWidth and
    // outHeight.
    BitmapFactory.decodeFile(path, options)
    // If the file is not a readable image, the dimensions stay non-positive and the full decode is
    // skipped.
    if (options.outWidth <= 0 || options.outHeight <= 0) return null
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
    options.inJustDecodeBounds = false
    // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha, which halves each bitmap's
    // cost in the cache.
    options.inPreferredConfig = Bitmap.Config.RGB_565
    return BitmapFactory.decodeFile(path, options)
}

/**
 * Gives back the largest power of two that still leaves both halved dimensions at or above the
 * requested size. For example, 1920 by 1080 against 360 by 240: halves are 960 and 540; step 1
 * passes, giving 2; step 2 passes since 480 ≥ 360 and 270 ≥ 240, giving 4; step 4 fails on 135 <
 * 240. The result is 4, so the image decodes at about 480 by 270.
 */
private fun calculateInSampleSize(
    options: BitmapFactory.Options,
    reqWidth: Int,
    reqHeight: Int,
): Int {
    val height = options.outHeight
    val width = options.outWidth
    var inSampleSize = 1
    // An image already within the requested size in both directions keeps a factor of 1.
    if (height > reqHeight || width > reqWidth) {
        val halfHeight = height / 2
        val halfWidth = width / 2
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2
        }
    }
    return maxOf(1, inSampleSize)
}

@Preview(showBackground = true)
@Composable
private fun DeviceScreenPreview() {
    LookCamComposeTheme {
        // Renders the screen with an empty device list and no-op callbacks, so the result depends
        // on the default flags of DeviceUiState.
        DeviceScreen(
            state = DeviceUiState(
                devices = emptyList(),
            ),
            deviceInteractionEnabled = true,
            onNavigateMultiPreview = {},
            onAddDeviceClick = {},
            onRefresh = {},
            onVisibleRangeChanged = { _, _ -> },
            onDeviceClick = {},
            onActionsClick = {},
            onCloudClick = {},
            onTimeFlagClick = {},
            onRetryClick = {},
            onFeedAdBind = {},
            onFeedAdResume = {},
            onFeedAdPause = {},
            onFeedAdDispose = {},
        )
    }
}
