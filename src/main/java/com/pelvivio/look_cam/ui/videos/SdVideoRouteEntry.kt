package com.pelvivio.look_cam.ui.videos

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.VideosHomeRoute
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.device.DeviceAccessValidator
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.flow.collectLatest

// Page 1 is the SD card list, page 0 the cloud list.
@Composable
fun SdVideoRouteEntry(route: VideosHomeRoute, navigationState: LookCamNavigationState, onUiEvent: (UiEvent) -> Unit) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val cloudRefreshStore = remember {
        ServiceLocator.cloudRefreshInvalidationStore
    }
    // Keyed on the entry token so a new entry gets fresh handles.
    val navigationEntry = remember(route.entryToken) {
        navigationState.entryHandle(route)
    }
    val navigationGraph = remember(route.entryToken) {
        navigationState.graphHandle(route.topLevelTab)
    }
    val selectionStore = remember {
        ServiceLocator.sharedDeviceSelectionStore
    }
    val accessValidator = remember {
        DeviceAccessValidator(
            deviceRepository = ServiceLocator.deviceRepository,
            ppcsAccessChecker = ServiceLocator.ppcsAccessChecker,
            logger = ServiceLocator.logger,
        )
    }
    // The entry token in the key gives each entry its own view model instance.
    val cloudViewModel: CloudStorageViewModel = rememberRouteViewModel(
        route = route,
        key = "videos-cloud-${route.entryToken}",
        factory = CloudStorageViewModel.Factory(deviceId = "", context = "videos", topLevelTabOwner = UiEvent.TopLevelTabOwner.VIDEOS, cloudRepository = ServiceLocator.cloudRepository, deviceRepository = ServiceLocator.deviceRepository, mediaOperatePrefs = ServiceLocator.mediaOperatePrefs, cloudRefreshInvalidationStore = ServiceLocator.cloudRefreshInvalidationStore),
    )
    val sdVideoViewModel: SdVideoViewModel = rememberRouteViewModel(
        route = route,
        key = "videos-sd-${route.entryToken}",
        factory = SdVideoViewModel.Factory(
            deviceFileRepository = ServiceLocator.deviceFileRepository,
            deviceRepository = ServiceLocator.deviceRepository,
            mediaRepository = ServiceLocator.mediaRepository,
            mediaOperatePrefs = ServiceLocator.mediaOperatePrefs,
            downloadCenterRepository = ServiceLocator.downloadCenterRepository,
            sdRefreshInvalidationStore = ServiceLocator.sdRefreshInvalidationStore,
            localMediaRefreshInvalidationStore = ServiceLocator.localMediaRefreshInvalidationStore,
            logger = ServiceLocator.logger,
        ),
    )
    val cloudUiState = cloudViewModel.uiState.collectAsStateWithLifecycle()
    val sdUiState = sdVideoViewModel.uiState.collectAsStateWithLifecycle()
    val viewedThumbnailStore = remember {
        ServiceLocator.viewedMediaThumbnailStore
    }
    // Read by the page content so thumbnails recompose when the store's generation changes.
    val viewedThumbnailGeneration = viewedThumbnailStore.generation.collectAsStateWithLifecycle()
    // Remembered so the page content receives the same lambda across recompositions.
    val resolveViewedThumbnailPath = remember(viewedThumbnailStore) {
        { localPath: String ->
            viewedThumbnailStore.resolveForUi(
                localPath = localPath,
            )
        }
    }
    // Saved across recreation and keyed on the entry token, so a new entry starts again on the SD
    // page (1).
    val selectedPageState = rememberSaveable(route.entryToken) {
        mutableIntStateOf(1)
    }
    var selectedPage by selectedPageState
    // Not saved, and seeded from the current page so the first run of the page effect never sees a
    // 1 to 0 change.
    var previousPage by remember(route.entryToken) {
        mutableIntStateOf(selectedPage)
    }
    // One action per entry; its instanceId tags the download progress events.
    val downloadAction = remember(route.entryToken) {
        SingleFlightAction()
    }

    CollectUiEventsWithLifecycle(
        flow = cloudViewModel.uiEvent,
        onUiEvent = onUiEvent,
    )
    CollectUiEventsWithLifecycle(
        flow = sdVideoViewModel.uiEvent,
        onUiEvent = onUiEvent,
    )

    // Back is intercepted only in SD edit mode; on the cloud page or outside edit mode it falls
    // through to normal handling.
    val sdEditModeActive = selectedPage == 1 &&
        sdUiState.value.isEditMode
    BackHandler(
        enabled = sdEditModeActive,
    ) {
        onBackPressed(
            activity = activity,
            sdViewModel = sdVideoViewModel,
        )
    }
    // Also runs on first composition, so the bottom bar is explicitly shown when not in edit mode.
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
    // Only a change from page 1 to page 0 cancels; any other change only updates previousPage.
    LaunchedEffect(selectedPage) {
        // Leaving the SD page for the cloud page stops the SD download and edit mode.
        if (previousPage == 1 &&
            selectedPage == 0
        ) {
            sdVideoViewModel.cancelDownload()
            sdVideoViewModel.exitEditMode()
        }
        previousPage = selectedPage
    }
    // The flag is removed once applied, so a later collection of the same graph handle does not
    // force the cloud page again.
    LaunchedEffect(navigationGraph) {
        navigationGraph.getStateFlow(
            key = "openCloudTab",
            initialValue = false,
        ).collectLatest { shouldOpenCloud ->
            if (shouldOpenCloud) {
                selectedPage = 0
                navigationGraph.remove<Boolean>("openCloudTab")
            }
        }
    }
    LaunchedEffect(
        navigationEntry,
        cloudViewModel,
    ) {
        // A blank value means no change is pending; the key is removed only after the switch, so
        // each id is applied once.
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
    // Restarts on every page change. When the host is already at least STARTED, both view models
    // get onHostResumed right away on each restart, not only through the observer.
    DisposableEffect(lifecycleOwner, selectedPage, cloudViewModel, sdVideoViewModel) {
        val observer = observerLifecycleVisibility(
            cloudViewModel = cloudViewModel,
            sdViewModel = sdVideoViewModel,
            selectedPage = { selectedPage },
        )
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            cloudViewModel.onHostResumed()
            sdVideoViewModel.onHostResumed()
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Hiding by this action's instanceId clears only the progress this entry owns when the view
    // model or action is replaced or the route leaves.
    DisposableEffect(sdVideoViewModel, downloadAction) {
        onDispose {
            sdVideoViewModel.onDisposed()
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
        // Refresh events are collected only while the host is at least STARTED; only SHARED_DEVICE
        // events switch the cloud device, others are ignored.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            cloudRefreshStore.refreshEvents.collect { event ->
                if (event.scope == RefreshInvalidationStore.Scope.SHARED_DEVICE) {
                    cloudViewModel.switchDevice(event.deviceId)
                }
            }
        }
    }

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
        configurePager = remember { { pager -> configurePager(pager) } },
        setupPageChangeListener = remember { { pager -> setupPagerListener(pager) } },
        lifecycleEventObserver = remember { { event -> onLifecycleEvent(event) } },
        pageContent = @Composable {
            renderContent(cloudViewModel, selectionStore, scope, downloadAction, context, resources, sdVideoViewModel, resolveViewedThumbnailPath, accessValidator, onUiEvent, selectedPageState, cloudUiState, sdUiState, viewedThumbnailGeneration)
        },
    )
}
