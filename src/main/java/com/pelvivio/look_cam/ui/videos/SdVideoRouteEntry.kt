/*
 * Hosts the Videos tab as two pages: a cloud storage list at index 0 and an SD card video list at
 * index 1. Each page has its own route-scoped view model, and this code collects its UI state and
 * forwards its UI events. The entry composable owns the saved page index, derives the top-bar
 * chrome from both states, and links the lifecycle, navigation results and cloud refresh events to
 * the view models. Both pages follow the shared device selection store: they apply its current
 * value, then apply every later change, and write a resolved selection back only when it differs
 * from the stored one. On the SD page, syncSharedSelection checks device access before applying a
 * new device and drops the result if a newer check has started. Dialogs for deleting, device
 * filtering, item actions and cloud region choice go through the dialog services held by
 * ServiceLocator.
 */
package com.pelvivio.look_cam.ui.videos

import android.content.Context
import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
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
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.VideosHomeRoute
import com.pelvivio.look_cam.repository.cloud.CloudObsRegion
import com.pelvivio.look_cam.repository.cloud.CloudObsRegions
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageScreen
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageUiState
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.cloud.storage.cloudStorageStateOf
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.device.DeviceAccessValidator
import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.SingleChoiceDialogRequest
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.media.thumbnail.ViewedMediaThumbnailStore
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

// Page 1 is the SD card list, page 0 the cloud list.
@Composable
fun SdVideoRouteEntry(route: VideosHomeRoute, navigationState: LookCamNavigationState, onUiEvent: (UiEvent) -> Unit) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The scope is tied to this composition, so coroutines launched through it for dialogs and
    // device loading are cancelled when the route leaves composition.
    val scope = rememberCoroutineScope()
    val cloudRefreshStore = remember {
        ServiceLocator.cloudRefreshInvalidationStore
    }
    // Keyed on the entry token, so a new navigation entry gets fresh handles. The entry handle
    // carries per-entry results such as cloudServiceChangedDeviceId, and the graph handle carries
    // the tab-wide openCloudTab flag.
    val navigationEntry = remember(route.entryToken) {
        navigationState.entryHandle(route)
    }
    val navigationGraph = remember(route.entryToken) {
        navigationState.graphHandle(route.topLevelTab)
    }
    val selectionStore = remember {
        ServiceLocator.sharedDeviceSelectionStore
    }
    // Built once per composition and shared by both the normal and the online-retry selection
    // checks on the SD page.
    val accessValidator = remember {
        DeviceAccessValidator(
            deviceRepository = ServiceLocator.deviceRepository,
            ppcsAccessChecker = ServiceLocator.ppcsAccessChecker,
            logger = ServiceLocator.logger,
        )
    }
    // The key includes the entry token and differs from the SD key, so each navigation entry gets
    // its own pair of view models.
    val cloudViewModel: CloudStorageViewModel = rememberRouteViewModel(
        route = route,
        key = "videos-cloud-${route.entryToken}",
        factory = CloudStorageViewModel.Factory(deviceId = "", context = "videos", topLevelTabOwner = UiEvent.TopLevelTabOwner.VIDEOS, cloudRepository = ServiceLocator.cloudRepository, deviceRepository = ServiceLocator.deviceRepository, mediaOperatePrefs = ServiceLocator.mediaOperatePrefs, cloudRefreshInvalidationStore = ServiceLocator.cloudRefreshInvalidationStore),
    )
    val sdVideoViewModel: SdVideoViewModel = rememberRouteViewModel(
        route = route,
        key = "videos-sd-${route.entryToken}",
        factory = SdVideoViewModel.Factory(
            repository = ServiceLocator.deviceFileRepository,
            deviceRepository = ServiceLocator.deviceRepository,
            mediaRepository = ServiceLocator.mediaRepository,
            operatePrefs = ServiceLocator.mediaOperatePrefs,
            downloadCenterRepository = ServiceLocator.downloadCenterRepository,
            sdRefreshInvalidationStore = ServiceLocator.sdRefreshInvalidationStore,
            localMediaRefreshInvalidationStore = ServiceLocator.localMediaRefreshInvalidationStore,
            logger = ServiceLocator.logger,
        ),
    )
    // State objects, not their values, are handed to the helper functions, so a click handler
    // reads the state as it is at click time rather than at the last recomposition.
    val cloudUiState = cloudViewModel.uiState.collectAsStateWithLifecycle()
    val sdUiState = sdVideoViewModel.uiState.collectAsStateWithLifecycle()
    val viewedThumbnailStore = remember {
        ServiceLocator.viewedMediaThumbnailStore
    }
    // The generation value is passed down to the SD list as its thumbnail tick. Reading it there
    // makes the list recompose when viewed thumbnails change.
    val viewedThumbnailGeneration = viewedThumbnailStore.generation.collectAsStateWithLifecycle()
    // Remembered on the store so the path resolver keeps one identity across recompositions and
    // does not force the list to recompose.
    val resolveViewedThumbnailPath = remember(viewedThumbnailStore) {
        { localPath: String ->
            viewedThumbnailStore.resolveForUi(
                localPath = localPath,
            )
        }
    }
    // Saved with the entry token, so the page survives configuration changes. A new entry starts
    // on page 1, the SD list. The same MutableIntState object is shared with the lifecycle
    // observer and the click helpers, so they all see the current page.
    val selectedPageState = rememberSaveable(route.entryToken) {
        mutableIntStateOf(1)
    }
    var selectedPage by selectedPageState
    // Not saved, and it starts equal to the selected page. On the first run of the page effect
    // below, no transition is seen and nothing is cancelled.
    var previousPage by remember(route.entryToken) {
        mutableIntStateOf(selectedPage)
    }
    // The instanceId of this action identifies the download progress overlay that is hidden on
    // dispose. The same object also guards the cloud device filter dialog.
    val downloadAction = remember(route.entryToken) {
        SingleFlightAction()
    }

    // Events from both view models go to the same host callback, whichever page is visible.
    CollectUiEventsWithLifecycle(
        flow = cloudViewModel.uiEvent,
        onUiEvent = onUiEvent,
    )
    CollectUiEventsWithLifecycle(
        flow = sdVideoViewModel.uiEvent,
        onUiEvent = onUiEvent,
    )

    // Back is intercepted only while the SD page is showing and in edit mode. In every other case
    // back falls through to outer handlers.
    val sdEditModeActive = selectedPage == 1 &&
        sdUiState.value.isEditMode
    BackHandler(
        enabled = sdEditModeActive,
    ) {
        // An open dialog takes the back press first. Only when no dialog consumed it does edit
        // mode end.
        consumeBackOrExitEditMode(
            activity = activity,
            sdVm = sdVideoViewModel,
        )
    }
    // Also runs on first composition, so the bottom bar is shown when the screen starts outside
    // edit mode and hidden when editing begins.
    LaunchedEffect(
        sdUiState.value.isEditMode,
    ) {
        if (sdUiState.value.isEditMode) {
            onUiEvent(
                UiEvent.HideBottomBar(
                    ownerTab = UiEvent.TopLevelTabOwner.VIDEOS,
                ),
            )
        } else {
            onUiEvent(
                UiEvent.ShowBottomBar(
                    ownerTab = UiEvent.TopLevelTabOwner.VIDEOS,
                ),
            )
        }
    }
    // Example: moving from page 1 to page 0 cancels the SD download and leaves edit mode. Moving
    // from 0 to 1, or re-running with no change, does nothing.
    LaunchedEffect(selectedPage) {
        // Leaving the SD page for the cloud page stops the SD download and edit mode.
        if (previousPage == 1 &&
            selectedPage == 0
        ) {
            sdVideoViewModel.cancelDownload()
            sdVideoViewModel.exitEditMode()
        }
        // This update must come after the comparison, or the next run could no longer detect a
        // move from 1 to 0.
        previousPage = selectedPage
    }
    // Another screen sets openCloudTab on the graph handle to send the user to the cloud page.
    // collectLatest reacts to each new value.
    LaunchedEffect(navigationGraph) {
        navigationGraph.getStateFlow(
            key = "openCloudTab",
            initialValue = false,
        ).collectLatest { shouldOpenCloud ->
            if (shouldOpenCloud) {
                selectedPage = 0
                // The key is removed after it is handled, so a later recomposition or a return to
                // this screen does not switch the page again.
                navigationGraph.remove<Boolean>("openCloudTab")
            }
        }
    }
    // A blank value means no pending change. The key is removed only after the cloud view model
    // has switched, so each change is applied once.
    LaunchedEffect(
        navigationEntry,
        cloudViewModel,
    ) {
        navigationEntry.getStateFlow(
            key = "cloudServiceChangedDeviceId",
            initialValue = "",
        ).collectLatest { changedDeviceId ->
            if (changedDeviceId.isBlank()) {
                return@collectLatest
            }
            cloudViewModel.switchDevice(changedDeviceId)
            navigationEntry.remove<String>("cloudServiceChangedDeviceId")
        }
    }
    // Keyed on the page as well, so every page change swaps the observer. If the host is already
    // started, both view models are started directly, because the observer reacts only to later
    // ON_START events.
    DisposableEffect(lifecycleOwner, selectedPage, cloudViewModel, sdVideoViewModel) {
        val observer = SdVideoLifecycleObserver(
            cloudVm = cloudViewModel,
            sdVm = sdVideoViewModel,
            pageState = selectedPageState,
        )
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            cloudViewModel.onHostResumed()
            sdVideoViewModel.onStart()
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Runs only when the route leaves composition or a key object is replaced. It stops the SD
    // download, exits edit mode and hides the progress overlay owned by this route's
    // downloadAction.
    DisposableEffect(sdVideoViewModel, downloadAction) {
        onDispose {
            sdVideoViewModel.cancelDownload()
            sdVideoViewModel.exitEditMode()
            onUiEvent(
                UiEvent.HideDownloadProgress(
                    ownerInstanceId = downloadAction.instanceId,
                    topLevelTabOwner = UiEvent.TopLevelTabOwner.VIDEOS,
                ),
            )
        }
    }
    LaunchedEffect(
        lifecycleOwner,
        cloudViewModel,
        cloudRefreshStore,
    ) {
        // The collection runs only while the host is at least STARTED and restarts on each start.
        // Only SHARED_DEVICE refresh events move the cloud list to the event's device; other
        // scopes are ignored.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            cloudRefreshStore.refreshEvents.collect { event ->
                if (event.scope == RefreshInvalidationStore.Scope.SHARED_DEVICE) {
                    cloudViewModel.switchDevice(event.deviceId)
                }
            }
        }
    }

    // The chrome is recomputed on every recomposition from the current states. Each callback is
    // remembered on the objects it captures.
    SdVideoScreen(
        chromeState = renderChrome(selectedPageState, sdUiState, cloudUiState),
        onLeftActionClick = remember(selectedPageState, cloudViewModel, sdUiState, sdVideoViewModel) {
            { handleLeftActionClick(cloudViewModel, sdVideoViewModel, selectedPageState, sdUiState) }
        },
        onRightActionClick = remember(onUiEvent) {
            { openDownloadCenter(onUiEvent) }
        },
        onDeleteClick = remember(sdVideoViewModel, resources, scope) {
            { showDeleteSelectedConfirmDialog(sdVideoViewModel, resources, scope) }
        },
        onPageSelected = remember(selectedPageState, sdUiState, cloudViewModel, sdVideoViewModel) {
            { nextPage -> selectPage(cloudViewModel, sdVideoViewModel, selectedPageState, sdUiState, nextPage) }
        },
        pageContent = @Composable {
            SdVideoRouteEntryContent(cloudViewModel, selectionStore, scope, downloadAction, context, resources, sdVideoViewModel, resolveViewedThumbnailPath, accessValidator, onUiEvent, selectedPageState, cloudUiState, sdUiState, viewedThumbnailGeneration)
        },
    )
}

/**
 * Page values are 0 for cloud and 1 for SD. Some callers test for 0 and treat any other value as
 * SD, while the chrome code tests for 1 exactly.
 */
private fun pageIndex(pageState: MutableIntState): Int = pageState.intValue

private fun setPageIndex(pageState: MutableIntState, index: Int) {
    pageState.intValue = index
}

private fun newPageState(): MutableIntState = mutableIntStateOf(0)

/**
 * Example: on page 0 with the cloud list refreshing, actions are off but the filter action stays
 * on, because page 0 always enables it. On page 1 in edit mode, interactions and actions are both
 * off. On page 1 with no device options, the filter action is off.
 */
private fun renderChrome(
    pageState: MutableIntState,
    sdState: State<SdVideoUiState>,
    cloudState: State<CloudStorageUiState>,
): SdVideoChromeState {
    val isSdPageActive = pageIndex(pageState) == 1
    // Edit mode counts only on the SD page, so an SD edit mode left over while the cloud page
    // shows does not disable anything here.
    val isSdPageEditMode = isSdPageActive && sdState.sdVideoStateOf().isEditMode
    val sdInteractionsEnabled = !isSdPageEditMode
    // Each page disables actions only for its own busy flags. Cloud region saving or upload
    // toggling affects page 0, and SD loading or refreshing affects page 1.
    val sdActionsEnabled = sdInteractionsEnabled && (
        if (pageIndex(pageState) == 0) {
            !cloudState.cloudStorageStateOf().isLoading &&
                !cloudState.cloudStorageStateOf().isRefreshing &&
                !cloudState.cloudStorageStateOf().isCloudUploadToggling &&
                !cloudState.cloudStorageStateOf().isCloudObsRegionSaving
        } else {
            !sdState.sdVideoStateOf().isLoading &&
                !sdState.sdVideoStateOf().isRefreshing &&
                !sdState.sdVideoStateOf().isEditMode
        }
        )

    return SdVideoChromeState(
        pageIndex = pageIndex(pageState),
        isSdPageEditMode = isSdPageEditMode,
        sdInteractionsEnabled = sdInteractionsEnabled,
        sdFilterActionsEnabled = pageIndex(pageState) == 0 || (
            isSdPageActive && !sdState.sdVideoStateOf().isRefreshing && sdState.sdVideoStateOf().deviceOptions.isNotEmpty()
            ),
        sdActionsEnabled = sdActionsEnabled,
    )
}

/**
 * On page 1, the device filter opens under the same condition that enables the filter action in
 * the chrome: not refreshing and with device options present. Any other page value does nothing.
 */
private fun handleLeftActionClick(
    cloudVm: CloudStorageViewModel,
    sdVm: SdVideoViewModel,
    pageState: MutableIntState,
    sdState: State<SdVideoUiState>,
) {
    if (pageIndex(pageState) == 0) {
        cloudVm.openCloudHistory()
    } else if (pageIndex(pageState) == 1) {
        val canOpenDeviceFilter = !sdState.sdVideoStateOf().isRefreshing && sdState.sdVideoStateOf().deviceOptions.isNotEmpty()
        if (canOpenDeviceFilter) {
            sdVm.onLeftActionClick()
        }
    }
}

private fun openDownloadCenter(onEvent: (UiEvent) -> Unit) {
    onEvent(UiEvent.OpenDownloadCenter(UiEvent.TopLevelTabOwner.VIDEOS))
}

/**
 * Leaving the SD page for the cloud page is refused while SD edit mode is on. Example: page 1 in
 * edit mode with index 0 leaves the page unchanged and starts nothing. Every other request sets
 * the page and then calls onStart on the view model of the target page.
 */
private fun selectPage(
    cloudVm: CloudStorageViewModel,
    sdVm: SdVideoViewModel,
    pageState: MutableIntState,
    sdState: State<SdVideoUiState>,
    index: Int,
) {
    if (pageIndex(pageState) == 1 && sdState.sdVideoStateOf().isEditMode && index == 0) return
    setPageIndex(pageState, index)
    if (index == 0) cloudVm.onStart() else sdVm.onStart()
}

/**
 * Example: an alias of "  cam1 " is checked as "cam1". A null, empty or whitespace-only alias
 * returns AllDevices without calling the validator. retryOnline chooses the retry check over the
 * normal filter check.
 */
internal suspend fun validateSdSelection(
    validator: DeviceAccessValidator,
    alias: String?,
    retryOnline: Boolean = false,
): DeviceFilterAccessValidation {
    val normalizedAlias = alias?.trim().orEmpty()
    // A blank selection means no device filter.
    if (normalizedAlias.isBlank()) return DeviceFilterAccessValidation.AllDevices
    return if (retryOnline) {
        validator.validateForOnlineRetry(normalizedAlias)
    } else {
        validator.validateForOnlineFilter(normalizedAlias)
    }
}

/**
 * The selected count is read from the view model when the user taps. Zero shows a toast with no
 * dialog. Only an explicit confirm deletes; a cancel or a dismissal leaves the selection as it is.
 */
private fun showDeleteSelectedConfirmDialog(
    sdVm: SdVideoViewModel,
    resources: Resources,
    scope: CoroutineScope,
) {
    val selectedCount = sdVm.uiState.value.selectedCount
    if (selectedCount <= 0) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    scope.launch {
        val confirmed = ServiceLocator.dialogs.alert(
            AlertSpec {
                setTitle(resources.getString(R.string.cloudsd_action_delete).asUiText())
                setMessage(resources.getString(R.string.cloudsd_delete_selected_confirm).asUiText())
                confirm(id = "delete", label = resources.getString(R.string.cloudsd_action_delete))
                cancel(id = "cancel", label = resources.getString(R.string.global_cancel))
            },
        ) == AlertResult.Confirmed
        if (confirmed) {
            sdVm.deleteSelectedVideos()
        }
    }
}

/**
 * Runs through launchSingleFlight with the given action. The device list is loaded fresh each time
 * rather than taken from the cloud state.
 */
internal fun showCloudDeviceFilterDialog(
    scope: CoroutineScope,
    action: SingleFlightAction,
    context: Context,
    resources: Resources,
    cloudVm: CloudStorageViewModel,
    sharedSelectionStore: SharedDeviceSelectionStore,
) {
    launchSingleFlight(scope, action) {
        when (val result = ServiceLocator.deviceRepository.loadDevices()) {
            is AppResult.Success -> {
                // With no devices at all, only a toast is shown and no sheet opens.
                if (result.data.isEmpty()) {
                    ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
                    return@launchSingleFlight
                }
                val cloudState = cloudVm.uiState.value
                val options = result.data.map { formatDeviceOptionLabel(it.alias, it.deviceId) }
                // Example: with devices [A, B] and B selected, the sheet opens on index 1. If the
                // selected device is not in the list, it opens on 0.
                val selectedIndex = result.data
                    .indexOfFirst { it.deviceId == cloudState.selectedDeviceId }
                    .takeIf { it >= 0 }
                    ?: 0
                // Cancelling, or any result other than an item selection, ends the action with no
                // change.
                val index = (
                    ServiceLocator.dialogs.actionSheet(
                        ActionSheetSpec {
                            setTitle(resources.getString(R.string.media_filter_select_device).asUiText())
                            setSelectedIndex(selectedIndex)
                            setCancelLabel(resources.getString(R.string.global_cancel).asUiText())
                            options.forEachIndexed { selectionIndex, option ->
                                item(id = selectionIndex.toString(), label = option)
                            }
                        },
                    ) as? ActionSheetResult.ItemSelected
                    )?.index ?: return@launchSingleFlight
                // getOrNull guards against an index outside the loaded list, and a blank device id
                // is ignored.
                val master = result.data.getOrNull(index)?.deviceId?.takeIf { it.isNotBlank() } ?: return@launchSingleFlight
                // The cloud view model is switched directly, and the choice is then published to
                // the shared store marked as a user choice from Videos, so the other page follows
                // it.
                cloudVm.selectDevice(master)
                sharedSelectionStore.setSelection(
                    selection = SharedDeviceSelection.Device(master),
                    source = SharedSelectionSource.UserVideos,
                )
            }
            is AppResult.Error -> ServiceLocator.toaster.show(result.message.asString(context))
        }
    }
}

private fun thumbnailPathFor(
    thumbnailStore: ViewedMediaThumbnailStore,
    key: String,
): String? {
    return thumbnailStore.thumbnailFile(key)?.absolutePath
}

/**
 * Back goes first to an open dialog; only when none is consumed does SD edit mode end.
 */
private fun consumeBackOrExitEditMode(activity: MainActivity, sdVm: SdVideoViewModel) {
    if (consumeDialogBackIfNeeded(activity)) return
    sdVm.exitEditMode()
}

private fun DisposableEffectScope.createLifecycleEffect(
    owner: LifecycleOwner,
    cloudVm: CloudStorageViewModel,
    sdVm: SdVideoViewModel,
    pageState: MutableIntState,
): DisposableEffectResult {
    val observer = SdVideoLifecycleObserver(cloudVm, sdVm, pageState)

    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Reacts only to ON_START and reads the page at event time, so a start after a page change
 * restarts only the page now showing.
 */
private class SdVideoLifecycleObserver(
    private val cloudVm: CloudStorageViewModel,
    private val sdVm: SdVideoViewModel,
    private val pageState: MutableIntState,
) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        if (event != Lifecycle.Event.ON_START) return
        if (pageIndex(pageState) == 0) cloudVm.onStart() else sdVm.onStart()
    }
}

// Route content: tab 0 shows the embedded cloud storage videos, any other tab
// shows the SD card video list with its remembered callbacks.
@Composable
private fun SdVideoRouteEntryContent(
    cloudStorageViewModel: CloudStorageViewModel,
    sharedSelection: SharedDeviceSelectionStore,
    composeScope: CoroutineScope,
    kickUnauthorized: SingleFlightAction,
    context: Context,
    resources: Resources,
    viewModel: SdVideoViewModel,
    viewedThumbnailPath: (String) -> String?,
    accessValidator: DeviceAccessValidator,
    onUiEvent: (UiEvent) -> Unit,
    selectedTab: MutableIntState,
    cloudStorageState: State<CloudStorageUiState>,
    uiState: State<SdVideoUiState>,
    viewedThumbnailGeneration: State<Long>
) {
    // Page 0 renders the cloud content; any other value renders the SD list.
    if (selectedTab.intValue == 0) {
        val cloudState = cloudStorageState.value
        // Keyed on every captured object, so the dialog callback is rebuilt when any of them
        // changes identity.
        val onOpenCloudStorage: () -> Unit = remember(
            composeScope, kickUnauthorized, context, resources, cloudStorageViewModel, sharedSelection
        ) {
            {
                showCloudDeviceFilterDialog(composeScope, kickUnauthorized, context, resources, cloudStorageViewModel, sharedSelection)
            }
        }
        EmbeddedCloudStorageVideosContent(cloudState, cloudStorageViewModel, sharedSelection, onOpenCloudStorage)
    } else {
        val sdUiState = uiState.value
        // Reading the generation inside this branch subscribes only the SD content to thumbnail
        // changes.
        val refreshTick = viewedThumbnailGeneration.value
        // Reference to the selection check with its default flag.
        val validateSelection: suspend (String?) -> DeviceFilterAccessValidation = remember(accessValidator) {
            { deviceId -> validateSdSelection(accessValidator, deviceId) }
        }
        // Same check with retryOnline set to true, used by the retry and error-refresh paths.
        val validateSelectionStrict: suspend (String?) -> DeviceFilterAccessValidation = remember(accessValidator) {
            { deviceId -> validateSdSelection(accessValidator, deviceId, true) }
        }
        // Keyed on what each lambda captures, so a new callback, scope or resources yields a
        // fresh one.
        val onOpenDownloadCenter = remember(onUiEvent) { { openDownloadCenter(onUiEvent) } }
        // The bound reference is remembered per view model so its identity stays stable for the
        // list screen.
        val onSelectAll = remember(viewModel) { viewModel::selectAllVideos }
        val onDeleteSelected = remember(viewModel, resources, composeScope) {
            { showDeleteSelectedConfirmDialog(viewModel, resources, composeScope) }
        }
        SdVideoListRouteContent(
            viewModel,
            sdUiState,
            refreshTick,
            viewedThumbnailPath,
            sharedSelection,
            validateSelection,
            validateSelectionStrict,
            onOpenDownloadCenter,
            onSelectAll,
            onDeleteSelected
        )
    }
}

// Wires the embedded cloud storage screen to its view model and the shared device selection.
@Composable
private fun EmbeddedCloudStorageVideosContent(
    state: CloudStorageUiState,
    vm: CloudStorageViewModel,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    onFilterClick: () -> Unit,
) {
    val resources = LocalResources.current
    // Apply the current shared selection, write back a resolved one if it differs, then follow later changes.
    LaunchedEffect(vm, sharedDeviceSelectionStore) {
        // Applying the stored value first makes the cloud list match the other page before any
        // change is emitted.
        val initialSelection = sharedDeviceSelectionStore.currentSelection()
        val resolution = vm.applySharedSelection(initialSelection)
        val writeBackSelection = resolution.writeBackSelection
        // Writing back only a different selection keeps the store from re-emitting its own value
        // back into this collector.
        if (writeBackSelection != null && writeBackSelection != initialSelection) {
                sharedDeviceSelectionStore.setSelection(writeBackSelection, resolution.writeBackSource ?: SharedSelectionSource.VideosAutoResolve)
        }
        // collectLatest drops handling of an older selection once a newer one arrives. A missing
        // write-back source falls back to VideosAutoResolve.
        sharedDeviceSelectionStore.selectionFlow.collectLatest { selection ->
            val nextResolution = vm.applySharedSelection(selection)
            val nextWriteBackSelection = nextResolution.writeBackSelection
            if (nextWriteBackSelection != null && nextWriteBackSelection != selection) {
                sharedDeviceSelectionStore.setSelection(nextWriteBackSelection, nextResolution.writeBackSource ?: SharedSelectionSource.VideosAutoResolve)
            }
        }
    }
    // The device selector and lifecycle start callbacks are no-ops here: device choice goes
    // through onOpenDeviceSelectionClick, and starts come from the route's lifecycle observer.
    CloudStorageScreen(
        state = state,
        showDeviceSelector = true,
        onDeviceSelectorClick = {},
        onProductClick = vm::openCloudHistory,
        onRefreshClick = vm::refresh,
        onRetryClick = { vm.refresh() },
        onRegionClick = {
            showCloudRegionDialog(resources, state, vm)
        },
        onBuyClick = vm::openCloudBuy,
        onBuyPartialVideoClick = vm::openCloudBuy,
        onUploadToggle = vm::setCloudUploadEnabled,
        onVideoPlay = vm::openCloudPlayback,
        onVideoDelete = vm::openCloudDelete,
        onRecordsClick = vm::openCloudFiles,
        onVideosClick = vm::openDownloadedVideos,
        onOpenDeviceSelectionClick = onFilterClick,
        onLifecycleStart = {},
    )
}

/**
 * The message includes the localized label of the chosen region. The view model saves the region
 * key only when the user confirms.
 */
private fun confirmSaveCloudRegion(
    resources: Resources,
    model: CloudStorageViewModel,
    region: CloudObsRegion
) {
    ServiceLocator.dialogService.showConfirm(
        ConfirmDialogRequest(
            title = resources.getString(R.string.cloud_region_confirm_title),
            message = resources.getString(
                R.string.cloud_region_confirm_message,
                resources.getString(region.labelResId)
            ),
            confirmText = resources.getString(R.string.global_save),
            cancelText = resources.getString(R.string.global_cancel),
            onConfirm = { model.saveCloudObsRegion(region.key) }
        )
    )
}

/**
 * The options follow the order of CloudObsRegions.all, so the chosen index maps straight back to a
 * region. Example: with the current region at position 2 the dialog opens on 2; with an unknown
 * region it opens on the default's position.
 */
internal fun showCloudRegionDialog(
    resources: Resources,
    state: CloudStorageUiState,
    model: CloudStorageViewModel
) {
    val regions = CloudObsRegions.all
    // Preselect the current region, falling back to the default one
    val checkedIndex = regions.indexOfFirst { it.key == state.cloudObsRegion.key }
        .takeIf { it >= 0 } ?: regions.indexOf(CloudObsRegions.default)
    val options = regions.map { resources.getString(it.labelResId) }
    ServiceLocator.dialogService.showSingleChoice(
        SingleChoiceDialogRequest(
            title = resources.getString(R.string.cloud_region_dialog_title),
            options = options,
            checkedIndex = checkedIndex,
            onConfirm = { index -> regions.getOrNull(index)?.let { confirmSaveCloudRegion(resources, model, it) } }
        )
    )
}

@Composable
private fun SdVideoListRouteContent(
    vm: SdVideoViewModel,
    state: SdVideoUiState,
    thumbnailGeneration: Long,
    viewedThumbnailPath: (String) -> String?,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    validateSelection: suspend (String?) -> DeviceFilterAccessValidation,
    validateSelectionForRetry: suspend (String?) -> DeviceFilterAccessValidation,
    onOpenDownloadCenterClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // One retry action per composition, shared by the error path of pull-to-refresh and by the
    // retry button.
    val retryAction = remember {
        SingleFlightAction()
    }

    // Replay the stored selection first, then follow every later change of the shared selection.
    LaunchedEffect(vm, sharedDeviceSelectionStore) {
        // restored is true only when the stored selection was applied to a usable device. Example:
        // a selection for the device already shown returns false, so the device check below still
        // runs.
        val restored = syncSharedSelection(
            vm,
            validateSelection,
            sharedDeviceSelectionStore,
            sharedDeviceSelectionStore.currentSelection()
        )
        // The toast is only for a phone with no camera saved: the state's device options stay
        // empty until the first load has listed the cameras, so the saved ones are asked for.
        if (!restored) {
            // The device list is loaded only to decide on a toast. A successful non-empty list
            // shows nothing, and a load error shows its message.
            when (val devicesResult = ServiceLocator.deviceRepository.loadDevices()) {
                is AppResult.Success -> if (devicesResult.data.isEmpty()) {
                    ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
                }
                is AppResult.Error -> ServiceLocator.toaster.show(devicesResult.message.asString(context))
            }
        }
        // collectLatest cancels a sync that is still validating an older selection when a newer
        // one arrives.
        sharedDeviceSelectionStore.selectionFlow.collectLatest { selection ->
            syncSharedSelection(
                vm,
                validateSelection,
                sharedDeviceSelectionStore,
                selection
            )
        }
    }

    // On leaving composition, every SD download is cancelled and edit mode ends, on top of the
    // route entry's own cleanup.
    DisposableEffect(vm) {
        onDispose {
            vm.cancelAllSdDownloads()
            vm.exitEditMode()
        }
    }

    val cancelAllDownloads = vm::cancelAllSdDownloads
    val onToggleEdit = vm::toggleEditMode
    val onLoadMore = vm::loadMore
    val onCancelDownload: (VideoItemUi) -> Unit = vm::cancelDownload
    // These lambdas are not remembered and are rebuilt on each recomposition. Each one reads the
    // view model state when it is invoked.
    val onShowDeviceFilter = {
        showDeviceFilterDialog(
            model = vm,
            scope = scope,
            context = context,
            resources = resources,
            sharedSelectionStore = sharedDeviceSelectionStore
        )
    }
    val onPlay = { playSelectedVideo(vm, resources) }
    val onDownload = { downloadSelectedVideo(vm, resources) }
    // In an error state, refresh becomes a validated retry of the current selection; otherwise it
    // is a plain reload.
    val onRefresh = {
        handleRefresh(
            model = vm,
            scope = scope,
            action = retryAction,
            sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            revalidateDeviceAccess = validateSelectionForRetry,
            validateDeviceAccess = validateSelection
        )
    }
    val onClick = { item: VideoItemUi ->
        handleItemClick(
            model = vm,
            scope = scope,
            resources = resources,
            ui = item
        )
    }
    // A long press starts edit mode with the item selected, or opens its actions when it cannot.
    val onItem = { item: VideoItemUi ->
        onItemClicked(vm, scope, resources, item)
    }
    // The trailing Unit makes the lambda's type () -> Unit instead of returning the launched Job.
    val onRetry = {
        scope.launch {
            retryAction.run {
                // The selection is read inside the action, so the check uses the store's value at
                // run time rather than at tap time.
                val current = sharedDeviceSelectionStore.currentSelection()
                // DeviceAccessValidator reports a camera it cannot use as Inaccessible (never as an
                // invalid selection to revoke), so the selection is kept as it is.
                val validation = validateSelectionForRetry(current.deviceId)
                // Any result other than Accessible re-syncs from whatever selection the store now
                // holds and skips the refresh.
                if (validation !is DeviceFilterAccessValidation.Accessible) {
                    // A fresh read of the store is used here, because it may have changed while
                    // the check was suspended.
                    syncSharedSelection(
                        vm,
                        validateSelection,
                        sharedDeviceSelectionStore,
                        sharedDeviceSelectionStore.currentSelection()
                    )
                    return@run
                }
                // The list reloads only after the selected device has been confirmed as
                // accessible.
                vm.refresh()
            }
        }
        Unit
    }

    // 桥接到纯 UI 屏幕
    SdVideoListScreen(
        state = state,
        thumbnailGeneration = thumbnailGeneration,
        viewedThumbnailPath = viewedThumbnailPath,
        onFilterClick = onShowDeviceFilter,
        onOpenDownloadCenterClick = onOpenDownloadCenterClick,
        onCancelAllDownloadsClick = cancelAllDownloads,
        onEditClick = onToggleEdit,
        onSelectAllClick = onSelectAllClick,
        onPlaySelectedClick = onPlay,
        onDownloadSelectedClick = onDownload,
        onDeleteSelectedClick = onDeleteSelectedClick,
        onRefresh = onRefresh,
        onLoadMore = onLoadMore,
        onVideoClick = onClick,
        onVideoLongClick = onItem,
        onCancelDownloadClick = onCancelDownload,
        onRetryClick = onRetry
    )
}

/**
 * Applies the shared device selection to [model]. When the effective device changes (or [forceApply] is set) and
 * the list is not busy, the device access is validated first, unless [nextDeviceAccess] is already known. A stale
 * validation (see [selectionValidationId]) is dropped. Any resolved selection is written back to
 * [sharedDeviceSelectionStore]. Returns true when the selected device is usable for the list.
 */
internal suspend fun syncSharedSelection(
    model: SdVideoViewModel,
    validateDeviceAccess: suspend (String?) -> com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation?,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    sharedSelection: SharedDeviceSelection,
    forceApply: Boolean = false,
    finishRefresh: Boolean = false,
    nextDeviceAccess: DeviceFilterAccessValidation? = null,
    selectionValidationId: Long? = null,
): Boolean {
    // Example: the list shows A and the selection resolves to B while idle. shouldApply and
    // shouldValidate are true, a validation id is started and B is checked. If B is inaccessible,
    // it is applied as inaccessible with the validator's message, and false is returned.
    val resolution = model.resolveSharedSelection(sharedSelection)
    val state = model.uiState.value
    val sameDevice = state.selectedDeviceId == resolution.effectiveDeviceId
    val shouldApply = !sameDevice || forceApply
    val shouldValidate = !resolution.effectiveDeviceId.isNullOrBlank() &&
        shouldApply &&
        !state.isDownloading &&
        !state.isEditMode
    // A change that cannot be validated is ignored: a blank device, a running download, or edit
    // mode. Nothing is applied or written back, and the result is false.
    if (shouldApply && !shouldValidate) {
        return false
    }
    // A caller-supplied id wins. A new id is started only when this call validates by itself; a
    // precomputed access result means the caller has already started one.
    val validationId = selectionValidationId
        ?: if (shouldValidate && nextDeviceAccess == null) {
            model.beginSelectionValidation(resolution.effectiveDeviceId, finishRefresh)
        } else {
            null
        }
    // A precomputed result is used as given. Without validation there is no access result, and the
    // checks below then rely on the current state.
    val deviceAccess = when {
        nextDeviceAccess != null -> nextDeviceAccess
        !shouldValidate -> null
        else -> validateDeviceAccess(resolution.effectiveDeviceId)
    }
    // A newer selection validation has started meanwhile; this result is stale.
    if (validationId != null && !model.isSelectionValidationCurrent(validationId, resolution.effectiveDeviceId)) {
        return false
    }
    // Any result other than Inaccessible, null included, counts as accessible.
    val inaccessible = deviceAccess as? DeviceFilterAccessValidation.Inaccessible
    val usable = !resolution.effectiveDeviceId.isNullOrBlank() &&
        inaccessible == null &&
        !state.isDownloading &&
        !state.isEditMode &&
        shouldApply
    // keepsCurrentDevice is true exactly when nothing is applied, because shouldApply is false
    // only for the same device without forceApply.
    val keepsCurrentDevice = !shouldApply && state.selectedDeviceId == resolution.effectiveDeviceId
    // A validated device takes the fresh result, a kept device keeps its recorded accessibility,
    // and any other case counts as accessible.
    val accessible = if (shouldValidate) {
        inaccessible == null
    } else if (keepsCurrentDevice) {
        state.selectedDeviceAccessible
    } else {
        true
    }
    // A kept, inaccessible device keeps its earlier error message, so re-applying the same
    // selection does not clear the error.
    val message: UiText? = if (shouldValidate) {
        inaccessible?.message
    } else if (keepsCurrentDevice && !state.selectedDeviceAccessible) {
        state.errorMessage
    } else {
        null
    }
    // The fourth argument is true when the call is forced or has validated, so that a plain
    // re-emission of the same device is not treated as a new check.
    val applied = model.applySharedSelection(
        sharedSelection,
        accessible,
        message,
        forceApply || shouldValidate,
        finishRefresh,
    )
    val writeBackSelection = applied.writeBackSelection
    // The write-back is compared with the store's current value rather than the input, since the
    // store may have moved while validation was suspended.
    if (writeBackSelection != null && writeBackSelection != sharedDeviceSelectionStore.currentSelection()) {
        sharedDeviceSelectionStore.setSelection(
            writeBackSelection,
            applied.writeBackSource ?: SharedSelectionSource.VideosAutoResolve,
        )
    }
    // Even a same-device re-application returns false, because usable requires shouldApply.
    return usable
}

/**
 * Re-validates the device of the current shared selection through [action] and then applies the selection
 * with the fresh access result.
 */
private fun retryCurrentSelectionWithValidation(
    scope: CoroutineScope,
    action: SingleFlightAction,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    model: SdVideoViewModel,
    revalidateDeviceAccess: suspend (String?) -> com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation,
    validateDeviceAccess: suspend (String?) -> com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation,
    finishRefresh: Boolean,
) {
    // The All selection is checked with a null device id. The validation id starts before the
    // online check, so a later selection started during the check makes this result stale. Passing
    // the access result and the id keeps syncSharedSelection from validating again, while
    // forceApply re-applies the same device.
    launchSingleFlight(scope, action) {
        val sharedSelection = sharedDeviceSelectionStore.currentSelection()
        val deviceId = when (sharedSelection) {
            is SharedDeviceSelection.Device -> sharedSelection.deviceId
            SharedDeviceSelection.All -> null
        }
        val selectionValidationId = model.beginSelectionValidation(deviceId, finishRefresh)
        val deviceAccess = revalidateDeviceAccess(deviceId)
        syncSharedSelection(
            model = model,
            validateDeviceAccess = validateDeviceAccess,
            sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            sharedSelection = sharedSelection,
            forceApply = true,
            finishRefresh = finishRefresh,
            nextDeviceAccess = deviceAccess,
            selectionValidationId = selectionValidationId,
        )
    }
}

/**
 * The error state is read when the user pulls to refresh. finishRefresh is passed as true so the
 * view model can end the refresh once the retried selection is applied.
 */
private fun handleRefresh(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    action: SingleFlightAction,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    revalidateDeviceAccess: suspend (String?) -> com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation,
    validateDeviceAccess: suspend (String?) -> com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation,
) {
    val state = model.uiState.value
    if (state.isError) {
        retryCurrentSelectionWithValidation(
            scope = scope,
            action = action,
            sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            model = model,
            revalidateDeviceAccess = revalidateDeviceAccess,
            validateDeviceAccess = validateDeviceAccess,
            finishRefresh = true,
        )
    } else {
        model.refresh()
    }
}

/**
 * Starts the download of [ui], or shows a toast when its status does not allow a new download.
 */
private fun requestDownload(
    context: android.content.res.Resources,
    model: SdVideoViewModel,
    ui: VideoItemUi,
) {
    // Statuses that canRequestVideoDownload rejects get the already-downloaded toast, and the view
    // model is not called.
    if (!canRequestVideoDownload(ui.status)) {
        ServiceLocator.toaster.show(context.getString(R.string.cloudsd_already_downloaded))
        return
    }
    model.downloadVideo(ui)
}

/**
 * Shows the delete confirmation dialog for [ui] and deletes it on confirm.
 */
private fun showDeleteConfirmDialog(
    scope: CoroutineScope,
    model: SdVideoViewModel,
    context: Resources,
    ui: VideoItemUi,
) {
    // Only Confirmed deletes the item; any other result leaves it in place.
    scope.launch {
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                title = context.getString(R.string.media_delete_confirm_title).asUiText()
                message = context.getString(R.string.media_delete_confirm_message).asUiText()
                confirm(
                    "delete",
                    context.getString(R.string.media_delete),
                )
                cancel(
                    "cancel",
                    context.getString(R.string.global_cancel),
                )
            }
        )
        when (result) {
            AlertResult.Confirmed -> {
                model.deleteVideo(ui)
            }
            else -> {} // cancelled or dismissed — no-op
        }
    }
}

private fun showVideoActionDialog(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    resources: Resources,
    ui: VideoItemUi
) {
    val currentState = model.uiState.value
    // The list is built from the state when the item is tapped, and the sheet item ids come from
    // list positions, so result.index maps straight to an action. Example: a Downloading item on a
    // device with online playback gives [play, cancel, delete], and index 1 cancels it.
    val actions = ArrayList<Pair<Int, () -> Unit>>(4).apply {
        // Play is offered for a downloaded file, or for any file when the selected device supports
        // online playback.
        if (ui.status == VideoFileStatus.Downloaded || !isTfOnlinePlaybackUnsupported(currentState.selectedDeviceId)) {
            add(R.string.cloudsd_play to { model.playVideo(ui) })
        }
        when {
            // Cancel and download exclude each other: a queued or downloading file gets cancel,
            // and otherwise download appears only if its status allows it.
            ui.status == VideoFileStatus.Queued || ui.status == VideoFileStatus.Downloading ->
                add(R.string.cloudsd_download_cancel_action to { model.cancelDownload(ui) })

            canRequestVideoDownload(ui.status) ->
                add(R.string.cloudsd_download to { requestDownload(resources, model, ui) })
        }
        add(R.string.media_delete to { showDeleteConfirmDialog(scope, model, resources, ui) })
    }
    scope.launch {
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = ui.name.asUiText()
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                actions.forEachIndexed { index, action ->
                    item("action_$index", resources.getString(action.first))
                }
            }
        )
        if (result is ActionSheetResult.ItemSelected) {
            // The download and delete actions do more work of their own: download may show a
            // toast, and delete opens a second confirmation dialog.
            actions[result.index].second()
        }
    }
}

private fun handleItemClick(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    resources: Resources,
    ui: VideoItemUi
) {
    // In edit mode a tap changes the item's selection; outside it, a tap opens the actions sheet.
    if (model.uiState.value.isEditMode) {
        model.toggleVideoSelection(ui)
    } else {
        showVideoActionDialog(model, scope, resources, ui)
    }
}

private fun playSelectedVideo(model: SdVideoViewModel, resources: Resources) {
    // Only the first selected video is played, and edit mode ends afterwards.
    val selected = model.uiState.value.videos.firstOrNull { it.selected }
    if (selected == null) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    model.playVideo(selected)
    model.exitEditMode()
}

/**
 * Example: one selected video goes through requestDownload, so it may be refused with a toast.
 * Three selected videos are queued by the view model as a batch. Edit mode ends in both cases, but
 * not when nothing is selected.
 */
private fun downloadSelectedVideo(model: SdVideoViewModel, resources: Resources) {
    val selectedVideos = model.uiState.value.videos.filter { it.selected }
    if (selectedVideos.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    if (selectedVideos.size == 1) {
        requestDownload(resources, model, selectedVideos.first())
        model.exitEditMode()
        return
    }
    model.enqueueSelectedVideosForDownload()
    model.exitEditMode()
}

private fun showDeviceFilterDialog(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    context: Context,
    resources: Resources,
    sharedSelectionStore: SharedDeviceSelectionStore
) {
    // Ignored in edit mode, so the filter cannot change the device under an active selection.
    if (model.uiState.value.isEditMode) return
    // Unlike the cloud filter, the choice is written only to the shared store. The SD list's store
    // collector then applies it through syncSharedSelection, including the access check.
    scope.launch {
        val devices = when (val result = ServiceLocator.deviceRepository.loadDevices()) {
            is AppResult.Success -> result.data
            is AppResult.Error -> {
                ServiceLocator.toaster.show(result.message.asString(context))
                return@launch
            }
        }
        if (devices.isEmpty()) {
            ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
            return@launch
        }
        val labels = devices.map { device ->
            formatDeviceOptionLabel(
                alias = device.alias,
                deviceId = device.deviceId
            )
        }
        // Pre-select the currently selected device, falling back to the first one.
        val selectedIndex = devices.indexOfFirst { it.deviceId == model.uiState.value.selectedDeviceId }
            .takeIf { it >= 0 } ?: 0
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = resources.getString(R.string.media_filter_select_device).asUiText()
                this.selectedIndex = selectedIndex
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                labels.forEachIndexed { index, label ->
                    item(index.toString(), label)
                }
            }
        )
        if (result is ActionSheetResult.ItemSelected) {
            // orEmpty and the blank check ignore an index outside the list and a device without an
            // id; in both cases the store is left alone.
            val selectedId = devices.getOrNull(result.index)?.deviceId.orEmpty()
            if (selectedId.isNotBlank()) {
                sharedSelectionStore.setSelection(
                    SharedDeviceSelection.Device(selectedId),
                    SharedSelectionSource.UserVideos
                )
            }
        }
    }
}

internal fun onItemClicked(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    resources: Resources,
    item: VideoItemUi
) {
    // startSelection reports whether edit mode took the item. A false result falls back to the
    // same actions sheet as a plain tap.
    if (!model.startSelection(item)) {
        showVideoActionDialog(model, scope, resources, item)
    }
}

/**
 * Same validated retry as the refresh error path, except that finishRefresh is false, since no
 * refresh is in progress.
 */
internal fun onRetrySelection(
    scope: CoroutineScope,
    selectionAction: SingleFlightAction,
    sharedSelectionStore: SharedDeviceSelectionStore,
    model: SdVideoViewModel,
    revalidateDeviceAccess: suspend (String?) -> DeviceFilterAccessValidation,
    validateDeviceAccess: suspend (String?) -> DeviceFilterAccessValidation
) {
    retryCurrentSelectionWithValidation(
        scope,
        selectionAction,
        sharedSelectionStore,
        model,
        revalidateDeviceAccess,
        validateDeviceAccess,
        false
    )
}
