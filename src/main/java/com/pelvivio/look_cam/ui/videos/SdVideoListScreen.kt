/*
 * Draws a pull-to-refresh list of SD and local videos from one SdVideoUiState and reports every
 * user action through callbacks. Beyond the list's scroll position and a load-more marker, it
 * keeps no state of its own. SdVideoListScreen works out several visibility flags from the state:
 * no device, empty, inaccessible and loading. Outside edit mode it shows the device filter bar and
 * the download summary. It then lets RefreshOverlayContainer choose between the loading, error and
 * body content, and the body is a blocked panel, an empty panel or SdVideoList. SdVideoList
 * watches how near the scroll is to the end and asks for more items once per list size. Each row
 * is an SdVideoItemCard, whose thumbnail comes from a synchronous cache lookup and falls back to a
 * decode on the IO dispatcher. In edit mode, an action bar built by buildSdVideoEditActions is
 * laid over the bottom of the screen, and the list gets extra bottom padding to match.
 */
package com.pelvivio.look_cam.ui.videos

import android.text.format.DateFormat
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.R as BaseR
import com.pelvivio.look_cam.ui.common.RefreshBlockedState
import com.pelvivio.look_cam.ui.common.RefreshErrorState
import com.pelvivio.look_cam.ui.common.RefreshLoadingState
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.common.RefreshStateBody
import com.pelvivio.look_cam.ui.common.RefreshStateIllustration
import com.pelvivio.look_cam.ui.common.RefreshStatePanel
import com.pelvivio.look_cam.ui.compose.component.EditAction
import com.pelvivio.look_cam.ui.compose.component.EditBottomActionBar
import com.pelvivio.look_cam.ui.compose.component.LookCamInteractiveCard
import com.pelvivio.look_cam.ui.compose.component.LookCamThumbnailCornerBadge
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.download.DownloadInlineProgress
import com.pelvivio.look_cam.ui.download.DownloadSummaryBar
import com.pelvivio.look_cam.ui.download.DownloadTrailingActionButton
import com.pelvivio.look_cam.ui.download.downloadStatusColor
import com.pelvivio.look_cam.ui.download.downloadStatusLabel
import com.pelvivio.look_cam.ui.download.formatDownloadBytes
import com.pelvivio.look_cam.ui.download.toVisualStatus
import com.pelvivio.look_cam.ui.media.preview.LocalMediaTypes
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.Locale

/** 距列表末尾剩余多少条时触发加载更多 */
private const val LOAD_MORE_THRESHOLD = 4

/**
 * SD 视频列表页：
 * - 顶部横向卡片：设备筛选 + 编辑按钮；
 * - 主体：下拉刷新 + 空态/错误/加载兜底；
 * - 编辑底部操作栏：全选、单选时显示播放、有可下载项时显示下载、删除；
 * - 条目支持单击与长按回调。
 */
@Composable
fun SdVideoListScreen(
    state: SdVideoUiState,
    onFilterClick: () -> Unit,
    onOpenDownloadCenterClick: () -> Unit,
    onCancelAllDownloadsClick: () -> Unit,
    onEditClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onDownloadSelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onVideoClick: (VideoItemUi) -> Unit,
    onVideoLongClick: (VideoItemUi) -> Unit,
    onCancelDownloadClick: (VideoItemUi) -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
    thumbnailGeneration: Long = 0L,
    viewedThumbnailPath: (String) -> String? = { "" }
) {
    // An empty deviceOptions list is treated as having no device at all. This flag picks the
    // no-device variant of the empty panel and, further down, the filter bar's hint text.
    val showNoDevice = state.deviceOptions.isEmpty()
    // Both branches need the screen to be idle: not loading, not refreshing and not in error. With
    // no device, the panel shows whatever the videos list holds. With devices, it shows only when
    // the list is empty. Example: deviceOptions empty and isLoading false gives true, and
    // SdVideoEmpty is drawn with noDevice = true.
    val showEmpty =
        (showNoDevice && !state.isLoading && !state.isRefreshing && !state.isError) ||
            (!showNoDevice &&
                !state.isLoading && !state.isRefreshing && !state.isError &&
                state.videos.isEmpty())
    // Unlike showEmpty, this flag does not look at isError. An inaccessible device with no videos
    // can make both flags true, and the body tests this one first, so the blocked panel wins over
    // the empty one.
    val showInaccessible =
        !showNoDevice &&
            state.deviceOptions.isNotEmpty() &&
            !state.selectedDeviceAccessible &&
            !state.isLoading &&
            !state.isRefreshing &&
            state.videos.isEmpty()
    // The device filter is locked while downloads run or while edit mode is on. This applies to
    // both the clickable row and the arrow button.
    val filterEnabled = !state.isDownloading && !state.isEditMode
    // Edit mode can only be entered when there is at least one video and the list is not loading,
    // refreshing or downloading.
    val editEnabled = !showNoDevice && state.videos.isNotEmpty() && !state.isLoading && !state.isRefreshing && !state.isDownloading
    // 列表或不可访问提示已有内容时，刷新中不再覆盖加载态
    val hasListContent =
        state.videos.isNotEmpty() || (!showNoDevice && !state.selectedDeviceAccessible)

    // Non-null only when there is no error and either a first load is running or a refresh is
    // running with nothing on screen. Example: a refresh with 10 videos listed gives null, so the
    // list stays visible under the refresh indicator. Any error makes this null, so the error
    // content is not hidden by a spinner.
    val loadingContent: (@Composable () -> Unit)? = when {
        !state.isError &&
            (state.isLoading || (state.isRefreshing && !hasListContent)) -> {
            { SdVideoLoading() }
        }

        else -> null
    }
    // A Box is the root so the edit action bar, drawn after the Column, can be aligned to the
    // bottom on top of the list.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The header (filter bar, download hint and summary) is left out entirely in edit
            // mode, which gives the list more height.
            if (!state.isEditMode) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(LookCamComposeColors.surface)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A blank resolved label is turned into null, so SdVideoDeviceFilterBar shows
                    // unselectedHint instead of an empty text.
                    SdVideoDeviceFilterBar(
                        selectedLabel = state.selectedDeviceLabel.asStringResource()
                            .takeIf { it.isNotBlank() },
                        unselectedHint = if (state.deviceOptions.isNotEmpty()) {
                            stringResource(R.string.media_filter_all_devices)
                        } else {
                            stringResource(R.string.global_no_device)
                        },
                        filterEnabled = filterEnabled,
                        editEnabled = editEnabled,
                        onFilterClick = onFilterClick,
                        onEditClick = onEditClick,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The download limit card appears only while state.isDownloading is true, the
                    // same time the filter is disabled.
                    if (state.isDownloading) {
                        SdVideoDownloadLimitHint(modifier = Modifier.fillMaxWidth())
                    }
                    DownloadSummaryBar(
                        ui = state.downloadSummary,
                        onOpenDownloadCenter = onOpenDownloadCenterClick,
                        onCancelAll = onCancelAllDownloadsClick,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // weight(1f) gives the refresh area all the height left below the header, or the full
            // height in edit mode.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // The pull gesture is passed to onRefresh only outside edit mode and when no first
                // load is running; otherwise the gesture does nothing.
                RefreshOverlayContainer(
                    isRefreshing = state.isRefreshing,
                    onRefresh = {
                        if (!state.isEditMode && !state.isLoading) onRefresh()
                    },
                    loadingContent = loadingContent,
                    errorContent = if (state.isError) {
                        {
                            // A null errorMessage falls back to the generic load-failed string.
                            // SdVideoError also replaces a blank message with that same string.
                            SdVideoError(
                                message = state.errorMessage?.asStringResource()
                                    ?: stringResource(BaseR.string.base_error_load_failed),
                                onRetryClick = onRetryClick
                            )
                        }
                    } else {
                        null
                    }
                ) {
                    // The order of the branches matters: inaccessible comes first, then empty,
                    // then the real list, because the first two flags can both be true at once.
                    if (showInaccessible) {
                        RefreshStateBody {
                            // The device-offline tip is used only when the state carries no
                            // errorMessage of its own.
                            SdVideoInaccessibleState(
                                message = state.errorMessage?.asStringResource()
                                    ?: stringResource(R.string.device_offline_tip),
                                onRetryClick = onRetryClick
                            )
                        }
                    } else if (showEmpty) {
                        RefreshStateBody {
                            // Retry is offered only when a device exists. With no device,
                            // onRetryClick is null, so SdVideoEmpty passes no action label and no
                            // button is shown.
                            SdVideoEmpty(
                                noDevice = showNoDevice,
                                onRetryClick = if (!showNoDevice) onRetryClick else null
                            )
                        }
                    } else {
                        // In edit mode the list gets 100.dp of extra bottom padding, so its last
                        // rows can scroll above the overlaid action bar.
                        SdVideoList(
                            state = state,
                            thumbnailGeneration = thumbnailGeneration,
                            viewedThumbnailPath = viewedThumbnailPath,
                            onLoadMore = onLoadMore,
                            onVideoClick = onVideoClick,
                            onVideoLongClick = onVideoLongClick,
                            onCancelDownloadClick = onCancelDownloadClick,
                            bottomPadding = if (state.isEditMode) 100.dp else 0.dp
                        )
                    }
                }
            }
        }
        // Drawn after the Column in the same Box, so the bar sits on top of the list at the bottom
        // centre.
        if (state.isEditMode) {
            EditBottomActionBar(
                actions = buildSdVideoEditActions(
                    state = state,
                    onSelectAllClick = onSelectAllClick,
                    onPlaySelectedClick = onPlaySelectedClick,
                    onDownloadSelectedClick = onDownloadSelectedClick,
                    onDeleteSelectedClick = onDeleteSelectedClick
                ),
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Puts the shared DownloadLimitHintContent in a flat, rounded card that matches the other header
 * cards.
 */
@Composable
private fun SdVideoDownloadLimitHint(modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surfaceContainerHigh),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        DownloadLimitHintContent()
    }
}

@Composable
private fun buildSdVideoEditActions(
    state: SdVideoUiState,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onDownloadSelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit
): List<EditAction> {
    // The selectedCount > 0 check stops an empty list from counting as all selected. Example: 3
    // videos with 3 selected shows the check icon and the "unselect all" label, while 0 videos
    // with 0 selected shows "select all".
    val allSelected = state.selectedCount > 0 && state.selectedCount == state.videos.size
    val firstSelected = state.videos.firstOrNull { it.selected }
    val selectedSingle = state.selectedCount == 1
    // Looks at each item's selected flag, not at selectedCount. The download action is added only
    // if some selected item passes canRequestVideoDownload for its status.
    val hasDownloadable = state.videos.any { it.selected && canRequestVideoDownload(it.status) }
    return buildList {
        add(
            EditAction(
                id = "select_all",
                iconRes = if (allSelected) R.mipmap.check else R.mipmap.uncheck,
                label = stringResource(
                    if (allSelected) R.string.media_unselect_all else R.string.media_select_all
                ),
                onClick = onSelectAllClick
            )
        )
        // Play is offered only when exactly one item is selected. With two or more selected, it is
        // left out of the list rather than shown disabled.
        if (selectedSingle) {
            add(
                EditAction(
                    id = "play",
                    iconRes = R.drawable.ic_play_overlay,
                    label = stringResource(R.string.playback_action_play),
                    enabled = true,
                    onClick = onPlaySelectedClick
                )
            )
        }
        // When several items are selected, it is enough for one of them to be downloadable for
        // this action to appear.
        if (hasDownloadable) {
            add(
                EditAction(
                    id = "download",
                    iconRes = R.drawable.ic_cloudsd_download,
                    label = stringResource(R.string.cloudsd_download),
                    enabled = state.selectedCount > 0,
                    onClick = onDownloadSelectedClick
                )
            )
        }
        // Delete is always present, but it is disabled while nothing is selected.
        add(
            EditAction(
                id = "delete",
                iconRes = R.mipmap.btn_shan_def,
                label = stringResource(R.string.cloudsd_action_delete),
                enabled = state.selectedCount > 0,
                tintIcon = true,
                onClick = onDeleteSelectedClick
            )
        )
    }
}

/**
 * A pill-shaped bar showing the selected device, or the hint, with edit and dropdown buttons at
 * the end. It has no state of its own.
 */
@Composable
private fun SdVideoDeviceFilterBar(
    selectedLabel: String?,
    unselectedHint: String,
    filterEnabled: Boolean,
    editEnabled: Boolean,
    onFilterClick: () -> Unit,
    onEditClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Null and blank labels both count as "no device selected". This switches both the text colour
    // and the font weight.
    val hasSelectedDevice = selectedLabel?.isNotBlank() == true
    Card(
        modifier = modifier
            .height(50.dp)
            .padding(vertical = 0.dp),
        shape = RoundedCornerShape(25.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LookCamComposeColors.divider)
    ) {
        // Tapping anywhere on the row opens the filter, which is the same as tapping the arrow
        // button. Both obey filterEnabled.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = filterEnabled, onClick = onFilterClick)
                .padding(start = 16.dp, end = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = selectedLabel?.takeIf { hasSelectedDevice } ?: unselectedHint,
                modifier = Modifier.weight(1f),
                color = if (hasSelectedDevice) {
                    LookCamComposeColors.themeBlue
                } else {
                    LookCamComposeColors.textSecondary
                },
                fontSize = 14.sp,
                fontWeight = if (hasSelectedDevice) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The edit button has its own enabled flag, editEnabled, so it can stay usable while
            // the row's filter click is disabled, and the other way round.
            IconButton(
                onClick = onEditClick,
                modifier = Modifier.size(40.dp),
                enabled = editEnabled,
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = LookCamComposeColors.themeBlue,
                    disabledContentColor = LookCamComposeColors.themeBlue.copy(alpha = 0.45f)
                )
            ) {
                Icon(imageVector = Icons.Filled.Edit, contentDescription = null)
            }
            IconButton(
                onClick = onFilterClick,
                modifier = Modifier.size(40.dp),
                enabled = filterEnabled,
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = LookCamComposeColors.themeBlue,
                    disabledContentColor = LookCamComposeColors.themeBlue.copy(alpha = 0.45f)
                )
            ) {
                Icon(imageVector = Icons.Filled.ArrowDropDown, contentDescription = null)
            }
        }
    }
}

/**
 * A lazy list of video cards with a footer spinner while more items load. It asks for the next
 * page when the scroll nears the end.
 */
@Composable
private fun SdVideoList(
    state: SdVideoUiState,
    thumbnailGeneration: Long,
    viewedThumbnailPath: (String) -> String?,
    onLoadMore: () -> Unit,
    onVideoClick: (VideoItemUi) -> Unit,
    onVideoLongClick: (VideoItemUi) -> Unit,
    onCancelDownloadClick: (VideoItemUi) -> Unit,
    bottomPadding: Dp = 0.dp
) {
    // This list state is remembered inside SdVideoList. When the inaccessible or empty branch
    // replaces the list, the scroll position is dropped.
    val listState = rememberLazyListState()
    // Holds videos.size at the last onLoadMore call; -1 means no call is pending for the current
    // stretch near the end. It stops repeated calls for a list size that has already been
    // requested.
    val lastLoadMoreItemCount = remember { mutableIntStateOf(-1) }
    // derivedStateOf makes this change only when the boolean flips, not on every scroll frame.
    // That keeps the LaunchedEffect below from restarting constantly.
    val shouldLoadMore by remember {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            // -1 when nothing is laid out, which keeps the comparison below false.
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Example: with totalItemsCount 20 and a threshold of 4, this turns true once index 16
            // is visible. totalItemsCount also counts the loading_more footer while it is shown.
            layoutInfo.totalItemsCount > 0 &&
                lastVisibleIndex >= layoutInfo.totalItemsCount - LOAD_MORE_THRESHOLD
        }
    }
    // The effect re-runs when any of these keys changes, so a finished load or leaving edit mode
    // can trigger the next request without the user scrolling again.
    LaunchedEffect(
        shouldLoadMore,
        state.videos.size,
        state.canLoadMore,
        state.isLoadingMore,
        state.isRefreshing,
        state.isEditMode
    ) {
        // Scrolling back away from the end clears the marker, so returning to the end can request
        // the same size again. This is the only way a load that added no items gets another call.
        if (!shouldLoadMore) {
            lastLoadMoreItemCount.intValue = -1
        } else if (
            state.canLoadMore &&
            !state.isLoadingMore &&
            !state.isRefreshing &&
            !state.isEditMode &&
            lastLoadMoreItemCount.intValue != state.videos.size
        ) {
            // The marker is set before the call. Example: at 20 videos, onLoadMore runs and the
            // marker becomes 20. Later re-runs caused by isLoadingMore changing do not call again
            // until the size changes, say to 40.
            lastLoadMoreItemCount.intValue = state.videos.size
            onLoadMore()
        }
    }
    val videos = state.videos
    // The extra bottom padding is added to the normal 12.dp inset, so the last card clears the
    // edit bar.
    val contentPadding = PaddingValues(
        start = 12.dp,
        top = 12.dp,
        end = 12.dp,
        bottom = 12.dp + bottomPadding
    )
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Items are keyed by path, so paths must be unique within the list, because LazyColumn
        // does not accept duplicate keys. Keying by path also lets a row keep its remembered
        // thumbnail when items move.
        items(
            count = videos.size,
            key = { index -> videos[index].path },
            contentType = { "sd_video_item" }
        ) { index ->
            val item = videos[index]
            SdVideoItemCard(
                item = item,
                thumbnailGeneration = thumbnailGeneration,
                viewedThumbnailPath = viewedThumbnailPath,
                onVideoClick = onVideoClick,
                onVideoLongClick = onVideoLongClick,
                onCancelDownloadClick = onCancelDownloadClick
            )
        }
        // The footer spinner is a keyed extra item, so it adds one to totalItemsCount while a load
        // is running.
        if (state.isLoadingMore) {
            item(key = "loading_more", contentType = "loading_more") {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                }
            }
        }
    }
}

/**
 * One video row: thumbnail, name, size with status, time, optional progress, and a trailing
 * checkbox or download action. Click and long click pass the whole item back.
 */
@Composable
fun SdVideoItemCard(
    item: VideoItemUi,
    onVideoClick: (VideoItemUi) -> Unit,
    onVideoLongClick: (VideoItemUi) -> Unit,
    onCancelDownloadClick: (VideoItemUi) -> Unit,
    modifier: Modifier = Modifier,
    thumbnailGeneration: Long = 0L,
    viewedThumbnailPath: (String) -> String? = { "" }
) {
    LookCamInteractiveCard(
        onClick = { onVideoClick(item) },
        onLongClick = { onVideoLongClick(item) },
        modifier = modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        containerColor = LookCamComposeColors.surfaceContainer,
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thumbnail is remembered per row and keyed on path, size, modification time and
            // the generation counter.
            SdVideoThumbnail(
                ui = item,
                thumbnailGeneration = thumbnailGeneration,
                viewedThumbnailPath = viewedThumbnailPath
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = 12.dp,
                        end = 4.dp
                    ),
                verticalArrangement = Arrangement.spacedBy(
                    2.dp,
                    Alignment.CenterVertically
                )
            ) {
                Text(
                    text = item.name,
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The colour follows the mapped download status, so this line changes colour as
                // the download moves between states.
                Text(
                    text = formatStatus(item),
                    color = downloadStatusColor(status = item.status.toVisualStatus()),
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = formatTime(item),
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Progress shows for queued items, or when the item asks for inline progress.
                // Queued items are always drawn indeterminate. The percentage is clamped before
                // scaling: 150 becomes 1.0 and 45 becomes 0.45.
                if (item.status == VideoFileStatus.Queued || item.showInlineProgress) {
                    DownloadInlineProgress(
                        status = item.status.toVisualStatus(),
                        progress = item.downloadProgressPercent.coerceIn(0, 100) / 100f,
                        indeterminate =
                            item.status == VideoFileStatus.Queued ||
                                item.downloadProgressIndeterminate,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.dp)
                    )
                }
            }
            // The checkbox has no change handler, so it is display only. Taps fall through to the
            // card's onClick, which the caller uses to toggle selection.
            if (item.showSelection) {
                Checkbox(
                    checked = item.selected,
                    onCheckedChange = null,
                    modifier = Modifier.size(44.dp)
                )
            } else {
                // The button is given the mapped status and a null second argument. Its click only
                // cancels when the item is Queued or Downloading; for any other status it does
                // nothing.
                DownloadTrailingActionButton(
                    item.status.toVisualStatus(),
                    null,
                    {
                        if (
                            item.status == VideoFileStatus.Queued ||
                            item.status == VideoFileStatus.Downloading
                        ) {
                            onCancelDownloadClick(item)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Picks a path, either the local file or the viewed-thumbnail path, and shows a cached bitmap, a
 * bitmap decoded in the background, or a placeholder. A play icon and a source badge are drawn on
 * top.
 */
@Composable
private fun SdVideoThumbnail(
    ui: VideoItemUi,
    thumbnailGeneration: Long,
    viewedThumbnailPath: (String) -> String?
) {
    // A null localPath becomes an empty string after trimming, which sends the code to the
    // viewed-thumbnail path below.
    val localPath = ui.localPath?.trim().orEmpty()
    // The lookup callback runs again only when the key or thumbnailGeneration changes. Raising the
    // generation forces a fresh lookup for an unchanged key.
    val viewedPath = remember(ui.viewedThumbnailKey, thumbnailGeneration) {
        ui.viewedThumbnailKey?.let(viewedThumbnailPath).orEmpty()
    }
    // A non-blank local file path always wins. The viewed-thumbnail path is used only when the
    // local path is blank.
    val path = localPath.ifBlank { viewedPath }
    val isSupported = remember(path) { LocalMediaTypes.supportsThumbnail(path) }
    // A synchronous cache lookup at 180 by 120. Its keys include sizeBytes and lastModified, so a
    // file that changes on disk gets a fresh lookup even when its path stays the same.
    val bitmap = remember(
        path,
        ui.sizeBytes,
        ui.lastModified,
        thumbnailGeneration
    ) {
        if (path.isNotBlank() && isSupported) {
            LocalMediaThumbnailCache.getCached(path, 180, 120)
        } else {
            null
        }
    }
    // Starts from the cached bitmap so a cache hit draws in the first frame. It restarts on the
    // same keys as the lookup above.
    val thumbnail = produceState(
        initialValue = bitmap,
        path,
        ui.sizeBytes,
        ui.lastModified,
        thumbnailGeneration
    ) {
        // On a cache hit, or with a blank or unsupported path, no decode runs and the cached
        // bitmap or the placeholder is set.
        if (path.isBlank() || !isSupported || bitmap != null) {
            value = bitmap
            return@produceState
        }
        // A cache miss is decoded on the IO dispatcher. A null result leaves the placeholder
        // drawable showing.
        value = withContext(Dispatchers.IO) {
            decodeThumbnail(path)
        }
    }.value
    Box(
        modifier = Modifier
            .width(90.dp)
            .height(60.dp)
            .clip(RoundedCornerShape(12.dp))
    ) {
        if (thumbnail != null) {
            Image(
                bitmap = thumbnail.asImageBitmap(),
                contentDescription = stringResource(R.string.tabbar_videos),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Image(
                painter = painterResource(R.drawable.icon_default),
                contentDescription = stringResource(R.string.tabbar_videos),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Image(
            painter = painterResource(R.drawable.ic_play_overlay),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .size(28.dp)
        )
        // The badge text is chosen with an exhaustive when over VideoSource, so a new source value
        // will not compile until it gets a label here.
        LookCamThumbnailCornerBadge(
            text = stringResource(
                when (ui.source) {
                    VideoSource.Sd -> R.string.media_source_badge_sd
                    VideoSource.Local -> R.string.media_source_badge_local
                }
            ),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
        )
    }
}

/**
 * The empty panel for two cases: no device, and a device with no files. Both the title and the
 * illustration switch on noDevice.
 */
@Composable
private fun SdVideoEmpty(
    noDevice: Boolean,
    onRetryClick: (() -> Unit)? = null
) {
    val message = if (noDevice) {
        stringResource(R.string.global_no_device)
    } else {
        stringResource(R.string.global_no_file)
    }
    val description = if (noDevice) {
        stringResource(R.string.state_no_device_message)
    } else {
        stringResource(R.string.state_no_file_message)
    }
    // The action label is resolved only when a retry callback exists. Without one, both the label
    // and the action are null.
    RefreshStatePanel(
        title = message,
        message = description,
        contentPadding = PaddingValues(horizontal = 32.dp),
        actionLabel = onRetryClick?.let { stringResource(BaseR.string.base_retry) },
        onAction = onRetryClick,
        illustrationType = if (noDevice) {
            RefreshStateIllustration.DeviceEmpty
        } else {
            RefreshStateIllustration.VideoEmpty
        }
    ) {
    }
}

@Composable
private fun SdVideoLoading() {
    // Uses the shared loading state unchanged; it is passed as loadingContent only under the
    // conditions worked out in SdVideoListScreen.
    RefreshLoadingState()
}

/**
 * A blank message is swapped for the generic load-failed string, on top of the null fallback
 * applied by the caller.
 */
@Composable
private fun SdVideoError(
    message: String,
    onRetryClick: () -> Unit
) {
    RefreshErrorState(
        message = message.ifBlank {
            stringResource(BaseR.string.base_error_load_failed)
        },
        onRetryClick = onRetryClick,
        contentPadding = PaddingValues(horizontal = 32.dp)
    )
}

/**
 * The blocked panel for a device whose files cannot be reached. The caller supplies the message,
 * or the offline tip when there is none.
 */
@Composable
private fun SdVideoInaccessibleState(
    message: String,
    onRetryClick: () -> Unit
) {
    RefreshBlockedState(
        message = message,
        contentPadding = PaddingValues(horizontal = 32.dp),
        onRetryClick = onRetryClick
    )
}

/**
 * The size is left out when it is 0 or negative, or when its formatted text is blank. The
 * remaining parts are joined with two spaces, giving "size  status" or just the status label.
 */
@Composable
private fun formatStatus(ui: VideoItemUi): String {
    val sizeText = ui.sizeBytes.takeIf { it > 0L }?.let { formatDownloadBytes(it) }
    return listOfNotNull(
        sizeText?.takeIf { it.isNotBlank() },
        downloadStatusLabel(status = ui.status.toVisualStatus())
    ).joinToString("  ")
}

/**
 * Builds "date time" from lastModified, read as epoch milliseconds by java.util.Date. Both parts
 * use the device's locale and 12- or 24-hour setting through android.text.format.DateFormat.
 */
@Composable
private fun formatTime(ui: VideoItemUi): String {
    val resources = LocalResources.current
    val context = LocalContext.current
    val date = Date(ui.lastModified)
    val datePart = DateFormat.getMediumDateFormat(context).format(date)
    val timePart = DateFormat.getTimeFormat(context).format(date)
    // The percentage is added only for determinate inline progress, clamped to 0..100. Example: 37
    // gives "<date> <time>  37%".
    val progressPart =
        if (ui.showInlineProgress && !ui.downloadProgressIndeterminate) {
            String.format(
                Locale.getDefault(),
                "%d%%",
                ui.downloadProgressPercent.coerceIn(0, 100)
            )
        } else {
            ""
        }
    return listOfNotNull(
        "$datePart $timePart",
        progressPart.takeIf { it.isNotBlank() }
    ).joinToString("  ")
}

@Preview(showBackground = true)
@Composable
private fun SdVideoListScreenPreview() {
    LookCamComposeTheme {
    }
}
