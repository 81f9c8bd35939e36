/*
 * Renders the download center screen: a top bar, an Active/History segmented switch, history
 * filter chips on the History tab, and then either an empty-state illustration or a lazy list of
 * task cards. In edit mode it also shows a bottom action bar. The screen holds no state of its
 * own. Everything it draws comes from DownloadCenterUiState, and every tap goes to a callback from
 * the caller, so the caller decides changes to the tab, filter, selection and edit mode. Each task
 * card builds a thumbnail, which is looked up in the cache during composition and otherwise
 * decoded on the IO dispatcher. It then adds name and device text, source, status and size badges,
 * and either progress or a failure message. The edit actions offered depend on the state's
 * selection mode and selected count.
 */
package com.pelvivio.look_cam.ui.download

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.RefreshStateBody
import com.pelvivio.look_cam.ui.compose.component.EditAction
import com.pelvivio.look_cam.ui.compose.component.EditBottomActionBar
import com.pelvivio.look_cam.ui.compose.component.LookCamFilterChoiceChip
import com.pelvivio.look_cam.ui.compose.component.LookCamInteractiveCard
import com.pelvivio.look_cam.ui.compose.component.LookCamSegmentedChoiceChip
import com.pelvivio.look_cam.ui.compose.component.LookCamTextBadge
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.media.preview.LocalMediaTypes
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DownloadCenterScreen(
    state: DownloadCenterUiState,
    onNavigateUp: () -> Unit,
    onSelectTab: (DownloadCenterTab) -> Unit,
    onSelectHistoryFilter: (DownloadCenterHistoryFilter) -> Unit,
    onTaskClick: (DownloadTaskUi) -> Unit,
    onTaskLongClick: (DownloadTaskUi) -> Unit,
    onEditClick: () -> Unit,
    onDoneClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onShareSelectedClick: () -> Unit,
    onSaveSelectedClick: () -> Unit,
    onRetrySelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The list's bottom padding is a fixed 100.dp in edit mode. Otherwise it is the larger of the
    // navigation-bar and system-gesture insets, so the last card can scroll clear of whichever is
    // taller. For example, a 48.dp navigation bar and a 32.dp gesture inset give 48.dp, and with
    // the extra 10.dp added below that becomes 58.dp.
    val bottomContentPadding = if (state.isEditMode) {
        100.dp
    } else {
        maxOf(
            WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
            WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding(),
        )
    }
    // Children stack top to bottom: the top bar, then the weighted content column, then the action
    // bar in edit mode. The action bar comes last, so it sits below the content rather than over
    // it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // In edit mode the title shows how many tasks are selected instead of the screen name.
        LookCamTopBar(
            title = if (state.isEditMode) {
                stringResource(R.string.download_center_selected_count, state.selectedCount)
            } else {
                stringResource(R.string.download_center_title)
            },
            onBackClick = onNavigateUp,
            centerTitle = true,
            navigationIconTint = LookCamComposeColors.themeBlue,
            actions = {
                if (
                    state.selectedTab == DownloadCenterTab.History &&
                    (state.visibleTasks.isNotEmpty() || state.isEditMode)
                ) {
                    // The Edit/Done button appears only on the History tab. It shows when there
                    // are visible tasks, or while edit mode is on. The second condition keeps Done
                    // reachable even if every visible task disappears while editing.
                    TextButton(
                        onClick = if (state.isEditMode) onDoneClick else onEditClick,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = LookCamComposeColors.themeBlue,
                        ),
                    ) {
                        // The label follows the same isEditMode test as onClick, so "Done" always
                        // calls onDoneClick and "Edit" always calls onEditClick.
                        Text(
                            text = stringResource(
                                if (state.isEditMode) R.string.global_done else R.string.cloudsd_action_edit,
                            ),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            },
        )
        // weight(1f) gives this column all the height left after the top bar and the optional
        // action bar. This keeps the action bar pinned to the bottom edge.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(LookCamComposeColors.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DownloadCenterTabs(
                state = state,
                tab = state.selectedTab,
                onSelectTab = onSelectTab,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            )
            // History filters exist only on the History tab. The Active tab goes straight from the
            // tab switch to the list or the empty state.
            if (state.selectedTab == DownloadCenterTab.History) {
                DownloadCenterHistoryFilters(
                    state = state,
                    filter = state.historyFilter,
                    onSelectFilter = onSelectHistoryFilter,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
            // The empty body replaces the list whenever visibleTasks is empty. Its message depends
            // only on the selected tab, not on the history filter.
            if (state.visibleTasks.isEmpty()) {
                RefreshStateBody(
                    modifier = Modifier.weight(1f),
                    containerColor = LookCamComposeColors.background,
                    contentPadding = PaddingValues(horizontal = 28.dp),
                ) {
                    // The illustration and the two texts are emitted straight into
                    // RefreshStateBody's content lambda. How they are arranged therefore depends
                    // on that container.
                    DownloadCenterEmptyState(tab = state.selectedTab)
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = 10.dp,
                        end = 16.dp,
                        bottom = bottomContentPadding + 10.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying items by taskId keeps each card's remembered state, such as its
                    // loaded thumbnail, attached to the same task when items move or are removed.
                    // taskId values must be unique within visibleTasks, because LazyColumn rejects
                    // duplicate keys.
                    items(state.visibleTasks, key = { task -> task.taskId }) { task ->
                        DownloadTaskCard(
                            ui = task,
                            onTaskClick = onTaskClick,
                            onTaskLongClick = onTaskLongClick,
                        )
                    }
                }
            }
        }
        // The action list is rebuilt on every recomposition, so the enabled flags and the play
        // button follow the current selectedCount and selection mode.
        if (state.isEditMode) {
            EditBottomActionBar(
                actions = buildDownloadCenterEditActions(
                    state = state,
                    onSelectAllClick = onSelectAllClick,
                    onPlaySelectedClick = onPlaySelectedClick,
                    onShareSelectedClick = onShareSelectedClick,
                    onSaveSelectedClick = onSaveSelectedClick,
                    onRetrySelectedClick = onRetrySelectedClick,
                    onDeleteSelectedClick = onDeleteSelectedClick,
                ),
            )
        }
    }
}

/**
 * Draws a two-option segmented switch inside a flat rounded card. Each chip gets half the width
 * through weight(1f), shows its count from state.activeCount or state.historyCount, and is
 * highlighted when it matches tab. A tap only reports the chosen tab; the caller must update
 * selectedTab.
 */
@Composable
private fun DownloadCenterTabs(
    state: DownloadCenterUiState,
    tab: DownloadCenterTab,
    onSelectTab: (DownloadCenterTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = LookCamComposeColors.surfaceContainerHigh,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier = Modifier.padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DownloadCenterTabChip(
                text = stringResource(R.string.download_center_tab_active),
                count = state.activeCount,
                selected = tab == DownloadCenterTab.Active,
                onClick = { onSelectTab(DownloadCenterTab.Active) },
                modifier = Modifier.weight(1f),
            )
            DownloadCenterTabChip(
                text = stringResource(R.string.download_center_tab_history),
                count = state.historyCount,
                selected = tab == DownloadCenterTab.History,
                onClick = { onSelectTab(DownloadCenterTab.History) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Passes its arguments unchanged to LookCamSegmentedChoiceChip, so the tab chips share that
 * component's look.
 */
@Composable
private fun DownloadCenterTabChip(
    text: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LookCamSegmentedChoiceChip(
        text = text,
        count = count,
        selected = selected,
        onClick = onClick,
        modifier = modifier,
    )
}

/**
 * Draws one equally weighted chip per DownloadCenterHistoryFilter entry. Each chip takes its count
 * from the matching state field. The when is exhaustive, so adding a filter entry needs a new
 * count branch here before the code compiles.
 */
@Composable
private fun DownloadCenterHistoryFilters(
    state: DownloadCenterUiState,
    filter: DownloadCenterHistoryFilter,
    onSelectFilter: (DownloadCenterHistoryFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // entries follows the enum's declaration order, which sets the order of the chips from
        // left to right.
        DownloadCenterHistoryFilter.entries.forEach { entry ->
            DownloadCenterFilterChip(
                text = stringResource(entry.labelRes()),
                count = when (entry) {
                    DownloadCenterHistoryFilter.All -> state.historyCount
                    DownloadCenterHistoryFilter.Completed -> state.completedHistoryCount
                    DownloadCenterHistoryFilter.Failed -> state.failedHistoryCount
                    DownloadCenterHistoryFilter.Canceled -> state.canceledHistoryCount
                },
                selected = filter == entry,
                onClick = { onSelectFilter(entry) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Passes its arguments unchanged to LookCamFilterChoiceChip.
 */
@Composable
private fun DownloadCenterFilterChip(
    text: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LookCamFilterChoiceChip(
        text = text,
        count = count,
        selected = selected,
        onClick = onClick,
        modifier = modifier,
    )
}

/**
 * Lays out one task card: the thumbnail on the left, the text and badge column in the middle, and
 * an optional checkbox on the right. Both tap and long-press hand the whole DownloadTaskUi to the
 * caller, which decides whether that opens the task or toggles selection.
 */
@Composable
private fun DownloadTaskCard(
    ui: DownloadTaskUi,
    onTaskClick: (DownloadTaskUi) -> Unit,
    onTaskLongClick: (DownloadTaskUi) -> Unit,
) {
    LookCamInteractiveCard(
        onClick = { onTaskClick(ui) },
        onLongClick = { onTaskLongClick(ui) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        containerColor = LookCamComposeColors.surface,
        border = BorderStroke(1.dp, LookCamComposeColors.divider.copy(alpha = 0.7f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DownloadTaskThumbnail(ui = ui)
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text column take the width left between the fixed 92.dp
            // thumbnail and the optional checkbox. The 78.dp minimum height keeps cards without a
            // progress row from shrinking below the thumbnail's height.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 78.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // The file name stays on a single line and ends with an ellipsis, so long names
                // never change the card's height.
                Text(
                    text = ui.rawDisplayNameOrFallback(),
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 19.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(5.dp))
                // The device label falls back from the display name to the device id, and then to
                // "-" when both are blank. For example, a display name of "  " with id "abc" shows
                // "abc".
                Text(
                    text = stringResource(
                        R.string.download_center_meta_device_format,
                        ui.deviceDisplayName.ifBlank { ui.deviceId.ifBlank { "-" } },
                    ),
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(7.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DownloadSourceBadge(
                        text = stringResource(ui.sourceType.labelRes()),
                        sourceType = ui.sourceType,
                    )
                    // A running task in the processing phase shows the processing label. Every
                    // other case uses the generic label for its visual status. The pill's colors
                    // still come from the status alone.
                    DownloadStatusPill(
                        status = ui.status,
                        text = when {
                            ui.status == DownloadTaskStatus.Running &&
                                ui.phase == DownloadTaskPhase.Processing ->
                                stringResource(R.string.download_center_status_processing)
                            else -> downloadStatusLabel(ui.status.toVisualStatus())
                        },
                    )
                    // The size pill appears only when a total is known (greater than 0) and the
                    // task is not running. A running task reports its bytes through the progress
                    // text below instead. A queued task with a known size shows both.
                    if (ui.totalBytes > 0L && ui.status != DownloadTaskStatus.Running) {
                        DownloadInfoPill(text = formatDownloadBytes(ui.totalBytes))
                    }
                }
                // Adds a progress bar and text, a failure message, or nothing, depending on the
                // task's status.
                DownloadTaskProgressOrFailure(ui = ui)
            }
            // The checkbox shows only when the task's showSelection is set. With onCheckedChange
            // set to null the checkbox is display-only, so taps reach the card's onClick. The
            // 44.dp size keeps a full touch target.
            if (ui.showSelection) {
                Spacer(Modifier.width(8.dp))
                Checkbox(
                    checked = ui.selected,
                    onCheckedChange = null,
                    modifier = Modifier.size(44.dp),
                )
            }
        }
    }
}

@Composable
private fun DownloadTaskThumbnail(
    ui: DownloadTaskUi,
    modifier: Modifier = Modifier,
) {
    // A null path becomes an empty string, and surrounding whitespace is trimmed. A blank path
    // means no thumbnail load and no play overlay.
    val localPath = ui.localPath?.trim().orEmpty()
    val density = LocalDensity.current
    // The target size is the box's dp size in pixels. For example, at density 2.0 this gives 184 ×
    // 136 px, so the decoded bitmap matches the display size.
    val targetWidthPx = with(density) { 92.dp.roundToPx() }
    val targetHeightPx = with(density) { 68.dp.roundToPx() }
    // Keyed on the path, so the file-type check runs again only when the path changes, not on
    // every recomposition.
    val supportsThumbnail = remember(localPath) {
        LocalMediaTypes.supportsThumbnail(localPath)
    }
    // The cache is read again whenever the task's status or update time changes.
    val cachedImage = remember(localPath, supportsThumbnail, ui.status, ui.updatedAt, targetWidthPx, targetHeightPx) {
        // This is a synchronous cache lookup during composition. It gives null for a blank or
        // unsupported path, and in that case the effect below skips loading as well.
        if (localPath.isNotBlank() && supportsThumbnail) {
            LocalMediaThumbnailCache.getCached(localPath, targetWidthPx, targetHeightPx)
        } else {
            null
        }
    }
    // On first composition the state holds cachedImage. The effect restarts whenever any of the
    // same keys changes. With a cache hit, or with a blank or unsupported path, it sets the state to
    // cachedImage and returns without loading. Otherwise it writes the decoded result, and a null
    // result leaves the placeholder on screen.
    val bitmap by produceState(
        initialValue = cachedImage,
        localPath,
        supportsThumbnail,
        ui.status,
        ui.updatedAt,
        targetWidthPx,
        targetHeightPx,
    ) {
        if (localPath.isBlank() || !supportsThumbnail || cachedImage != null) {
            value = cachedImage
            return@produceState
        }
        // withContext(Dispatchers.IO) keeps the file decode off the main thread. If the card
        // leaves composition or a key changes, the coroutine is cancelled before the assignment.
        value = withContext(Dispatchers.IO) {
            loadDownloadThumbnail(
                localPath = localPath,
                targetWidthPx = targetWidthPx,
                targetHeightPx = targetHeightPx,
            )
        }
    }
    // The 16.dp rounded clip applies to both the cropped image and the placeholder, so either one
    // fills the same rounded 92 × 68 dp tile.
    Box(
        modifier = modifier
            .width(92.dp)
            .height(68.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(LookCamComposeColors.surfaceContainerHigh),
        contentAlignment = Alignment.TopStart,
    ) {
        // A local copy of the delegated state value lets the null check smart-cast it for Image.
        val image = bitmap
        if (image != null) {
            // Crop scales the bitmap to cover the whole tile and trims the overflow, so images
            // that are not 92:68 still leave no empty bars.
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = stringResource(R.string.download_center_thumbnail_content_description),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            DownloadTaskThumbnailPlaceholder(
                type = ui.sourceType,
                status = ui.status,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The play overlay marks succeeded tasks that have a local file. It is drawn over either
        // the thumbnail or the placeholder, centred in the tile.
        if (ui.status == DownloadTaskStatus.Succeeded && localPath.isNotBlank()) {
            DownloadTaskPlayOverlay(modifier = Modifier.align(Alignment.Center))
        }
    }
}

/**
 * Draws a download glyph when no bitmap is available. The color is chosen by precedence: Failed
 * first, then Cloud, then every other source. For example, a failed cloud task uses the error
 * color, not the blue. The coordinates are fixed dp values that assume the 92 × 68 dp tile. The
 * white card is 48 × 40 at (22, 14), so its centre is (46, 34), the middle of the tile. The arrow
 * shaft runs down x = 46, and its two heads meet at (46, 43).
 */
@Composable
private fun DownloadTaskThumbnailPlaceholder(
    type: DownloadSourceType,
    status: DownloadTaskStatus,
    modifier: Modifier = Modifier,
) {
    val color = when {
        status == DownloadTaskStatus.Failed -> LookCamComposeColors.error
        type == DownloadSourceType.Cloud -> LookCamComposeColors.themeBlue
        else -> LookCamComposeColors.themeBlueHighlight
    }
    Canvas(modifier = modifier) {
        drawRoundRect(
            color = color.copy(alpha = 0.12f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(16.dp.toPx(), 16.dp.toPx()),
        )
        drawRoundRect(
            color = Color.White.copy(alpha = 0.72f),
            topLeft = androidx.compose.ui.geometry.Offset(22.dp.toPx(), 14.dp.toPx()),
            size = androidx.compose.ui.geometry.Size(48.dp.toPx(), 40.dp.toPx()),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(10.dp.toPx(), 10.dp.toPx()),
        )
        drawLine(
            color = color,
            start = androidx.compose.ui.geometry.Offset(46.dp.toPx(), 24.dp.toPx()),
            end = androidx.compose.ui.geometry.Offset(46.dp.toPx(), 42.dp.toPx()),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = androidx.compose.ui.geometry.Offset(38.dp.toPx(), 35.dp.toPx()),
            end = androidx.compose.ui.geometry.Offset(46.dp.toPx(), 43.dp.toPx()),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = androidx.compose.ui.geometry.Offset(54.dp.toPx(), 35.dp.toPx()),
            end = androidx.compose.ui.geometry.Offset(46.dp.toPx(), 43.dp.toPx()),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Draws a 30.dp play badge: a translucent dark disc, a white triangle and a faint blue ring. The
 * triangle's points (12, 9), (12, 21) and (22, 15) are centred on y = 15, half of 30. Its x range
 * of 12 to 22 sits slightly right of centre, which balances the triangle's shape visually.
 */
@Composable
private fun DownloadTaskPlayOverlay(
    modifier: Modifier = Modifier,
) {
    val blue = LookCamComposeColors.themeBlue
    Canvas(modifier = modifier.size(30.dp)) {
        drawCircle(
            color = Color.Black.copy(alpha = 0.34f),
            radius = size.minDimension / 2f,
        )
        val path = Path().apply {
            moveTo(12.dp.toPx(), 9.dp.toPx())
            lineTo(12.dp.toPx(), 21.dp.toPx())
            lineTo(22.dp.toPx(), 15.dp.toPx())
            close()
        }
        drawPath(path, Color.White)
        drawCircle(
            color = blue.copy(alpha = 0.18f),
            radius = size.minDimension / 2f,
            style = Stroke(width = 1.5.dp.toPx()),
        )
    }
}

/**
 * Running and Queued tasks show a progress bar with text underneath. Running and Queued take
 * precedence over any failureMessage. Any other status with a non-null failureMessage shows that
 * message in the error color, up to two lines. Otherwise nothing is added.
 */
@Composable
private fun DownloadTaskProgressOrFailure(
    ui: DownloadTaskUi,
    modifier: Modifier = Modifier,
) {
    when {
        ui.status == DownloadTaskStatus.Running || ui.status == DownloadTaskStatus.Queued -> {
            Spacer(Modifier.height(9.dp))
            // The fraction and the indeterminate flag both come from helper functions, so how
            // progress is measured is decided there, not in this card.
            DownloadInlineProgress(
                status = ui.status.toVisualStatus(),
                progress = ui.progressFraction(),
                indeterminate = ui.progressIndeterminate(),
                modifier = modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(5.dp))
            // This uses the same processing substitution as the status pill, so the pill and the
            // progress text agree during post-download processing.
            Text(
                text = if (ui.status == DownloadTaskStatus.Running && ui.phase == DownloadTaskPhase.Processing) {
                    stringResource(R.string.download_center_status_processing)
                } else {
                    ui.progressText()
                },
                color = LookCamComposeColors.textSecondary,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        ui.failureMessage != null -> {
            Spacer(Modifier.height(7.dp))
            Text(
                text = ui.failureMessage.asStringResource(),
                color = LookCamComposeColors.error,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Draws a neutral grey badge for secondary facts such as the file size.
 */
@Composable
private fun DownloadInfoPill(
    text: String,
    modifier: Modifier = Modifier,
) {
    LookCamTextBadge(
        text = text,
        contentColor = LookCamComposeColors.textSecondary,
        containerColor = LookCamComposeColors.surfaceContainerHigh,
        modifier = modifier,
    )
}

/**
 * Colors the source badge by source type, with the same hue at 10% alpha as the background. The
 * when is exhaustive, so a new source type needs a color here.
 */
@Composable
private fun DownloadSourceBadge(
    text: String,
    sourceType: DownloadSourceType,
    modifier: Modifier = Modifier,
) {
    val color = when (sourceType) {
        DownloadSourceType.Cloud -> LookCamComposeColors.themeBlue
        DownloadSourceType.Sd -> LookCamComposeColors.themeBlueHighlight
    }
    LookCamTextBadge(
        text = text,
        contentColor = color,
        containerColor = color.copy(alpha = 0.10f),
        modifier = modifier,
    )
}

/**
 * The colors always come from the task's visual status. The text comes from the caller, so the
 * label can differ from the status, as with the processing label.
 */
@Composable
private fun DownloadStatusPill(
    status: DownloadTaskStatus,
    text: String,
    modifier: Modifier = Modifier,
) {
    val contentColor = downloadStatusColor(status.toVisualStatus())
    val containerColor = downloadStatusContainerColor(status.toVisualStatus())
    LookCamTextBadge(
        text = text,
        contentColor = contentColor,
        containerColor = containerColor,
        modifier = modifier,
    )
}

@Composable
private fun buildDownloadCenterEditActions(
    state: DownloadCenterUiState,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onShareSelectedClick: () -> Unit,
    onSaveSelectedClick: () -> Unit,
    onRetrySelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit,
): List<EditAction> = buildList {
    add(
        EditAction(
            id = "select_all",
            iconRes = if (state.allSelectableVisibleSelected) R.mipmap.check else R.mipmap.uncheck,
            label = stringResource(
                if (state.allSelectableVisibleSelected) R.string.media_unselect_all else R.string.media_select_all,
            ),
            onClick = onSelectAllClick,
        ),
    )
    when (state.selectedSelectionMode) {
        DownloadCenterSelectionMode.SucceededLocal -> {
            // Play is offered only for exactly one selected task. It is left out, not disabled,
            // for any other count.
            if (state.selectedCount == 1) {
                add(
                    EditAction(
                        id = "play",
                        iconRes = R.drawable.ic_play_overlay,
                        label = stringResource(R.string.playback_action_play),
                        enabled = true,
                        onClick = onPlaySelectedClick,
                    ),
                )
            }
            // Share, save and delete stay visible but disabled when nothing is selected, so the
            // bar layout stays the same within this mode.
            add(
                EditAction(
                    id = "share",
                    iconRes = R.mipmap.btn_fen_def,
                    label = stringResource(R.string.media_share),
                    enabled = state.selectedCount > 0,
                    onClick = onShareSelectedClick,
                ),
            )
            add(
                EditAction(
                    id = "save",
                    iconRes = R.mipmap.icon_xia_def,
                    label = stringResource(R.string.global_save),
                    enabled = state.selectedCount > 0,
                    onClick = onSaveSelectedClick,
                ),
            )
            add(
                EditAction(
                    id = "delete",
                    iconRes = R.mipmap.btn_shan_def,
                    label = stringResource(R.string.cloudsd_action_delete),
                    enabled = state.selectedCount > 0,
                    destructive = true,
                    onClick = onDeleteSelectedClick,
                ),
            )
        }
        DownloadCenterSelectionMode.Failed -> {
            add(
                EditAction(
                    id = "retry",
                    iconRes = R.mipmap.refresh_icon,
                    label = stringResource(R.string.global_retry),
                    enabled = state.selectedCount > 0,
                    onClick = onRetrySelectedClick,
                ),
            )
            add(
                EditAction(
                    id = "delete",
                    iconRes = R.mipmap.btn_shan_def,
                    label = stringResource(R.string.cloudsd_action_delete),
                    enabled = state.selectedCount > 0,
                    destructive = true,
                    onClick = onDeleteSelectedClick,
                ),
            )
        }
        // These modes share a delete-only bar. This includes None, which the bar shows before any
        // task is picked.
        DownloadCenterSelectionMode.Canceled,
        DownloadCenterSelectionMode.MixedDeleteOnly,
        DownloadCenterSelectionMode.None -> {
            add(
                EditAction(
                    id = "delete",
                    iconRes = R.mipmap.btn_shan_def,
                    label = stringResource(R.string.cloudsd_action_delete),
                    enabled = state.selectedCount > 0,
                    destructive = true,
                    onClick = onDeleteSelectedClick,
                ),
            )
        }
    }
}

/**
 * Shows the empty-state illustration, title and description, chosen by tab: one pair of texts for
 * Active and another for History. It has no container of its own, so the caller's layout arranges
 * the three pieces. The title spans the full width, and the description is capped at 280.dp so
 * long translations wrap.
 */
@Composable
private fun DownloadCenterEmptyState(
    tab: DownloadCenterTab,
) {
    DownloadCenterEmptyIllustration()
    Text(
        text = stringResource(
            if (tab == DownloadCenterTab.Active) {
                R.string.download_center_empty_active
            } else {
                R.string.download_center_empty_history
            },
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp),
        color = LookCamComposeColors.textPrimary,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp,
    )
    Text(
        text = stringResource(
            if (tab == DownloadCenterTab.Active) {
                R.string.download_center_empty_active_desc
            } else {
                R.string.download_center_empty_history_desc
            },
        ),
        modifier = Modifier
            .widthIn(max = 280.dp)
            .padding(top = 8.dp),
        color = LookCamComposeColors.textSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
    )
}

/**
 * Draws a 108.dp illustration: a tinted rounded square, a surface-colored disc of radius 30 with a
 * tinted disc of radius 24 inside, a down arrow, and a dashed tray. The shaft runs along the
 * centre line x = 54 from y = 34 to 62. The arrowhead strokes start at x = 42 and x = 66, which is
 * 54 ± 12, and meet at (54, 66). The tray is 58 wide at x = 25, so its centre is 25 + 29 = 54, the
 * same centre line.
 */
@Composable
private fun DownloadCenterEmptyIllustration(
    modifier: Modifier = Modifier,
) {
    val blue = LookCamComposeColors.themeBlue
    val surface = LookCamComposeColors.surface
    val divider = LookCamComposeColors.divider
    Canvas(modifier = modifier.size(108.dp)) {
        drawRoundRect(
            color = blue.copy(alpha = 0.10f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(28.dp.toPx(), 28.dp.toPx()),
        )
        drawCircle(
            color = surface,
            radius = 30.dp.toPx(),
            center = androidx.compose.ui.geometry.Offset(size.width / 2f, size.height / 2f),
        )
        drawCircle(
            color = blue.copy(alpha = 0.16f),
            radius = 24.dp.toPx(),
            center = androidx.compose.ui.geometry.Offset(size.width / 2f, size.height / 2f),
        )
        drawLine(
            color = blue,
            start = androidx.compose.ui.geometry.Offset(size.width / 2f, 34.dp.toPx()),
            end = androidx.compose.ui.geometry.Offset(size.width / 2f, 62.dp.toPx()),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round,
        )
        drawLine(
            color = blue,
            start = androidx.compose.ui.geometry.Offset(42.dp.toPx(), 54.dp.toPx()),
            end = androidx.compose.ui.geometry.Offset(size.width / 2f, 66.dp.toPx()),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round,
        )
        drawLine(
            color = blue,
            start = androidx.compose.ui.geometry.Offset(66.dp.toPx(), 54.dp.toPx()),
            end = androidx.compose.ui.geometry.Offset(size.width / 2f, 66.dp.toPx()),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round,
        )
        // The dash pattern is 12.dp of stroke followed by 8.dp of gap, repeated around the tray's
        // outline.
        drawRoundRect(
            color = divider.copy(alpha = 0.7f),
            topLeft = androidx.compose.ui.geometry.Offset(25.dp.toPx(), 78.dp.toPx()),
            size = androidx.compose.ui.geometry.Size(58.dp.toPx(), 8.dp.toPx()),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(4.dp.toPx(), 4.dp.toPx()),
            style = Stroke(
                width = 2.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(12.dp.toPx(), 8.dp.toPx())),
            ),
        )
    }
}
