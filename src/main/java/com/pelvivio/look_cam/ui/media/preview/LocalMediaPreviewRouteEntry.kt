/*
 * Shows a swipeable media preview by bridging Compose state to a View-based ViewPager2. Items come
 * either from the route's URL list (message previews) or from the shared session store. They go to
 * a ViewModel kept per entry token, and its uiState list is pushed into the pager adapter. After
 * each list submission, resolvePreviewPagerSyncDecision chooses the start page or a clamped page.
 * The pager's page-change callback writes the current index, which drives the title, subtitle and
 * allowed actions. Share, save, delete and open-in-browser go through an action sheet, and a
 * confirmed delete updates the ViewModel, the store and the previous navigation entry.
 */
package com.pelvivio.look_cam.ui.media.preview

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.base.ui.applyBottomSystemGestureInsets
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LocalMediaPreviewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ui.compose.interop.ApplyDarkPreviewSystemBarStyle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.Context

@Composable
fun LocalMediaPreviewRouteEntry(
    route: LocalMediaPreviewRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val scope = rememberCoroutineScope()
    val store = remember { ServiceLocator.mediaPreviewSessionStore }
    val entryToken = route.entryToken
    // Keyed on the entry token, so recomposition reuses one handle and a different preview entry
    // gets its own.
    val entryHandle = remember(entryToken) {
        navigationState.entryHandle(route)
    }
    val defaultPreviewTitle = resources.getString(R.string.message_preview_title)
    // The session is taken once per token and title. Message previews build items from the route,
    // and other previews copy whatever the store holds now, so later store changes do not replace
    // this snapshot.
    val previewSessionSnapshot = remember(entryToken, defaultPreviewTitle) {
        if (isRemoteMessagePreview(route)) {
            MediaPreviewSession(
                items = buildRemotePreviewItems(route, defaultPreviewTitle),
                subtitlePrefixText = "",
            )
        } else {
            store.currentSession()
        }
    }
    // ViewModelProvider calls the factory only when no ViewModel is stored under the chosen key.
    // Otherwise it returns the existing instance and ignores this snapshot.
    val factory = LocalMediaPreviewViewModel.Factory(entryHandle, previewSessionSnapshot)
    val routeViewModelStore = remember(activity, entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    val viewModel = remember(routeViewModelStore, entryToken, factory) {
        val provider = ViewModelProvider.create(routeViewModelStore, factory)
        // Without a token the default class key is used, so every tokenless entry in this store
        // shares one ViewModel. With a token, each entry gets its own.
        if (entryToken.isNullOrBlank()) {
            provider[LocalMediaPreviewViewModel::class]
        } else {
            provider[entryToken, LocalMediaPreviewViewModel::class]
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val pagerRef = remember(entryToken) { mutableStateOf<ViewPager2?>(null) }
    val pageChangeCallbackRef = remember(entryToken) {
        mutableStateOf<ViewPager2.OnPageChangeCallback?>(null)
    }
    val currentIndexState = remember(entryToken) { mutableIntStateOf(0) }
    // Stays true until a sync runs against a non-empty adapter and scrolls to the start item.
    val pendingInitialScrollState = remember(entryToken) { mutableStateOf(true) }

    ApplyDarkPreviewSystemBarStyle(route.entryToken)
    val previewItems = uiState.session?.items.orEmpty()
    // getOrNull yields null when the index runs past a shrunken list, for example right after a
    // delete, and the chrome then shows no title and disables actions.
    val currentItem = previewItems.getOrNull(currentIndexState.intValue)
    val currentSubtitle = buildSubtitle(
        route = route,
        session = uiState.session,
        itemsSize = previewItems.size,
        currentIndex = currentIndexState.intValue,
    )

    // Pairs label resources with actions, each gated by the item's allow flag and the path or URL
    // that action needs. The sheet's selected index maps straight back into this list.
    fun showMediaActionDialog(item: PreviewMediaItem) {
        val actions =
            buildList {
                if (item.allowShare && !item.localPath.isNullOrBlank()) {
                    add(R.string.media_share to {
                        shareMedia(context, activity, item)
                    })
                }
                // Saving works from either a local file or a remote URL, whereas share and delete
                // need a local path.
                if (item.allowSaveToAlbum && (!item.localPath.isNullOrBlank() || !item.remoteUrl.isNullOrBlank())) {
                    add(R.string.photos_save_to_album to {
                        saveToSystemAlbum(context, activity, item)
                    })
                }
                if (item.allowDelete && !item.localPath.isNullOrBlank()) {
                    add(R.string.media_delete to {
                        showDeleteConfirmDialog(
                            scope = scope,
                            resources = resources,
                            viewModel = viewModel,
                            store = store,
                            context = context,
                            state = navigationState,
                            route = route,
                            item = item,
                        )
                    })
                }
                if (item.allowOpenInBrowser && !item.remoteUrl.isNullOrBlank()) {
                    add(R.string.global_open_in_browser to {
                        openInBrowser(onUiEvent, item)
                    })
                }
            }
        // When no action applies, no sheet is shown at all.
        if (actions.isEmpty()) {
            return
        }
        scope.launch {
            val result = ServiceLocator.dialogs.actionSheet(
                ActionSheetSpec {
                    title = item.name.asUiText()
                    cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                    actions.forEachIndexed { index, entry ->
                        item(
                            id = "action_$index",
                            label = resources.getString(entry.first),
                        )
                    }
                },
            )
            // Item ids are built in the same order as actions, so result.index selects the
            // matching pair. Cancellation and other results do nothing.
            if (result is ActionSheetResult.ItemSelected) {
                actions[result.index].second()
            }
        }
    }

    // Remembered per token, so binding the same pager again keeps one adapter instance and its
    // list.
    val pagerAdapter = remember(entryToken) {
        LocalMediaPreviewPagerAdapter(
            { item ->
                handlePageClick(onUiEvent, item)
            },
            { item ->
                showMediaActionDialog(item)
            },
        )
    }

    // A null decision (empty list) leaves the pager and state untouched. Otherwise it clears the
    // pending flag, updates the index and scrolls only if the page differs.
    fun syncPagerForItems(
        items: List<PreviewMediaItem>,
        pager: ViewPager2,
    ) {
        val adapter = pager.adapter
        val syncDecision = resolvePreviewPagerSyncDecision(
            route = route,
            items = items,
            adapterItemCount = adapter?.itemCount ?: 0,
            pendingInitialScroll = pendingInitialScrollState.value,
            currentIndex = currentIndexState.intValue,
        ) ?: return
        if (syncDecision.consumePendingInitialScroll) {
            pendingInitialScrollState.value = false
        }
        if (syncDecision.nextCurrentIndex != currentIndexState.intValue) {
            currentIndexState.intValue = syncDecision.nextCurrentIndex
        }
        val targetIndex = syncDecision.targetIndex
        if (targetIndex != null && pager.currentItem != targetIndex) {
            // Jumps without animation, and only when the page actually differs.
            pager.setCurrentItem(targetIndex, false)
        }
    }

    fun bindPager(pager: ViewPager2) {
        // Binding the same pager again would register a second page-change callback, so it returns
        // early.
        if (pagerRef.value === pager) {
            return
        }
        pagerRef.value = pager
        applyBottomSystemGestureInsets(pager)
        pager.adapter = pagerAdapter
        val callback =
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Writing the index recomposes the title, subtitle and action flags for the
                    // newly shown page.
                    currentIndexState.intValue = position.coerceAtLeast(0)
                }
            }
        pageChangeCallbackRef.value = callback
        pager.registerOnPageChangeCallback(callback)
        // If the adapter is still empty here, the decision keeps the pending flag, so the
        // submitList callback below performs the first scroll.
        syncPagerForItems(previewItems, pager)
    }

    fun releasePager(pager: ViewPager2) {
        // Unregisters the stored callback and detaches the adapter. The reference is cleared only
        // if it still points at this pager, so a newer binding survives.
        pageChangeCallbackRef.value?.let(pager::unregisterOnPageChangeCallback)
        pageChangeCallbackRef.value = null
        pager.adapter = null
        if (pagerRef.value === pager) {
            pagerRef.value = null
        }
    }

    // Re-runs when the item list or the bound pager changes. The sync runs in the submitList
    // completion callback so the adapter count it reads already matches the new list. An empty
    // list, for instance after deleting the last item, leaves the screen.
    DisposableEffect(previewItems, pagerRef.value) {
        val pager = pagerRef.value
        if (pager != null) {
            pagerAdapter.submitList(previewItems) {
                if (previewItems.isEmpty()) {
                    onNavigateUp()
                } else {
                    syncPagerForItems(previewItems, pager)
                }
            }
        }
        onDispose {}
    }

    BackHandler {
        // Back first closes an open dialog, and only leaves when none was consumed.
        if (!consumeDialogBackIfNeeded(activity)) {
            onNavigateUp()
        }
    }

    LocalMediaPreviewScreen(
        chromeState =
            LocalMediaPreviewChromeState(
                titleText = currentItem?.name?.ifBlank { defaultPreviewTitle }.orEmpty(),
                subtitleText = currentSubtitle,
                canShareCurrent = currentItem?.allowShare == true,
                canSaveCurrent = currentItem?.allowSaveToAlbum == true,
                canDeleteCurrent = currentItem?.allowDelete == true,
                canOpenCurrentInBrowser = currentItem?.allowOpenInBrowser == true,
                moreActionsEnabled = previewItems.isNotEmpty(),
            ),
        onBack = onNavigateUp,
        onMoreClick = {
            currentItem?.let(::showMediaActionDialog)
        },
        onBindPager = ::bindPager,
        onReleasePager = ::releasePager,
    )
    DisposableEffect(entryToken) {
        // When this token's entry leaves the composition, the callback and adapter are detached
        // from any pager still held, even if releasePager never ran.
        onDispose {
            pageChangeCallbackRef.value?.let { callback ->
                pagerRef.value?.unregisterOnPageChangeCallback(callback)
            }
            pageChangeCallbackRef.value = null
            if (pagerRef.value != null) {
                pagerRef.value?.adapter = null
            }
            pagerRef.value = null
        }
    }
}

private fun shareMedia(
    context: Context,
    activity: MainActivity,
    item: PreviewMediaItem,
) {
    // The path is trimmed and must be non-blank. Otherwise sharing silently does nothing.
    val localPath = item.localPath?.trim()?.takeIf(String::isNotBlank) ?: return
    LocalMediaUiActions.shareMedia(context = context, activity = activity, filePath = localPath)
}

private fun saveToSystemAlbum(
    context: Context,
    activity: MainActivity,
    item: PreviewMediaItem,
) {
    val localPath = item.localPath?.trim()?.takeIf(String::isNotBlank)
    // A local file wins over the remote URL, and the remote download is tried only when no usable
    // path exists.
    if (localPath != null) {
        LocalMediaUiActions.saveToSystemAlbum(
            context = context,
            activity = activity,
            scope = activity.lifecycleScope,
            filePath = localPath,
        )
        return
    }
    val remoteUrl = item.remoteUrl?.trim()?.takeIf(String::isNotBlank) ?: return
    LocalMediaUiActions.saveRemoteImageToSystemAlbum(
        context = context,
        activity = activity,
        scope = activity.lifecycleScope,
        imageUrl = remoteUrl,
        titleHint = item.name,
    )
}

private fun openInBrowser(
    onUiEvent: (UiEvent) -> Unit,
    item: PreviewMediaItem,
) {
    val remoteUrl = item.remoteUrl?.trim()?.takeIf(String::isNotBlank) ?: return
    // The URL is trimmed, and a missing or blank one sends no event.
    onUiEvent(UiEvent.OpenBrowser(remoteUrl))
}

private fun showDeleteConfirmDialog(
    scope: CoroutineScope,
    resources: android.content.res.Resources,
    viewModel: LocalMediaPreviewViewModel,
    store: MediaPreviewSessionStore,
    context: Context,
    state: LookCamNavigationState,
    route: LocalMediaPreviewRoute,
    item: PreviewMediaItem,
) {
    // Deletion starts only on an explicit Confirmed result. Cancel or dismissal drops it.
    scope.launch {
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                title = resources.getString(R.string.media_delete_confirm_title).asUiText()
                message = resources.getString(R.string.media_delete_confirm_message).asUiText()
                confirm("delete", resources.getString(R.string.media_delete))
                cancel("cancel", resources.getString(R.string.global_cancel))
            },
        )
        if (result == AlertResult.Confirmed) {
            deleteMedia(
                scope = scope,
                viewModel = viewModel,
                store = store,
                resources = resources,
                context = context,
                state = state,
                route = route,
                item = item,
            )
        }
    }
}

private fun deleteMedia(
    scope: CoroutineScope,
    viewModel: LocalMediaPreviewViewModel,
    store: MediaPreviewSessionStore,
    resources: android.content.res.Resources,
    context: Context,
    state: LookCamNavigationState,
    route: LocalMediaPreviewRoute,
    item: PreviewMediaItem,
) {
    // The same trimmed path is used for deletion and for every later removal, so all of them match
    // the same string.
    val localPath = item.localPath?.trim()?.takeIf(String::isNotBlank) ?: return
    scope.launch {
        when (val result = ServiceLocator.mediaRepository.deleteLocalMedia(filePath = localPath)) {
            is AppResult.Success -> {
                // The success branch updates the ViewModel, which flows through uiState into the
                // adapter and may close the screen if empty. It then updates the shared store and
                // the previous entry before showing a toast.
                viewModel.removeLocalPath(localPath)
                store.removeLocalPath(localPath)
                notifyDeletedPath(
                    state = state,
                    route = route,
                    deletedPath = localPath,
                )
                ServiceLocator.toaster.show(resources.getString(R.string.media_delete_success))
            }

            is AppResult.Error -> ServiceLocator.toaster.show(result.message.asString(context))
        }
    }
}

// Records the deleted path on the previous entry so it can drop the item too.
private fun notifyDeletedPath(
    state: LookCamNavigationState,
    route: LocalMediaPreviewRoute,
    deletedPath: String,
) {
    // Without a previous back-stack entry there is no one to notify.
    val previousEntryHandle = state.previousEntryHandle(route) ?: return
    val existingDeletedPaths = previousEntryHandle
        .get<java.util.ArrayList<String>>("mediaPreviewDeletedPaths")
        ?: java.util.ArrayList()
    // Repeated deletes of one path are recorded once. The list is written back so the handle holds
    // the new entry.
    if (deletedPath in existingDeletedPaths) {
        return
    }
    existingDeletedPaths.add(deletedPath)
    previousEntryHandle["mediaPreviewDeletedPaths"] = existingDeletedPaths
}

private fun handlePageClick(
    onUiEvent: (UiEvent) -> Unit,
    item: PreviewMediaItem,
) {
    // Tapping an image does nothing. Video and audio open with a typed MIME pattern, and other
    // kinds open with a wildcard.
    if (item.kind == PreviewMediaKind.Image) {
        return
    }
    val mimeType = when (item.kind) {
        PreviewMediaKind.Video -> "video/*"
        PreviewMediaKind.Audio -> "audio/*"
        else -> "*/*"
    }
    val localPath = item.localPath?.trim()?.takeIf(String::isNotBlank) ?: return
    onUiEvent(UiEvent.OpenFile(localPath, mimeType))
}

/**
 * Pure function deciding how the pager should react to a list. It returns null for an empty list,
 * and otherwise a target page (null meaning stay) plus the index to store and whether the initial
 * scroll is done.
 */
fun resolvePreviewPagerSyncDecision(
    route: LocalMediaPreviewRoute,
    items: List<PreviewMediaItem>,
    adapterItemCount: Int,
    pendingInitialScroll: Boolean,
    currentIndex: Int,
): PreviewPagerSyncDecision? {
    if (items.isEmpty()) {
        return null
    }
    if (pendingInitialScroll) {
        // The adapter has not received items yet, so the index and the pending flag are kept for
        // the next sync.
        if (adapterItemCount <= 0) {
            return PreviewPagerSyncDecision(
                targetIndex = null,
                nextCurrentIndex = currentIndex,
                consumePendingInitialScroll = false,
            )
        }
        // First real sync: jump to the route's start item and mark the initial scroll as done.
        val resolvedStartIndex = resolveStartIndex(route, items)
        return PreviewPagerSyncDecision(
            targetIndex = resolvedStartIndex,
            nextCurrentIndex = resolvedStartIndex,
            consumePendingInitialScroll = true,
        )
    }
    // After the start, the current index is only clamped. With index 5 and 3 items, both the
    // target and the next index become 2. With index 1, the target is null and nothing scrolls.
    val nextIndex = currentIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    return PreviewPagerSyncDecision(
        targetIndex = nextIndex.takeIf { it != currentIndex },
        nextCurrentIndex = nextIndex,
        consumePendingInitialScroll = false,
    )
}

private fun resolveStartIndex(
    route: LocalMediaPreviewRoute,
    items: List<PreviewMediaItem>,
): Int {
    // A matching start path beats the start index. For a path found at position 4, index 4 is used
    // even if mediaPreviewStartIndex is 0. If there is no match, the index is clamped to the list.
    if (route.mediaPreviewStartPath.isNotBlank()) {
        val resolvedIndex = items.indexOfFirst { item -> item.localPath == route.mediaPreviewStartPath }
        if (resolvedIndex >= 0) {
            return resolvedIndex
        }
    }
    return route.mediaPreviewStartIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
}

private fun buildSubtitle(
    route: LocalMediaPreviewRoute,
    session: MediaPreviewSession?,
    itemsSize: Int,
    currentIndex: Int,
): String? {
    if (itemsSize <= 0) {
        return null
    }
    // The counter is 1-based, so index 0 of 5 shows "1/5".
    val counter = "${currentIndex + 1}/$itemsSize"
    if (isRemoteMessagePreview(route)) {
        // Message previews show the counter only for several items, so a single image gets no
        // subtitle.
        return if (itemsSize > 1) counter else null
    }
    val prefix = session?.subtitlePrefixText.orEmpty().trim()
    if (prefix.isBlank()) {
        return counter
    }
    // A prefix "Album" at index 1 of 5 gives "Album · 2/5".
    return "$prefix · $counter"
}

private fun isRemoteMessagePreview(route: LocalMediaPreviewRoute): Boolean {
    // Only the exact source value "message" selects the remote path. Any other value uses the
    // session store.
    return route.mediaPreviewSource == "message"
}

private fun buildRemotePreviewItems(
    route: LocalMediaPreviewRoute,
    defaultPreviewTitle: String,
): List<PreviewMediaItem> {
    // Blank entries are dropped before indexing, so names and thumbnail keys use positions in the
    // filtered list, not in the route's original list.
    val urls = route.urlList
        .map(String::trim)
        .filter(String::isNotBlank)
    return urls.mapIndexed { index, url ->
        PreviewMediaItem.fromRemoteUrl(
            url = url,
            name = buildRemotePreviewName(
                route = route,
                defaultPreviewTitle = defaultPreviewTitle,
                index = index,
                total = urls.size,
                url = url,
            ),
            cacheAsImmutable = true,
            viewedThumbnailKey = route.viewedThumbnailKeys.getOrNull(index),
        )
    }
}

private fun buildRemotePreviewName(
    route: LocalMediaPreviewRoute,
    defaultPreviewTitle: String,
    index: Int,
    total: Int,
    url: String,
): String {
    // The route title wins. Otherwise the last path segment without its query is used, so a URL
    // ending in "/pic.jpg?x=1" gives "pic.jpg", and an empty segment falls back to the default
    // title.
    val baseTitle = route.titleText.ifBlank {
        url.substringAfterLast('/').substringBefore('?').ifBlank { defaultPreviewTitle }
    }
    if (total <= 1) {
        return baseTitle
    }
    // With 3 URLs, the second becomes "pic.jpg 2", while a single URL keeps the bare title.
    return "$baseTitle ${index + 1}"
}
