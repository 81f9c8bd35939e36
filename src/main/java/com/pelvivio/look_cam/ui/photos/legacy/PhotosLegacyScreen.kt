/*
 * Draws the album list from a PhotosUiState and reports each user action through a callback;
 * beyond scroll position it keeps no state of its own. A top bar and the shared filter row sit
 * above a refresh container that holds a spinner, an error page or the list. Paging is driven from
 * here: when the last visible row comes within four rows of the end and the state says more can
 * load, onLoadMore is called, and the view model grows items by a page.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import android.text.format.DateFormat
import android.text.format.Formatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.RefreshErrorState
import com.pelvivio.look_cam.ui.common.RefreshLoadingState
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import com.pelvivio.look_cam.ui.photos.PhotoThumbnail
import com.pelvivio.look_cam.ui.photos.PhotosFilterRow
import com.pelvivio.look_cam.ui.photos.PhotosMode
import com.pelvivio.look_cam.ui.photos.PhotosEmptyState
import com.pelvivio.look_cam.ui.photos.PhotosUiState
import java.util.Date

/**
 * The classic album page: the same media as the Photos tab as a list of rows (thumbnail, time,
 * size). A tap opens the preview, a long press the item's actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotosLegacyScreen(
    uiState: PhotosUiState,
    onBackClick: () -> Unit,
    onModeSelect: (PhotosMode) -> Unit,
    onFilterDeviceClick: () -> Unit,
    onClearDeviceFilterClick: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onPhotoClick: (PhotoItemUi) -> Unit,
    onPhotoLongClick: (PhotoItemUi) -> Unit,
    onRetry: () -> Unit,
) {
    // Used to resolve UiText labels and to format file sizes.
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxSize().background(LookCamComposeColors.background)) {
        LookCamTopBar(
            title = stringResource(R.string.photos_legacy_album),
            onBackClick = onBackClick,
        )
        PhotosFilterRow(
            state = uiState,
            deviceLabel = uiState.selectedDeviceLabel.asString(context),
            onModeSelect = onModeSelect,
            onDeviceFilter = onFilterDeviceClick,
            onClearDevice = onClearDeviceFilterClick,
        )
        // The container takes the height left under the bar and filter row. Its loading and error
        // layers appear only when items is empty, so a refresh or a failed reload keeps the
        // current list on screen.
        RefreshOverlayContainer(
            isRefreshing = uiState.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            loadingContent = if (uiState.isLoading && uiState.items.isEmpty()) {
                { RefreshLoadingState() }
            } else {
                null
            },
            errorContent = if (uiState.isError && uiState.items.isEmpty()) {
                { RefreshErrorState(message = uiState.errorMessage?.asString(context).orEmpty(), onRetryClick = onRetry) }
            } else {
                null
            },
        ) {
            // Scroll position is remembered inside the container's content.
            val listState = rememberLazyListState()
            val nearEnd by remember {
                derivedStateOf {
                    // The index is -1 while no row is laid out.
                    val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                    // Example: with 60 items, a last visible index of 56 gives 56 >= 56, so
                    // nearEnd is true. An empty list gives -1 >= -4, which is also true, but then
                    // canLoadMore decides.
                    last >= listState.layoutInfo.totalItemsCount - 4
                }
            }
            // derivedStateOf changes only when the boolean flips, so items.size is a key too. When
            // a page is added while the list is still near the end, the effect runs again and can
            // ask for the next page.
            LaunchedEffect(nearEnd, uiState.canLoadMore, uiState.items.size) {
                if (nearEnd && uiState.canLoadMore) onLoadMore()
            }
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by path so they keep their identity when deletes shift positions.
                items(uiState.items, key = { it.path }) { photo ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(onClick = { onPhotoClick(photo) }, onLongClick = { onPhotoLongClick(photo) })
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The thumbnail sits in a 96 by 64 dp box.
                        PhotoThumbnail(item = photo, size = 64.dp, modifier = Modifier.size(width = 96.dp, height = 64.dp))
                        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                            Text(photo.name, color = LookCamComposeColors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // With no lastModified only the size is shown; otherwise the time and
                            // size are joined by two spaces.
                            Text(
                                text = listOfNotNull(
                                    photo.lastModified?.let { DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(it)).toString() },
                                    Formatter.formatShortFileSize(context, photo.sizeBytes),
                                ).joinToString("  "),
                                style = MaterialTheme.typography.bodySmall,
                                color = LookCamComposeColors.textSecondary,
                            )
                        }
                    }
                    // The divider is emitted inside each item, after its row.
                    HorizontalDivider(color = LookCamComposeColors.divider)
                }
            }
            // Emitted in the container after the list and given the whole state.
            PhotosEmptyState(state = uiState)
        }
    }
}
