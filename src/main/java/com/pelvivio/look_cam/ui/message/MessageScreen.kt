/*
 * Renders the message tab as a title bar, a device filter bar and a refreshable body that shows a
 * loading, error, no-device, empty or paged-list state. MessageScreen holds no state of its own.
 * It works out which body to show from the flags in MessageUiState and passes the callbacks down.
 * MessageList watches the scroll position and calls onLoadMore at most once per list size as the
 * user nears the end. Each card shows a real thumbnail only when its URL is non-blank and the
 * caller reports it viewed, and Coil loads that image from caches only.
 */
package com.pelvivio.look_cam.ui.message

import android.widget.ImageView
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.util.CoilUtils
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.R as BaseR
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.common.RefreshErrorState
import com.pelvivio.look_cam.ui.common.RefreshLoadingState
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.common.RefreshStateIllustration
import com.pelvivio.look_cam.ui.common.RefreshStatePanel
import com.pelvivio.look_cam.ui.compose.component.LookCamInfoIconTile
import com.pelvivio.look_cam.ui.compose.component.LookCamInteractiveCard
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.media.image.LookCamImageLoaderFactory
import com.pelvivio.look_cam.ui.widget.formatDeviceDisplayName

/**
 * Count of trailing items that arms paging. With 20 items (indices 0 to 19), a load is triggered
 * once index 17 is the last visible one, because 17 >= 20 - 3.
 */
private const val LOAD_MORE_THRESHOLD = 3

/**
 * Reads everything from state and reports every user action through the callbacks. Changing
 * thumbnailGeneration forces each card to ask isThumbnailViewed again.
 */
@Composable
fun MessageScreen(
    state: MessageUiState,
    onFilterClick: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onMessageClick: (MessageItemUi) -> Unit,
    onMessageLongClick: (MessageItemUi) -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
    thumbnailGeneration: Long = 0L,
    isThumbnailViewed: (MessageItemUi) -> Boolean = { false },
) {
    val hasDevices = state.deviceOptions.isNotEmpty()
    // Each non-error flag requires isError to be false, so an error always outranks the no-device,
    // empty and loading states.
    val showNoDeviceState = !hasDevices && !state.isLoading && !state.isRefreshing && !state.isError
    val showEmptyState = hasDevices && !state.isLoading && !state.isRefreshing && !state.isError && state.messages.isEmpty()
    // A refresh with messages already on screen does not count as loading. In that case the list
    // stays visible and only isRefreshing is passed to the overlay container.
    val showLoadingState = (state.isLoading || (state.isRefreshing && state.messages.isEmpty())) && !state.isError
    val showErrorState = state.isError

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            LookCamTopBar(
                title = state.title.asStringResource(),
                onBackClick = {},
                showBackButton = false,
                showDivider = true,
                titleContent = {
                    Text(
                        text = state.title.asStringResource(),
                        color = LookCamComposeColors.themeBlue,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(LookCamComposeColors.surface)
                .padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            // enabled is fixed to true, so the filter can be opened even when hasDevices is false
            // and the hint reads as no device.
            MessageDeviceFilterBar(
                selectedLabel = selectedDeviceLabel(state),
                unselectedHint = if (hasDevices) {
                    stringResource(R.string.media_filter_select_device)
                } else {
                    stringResource(R.string.global_no_device)
                },
                enabled = true,
                onClick = onFilterClick,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LookCamComposeColors.background),
        ) {
            RefreshOverlayContainer(
                isRefreshing = state.isRefreshing,
                onRefresh = onRefresh,
                loadingContent = if (showLoadingState) {
                    { MessageLoading() }
                } else {
                    null
                },
                errorContent = if (showErrorState) {
                    {
                        MessageError(
                            message = state.errorMessage?.asStringResource().orEmpty(),
                            onRetryClick = onRetryClick,
                            allowNetworkIllustration = false,
                        )
                    }
                } else {
                    null
                },
            ) {
                // No-device is checked before empty. The list branch is also taken while loading
                // or in error, because both empty flags require those flags to be false.
                when {
                    showNoDeviceState -> MessageEmpty(noDevice = true)
                    showEmptyState -> MessageEmpty(noDevice = false)
                    else -> MessageList(
                        state = state,
                        thumbnailGeneration = thumbnailGeneration,
                        isThumbnailViewed = isThumbnailViewed,
                        onLoadMore = onLoadMore,
                        onMessageClick = onMessageClick,
                        onMessageLongClick = onMessageLongClick,
                    )
                }
            }
        }
    }
}

@Composable
private fun MessageDeviceFilterBar(
    selectedLabel: String?,
    unselectedHint: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LookCamSettingsSectionCard(
        modifier = modifier.height(50.dp),
    ) {
        // A blank label is treated the same as null. The hint is shown in secondary colour at
        // normal weight, and a real selection in theme blue at bold weight.
        val label = selectedLabel?.takeIf { it.isNotBlank() } ?: unselectedHint
        val textColor = if (selectedLabel.isNullOrBlank()) {
            LookCamComposeColors.textSecondary
        } else {
            LookCamComposeColors.themeBlue
        }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = enabled, onClick = onClick)
                .padding(start = 16.dp, end = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = textColor,
                fontSize = 14.sp,
                fontWeight = if (selectedLabel.isNullOrBlank()) FontWeight.Normal else FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The row and the icon button both call onClick, so a tap on either one opens the
            // filter.
            IconButton(
                onClick = onClick,
                modifier = Modifier.size(40.dp),
                enabled = enabled,
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = LookCamComposeColors.themeBlue,
                    disabledContentColor = LookCamComposeColors.themeBlue.copy(alpha = 0.45f),
                ),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_settings),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

@Composable
private fun MessageList(
    state: MessageUiState,
    thumbnailGeneration: Long,
    isThumbnailViewed: (MessageItemUi) -> Boolean,
    onLoadMore: () -> Unit,
    onMessageClick: (MessageItemUi) -> Unit,
    onMessageLongClick: (MessageItemUi) -> Unit,
) {
    val listState = rememberLazyListState()
    // Holds the messages.size at which onLoadMore last fired, or -1 when none is pending. It stops
    // the same list size from requesting another page twice.
    val lastRequestedCount = remember { mutableIntStateOf(-1) }
    // derivedStateOf makes readers react only when the boolean flips, not on every scroll frame
    // that changes layoutInfo.
    val shouldLoadMore by remember {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            layoutInfo.totalItemsCount > 0 && lastVisibleIndex >= layoutInfo.totalItemsCount - LOAD_MORE_THRESHOLD
        }
    }

    // Reruns whenever the threshold flag, list size or paging flags change. Example: with 20
    // messages near the end, it records 20 and calls onLoadMore. If loading finishes with still 20
    // items, it stays quiet until the user scrolls out and back. If the list grows to 40 and is
    // still near the end, it fires again.
    LaunchedEffect(shouldLoadMore, state.messages.size, state.canLoadMore, state.isLoadingMore, state.isRefreshing) {
        if (!shouldLoadMore) {
            // Leaving the threshold zone clears the record, so coming back with an unchanged size
            // may retry the same page.
            lastRequestedCount.intValue = -1
            return@LaunchedEffect
        }
        // No request is made when no more pages exist, a page or refresh is already in flight, or
        // this exact size was already requested.
        if (!state.canLoadMore || state.isLoadingMore || state.isRefreshing || lastRequestedCount.intValue == state.messages.size) {
            return@LaunchedEffect
        }
        lastRequestedCount.intValue = state.messages.size
        onLoadMore()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Items are keyed by id, and LazyColumn requires keys to be unique, so duplicate ids in
        // messages would crash the list.
        items(
            items = state.messages,
            key = { item: MessageItemUi -> item.id },
            contentType = { "message_item" },
        ) { item ->
            MessageItemCard(
                item = item,
                onMessageClick = onMessageClick,
                onMessageLongClick = onMessageLongClick,
                thumbnailGeneration = thumbnailGeneration,
                isThumbnailViewed = isThumbnailViewed,
            )
        }
        // The spinner row adds to totalItemsCount while it is shown, which moves the paging
        // threshold one item further down.
        if (state.isLoadingMore) {
            item(key = "loading_more", contentType = "loading_more") {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(vertical = 8.dp)
                        .size(24.dp),
                )
            }
        }
    }
}

@Composable
fun MessageItemCard(
    item: MessageItemUi,
    onMessageClick: (MessageItemUi) -> Unit,
    onMessageLongClick: (MessageItemUi) -> Unit,
    modifier: Modifier = Modifier,
    thumbnailGeneration: Long = 0L,
    isThumbnailViewed: (MessageItemUi) -> Boolean = { false },
) {
    // The click lambdas are remembered per item and callback, so the card gets the same lambda
    // instances across recompositions with unchanged inputs.
    val onClick = remember(item, onMessageClick) { { onMessageClick(item) } }
    val onLongClick = remember(item, onMessageLongClick) { { onMessageLongClick(item) } }
    LookCamInteractiveCard(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        containerColor = LookCamComposeColors.surfaceContainer,
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp),
    ) {
        // The minimum height keeps cards the same size when the datetime or detail text is short.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MessageThumbnail(
                item = item,
                thumbnailGeneration = thumbnailGeneration,
                isThumbnailViewed = isThumbnailViewed,
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 14.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.datetime,
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The detail line is allowed two lines before it ellipsizes, unlike the one-line
                // datetime above it.
                Text(
                    text = formatDetail(item),
                    modifier = Modifier.padding(top = 4.dp),
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(
                painter = painterResource(R.drawable.ic_right),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LookCamComposeColors.textSecondary.copy(alpha = 0.6f),
            )
        }
    }
}

@Composable
private fun MessageThumbnail(
    item: MessageItemUi,
    thumbnailGeneration: Long,
    isThumbnailViewed: (MessageItemUi) -> Boolean,
) {
    // A null URL becomes an empty string, and surrounding whitespace is trimmed before the URL is
    // used as data and as the cache key.
    val imageUrl = item.firstFileUrl?.trim().orEmpty()
    // Because thumbnailGeneration is part of the key, bumping it re-runs isThumbnailViewed even
    // when item and the predicate are the same instances as before.
    val hasViewableThumbnail = remember(item, thumbnailGeneration, isThumbnailViewed) {
        imageUrl.isNotBlank() && isThumbnailViewed(item)
    }
    // A missing URL or an unviewed item shows the static alarm icon tile, and no image request is
    // made.
    if (!hasViewableThumbnail) {
        LookCamInfoIconTile(iconRes = R.mipmap.alarm_icon)
        return
    }

    val imageModifier = Modifier
        .size(42.dp)
        .clip(RoundedCornerShape(10.dp))
    // factory builds the ImageView once and shows the alarm icon. update runs on later
    // recompositions and first disposes any earlier Coil request on this view, so a stale result
    // cannot land after a new one.
    AndroidView(
        modifier = imageModifier,
        factory = { context ->
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // The alarm icon is shown until the first request from update replaces it.
                setImageResource(R.mipmap.alarm_icon)
            }
        },
        update = { imageView ->
            CoilUtils.dispose(imageView)
            val imageLoader = LookCamImageLoaderFactory.messageImageLoader(imageView.context)
            // 列表缩略图只读本地/内存缓存，不发起网络请求。
            val request = ImageRequest.Builder(imageView.context)
                .data(imageUrl)
                .target(imageView)
                .memoryCacheKey(imageUrl)
                .diskCacheKey(imageUrl)
                .memoryCachePolicy(CachePolicy.READ_ONLY)
                .diskCachePolicy(CachePolicy.READ_ONLY)
                .networkCachePolicy(CachePolicy.DISABLED)
                .placeholder(R.mipmap.alarm_icon)
                .error(R.mipmap.alarm_icon)
                .fallback(R.mipmap.alarm_icon)
                .crossfade(false)
                .build()
            imageLoader.enqueue(request)
        },
    )
}

@Composable
private fun MessageEmpty(noDevice: Boolean) {
    // The trailing lambda is empty, so the panel shows only the title, message and illustration,
    // with no action.
    RefreshStatePanel(
        title = stringResource(if (noDevice) R.string.global_no_device else R.string.global_no_message),
        message = stringResource(if (noDevice) R.string.state_no_device_message else R.string.state_no_message_message),
        illustrationType = if (noDevice) RefreshStateIllustration.DeviceEmpty else RefreshStateIllustration.MessageEmpty,
    ) {
    }
}

@Composable
private fun MessageLoading() {
    // Delegates directly to the shared loading state.
    RefreshLoadingState()
}

@Composable
private fun MessageError(
    message: String,
    onRetryClick: () -> Unit,
    allowNetworkIllustration: Boolean,
) {
    // A blank message, including the empty string passed from MessageScreen for a null
    // errorMessage, is replaced with the shared load-failed string.
    RefreshErrorState(
        message = message.ifBlank { stringResource(BaseR.string.base_error_load_failed) },
        onRetryClick = onRetryClick,
        allowNetworkIllustration = allowNetworkIllustration,
    )
}

/**
 * Returns null when no device is selected, and the filter bar then shows its hint.
 */
private fun selectedDeviceLabel(state: MessageUiState): String? {
    val selectedDeviceId = state.selectedDeviceId?.trim().orEmpty()
    if (selectedDeviceId.isBlank()) {
        return null
    }
    // When no option matches the id, selectedOption is null and formatDeviceDisplayName receives
    // an empty alias together with the id.
    val selectedOption = state.deviceOptions.firstOrNull { option -> option.deviceId == selectedDeviceId }
    val selectedAlias = selectedOption?.alias?.trim()
    return formatDeviceDisplayName(selectedAlias.orEmpty(), selectedDeviceId)
}

@Composable
private fun formatDetail(item: MessageItemUi): String {
    // Falls back to deviceId when the alias is blank. The device text and type label are joined
    // with two spaces.
    val deviceText = item.deviceAlias.takeIf { it.isNotBlank() } ?: item.deviceId
    return "$deviceText  ${item.typeLabel.asStringResource()}"
}

/**
 * Both sample messages have a null firstFileUrl, so the preview shows only the icon tile
 * thumbnails.
 */
@Preview(showBackground = true)
@Composable
private fun MessageScreenPreview() {
    LookCamComposeTheme(darkTheme = false) {
        MessageScreen(
            state = MessageUiState(
                isLoading = false,
                title = UiText.Dynamic("云消息"),
                noMessageText = UiText.Resource(R.string.global_no_message),
                messages = listOf(
                    MessageItemUi(
                        id = "1",
                        deviceId = "device_01",
                        deviceAlias = "前门看守",
                        messageType = 0,
                        datetime = "12:00:01",
                        typeLabel = UiText.Dynamic("移动侦测"),
                        fileCount = 1,
                        firstFileUrl = null,
                        firstFileId = "file_01",
                    ),
                    MessageItemUi(
                        id = "2",
                        deviceId = "device_02",
                        deviceAlias = "后院看守",
                        messageType = 4,
                        datetime = "12:05:18",
                        typeLabel = UiText.Dynamic("AI 侦测"),
                        fileCount = 3,
                        firstFileUrl = null,
                        firstFileId = "file_02",
                    ),
                ),
            ),
            onFilterClick = {},
            onRefresh = {},
            onLoadMore = {},
            onMessageClick = {},
            onMessageLongClick = {},
            onRetryClick = {},
        )
    }
}
