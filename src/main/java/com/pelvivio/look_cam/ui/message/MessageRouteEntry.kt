/*
 * Hosts the message tab by binding its route to a MessageViewModel and rendering MessageScreen,
 * turning screen callbacks into device pickers, action sheets and media-preview navigation. The
 * view model sits in a per-route store and is keyed by the route's entry token. Device choice
 * flows both ways: while the screen is started, the shared selection store feeds the view model,
 * and picks made here or resolved by the view model are written back to it. A graph handle carries
 * push-open requests, which are read once, reset and then applied.
 */
package com.pelvivio.look_cam.ui.message

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LocalMediaPreviewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.MessageHomeRoute
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.media.thumbnail.ViewedMediaThumbnailKey
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun MessageRouteEntry(
    route: MessageHomeRoute,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Remembered per entry token, so a new entry of the route reads the graph handle for its
    // top-level tab again.
    val graphHandle = remember(route.entryToken) { navigator.state.graphHandle(route.topLevelTab) }
    val selectionStore = remember { ServiceLocator.sharedDeviceSelectionStore }
    // One instance per entry token. It is cancelled when the composable leaves or the token
    // changes, and it is handed to launchSingleFlight for the filter picker.
    val singleFlightAction = remember(route.entryToken) { SingleFlightAction() }

    // The factory is rebuilt on every recomposition. ViewModelProvider returns whatever instance
    // the store already holds for the key, so the factory only matters the first time.
    val factory = MessageViewModel.Factory(
        messageRepository = ServiceLocator.messageRepository,
        deviceRepository = ServiceLocator.deviceRepository,
        mediaOperatePrefs = ServiceLocator.mediaOperatePrefs,
        refreshInvalidationStore = ServiceLocator.messageRefreshInvalidationStore,
    )
    val activity = rememberMainActivity()
    // The store owner comes from the navigator state for this route, so the view model lives as
    // long as that route entry and not as long as the activity.
    val viewModelStoreOwner =
        remember(activity, route.entryToken) { activity.requireLookCamNavigator().state.routeViewModelStore(route) }
    // A null or blank token uses the default class key. Any other token is used as the key, so
    // entries with different tokens in one store each get their own view model.
    val viewModel = remember(viewModelStoreOwner, route.entryToken, factory) {
        @Suppress("RestrictedApi")
        ViewModelProvider.create(viewModelStoreOwner, factory)
            .run { if (route.entryToken.isNullOrBlank()) get(MessageViewModel::class) else get(route.entryToken, MessageViewModel::class) }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val viewedThumbnailStore = remember { ServiceLocator.viewedMediaThumbnailStore }
    // Passed to the screen next to isViewed. The lambda reads the store directly, so this value is
    // what tells the screen that its answers may have changed.
    val thumbnailGeneration by viewedThumbnailStore.generation.collectAsStateWithLifecycle()
    // An item counts as viewed only if its trimmed first file URL is non-blank and the store holds
    // the key built from the id and that same trimmed URL. A URL of " " returns false without a
    // lookup. Both preview paths pass this same key.
    val isViewed: (MessageItemUi) -> Boolean = { item ->
        val firstFileUrl = item.firstFileUrl?.trim().orEmpty()
        firstFileUrl.isNotBlank() &&
            viewedThumbnailStore.isViewed(
                ViewedMediaThumbnailKey.message(item.id, firstFileUrl),
            )
    }

    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)

    DisposableEffect(singleFlightAction) {
        onDispose(singleFlightAction::cancel)
    }
    // A lifecycle observer receives catch-up events when it is added, so onStart also runs on
    // first composition if the owner is already started. After that it runs on every later start.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) viewModel.onStart()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(lifecycleOwner, selectionStore, viewModel) {
        // Collection only runs while STARTED and restarts on each start, so the current selection
        // is applied again when the screen returns.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            selectionStore.selectionFlow.collect { selection ->
                val resolution = viewModel.applySharedSelection(selection)
                resolution.writeBackSelection?.let { resolved ->
                    if (resolved != selectionStore.currentSelection()) {
                        // The view model may name the source of its write. If it names none, the
                        // write is tagged as an auto-resolve.
                        selectionStore.setSelection(resolved, resolution.writeBackSource ?: SharedSelectionSource.MessageAutoResolve)
                    }
                }
            }
        }
    }
    // Consumes a pending push-open request left in the graph handle, then clears it.
    LaunchedEffect(graphHandle, viewModel) {
        // A token of 0 means no pending request. With collectLatest, a newer token cancels the
        // handling of an older one that is still running.
        graphHandle.getStateFlow("messagePushRefreshToken", 0L).collectLatest { token ->
            if (token == 0L) return@collectLatest
            val targetDeviceId = graphHandle.get<String>("messagePushDeviceId").orEmpty().trim()
            // Both keys are reset before acting. If the effect restarts, it sees 0 and returns
            // early instead of replaying the same request.
            graphHandle["messagePushRefreshToken"] = 0L
            graphHandle["messagePushDeviceId"] = ""
            if (targetDeviceId.isBlank()) {
                viewModel.refreshForPushOpen()
            } else {
                val deviceId = viewModel.findAvailablePushDeviceId(targetDeviceId)
                // If the pushed device is not found, this falls back to a plain push-open refresh.
                // The second argument is true when the device is already the selected one. The
                // pushed camera is shared too, or the shared selection would take the tab back.
                if (deviceId.isNullOrBlank()) {
                    viewModel.refreshForPushOpen()
                } else {
                    viewModel.selectDevice(deviceId, deviceId == viewModel.uiState.value.selectedDeviceId)
                    selectionStore.setSelection(SharedDeviceSelection.Device(deviceId), SharedSelectionSource.MessageAutoResolve)
                }
            }
        }
    }

    MessageScreen(
        state = uiState,
        thumbnailGeneration = thumbnailGeneration,
        isThumbnailViewed = isViewed,
        onFilterClick = {
            scope.launch {
                // The device load, the picker and the pick itself all run inside this
                // single-flight block.
                launchSingleFlight(scope, singleFlightAction) {
                when (val result = ServiceLocator.deviceRepository.loadDevices()) {
                    is AppResult.Success -> {
                        val devices = result.data
                        // With no devices, the user gets a toast and no sheet opens.
                        if (devices.isEmpty()) {
                            ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
                            return@launchSingleFlight
                        }
                        val labels = devices.map { device -> formatDeviceOptionLabel(device.alias, device.deviceId) }
                        // Preselects the row of the current device. If nothing matches, -1 becomes
                        // 0: with devices [A, B], a selected B gives 1, while a null selection
                        // gives 0.
                        val selectedIndex = devices.indexOfFirst { it.deviceId == viewModel.uiState.value.selectedDeviceId }
                            .coerceAtLeast(0)
                        when (
                            val selection = ServiceLocator.dialogs.actionSheet(
                                ActionSheetSpec {
                                    title = resources.getString(R.string.media_filter_select_device).asUiText()
                                    this.selectedIndex = selectedIndex
                                    cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                                    // Item ids are list positions. The result is read back by
                                    // index against the same devices list.
                                    labels.forEachIndexed { index, label ->
                                        item(id = index.toString(), label = label)
                                    }
                                },
                            )
                        ) {
                            is ActionSheetResult.ItemSelected -> {
                                // getOrNull covers an index outside the list. A missing or blank
                                // device id changes nothing.
                                val selectedDeviceId = devices.getOrNull(selection.index)?.deviceId
                                if (!selectedDeviceId.isNullOrBlank()) {
                                    // Updates the view model first, then tags the shared write as
                                    // a user pick so that it differs from the auto-resolve writes
                                    // above.
                                    viewModel.selectDevice(selectedDeviceId)
                                    selectionStore.setSelection(
                                        selection = SharedDeviceSelection.Device(selectedDeviceId),
                                        source = SharedSelectionSource.UserMessage,
                                    )
                                }
                            }
                            else -> Unit
                        }
                    }
                    is AppResult.Error -> ServiceLocator.toaster.show(result.message.asString(context))
                }
                }
            }
        },
        onRefresh = viewModel::refresh,
        onLoadMore = viewModel::loadMore,
        onMessageClick = { item ->
            val firstFileUrl = item.firstFileUrl?.trim().orEmpty()
            if (firstFileUrl.isBlank()) {
                // A message without a first file URL cannot be previewed, so the user gets a toast
                // instead of navigation.
                ServiceLocator.toaster.show(resources.getString(R.string.message_open_unavailable))
            } else {
                // Opens a one-item preview of the first file from index 0. It carries the same
                // viewed key that isViewed checks for this row.
                navigator.navigate(
                    LocalMediaPreviewRoute(
                        topLevelTab = route.topLevelTab,
                        mediaPreviewStartIndex = 0,
                        mediaPreviewSource = "message",
                        titleText = item.datetime,
                        urlList = listOf(firstFileUrl),
                        viewedThumbnailKeys = listOf(
                            ViewedMediaThumbnailKey.message(
                                messageId = item.id,
                                firstFileUrl = firstFileUrl,
                            ),
                        ),
                    ),
                )
            }
        },
        onMessageLongClick = { item ->
            scope.launch {
                // Runs in the remembered scope because showing the action sheet suspends until the
                // user picks or cancels.
                when (
                    val selection = ServiceLocator.dialogs.actionSheet(
                        ActionSheetSpec {
                            // When the datetime is blank, the sheet has no title.
                            title = item.datetime.takeIf { it.isNotBlank() }?.asUiText()
                            cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                            // These ids are matched as literal strings in the when below, so
                            // renaming one means changing both places.
                            item(id = "preview", label = resources.getString(R.string.message_preview_title))
                            item(id = "open_browser", label = resources.getString(R.string.global_open_in_browser))
                        },
                    )
                ) {
                    is ActionSheetResult.ItemSelected ->
                        when (selection.itemId) {
                            "preview" -> {
                                // Repeats the plain-tap handling, including the toast for a blank
                                // URL and the same viewed key.
                                val firstFileUrl = item.firstFileUrl?.trim().orEmpty()
                                if (firstFileUrl.isBlank()) {
                                    ServiceLocator.toaster.show(resources.getString(R.string.message_open_unavailable))
                                } else {
                                    navigator.navigate(
                                        LocalMediaPreviewRoute(
                                            topLevelTab = route.topLevelTab,
                                            mediaPreviewStartIndex = 0,
                                            mediaPreviewSource = "message",
                                            titleText = item.datetime,
                                            urlList = listOf(firstFileUrl),
                                            viewedThumbnailKeys = listOf(
                                                ViewedMediaThumbnailKey.message(
                                                    messageId = item.id,
                                                    firstFileUrl = firstFileUrl,
                                                ),
                                            ),
                                        ),
                                    )
                                }
                            }
                            "open_browser" -> viewModel.openInBrowser(item)
                            else -> Unit
                        }
                    else -> Unit
                }
            }
        },
        onRetryClick = viewModel::refresh,
    )
}
