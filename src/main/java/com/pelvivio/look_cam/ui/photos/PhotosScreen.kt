/*
 * Draws the Photos tab from a PhotosUiState and hands every user action back through callbacks,
 * holding no state of its own beyond the grid's scroll position. One column stacks the top bar,
 * the mode and camera filter row, a refresh container around the three-column grid and, in edit
 * mode, a bottom action bar. The grid asks for the next page through onLoadMore when its last
 * visible cell comes within LOAD_MORE_THRESHOLD of the end. Each cell's thumbnail comes from
 * LocalMediaThumbnailCache, looked up by path, modification time and pixel size.
 */
package com.pelvivio.look_cam.ui.photos

import android.text.format.DateFormat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.RefreshErrorState
import com.pelvivio.look_cam.ui.common.RefreshLoadingState
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.common.RefreshStateIllustration
import com.pelvivio.look_cam.ui.common.RefreshStatePanel
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import java.util.Date

/** How many items before the end of the grid the next page is asked for. */
private const val LOAD_MORE_THRESHOLD = 9

/**
 * The Photos tab: a photo/video switch and a camera filter over a grid of the saved media, newest
 * first, with pull to refresh. Edit mode (long press or the edit button) selects items and shows a
 * bar to select all, share, save to the album or delete them.
 */
@Composable
fun PhotosScreen(
    state: PhotosUiState,
    onLegacy: () -> Unit,
    onModeSelect: (PhotosMode) -> Unit,
    onDownload: () -> Unit,
    onDeviceFilter: () -> Unit,
    onClearDevice: () -> Unit,
    onToggleEdit: () -> Unit,
    onSelectAll: () -> Unit,
    onShare: () -> Unit,
    onSaveToAlbum: () -> Unit,
    onDeleteSelected: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onMediaClick: (PhotoItemUi) -> Unit,
    onMediaLongClick: (PhotoItemUi) -> Unit,
    onRetry: () -> Unit,
) {
    // Used to turn the state's UiText values, the camera label and the error message, into
    // strings.
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxSize().background(LookCamComposeColors.background)) {
        LookCamTopBar(
            title = if (state.isEditMode) {
                // In edit mode the title shows the selected count in place of the tab name.
                stringResource(R.string.photos_selected_count, state.selectedCount)
            } else {
                stringResource(R.string.nav_tab_photos)
            },
            actions = {
                if (!state.isEditMode) {
                    // The legacy album and download center actions only show outside edit mode.
                    IconButton(onClick = onLegacy) {
                        Icon(
                            Icons.Filled.List,
                            contentDescription = stringResource(R.string.photos_legacy_album),
                            tint = LookCamComposeColors.textPrimary,
                        )
                    }
                    TextButton(onClick = onDownload) { Text(stringResource(R.string.photos_open_download_center)) }
                }
                TextButton(onClick = onToggleEdit, enabled = state.items.isNotEmpty() || state.isEditMode) {
                    // The toggle stays enabled in edit mode even with no items, so edit mode can
                    // still be left after the list empties. Outside edit mode, an empty list
                    // disables it.
                    Text(stringResource(if (state.isEditMode) R.string.global_done else R.string.global_edit))
                }
            },
        )
        PhotosFilterRow(
            state = state,
            deviceLabel = state.selectedDeviceLabel.asString(context),
            onModeSelect = onModeSelect,
            onDeviceFilter = onDeviceFilter,
            onClearDevice = onClearDevice,
        )
        // The full-page loading and error views replace the grid only when there are no items.
        // With items shown they are null, so the grid stays in place during a reload or after an
        // error.
        RefreshOverlayContainer(
            isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            loadingContent = if (state.isLoading && state.items.isEmpty()) {
                { RefreshLoadingState() }
            } else {
                null
            },
            errorContent = if (state.isError && state.items.isEmpty()) {
                { RefreshErrorState(message = state.errorMessage?.asString(context).orEmpty(), onRetryClick = onRetry) }
            } else {
                null
            },
        ) {
            val gridState = rememberLazyGridState()
            // derivedStateOf turns the scroll-driven layout info into one boolean, so readers
            // recompose only when it flips, not on every scrolled frame.
            val nearEnd by remember {
                derivedStateOf {
                    // With 30 items and index 21 last visible, 21 >= 30 - 9 holds and the next
                    // page is wanted. With nothing laid out, -1 >= 0 - 9 also holds, so an empty
                    // grid counts as near the end.
                    val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                    last >= gridState.layoutInfo.totalItemsCount - LOAD_MORE_THRESHOLD
                }
            }
            // items.size is a key so that, when a page lands and the grid is still near the end,
            // the effect runs again and asks for the following page. It stops once canLoadMore is
            // false.
            LaunchedEffect(nearEnd, state.canLoadMore, state.items.size) {
                if (nearEnd && state.canLoadMore) onLoadMore()
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                state = gridState,
                contentPadding = PaddingValues(4.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Keyed by path, so paths must be unique among the items, since lazy grids reject
                // duplicate keys. A cell keeps its remembered thumbnail while the list around it
                // changes.
                items(state.items, key = { it.path }) { item ->
                    PhotoGridCell(
                        item = item,
                        isEditMode = state.isEditMode,
                        onClick = { onMediaClick(item) },
                        onLongClick = { onMediaLongClick(item) },
                    )
                }
            }
            // Drawn over the grid inside the container. It draws nothing unless the list is empty
            // and no load, refresh or error is under way.
            PhotosEmptyState(state = state)
        }
        if (state.isEditMode) {
            HorizontalDivider(color = LookCamComposeColors.divider)
            Row(
                modifier = Modifier.fillMaxWidth().background(LookCamComposeColors.surface).navigationBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // With more pages still unloaded, not everything is selected, so the button keeps
                // offering select all. For example, 20 loaded and 20 selected with canLoadMore
                // true still reads select all.
                val allSelected = state.items.isNotEmpty() && state.selectedCount >= state.items.size && !state.canLoadMore
                TextButton(onClick = onSelectAll) {
                    Text(stringResource(if (allSelected) R.string.media_unselect_all else R.string.media_select_all))
                }
                // Share, save and delete need at least one selected item.
                TextButton(onClick = onShare, enabled = state.selectedCount > 0) { Text(stringResource(R.string.media_share)) }
                TextButton(onClick = onSaveToAlbum, enabled = state.selectedCount > 0) {
                    Text(stringResource(R.string.photos_save_to_album))
                }
                TextButton(onClick = onDeleteSelected, enabled = state.selectedCount > 0) {
                    Text(stringResource(R.string.media_delete), color = LookCamComposeColors.error)
                }
            }
        }
    }
}

/**
 * Two chips switch between photos and videos. A weighted spacer pushes the camera chip to the end;
 * tapping it opens the camera filter, and it shows a clear icon only while a camera is chosen.
 */
@Composable
internal fun PhotosFilterRow(
    state: PhotosUiState,
    deviceLabel: String,
    onModeSelect: (PhotosMode) -> Unit,
    onDeviceFilter: () -> Unit,
    onClearDevice: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FilterChip(
            selected = state.mode == PhotosMode.Photo,
            onClick = { onModeSelect(PhotosMode.Photo) },
            label = { Text(stringResource(R.string.photos_mode_photo)) },
        )
        FilterChip(
            selected = state.mode == PhotosMode.Video,
            onClick = { onModeSelect(PhotosMode.Video) },
            label = { Text(stringResource(R.string.photos_mode_video)) },
        )
        Box(modifier = Modifier.weight(1f))
        AssistChip(
            onClick = onDeviceFilter,
            label = { Text(deviceLabel, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            trailingIcon = if (state.selectedDeviceId != null) {
                {
                    // The clear icon has its own clickable, so tapping it clears the camera
                    // instead of opening the filter. The circle clip bounds its touch ripple.
                    Icon(
                        Icons.Filled.Clear,
                        contentDescription = stringResource(R.string.media_filter_all_devices),
                        modifier = Modifier.size(18.dp).clip(CircleShape).clickable(onClick = onClearDevice),
                    )
                }
            } else {
                null
            },
        )
    }
}

/** The empty page once loading is done. */
@Composable
internal fun PhotosEmptyState(state: PhotosUiState) {
    // While loading, refreshing or after an error, the panel stays hidden, so it never stands
    // beside the loading or error view.
    if (state.items.isNotEmpty() || state.isLoading || state.isError || state.isRefreshing) return
    val isPhoto = state.mode == PhotosMode.Photo
    RefreshStatePanel(
        title = stringResource(if (isPhoto) R.string.photos_empty_photos else R.string.photos_empty_videos),
        containerColor = LookCamComposeColors.background,
        illustrationType = if (isPhoto) RefreshStateIllustration.PhotoEmpty else RefreshStateIllustration.VideoEmpty,
    )
}

/**
 * Tap and long press go to the callbacks unchanged; their meaning in or out of edit mode is
 * decided by the caller. The check mark shows only for selected items in edit mode.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PhotoGridCell(
    item: PhotoItemUi,
    isEditMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(4.dp)
            .clip(RoundedCornerShape(8.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        // aspectRatio(1f) makes each cell square at the column width.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
            // 120.dp sets the size the bitmap is asked for, not the cell's size. Crop scales it to
            // fill the square whatever the column width.
            PhotoThumbnail(item = item, size = 120.dp, modifier = Modifier.fillMaxSize())
            if (isEditMode && item.isSelected) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = LookCamComposeColors.themeBlue,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).background(Color.White, CircleShape),
                )
            }
        }
        // lastModified is taken as epoch milliseconds and shown as yyyy-MM-dd HH:mm in the default
        // time zone. Without it, the file name shows instead.
        Text(
            text = item.lastModified?.let { DateFormat.format("yyyy-MM-dd HH:mm", Date(it)).toString() } ?: item.name,
            style = MaterialTheme.typography.labelSmall,
            color = LookCamComposeColors.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(vertical = 2.dp),
        )
    }
}

/**
 * The item's picture from the shared thumbnail cache (a video's first frame), decoded off the main
 * thread on a miss; videos get a play mark.
 */
@Composable
internal fun PhotoThumbnail(item: PhotoItemUi, size: Dp, modifier: Modifier = Modifier) {
    val sizePx = with(LocalDensity.current) { size.roundToPx() }
    // A synchronous cache lookup, redone only when the path, modification time or pixel size
    // changes. A hit is shown on the first frame with no blank placeholder.
    val cached = remember(item.path, item.lastModified, sizePx) {
        LocalMediaThumbnailCache.getCached(item.path, sizePx, sizePx)
    }
    // Starts from the cached bitmap and calls getOrDecode only on a miss. A new key, such as a
    // file rewritten with a newer lastModified, restarts it.
    val bitmap by produceState(cached, item.path, item.lastModified, sizePx) {
        value = cached ?: LocalMediaThumbnailCache.getOrDecode(item.path, sizePx, sizePx)
    }
    Surface(modifier = modifier, color = LookCamComposeColors.surfaceContainerHigh, shape = RoundedCornerShape(8.dp)) {
        Box(contentAlignment = Alignment.Center) {
            // While the value is null, the surface color shows as the placeholder.
            bitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = item.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The play mark is drawn for videos even before the thumbnail arrives.
            if (item.isVideo) {
                Image(
                    painter = painterResource(R.drawable.ic_play_overlay),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                )
            }
        }
    }
}
