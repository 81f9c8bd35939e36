/*
 * Renders the cloud-files screen: a top bar titled with the chosen day or the selection count, a
 * download summary in remote mode, a refreshable and paged list of file cards, and an edit-mode
 * bottom action bar. CloudFilesScreen derives display flags from CloudFilesUiState and forwards
 * every user action to a caller callback, so all data and selection state live outside these
 * composables. CloudFilesList asks for the next page through onLoadMore when the last visible row
 * nears the end. CloudFileItemCard and CloudFileThumbnail draw each row, loading thumbnails on
 * Dispatchers.IO through LocalMediaThumbnailCache. In edit mode, remoteSelectionMode and
 * localFileSelection classify the selected items, and the two build*EditActions functions choose
 * the bottom actions from that result.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.time.utcTimeZone
import com.pelvivio.look_cam.repository.cloud.LegacyCloudConversionState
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
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.download.DownloadInlineProgress
import com.pelvivio.look_cam.ui.download.DownloadSummaryBar
import com.pelvivio.look_cam.ui.download.DownloadTaskPhase
import com.pelvivio.look_cam.ui.download.DownloadTrailingActionButton
import com.pelvivio.look_cam.ui.download.DownloadVisualStatus
import com.pelvivio.look_cam.ui.download.downloadStatusColor
import com.pelvivio.look_cam.ui.download.downloadStatusLabel
import com.pelvivio.look_cam.ui.download.formatDownloadBytes
import com.pelvivio.look_cam.ui.download.toVisualStatus
import com.pelvivio.look_cam.ui.media.preview.LocalMediaTypes
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless entry point. thumbnailGeneration and viewedThumbnailPath are passed through to each
 * thumbnail, and changing the generation makes every row look up its viewed path again.
 */
@Composable
fun CloudFilesScreen(
    state: CloudFilesUiState,
    onNavigateUp: () -> Unit,
    onOpenDownloadCenterClick: () -> Unit,
    onCancelAllDownloadsClick: () -> Unit,
    onPickDayClick: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onItemClick: (CloudFileItemUi) -> Unit,
    onItemLongClick: (CloudFileItemUi) -> Unit,
    onActionClick: (CloudFileItemUi) -> Unit,
    onEditClick: () -> Unit,
    onDoneClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onDownloadSelectedClick: () -> Unit,
    onConvertSelectedClick: () -> Unit,
    onShareSelectedClick: () -> Unit,
    onSaveSelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
    thumbnailGeneration: Long = 0L,
    viewedThumbnailPath: (String) -> String? = { null },
) {
    // Edit mode uses a fixed 100.dp bottom padding. Otherwise the larger of the navigation-bar and
    // system-gesture bottom insets is used, so the last card clears whichever area is taller; for
    // example, insets of 48.dp and 32.dp give 48.dp.
    val listBottom = if (state.isEditMode) {
        100.dp
    } else {
        val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        val gestureBottom = WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
        maxOf(navigationBottom, gestureBottom)
    }
    // Remote mode can always pick a day, but local mode needs at least one available day. Edit
    // mode disables picking in both modes, and the same flag gates both the clickable title and
    // the calendar icon.
    val canPickDay = (!state.isLocalMode || state.availableDays.isNotEmpty()) && !state.isEditMode
    // Only rows that show a checkbox count as selectable. With zero selectable rows, allSelected
    // stays false, so the action reads "select all". With 5 selectable rows and selectedCount 5,
    // it becomes true and the label switches to "unselect all".
    val selectableCount = state.items.count { it.showSelection }
    val allSelected = selectableCount > 0 && state.selectedCount == selectableCount
    val showDownloadSummary = !state.isLocalMode
    // Evaluates to None outside remote edit mode; only the remote action bar reads it.
    val selectionMode = remoteSelectionMode(state)
    // Local mode can enter edit mode whenever the list is non-empty.
    val hasEditableItems = if (state.isLocalMode) {
        state.items.isNotEmpty()
    } else {
        // A remote row is editable if it has a non-blank local path, or if it has no local path at
        // all and its action is not pause. A row with a non-null but blank localPath matches
        // neither case.
        state.items.any { it.localPath?.isNotBlank() == true || it.localPath == null && !it.actionIsPause }
    }
    // && binds tighter than ||, so this means isLoading, or refreshing with an empty list, and in
    // both cases no error. A refresh over existing rows keeps showing the list instead of the full
    // loading view.
    val refreshEmptyContent: (@Composable () -> Unit)? = if (
        (state.isLoading || state.isRefreshing && state.items.isEmpty()) && !state.isError
    ) {
        { CloudFilesLoading() }
    } else {
        null
    }
    // Passing null instead of a composable tells the overlay container there is no error view to
    // show.
    val refreshErrorContent: (@Composable () -> Unit)? = if (state.isError) {
        {
            CloudFilesError(
                message = state.errorMessage?.asStringResource().orEmpty(),
                onRetryClick = onRetryClick,
            )
        }
    } else {
        null
    }

    // In edit mode the title shows the selected count. The "__all_dates__" day value is replaced
    // by a localized label, but only in local mode; any other day string is shown as given.
    val dateText = when {
        state.isEditMode -> stringResource(R.string.cloud_files_selected_count, state.selectedCount)
        state.isLocalMode && state.day == "__all_dates__" -> stringResource(R.string.cloud_files_all_dates)
        else -> state.day
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
    ) {
        // The title text is clickable in addition to the calendar icon, so either one opens the
        // day picker under the same canPickDay rule.
        LookCamTopBar(
            title = dateText,
            titleColor = LookCamComposeColors.themeBlue,
            onBackClick = onNavigateUp,
            titleContent = {
                Text(
                    modifier = Modifier
                        .clickable(
                            enabled = canPickDay,
                            onClick = onPickDayClick,
                        )
                        .padding(horizontal = 8.dp),
                    text = dateText,
                    color = LookCamComposeColors.themeBlue,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            actions = {
                if (state.isEditMode) {
                    // In edit mode a single Done button replaces both the day picker and the Edit
                    // button.
                    TextButton(
                        onClick = onDoneClick,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = LookCamComposeColors.themeBlue,
                        ),
                    ) {
                        Text(stringResource(R.string.global_done))
                    }
                } else {
                    // When disabled, the calendar icon fades to 45% of the secondary text color,
                    // while the Edit button below keeps its blue at 45% alpha.
                    IconButton(
                        enabled = canPickDay,
                        onClick = onPickDayClick,
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = LookCamComposeColors.themeBlue,
                            disabledContentColor = LookCamComposeColors.textSecondary.copy(alpha = 0.45f),
                        ),
                    ) {
                        Icon(imageVector = Icons.Filled.DateRange, contentDescription = null)
                    }
                    // Edit is disabled when hasEditableItems is false, so an empty list, or a
                    // remote list with no qualifying rows, cannot enter selection.
                    IconButton(
                        enabled = hasEditableItems,
                        onClick = onEditClick,
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = LookCamComposeColors.themeBlue,
                            disabledContentColor = LookCamComposeColors.themeBlue.copy(alpha = 0.45f),
                        ),
                    ) {
                        Text(stringResource(R.string.global_edit))
                    }
                }
            },
        )

        // The download summary is shown only for remote listings.
        if (showDownloadSummary) {
            DownloadSummaryBar(
                ui = state.downloadSummary,
                onOpenDownloadCenter = onOpenDownloadCenterClick,
                onCancelAll = onCancelAllDownloadsClick,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(LookCamComposeColors.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // A pull-to-refresh gesture is ignored while editing, so the list is not reloaded
            // under an active selection.
            RefreshOverlayContainer(
                isRefreshing = state.isRefreshing,
                onRefresh = {
                    if (!state.isEditMode) onRefresh()
                },
                loadingContent = refreshEmptyContent,
                errorContent = refreshErrorContent,
            ) {
                // The empty panel appears only when nothing is loading, refreshing or failed and
                // the list has no rows. In every other case the list is composed, while the
                // overlay container handles the loading and error content.
                if (!state.isLoading && !state.isRefreshing && !state.isError && state.items.isEmpty()) {
                    RefreshStateBody {
                        CloudFilesEmpty()
                    }
                } else {
                    CloudFilesList(
                        state = state,
                        onLoadMore = onLoadMore,
                        onItemClick = onItemClick,
                        onItemLongClick = onItemLongClick,
                        onActionClick = onActionClick,
                        thumbnailGeneration = thumbnailGeneration,
                        viewedThumbnailPath = viewedThumbnailPath,
                        bottomInset = listBottom,
                    )
                }
            }
        }

        // The bottom bar exists only in edit mode. Local and remote listings build their action
        // sets differently.
        if (state.isEditMode) {
            if (state.isLocalMode) {
                EditBottomActionBar(
                    actions = buildLocalCloudFilesEditActions(
                        state = state,
                        allSelected = allSelected,
                        onSelectAllClick = onSelectAllClick,
                        onPlaySelectedClick = onPlaySelectedClick,
                        onConvertSelectedClick = onConvertSelectedClick,
                        onShareSelectedClick = onShareSelectedClick,
                        onSaveSelectedClick = onSaveSelectedClick,
                        onDeleteSelectedClick = onDeleteSelectedClick,
                    ),
                )
            } else {
                EditBottomActionBar(
                    actions = buildRemoteCloudFilesEditActions(
                        state = state,
                        allSelected = allSelected,
                        mode = selectionMode,
                        onSelectAllClick = onSelectAllClick,
                        onPlaySelectedClick = onPlaySelectedClick,
                        onDownloadSelectedClick = onDownloadSelectedClick,
                        onConvertSelectedClick = onConvertSelectedClick,
                        onShareSelectedClick = onShareSelectedClick,
                        onSaveSelectedClick = onSaveSelectedClick,
                        onDeleteSelectedClick = onDeleteSelectedClick,
                    ),
                )
            }
        }
    }
}

/**
 * Draws the rows and decides when to request the next page. Paging applies only in remote mode,
 * outside edit mode, and while no refresh or page load is running.
 */
@Composable
private fun CloudFilesList(
    state: CloudFilesUiState,
    thumbnailGeneration: Long,
    viewedThumbnailPath: (String) -> String?,
    bottomInset: androidx.compose.ui.unit.Dp,
    onLoadMore: () -> Unit,
    onItemClick: (CloudFileItemUi) -> Unit,
    onItemLongClick: (CloudFileItemUi) -> Unit,
    onActionClick: (CloudFileItemUi) -> Unit,
) {
    val listState = rememberLazyListState()
    // Holds the item count at the last onLoadMore call, with -1 meaning none is pending. While the
    // end of the list stays visible, this prevents a second request for a list size that was
    // already requested.
    var lastLoadMoreItemCount by remember { mutableIntStateOf(-1) }
    // derivedStateOf reads layoutInfo but only changes when the boolean flips, so scrolling does
    // not restart the effect on every frame. For example, with 20 rows in total (counting the
    // loading footer if shown) and a threshold of 3, the value turns true once index 17 is
    // visible.
    val shouldLoadMore = remember {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            layoutInfo.totalItemsCount > 0 &&
                lastVisibleIndex >= layoutInfo.totalItemsCount - LOAD_MORE_THRESHOLD
        }
    }

    // The effect restarts whenever the near-end flag or any paging-related state changes, so the
    // condition is checked again after each page arrives or each mode switch.
    LaunchedEffect(
        shouldLoadMore.value,
        state.items.size,
        state.canLoadMore,
        state.isLoadingMore,
        state.isRefreshing,
        state.isLocalMode,
        state.isEditMode,
    ) {
        // Leaving the near-end zone clears the guard, so scrolling back down later can request the
        // same size again.
        if (!shouldLoadMore.value) {
            lastLoadMoreItemCount = -1
            return@LaunchedEffect
        }
        // The request fires once per item count. For example, at 20 items onLoadMore runs and
        // stores 20; if the next page brings the list to 30 and the end is still near, 30 differs
        // from 20 and another request goes out.
        if (!state.isLocalMode && state.canLoadMore && !state.isLoadingMore && !state.isRefreshing && !state.isEditMode && lastLoadMoreItemCount != state.items.size) {
            lastLoadMoreItemCount = state.items.size
            onLoadMore()
        }
    }

    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .background(LookCamComposeColors.surface),
        contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 12.dp + bottomInset),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Using itemKey as the row key keeps each card's remembered thumbnail state attached to
        // its file when rows are inserted or reordered.
        items(
            items = state.items,
            key = { item -> item.itemKey },
            contentType = { "cloud_file_item" },
        ) { item ->
            CloudFileItemCard(
                item = item,
                thumbnailGeneration = thumbnailGeneration,
                viewedThumbnailPath = viewedThumbnailPath,
                onItemClick = onItemClick,
                onItemLongClick = onItemLongClick,
                onActionClick = onActionClick,
            )
        }
        // A spinner footer is shown while a page load is running. It also adds one to
        // totalItemsCount, which the near-end check reads.
        if (state.isLoadingMore) {
            item(key = "loading_more", contentType = "loading_more") {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = LookCamComposeColors.themeBlue,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}

/**
 * Draws one row: a thumbnail, a text column, and one trailing slot. The whole card handles click
 * and long click. The trailing slot holds a checkbox, a download action button, or an empty 44.dp
 * box, so the text column keeps the same width in every state.
 */
@Composable
fun CloudFileItemCard(
    item: CloudFileItemUi,
    onItemClick: (CloudFileItemUi) -> Unit,
    onItemLongClick: (CloudFileItemUi) -> Unit,
    onActionClick: (CloudFileItemUi) -> Unit,
    modifier: Modifier = Modifier,
    thumbnailGeneration: Long = 0L,
    viewedThumbnailPath: (String) -> String? = { null },
) {
    LookCamInteractiveCard(
        onClick = { onItemClick(item) },
        onLongClick = { onItemLongClick(item) },
        modifier = modifier.fillMaxWidth(),
        containerColor = LookCamComposeColors.surfaceContainer,
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
        shape = RoundedCornerShape(12.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CloudFileThumbnail(
                item = item,
                thumbnailGeneration = thumbnailGeneration,
                viewedThumbnailPath = viewedThumbnailPath,
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp, end = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            ) {
                Text(
                    text = item.name,
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 17.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = buildStatusText(item),
                    color = statusColor(item),
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = buildTimeText(item),
                        color = LookCamComposeColors.textSecondary,
                        fontSize = 12.sp,
                        lineHeight = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The percentage appears only for a determinate download. It uses the same
                    // rule that buildProgressText checks again.
                    if (item.status == CloudFileStatus.Downloading && !item.progressIndeterminate) {
                        Text(
                            text = buildProgressText(item),
                            color = LookCamComposeColors.themeBlue,
                            fontSize = 12.sp,
                            lineHeight = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
                // The optional audio warning may wrap to a second line, unlike the other
                // single-line texts.
                item.audioExportWarning?.let { warning ->
                    Text(
                        text = warning.asStringResource(),
                        color = LookCamComposeColors.themeBlue,
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // A legacy stream that is converting shows the same running, indeterminate bar as
                // a download, and statusColor applies the same test so the label and bar colors
                // match.
                val legacyConverting = item.isLegacyCsStream() &&
                    item.legacyConversionState == LegacyCloudConversionState.Converting
                if (legacyConverting ||
                    item.status == CloudFileStatus.Queued ||
                    item.status == CloudFileStatus.Downloading
                ) {
                    // Percent is clamped before scaling, so 135 becomes 1.0f and -5 becomes 0f.
                    // The bar is indeterminate while converting, while queued, or when the item
                    // marks its progress as indeterminate.
                    DownloadInlineProgress(
                        status = if (legacyConverting) {
                            DownloadVisualStatus.Running
                        } else {
                            item.status.toVisualStatus()
                        },
                        progress = item.progressPercent.coerceIn(0, 100) / 100f,
                        indeterminate = legacyConverting ||
                            item.status == CloudFileStatus.Queued ||
                            item.progressIndeterminate,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.dp),
                    )
                }
            }
            if (item.showSelection) {
                // onCheckedChange is null, so the checkbox is only an indicator; selection changes
                // reach the caller through the card's onItemClick.
                Checkbox(
                    checked = item.selected,
                    onCheckedChange = null,
                    modifier = Modifier.size(44.dp),
                )
            } else if (item.showActionButton) {
                // Both the tap and the pause callback of the trailing button go to onActionClick,
                // so the caller tells them apart by the item's status.
                val visualStatus = item.status.toVisualStatus()
                DownloadTrailingActionButton(
                    status = visualStatus,
                    onClick = { onActionClick(item) },
                    onPause = { onActionClick(item) },
                )
            } else {
                Box(modifier = Modifier.size(44.dp))
            }
        }
    }
}

/**
 * Picks a path for the thumbnail: a downloaded local file comes first, and the viewed-thumbnail
 * path returned by the callback is the fallback. The result is served from the memory cache, or
 * else decoded on the IO dispatcher.
 */
@Composable
private fun CloudFileThumbnail(
    item: CloudFileItemUi,
    thumbnailGeneration: Long,
    viewedThumbnailPath: (String) -> String?,
) {
    // A null localPath and a whitespace-only one both become blank, and the viewed path is used
    // instead.
    val localPath = item.localPath?.trim().orEmpty()
    // The callback is called again only when thumbnailGeneration or the item's key changes. A null
    // key yields an empty path without calling it.
    val viewedPath = remember(thumbnailGeneration, item.viewedThumbnailKey) {
        item.viewedThumbnailKey?.let(viewedThumbnailPath).orEmpty()
    }
    val resolvedPath = localPath.ifBlank { viewedPath }
    val density = LocalDensity.current
    // The request size matches the 96x64.dp box below, converted to pixels for the current
    // density.
    val requestWidth = with(density) { 96.dp.roundToPx() }
    val requestHeight = with(density) { 64.dp.roundToPx() }
    val supportsPath = remember(resolvedPath) {
        LocalMediaTypes.supportsThumbnail(resolvedPath)
    }
    // This synchronous cache lookup is keyed on status, size and modification time as well as
    // path, so a file that finishes downloading or changes on disk is looked up again rather than
    // showing an old bitmap.
    val cachedBitmap = remember(resolvedPath, supportsPath, item.status, item.sizeBytes, item.lastModified, requestWidth, requestHeight) {
        if (resolvedPath.isBlank() || !supportsPath) null else LocalMediaThumbnailCache.getCached(
            resolvedPath,
            requestWidth,
            requestHeight,
        )
    }
    val bitmap by produceState(
        initialValue = cachedBitmap,
        resolvedPath,
        supportsPath,
        item.status,
        item.sizeBytes,
        item.lastModified,
        requestWidth,
        requestHeight,
    ) {
        // Each restart begins from the current cached bitmap. Blank paths and unsupported types
        // get a null value, so the placeholder icon below is shown.
        value = cachedBitmap
        // No background load is started when the path is blank, the type is unsupported, or the
        // cache already had a bitmap.
        if (resolvedPath.isBlank() || !supportsPath || cachedBitmap != null) return@produceState
        // The load runs on Dispatchers.IO. A null result leaves the placeholder icon in place.
        value = withContext(Dispatchers.IO) {
            LocalMediaThumbnailCache.load(
                filePath = resolvedPath,
                requestWidth = requestWidth,
                requestHeight = requestHeight,
            )
        }
    }

    Box(
        modifier = Modifier
            .width(96.dp)
            .height(64.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(LookCamComposeColors.surfaceContainerHigh),
        contentAlignment = Alignment.TopStart,
    ) {
        // Without a bitmap, a row that has a path shows the downloaded icon, and a row with no
        // path shows the generic files icon.
        bitmap?.let { thumbnail ->
            Image(
                bitmap = thumbnail.asImageBitmap(),
                contentDescription = stringResource(R.string.cloud_manage_cloud_files),
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } ?: Image(
            painter = painterResource(
                if (resolvedPath.isNotBlank()) {
                    R.drawable.ic_cloud_manage_downloaded
                } else {
                    R.drawable.ic_cloud_manage_files
                },
            ),
            contentDescription = stringResource(R.string.cloud_manage_cloud_files),
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize(),
        )
        // The play overlay is drawn on every thumbnail, whether it is a bitmap or a placeholder
        // icon.
        Image(
            painter = painterResource(R.drawable.ic_play_overlay),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .size(28.dp),
        )
        // The corner badge marks whether the row comes from the cloud or from local storage.
        LookCamThumbnailCornerBadge(
            text = stringResource(
                when (item.source) {
                    CloudFileSource.Cloud -> R.string.media_source_badge_cloud
                    CloudFileSource.Local -> R.string.media_source_badge_local
                },
            ),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp),
        )
    }
}

/**
 * An empty or blank message falls back to the base module's generic load-failure string.
 */
@Composable
private fun CloudFilesError(message: String, onRetryClick: () -> Unit) {
    RefreshErrorState(
        message = message.ifBlank { stringResource(com.pelvivio.look_cam.base.R.string.base_error_load_failed) },
        onRetryClick = onRetryClick,
    )
}

@Composable
private fun CloudFilesEmpty() {
    // The trailing lambda is empty, so the empty panel has no action content.
    RefreshStatePanel(
        title = stringResource(R.string.global_no_file),
        message = stringResource(R.string.state_cloud_files_empty_message),
        illustrationType = RefreshStateIllustration.CloudEmpty,
    ) {}
}

@Composable
private fun CloudFilesLoading() {
    RefreshLoadingState()
}

/**
 * Uses the same converting-legacy test as the card's progress bar, so the status text is colored
 * Running while the bar animates.
 */
@Composable
private fun statusColor(item: CloudFileItemUi): Color {
    return if (item.isLegacyCsStream() &&
        item.legacyConversionState == LegacyCloudConversionState.Converting
    ) {
        downloadStatusColor(
            DownloadVisualStatus.Running,
        )
    } else {
        downloadStatusColor(item.status.toVisualStatus())
    }
}

/**
 * Builds the status line. Legacy streams show their conversion state, which takes priority over
 * download status. A download in its processing phase gets its own label. Everything else uses the
 * label for its visual status.
 */
@Composable
private fun buildStatusText(item: CloudFileItemUi): String {
    // A size of zero or below is dropped, so the line shows only the status. Otherwise the
    // formatted size comes first, separated from the status by two spaces.
    val size = item.sizeBytes.takeIf { it > 0 }?.let(::formatDownloadBytes)
    val status = if (item.isLegacyCsStream()) {
        when (item.legacyConversionState) {
            LegacyCloudConversionState.Converting -> stringResource(R.string.cloud_files_legacy_converting)
            LegacyCloudConversionState.Ready -> stringResource(R.string.cloud_files_legacy_converted)
            LegacyCloudConversionState.Failed -> stringResource(R.string.cloud_files_legacy_conversion_failed)
            LegacyCloudConversionState.NotRequested -> stringResource(R.string.cloud_files_legacy_format)
        }
    } else if (item.status == CloudFileStatus.Downloading && item.downloadPhase == DownloadTaskPhase.Processing) {
        stringResource(R.string.download_center_status_processing)
    } else {
        downloadStatusLabel(item.status.toVisualStatus())
    }
    return if (size.isNullOrBlank()) status else "$size  $status"
}

/**
 * Formats lastModified as milliseconds using the device's date and time formats but a fixed UTC
 * zone, so the wall-clock time shown does not change with the device's time zone.
 */
@Composable
private fun buildTimeText(item: CloudFileItemUi): String {
    // Reads the current resources so configuration changes are tracked.
    LocalResources.current
    val context = LocalContext.current
    val date = Date(item.lastModified)
    // A new format object is created on each call and its zone is set before formatting, so no
    // shared formatter is changed.
    val dateStr = android.text.format.DateFormat.getMediumDateFormat(context).apply {
        timeZone = CLOUD_UTC_TIME_ZONE
    }.format(date)
    val timeStr = android.text.format.DateFormat.getTimeFormat(context).apply {
        timeZone = CLOUD_UTC_TIME_ZONE
    }.format(date)
    return "$dateStr $timeStr"
}

/**
 * Returns an empty string unless the download is determinate. A clamped percent of 42 formats as
 * "42%", with digits following the default locale.
 */
private fun buildProgressText(item: CloudFileItemUi): String {
    return if (item.status == CloudFileStatus.Downloading && !item.progressIndeterminate) {
        String.format(Locale.getDefault(), "%d%%", item.progressPercent.coerceIn(0, 100))
    } else {
        ""
    }
}

/**
 * A single UTC zone shared by every call to buildTimeText.
 */
private val CLOUD_UTC_TIME_ZONE = utcTimeZone()
/**
 * The number of rows from the end at which the next page is requested.
 */
private const val LOAD_MORE_THRESHOLD = 3

/**
 * Classifies a remote selection. The result is None outside remote edit mode, when nothing is
 * selected, or when no selected row shows a checkbox. It is LocalOnly when every selected row has
 * a local file. It is MixedSelectOnly when some have local files or are queued or downloading.
 * Otherwise it is DownloadableOnly.
 */
private fun remoteSelectionMode(state: CloudFilesUiState): RemoteCloudFilesSelectionMode {
    if (state.isLocalMode || !state.isEditMode || state.selectedCount <= 0) {
        return RemoteCloudFilesSelectionMode.None
    }
    // selectedCount can be positive while no selected row shows a checkbox, so the filtered list
    // is checked for emptiness separately.
    val selectedItems = state.items.filter { it.showSelection && it.selected }
    if (selectedItems.isEmpty()) return RemoteCloudFilesSelectionMode.None
    if (selectedItems.all { !it.localPath.isNullOrBlank() }) {
        return RemoteCloudFilesSelectionMode.LocalOnly
    }
    // For example, one downloaded row and one remote-only row give MixedSelectOnly, which offers
    // only select-all. Two remote-only rows that are not queued or downloading give
    // DownloadableOnly.
    return if (selectedItems.any { !it.localPath.isNullOrBlank() || it.status == CloudFileStatus.Queued || it.status == CloudFileStatus.Downloading }) {
        RemoteCloudFilesSelectionMode.MixedSelectOnly
    } else {
        RemoteCloudFilesSelectionMode.DownloadableOnly
    }
}

/**
 * Computes the flags that drive the play, convert, share and save actions. An empty selection
 * makes every flag false, which leaves only select-all and delete.
 */
private fun localFileSelection(state: CloudFilesUiState): LocalFileSelection {
    val selectedItems = state.items.filter { it.showSelection && it.selected }
    val selectedAllLegacy = selectedItems.isNotEmpty() && selectedItems.all {
        it.isLegacyCsStream()
    }
    // A legacy row counts as exportable only after it has a converted MP4 path. Non-legacy rows
    // are always exportable.
    val selectedAllExportable = selectedItems.isNotEmpty() && selectedItems.all {
        !it.isLegacyCsStream() || !it.convertedMp4Path.isNullOrBlank()
    }
    // A legacy row that is already converting is not offered for conversion again.
    val selectedHasConvertibleLegacy = selectedItems.any {
        it.isLegacyCsStream() && it.convertedMp4Path.isNullOrBlank() &&
            it.legacyConversionState != LegacyCloudConversionState.Converting
    }
    return LocalFileSelection(
        items = selectedItems,
        allLegacy = selectedAllLegacy,
        allExportable = selectedAllExportable,
        hasConvertibleLegacy = selectedHasConvertibleLegacy,
    )
}

/**
 * Remote actions always start with select-all. A downloadable selection adds Download. A fully
 * local selection gets the same play, convert, share, save and delete rules as the local listing.
 * A mixed selection, or none, gets nothing more.
 */
@Composable
private fun buildRemoteCloudFilesEditActions(
    state: CloudFilesUiState,
    allSelected: Boolean,
    mode: RemoteCloudFilesSelectionMode,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onDownloadSelectedClick: () -> Unit,
    onConvertSelectedClick: () -> Unit,
    onShareSelectedClick: () -> Unit,
    onSaveSelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit,
): List<EditAction> = buildList {
    val selectAllIcon = if (allSelected) R.mipmap.check else R.mipmap.uncheck
    add(
        EditAction(
            "select_all",
            selectAllIcon,
            stringResource(if (allSelected) R.string.media_unselect_all else R.string.media_select_all),
            onClick = onSelectAllClick,
        ),
    )
    when (mode) {
        RemoteCloudFilesSelectionMode.DownloadableOnly -> {
            add(
                EditAction(
                    "download",
                    R.drawable.ic_cloudsd_download,
                    stringResource(R.string.cloudsd_download),
                    enabled = state.selectedCount > 0,
                    onClick = onDownloadSelectedClick,
                ),
            )
        }
        RemoteCloudFilesSelectionMode.LocalOnly -> {
            val selection = localFileSelection(state)
            // Play is offered only when exactly one row is selected.
            if (selection.items.size == 1) {
                add(
                    EditAction(
                        "play",
                        R.drawable.ic_play_overlay,
                        stringResource(R.string.playback_action_play),
                        enabled = true,
                        onClick = onPlaySelectedClick,
                    ),
                )
            }
            // Convert replaces share and save when every selected row is legacy and at least one
            // still needs converting. For example, one converted and one unconverted legacy row
            // show Convert. If every legacy row is converted, share and save appear instead. If
            // the only unconverted row is already converting, neither appears.
            if (selection.allLegacy && selection.hasConvertibleLegacy) {
                add(
                    EditAction(
                        "convert",
                        R.mipmap.icon_xia_def,
                        stringResource(R.string.cloud_files_convert_to_mp4),
                        enabled = true,
                        onClick = onConvertSelectedClick,
                    ),
                )
            } else if (selection.allExportable) {
                add(
                    EditAction(
                        "share",
                        R.mipmap.btn_fen_def,
                        stringResource(R.string.media_share),
                        onClick = onShareSelectedClick,
                    ),
                )
                add(
                    EditAction(
                        "save",
                        R.mipmap.icon_xia_def,
                        stringResource(R.string.photos_save_to_album),
                        onClick = onSaveSelectedClick,
                    ),
                )
            }
            // Delete is always listed in this mode and is enabled only when selectedCount is
            // positive.
            add(
                EditAction(
                    "delete",
                    R.mipmap.btn_shan_def,
                    stringResource(R.string.cloudsd_action_delete),
                    enabled = state.selectedCount > 0,
                    destructive = true,
                    onClick = onDeleteSelectedClick,
                ),
            )
        }
        // These modes show only the select-all entry added above.
        RemoteCloudFilesSelectionMode.MixedSelectOnly,
        RemoteCloudFilesSelectionMode.None,
        -> Unit
    }
}

/**
 * Local listings always use the full rule set below, without a selection mode. It matches the
 * LocalOnly branch of the remote builder.
 */
@Composable
private fun buildLocalCloudFilesEditActions(
    state: CloudFilesUiState,
    allSelected: Boolean,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onConvertSelectedClick: () -> Unit,
    onShareSelectedClick: () -> Unit,
    onSaveSelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit,
): List<EditAction> = buildList {
    val selectAllIcon = if (allSelected) R.mipmap.check else R.mipmap.uncheck
    add(
        EditAction(
            "select_all",
            selectAllIcon,
            stringResource(if (allSelected) R.string.media_unselect_all else R.string.media_select_all),
            onClick = onSelectAllClick,
        ),
    )
    val selection = localFileSelection(state)
    if (selection.items.size == 1) {
        add(
            EditAction(
                "play",
                R.drawable.ic_play_overlay,
                stringResource(R.string.playback_action_play),
                enabled = true,
                onClick = onPlaySelectedClick,
            ),
        )
    }
    if (selection.allLegacy && selection.hasConvertibleLegacy) {
        add(
            EditAction(
                "convert",
                R.mipmap.icon_xia_def,
                stringResource(R.string.cloud_files_convert_to_mp4),
                enabled = true,
                onClick = onConvertSelectedClick,
            ),
        )
    } else if (selection.allExportable) {
        add(
            EditAction(
                "share",
                R.mipmap.btn_fen_def,
                stringResource(R.string.media_share),
                onClick = onShareSelectedClick,
            ),
        )
        add(
            EditAction(
                "save",
                R.mipmap.icon_xia_def,
                stringResource(R.string.photos_save_to_album),
                onClick = onSaveSelectedClick,
            ),
        )
    }
    add(
        EditAction(
            "delete",
            R.mipmap.btn_shan_def,
            stringResource(R.string.cloudsd_action_delete),
            enabled = state.selectedCount > 0,
            destructive = true,
            onClick = onDeleteSelectedClick,
        ),
    )
}

/**
 * Previews the default state with no-op callbacks.
 */
@Preview
@Composable
private fun CloudFilesScreenPreview() {
    LookCamComposeTheme {
        CloudFilesScreen(
            state = CloudFilesUiState(),
            onNavigateUp = {},
            onOpenDownloadCenterClick = {},
            onCancelAllDownloadsClick = {},
            onPickDayClick = {},
            onRefresh = {},
            onLoadMore = {},
            onItemClick = {},
            onItemLongClick = {},
            onActionClick = {},
            onEditClick = {},
            onDoneClick = {},
            onSelectAllClick = {},
            onPlaySelectedClick = {},
            onDownloadSelectedClick = {},
            onConvertSelectedClick = {},
            onShareSelectedClick = {},
            onSaveSelectedClick = {},
            onDeleteSelectedClick = {},
            onRetryClick = {},
        )
    }
}
