/*
 * Lists the video files stored on the selected camera's memory card, page by page, and lets the
 * user play, delete, multi-select and queue downloads for them. User actions come in as public
 * methods. The class calls the device and file repositories, turns their results into
 * SdVideoUiState through setState, and emits toast, open-file or playback events. Every full load
 * goes through reloadSd, which cancels the previous job and bumps two generation counters, so late
 * results from an older load, a loadMore or an outside access check are dropped instead of
 * overwriting the list. Two long-lived collectors, started in init before the first load, feed
 * download-center task maps and observed device status back into the list. The device password is
 * cached per device id and reused by deletes, paging and downloads.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import com.pelvivio.look_cam.repository.devfile.DeviceFileRepository
import com.pelvivio.look_cam.repository.devfile.normalizeTfVideoTimeMillis
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.download.DownloadCenterRepository
import com.pelvivio.look_cam.ui.download.DownloadSourceType
import com.pelvivio.look_cam.ui.download.DownloadSummaryUi
import com.pelvivio.look_cam.ui.download.DownloadTaskStatus
import com.pelvivio.look_cam.ui.download.DownloadTaskUi
import com.pelvivio.look_cam.ui.download.SdDownloadRequest
import com.pelvivio.look_cam.ui.media.thumbnail.ViewedMediaThumbnailKey
import com.pelvivio.look_cam.ui.refresh.AutoRefreshGate
import com.pelvivio.look_cam.ui.refresh.AutoRefreshPolicy
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import com.pelvivio.look_cam.ui.widget.formatDeviceDisplayName
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The nullable dependencies are optional. Without downloadCenterRepository, the download actions
 * toast a generic failure and no download state is collected. Without sdRefreshInvalidationStore,
 * no dirty marks are read or written. nowProvider is only handed to AutoRefreshGate, so tests can
 * control its clock.
 */
class SdVideoViewModel(
    private val repository: DeviceFileRepository,
    private val deviceRepository: DeviceRepository,
    private val mediaRepository: MediaRepository? = null,
    private val operatePrefs: MediaOperatePrefs,
    private val downloadCenterRepository: DownloadCenterRepository? = null,
    private val sdRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val logger: Logger = NoOpSdVideoLogger
) : BaseViewModel<SdVideoUiState>(SdVideoUiState()) {

    // Selection lives here, outside the UI state. Each item's selected flag is derived from this
    // set by applySelectionState or decorateVideoItems, so the set must change before the setState
    // that redraws the items. It is cleared by every reload, device switch and edit-mode exit.
    private val selectedVideoPaths = mutableSetOf<String>()

    // The page number last reported by the device. 0 means no page has been loaded since the last
    // reset, and reloadSd resets it before every load.
    private var currentPage: Int = 0
    // The device's allCount from the last list response. canLoadMore compares it with the shown
    // list size. Deletes decrement it and never let it drop below zero.
    private var totalCount: Int = 0
    // The password in cachedPassword is reused only while this equals the device being acted on.
    // For any other device, loadDeviceDetail is called again.
    private var cachedDeviceId: String? = null
    private var cachedPassword: String? = null
    // Download tasks for the selected device, keyed by remote file path. The map is replaced
    // wholesale on every download-center emission and right after this class enqueues downloads.
    private var sdDownloadTasksByRemotePath: Map<String, DownloadTaskUi> = emptyMap()
    // Reloads call markAttempt when they start and markSuccess on the list outcomes treated as
    // good. onStart asks the gate whether a resume refresh is due.
    private val autoRefreshGate = AutoRefreshGate(nowProvider)
    // 10 × 60 × 1000 = 600000 ms, the staleness window handed to the policy.
    private val autoRefreshPolicy = AutoRefreshPolicy(AUTO_REFRESH_STALE_WINDOW_MS)
    // Each reloadSd cancels the previous job before starting a new one. reload and refresh return
    // without doing anything while this job is still active.
    private var reloadJob: Job? = null
    // The job collecting observed status for the selected device. It is kept so it can be
    // cancelled in onCleared.
    private var selectedObservedStatusJob: Job? = null

    /** 列表 / 选机校验代际：递增后使正在执行的 reload 与 beginSelection 无法提交，避免过期结果覆盖 UI */
    private var reloadToken: Long = 0L
    // Besides reloadSd, invalidatePendingListRequests also bumps this. beginSelectionValidation
    // hands the value to callers, and isSelectionValidationCurrent later compares against it.
    private var validationToken: Long = 0L
    // Set by applySharedSelection when the caller has already checked that the device is
    // reachable. The next SelectionChanged or ExternalInvalidation reload for the same device then
    // skips validateSelectedDeviceAccess and clears this field.
    private var routeValidatedDeviceIdForNextReload: String? = null

    // The collectors start before the first reload, so download tasks and status changes can reach
    // the list that the initial load produces.
    init {
        observeGlobalDownloadState()
        observeSelectedObservedStatus()
        reloadSd(showLoading = true, reason = PageRefreshReason.Initial)
    }

    // Only the three busy flags are cleared, so a crash in a launched block cannot leave a spinner
    // running. The error flag, the message and the list stay as they were.
    override fun onUnhandledException(t: Throwable) {
        setState {
            it.copy(
                isLoading = false,
                isLoadingMore = false,
                isRefreshing = false
            )
        }
    }

    // Both jobs are cancelled before the base class clears, so collectors and an in-flight load
    // stop with the view model.
    override fun onCleared() {
        selectedObservedStatusJob?.cancel()
        reloadJob?.cancel()
        super.onCleared()
    }

    // Returns without collecting when there is no download center. The selected device is read
    // again on every emission, so after a device switch the map follows the new device at the
    // center's next emission.
    private fun observeGlobalDownloadState() {
        val center = downloadCenterRepository ?: return
        viewModelScope.launch {
            center.uiState.collect {
                val deviceId = uiState.value.selectedDeviceId?.trim().orEmpty()
                // With no device selected, the map is emptied so tasks from a previous device do
                // not decorate the list.
                sdDownloadTasksByRemotePath = if (deviceId.isBlank()) {
                    emptyMap()
                } else {
                    center.sdTaskMap(deviceId)
                }
                refreshDownloadPresentation()
            }
        }
    }

    // Retry after an error. It is ignored while downloading, editing, loading, refreshing or while
    // a reload job is still running. The full-screen loader is shown only when there is no list
    // yet, so existing items stay visible during the retry.
    fun reload() {
        val current = uiState.value
        if (current.isDownloading || current.isEditMode) return
        if (current.isLoading || current.isRefreshing) {
            return
        }
        if (reloadJob?.isActive == true) {
            return
        }
        reloadSd(
            showLoading = uiState.value.videos.isEmpty(),
            reason = PageRefreshReason.RetryError
        )
    }

    // Dirty marks stored for the selected device, for example by a successful delete, are copied
    // into the gate first, so the gate can take them into account when deciding below.
    fun onStart() {
        autoRefreshGate.syncDirty(sdRefreshInvalidationStore?.latestFor(uiState.value.selectedDeviceId))
        val current = uiState.value
        // Nothing has been loaded or attempted yet (no selection, no device list, no error).
        // Typically the initial load is still under way, so a resume must not start a second one.
        if (current.selectedDeviceId == null && current.deviceOptions.isEmpty() && !current.isError) {
            return
        }
        // A blocked, inaccessible device counts as having content. That way a page showing the
        // access message is treated like a filled list, not like an empty one.
        if (!autoRefreshGate.shouldRefresh(
                policy = autoRefreshPolicy,
                hasContent = current.videos.isNotEmpty() || !current.selectedDeviceAccessible,
                isError = current.isError
            )
        ) {
            return
        }
        if (current.isDownloading || current.isEditMode) return
        // A Resume reload validates access from the cached observed status only (see
        // validateSelectedDeviceAccess) and refreshes without the full-screen loader.
        reloadSd(showLoading = false, isRefresh = true, reason = PageRefreshReason.Resume)
    }

    // Entry point of the edit button. It refuses while a download is active and explains a missing
    // selection before toggling edit mode.
    fun onLeftActionClick() {
        val current = uiState.value
        if (current.isDownloading) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_download_busy)))
            return
        }
        // The toast differs when no devices are known at all versus when devices exist but none is
        // selected.
        if (current.selectedDeviceId.isNullOrBlank()) {
            emitEvent(
                UiEvent.Toast(
                    if (current.deviceOptions.isEmpty()) {
                        UiText.Resource(R.string.global_no_device_go_video_page)
                    } else {
                        UiText.Resource(R.string.device_not_found)
                    }
                )
            )
            return
        }
        toggleEditMode()
    }

    // Selection is cleared before the state update, so every item comes out unselected with its
    // checkbox hidden.
    fun exitEditMode() {
        if (!uiState.value.isEditMode) return
        selectedVideoPaths.clear()
        setState {
            it.copy(
                isEditMode = false,
                selectedVideoCount = 0,
                videos = applySelectionState(it.videos, isEditMode = false)
            )
        }
    }

    fun toggleVideoSelection(item: VideoItemUi) {
        if (!uiState.value.isEditMode) return
        // Set.add returns false when the path is already present, so a second tap removes it. This
        // turns one tap handler into a toggle.
        if (!selectedVideoPaths.add(item.path)) {
            selectedVideoPaths.remove(item.path)
        }
        setState {
            it.copy(
                selectedVideoCount = selectedVideoPaths.size,
                videos = applySelectionState(it.videos, isEditMode = true)
            )
        }
    }

    fun selectAllVideos() {
        val current = uiState.value
        if (!current.isEditMode) return
        // Works as a toggle. When the number of selected paths equals the number of shown items
        // (for example 3 of 3), everything is cleared. Otherwise every shown path is added.
        if (selectedVideoPaths.size == current.videos.size) {
            selectedVideoPaths.clear()
        } else {
            current.videos.forEach { selectedVideoPaths.add(it.path) }
        }
        setState {
            it.copy(
                selectedVideoCount = selectedVideoPaths.size,
                videos = applySelectionState(it.videos, isEditMode = true)
            )
        }
    }

    // Batch delete of the selected files. It needs edit mode, no active download, a non-empty
    // selection and a selected device, each failing check giving its own toast.
    fun deleteSelectedVideos() {
        val current = uiState.value
        if (!current.isEditMode) return
        if (current.isDownloading) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_download_busy)))
            return
        }
        if (selectedVideoPaths.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        val deviceId = current.selectedDeviceId?.trim().orEmpty()
        if (deviceId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }
        // The paths are copied before launching, so changes to the selection during the request do
        // not alter which files are deleted or later removed from the list.
        val deletePaths = selectedVideoPaths.toList()
        launchCatching {
            // isRefreshing acts as the busy flag during the delete. It also blocks refresh, reload
            // and loadMore until it is cleared on every exit path below.
            setState { it.copy(isRefreshing = true) }
            // The cached password is reused only for the same device. A blank one is treated as
            // missing and fetched again from the device detail.
            val password = if (cachedDeviceId == deviceId) {
                cachedPassword
            } else {
                null
            }
            val resolvedPassword = if (!password.isNullOrBlank()) {
                password
            } else {
                when (val detailResult = deviceRepository.loadDeviceDetail(deviceId)) {
                    is AppResult.Error -> {
                        setState { it.copy(isRefreshing = false) }
                        emitEvent(UiEvent.Toast(detailResult.message))
                        return@launchCatching
                    }

                    is AppResult.Success -> detailResult.data.password
                }
            }
            // The cache is updated before the delete result is known, so a rejected delete still
            // leaves the password cached for this device.
            cachedDeviceId = deviceId
            cachedPassword = resolvedPassword

            when (val deleteResult = repository.deleteTfFiles(deviceId, resolvedPassword, deletePaths)) {
                is AppResult.Error -> {
                    setState { it.copy(isRefreshing = false) }
                    emitEvent(UiEvent.Toast(deleteResult.message))
                }

                is AppResult.Success -> {
                    // The repository's list for this device is invalidated and the page is marked
                    // dirty, so a later onStart can decide to reload instead of trusting the local
                    // edit.
                    repository.invalidateTfVideoList(deviceId)
                    sdRefreshInvalidationStore?.markDirty(deviceId, PageRefreshReason.MutationSucceeded)
                    // The count is adjusted locally instead of reloading. Example: allCount 40
                    // with 30 shown, deleting 3 gives totalCount 37 and 27 shown. Since 27 < 37,
                    // canLoadMore stays true.
                    totalCount = (totalCount - deletePaths.size).coerceAtLeast(0)
                    selectedVideoPaths.clear()
                    setState {
                        val nextVideos = it.videos.filterNot { item -> item.path in deletePaths }
                        it.copy(
                            isEditMode = false,
                            selectedVideoCount = 0,
                            isRefreshing = false,
                            canLoadMore = totalCount > 0 && nextVideos.size < totalCount,
                            videos = applySelectionState(nextVideos, isEditMode = false)
                        )
                    }
                    // After a successful batch delete, edit mode is left and the selection is
                    // empty.
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_delete_selected_success)))
                }
            }
        }
    }

    // Queues one file with the download center. It toasts when there is no center, when
    // canRequestVideoDownload refuses the item's status, or when no device is selected.
    fun downloadVideo(item: VideoItemUi) {
        val center = downloadCenterRepository
        if (center == null) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }
        if (!canRequestVideoDownload(item.status)) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_already_downloaded)))
            return
        }
        val deviceId = uiState.value.selectedDeviceId?.trim().orEmpty()
        if (deviceId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }
        launchCatching {
            // resolveDownloadPassword has already shown a toast when it returns null, so the
            // launch simply ends.
            val password = resolveDownloadPassword(deviceId) ?: return@launchCatching
            // Each request gets a fresh random task id, so queuing the same file twice produces
            // separate tasks in the center.
            val request = SdDownloadRequest(
                taskId = UUID.randomUUID().toString(),
                deviceId = deviceId,
                deviceDisplayName = resolveSelectedDeviceDisplayName(deviceId),
                password = password,
                remotePath = item.path,
                fileName = item.name,
                totalBytes = item.sizeBytes,
                lastModifiedMs = item.lastModified
            )
            center.enqueueSdDownload(request)
            // The task map is re-read right away instead of waiting for the collector, so the item
            // shows as queued immediately.
            sdDownloadTasksByRemotePath = center.sdTaskMap(deviceId)
            refreshDownloadPresentation()
        }
    }

    // Queues every selected, shown item whose status canRequestVideoDownload accepts. Selected
    // paths no longer in the list are ignored, and ineligible items are skipped silently unless
    // none are left. Edit mode is not left afterwards.
    fun enqueueSelectedVideosForDownload() {
        val center = downloadCenterRepository
        if (center == null) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }
        val current = uiState.value
        if (!current.isEditMode) return
        if (selectedVideoPaths.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        val deviceId = current.selectedDeviceId?.trim().orEmpty()
        if (deviceId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }
        // The selection may hold paths that a reload or delete removed from the list. Filtering
        // against the shown items keeps only files whose name and size are known.
        val selectedItems = current.videos.filter { it.path in selectedVideoPaths }
        if (selectedItems.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        val items = selectedItems.filter { canRequestVideoDownload(it.status) }
        if (items.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_already_downloaded)))
            return
        }
        launchCatching {
            val password = resolveDownloadPassword(deviceId) ?: return@launchCatching
            val requests = items.map { item ->
                SdDownloadRequest(
                    taskId = UUID.randomUUID().toString(),
                    deviceId = deviceId,
                    deviceDisplayName = resolveSelectedDeviceDisplayName(deviceId),
                    password = password,
                    remotePath = item.path,
                    fileName = item.name,
                    totalBytes = item.sizeBytes,
                    lastModifiedMs = item.lastModified
                )
            }
            center.enqueueSdDownloads(requests)
            sdDownloadTasksByRemotePath = center.sdTaskMap(deviceId)
            refreshDownloadPresentation()
        }
    }

    // Cancels the first queued or running task found in the task map. If no task is active,
    // nothing happens.
    fun cancelDownload() {
        val taskId = activeSdDownloadTaskId() ?: return
        downloadCenterRepository?.cancelTask(taskId)
    }

    // Cancels whatever task is mapped to this path, whatever its status. A path without a task
    // does nothing.
    fun cancelDownload(item: VideoItemUi) {
        val taskId = sdDownloadTasksByRemotePath[item.path]?.taskId ?: return
        downloadCenterRepository?.cancelTask(taskId)
    }

    // Cancels the center's active memory-card tasks for the selected device only. Other devices'
    // downloads keep running.
    fun cancelAllSdDownloads() {
        val center = downloadCenterRepository ?: return
        val deviceId = uiState.value.selectedDeviceId?.trim().orEmpty()
        if (deviceId.isBlank()) return
        center.cancelActiveTasks(DownloadSourceType.Sd, deviceId)
    }

    // Play falls through three options in order: a local downloaded copy, online playback from the
    // device, or a toast saying the file must be downloaded first.
    fun playVideo(item: VideoItemUi) {
        val deviceId = uiState.value.selectedDeviceId?.trim().orEmpty()
        if (deviceId.isBlank()) return

        // The local copy is found by device, file name and size, not by remote path, so a renamed
        // or resized file on the card is treated as not downloaded.
        val localUri = repository.getDownloadedTfVideoPath(
            deviceId = deviceId,
            videoName = item.name,
            sizeBytes = item.sizeBytes
        )

        if (!localUri.isNullOrBlank()) {
            // The MIME type is chosen from the name alone: .wav and .mp3 open as audio, everything
            // else as video.
            val mime = if (item.name.isAudioFile()) "audio/*" else "video/*"
            emitEvent(UiEvent.OpenFile(localUri, mime))
            return
        }

        // Audio files are never streamed from the device. Video falls back to the download hint
        // when isTfOnlinePlaybackUnsupported reports true for this device.
        if (!item.name.isAudioFile() && !isTfOnlinePlaybackUnsupported(deviceId)) {
            emitEvent(
                UiEvent.OpenDeviceFilePlayback(
                    tabOwner = UiEvent.TopLevelTabOwner.VIDEOS,
                    deviceId = deviceId,
                    remotePath = item.path,
                    fileName = item.name,
                    viewedThumbnailKey = item.viewedThumbnailKey.orEmpty()
                )
            )
            return
        }

        emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_download)))
    }

    // Single-file delete. Unlike the batch delete it works outside edit mode and leaves the
    // selection set and the edit mode untouched.
    fun deleteVideo(item: VideoItemUi) {
        val current = uiState.value
        if (current.isDownloading) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_download_busy)))
            return
        }
        val deviceId = current.selectedDeviceId?.trim().orEmpty()
        if (deviceId.isBlank()) return
        launchCatching {
            setState { it.copy(isRefreshing = true) }
            val password = if (cachedDeviceId == deviceId) {
                cachedPassword
            } else {
                null
            }
            val resolvedPassword = if (!password.isNullOrBlank()) {
                password
            } else {
                when (val detailResult = deviceRepository.loadDeviceDetail(deviceId)) {
                    is AppResult.Error -> {
                        setState { it.copy(isRefreshing = false) }
                        emitEvent(UiEvent.Toast(detailResult.message))
                        return@launchCatching
                    }

                    is AppResult.Success -> detailResult.data.password
                }
            }
            cachedDeviceId = deviceId
            cachedPassword = resolvedPassword

            when (val deleteResult = repository.deleteTfFiles(deviceId, resolvedPassword, listOf(item.path))) {
                is AppResult.Error -> {
                    setState { it.copy(isRefreshing = false) }
                    emitEvent(UiEvent.Toast(deleteResult.message))
                }

                is AppResult.Success -> {
                    repository.invalidateTfVideoList(deviceId)
                    sdRefreshInvalidationStore?.markDirty(deviceId, PageRefreshReason.MutationSucceeded)
                    // Example: totalCount 31 with 30 shown. Deleting one gives 30 and 29 shown, so
                    // canLoadMore stays true.
                    totalCount = (totalCount - 1).coerceAtLeast(0)
                    setState {
                        val nextVideos = it.videos.filterNot { video -> video.path == item.path }
                        it.copy(
                            isRefreshing = false,
                            canLoadMore = totalCount > 0 && nextVideos.size < totalCount,
                            videos = nextVideos
                        )
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.media_delete_success)))
                }
            }
        }
    }

    // Pull-to-refresh. With no devices known it still reloads after the toast, so a device added
    // elsewhere can appear in the refreshed device list.
    fun refresh() {
        val current = uiState.value
        if (current.isDownloading || current.isEditMode) return
        if (current.isLoading || current.isRefreshing) {
            return
        }
        if (reloadJob?.isActive == true) {
            return
        }
        if (current.deviceOptions.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_no_device_go_video_page)))
        }
        reloadSd(showLoading = false, isRefresh = true, reason = PageRefreshReason.PullToRefresh)
    }

    // Appends the next page. It runs only when nothing else is loading, not downloading or
    // editing, not in error, more pages remain and a device is selected.
    fun loadMore() {
        val current = uiState.value
        if (current.isLoading || current.isRefreshing || current.isDownloading || current.isEditMode) return
        if (!current.canLoadMore || current.isLoadingMore || current.isLoading || current.isRefreshing) {
            return
        }
        if (current.isError) {
            return
        }
        val deviceId = current.selectedDeviceId?.trim().orEmpty()
        if (deviceId.isBlank()) return
        // The list generation is captured before launching. Any reloadSd or invalidation started
        // meanwhile makes the successful result below be dropped.
        val listGeneration = reloadToken
        launchCatching {
            setState { it.copy(isLoadingMore = true) }
            val password = if (cachedDeviceId == deviceId) {
                cachedPassword
            } else {
                null
            }
            val resolvedPassword = if (!password.isNullOrBlank()) {
                password
            } else {
                when (val detailResult = deviceRepository.loadDeviceDetail(deviceId)) {
                    is AppResult.Error -> {
                        setState { it.copy(isLoadingMore = false) }
                        emitEvent(UiEvent.Toast(detailResult.message))
                        return@launchCatching
                    }

                    is AppResult.Success -> detailResult.data.password
                }
            }

            // 尚未加载过任何页时按第 1 页已加载处理
            val nextPage = if (currentPage > 0) currentPage + 1 else 2
            // Example: after page 1 has loaded, currentPage is 1 and page 2 is requested with
            // PAGE_SIZE 30 items.
            when (
                val result = repository.loadTfVideoList(
                    deviceId = deviceId,
                    password = resolvedPassword,
                    page = nextPage,
                    pageSize = PAGE_SIZE
                )
            ) {
                is AppResult.Error -> {
                    setState { it.copy(isLoadingMore = false) }
                    emitEvent(UiEvent.Toast(userFacingRefreshError(result.message, deviceId)))
                }

                is AppResult.Success -> {
                    // A page that arrives after a newer reload started, or after the selection
                    // changed, is discarded. isLoadingMore is left to whatever the newer load
                    // sets.
                    if (listGeneration != reloadToken || uiState.value.selectedDeviceId != deviceId) return@launchCatching
                    when (result.data.result) {
                        // An empty answer or a card problem ends paging by setting canLoadMore to
                        // false. Only the card problems toast.
                        TF_RESULT_NO_FILE -> {
                            setState { it.copy(isLoadingMore = false, canLoadMore = false) }
                        }

                        TF_RESULT_NO_CARD -> {
                            setState { it.copy(isLoadingMore = false, canLoadMore = false) }
                            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_sd_no_card)))
                        }

                        TF_RESULT_CARD_ERROR -> {
                            setState { it.copy(isLoadingMore = false, canLoadMore = false) }
                            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_sd_card_error)))
                        }

                        TF_RESULT_OK -> {
                            // The response's patch field becomes the item path, and the device's
                            // second-based time goes through normalizeTfVideoTimeMillis.
                            val incomingVideos = result.data.items.map { file ->
                                VideoItemUi(
                                    path = file.patch,
                                    name = file.name,
                                    lastModified = normalizeTfVideoTimeMillis(file.timeSeconds),
                                    sizeBytes = file.sizeBytes,
                                    source = VideoSource.Sd
                                )
                            }.deduplicateVideoItemsByPath()
                            // These items are decorated with no active download path.
                            // refreshDownloadPresentation redecorates the whole list with the real
                            // inline state on its next run.
                            val decoratedIncomingVideos = decorateVideoItems(
                                deviceId = deviceId,
                                isDownloading = false,
                                downloadingPath = null,
                                items = incomingVideos
                            )
                            val page = result.data.page
                            // currentPage takes the page number echoed by the device, not the
                            // requested one, so the next request continues from what actually
                            // arrived.
                            currentPage = page
                            totalCount = result.data.allCount
                            cachedDeviceId = deviceId
                            cachedPassword = resolvedPassword

                            setState {
                                // Existing items come first in the merge, so when a page overlaps
                                // what is already shown, the existing entry wins and the duplicate
                                // is dropped.
                                val merged = it.videos.mergeUniqueVideoItems(decoratedIncomingVideos)
                                // canLoadMore needs a positive total, fewer items than the total
                                // and a non-empty page. Example: total 75, 60 merged, 30 new gives
                                // true. An empty page stops paging, so it cannot loop.
                                it.copy(
                                    isLoadingMore = false,
                                    canLoadMore = totalCount > 0 && merged.size < totalCount && decoratedIncomingVideos.isNotEmpty(),
                                    videos = merged
                                )
                            }
                        }

                        else -> {
                            // Any other result code keeps the list and paging state and shows the
                            // command-failed message after passing it through
                            // userFacingRefreshError.
                            setState { it.copy(isLoadingMore = false) }
                            emitEvent(
                                UiEvent.Toast(
                                    userFacingRefreshError(
                                        rawMessage = UiText.Resource(R.string.live_view_error_command_failed),
                                        deviceId = deviceId
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    // Resolves a selection shared from another screen against the currently known device options
    // and the device remembered in prefs. The state is not changed here.
    fun resolveSharedSelection(selection: SharedDeviceSelection): SdVideoSharedSelectionResolution {
        return resolveSdVideoSharedSelection(
            selection = selection,
            deviceOptions = uiState.value.deviceOptions,
            rememberedDeviceId = operatePrefs.getLastDevFileOperateDeviceId()
        )
    }

    // distinctUntilChanged restarts the inner collection only when the selected id changes.
    // collectLatest cancels the previous device's status stream before collecting the new one.
    private fun observeSelectedObservedStatus() {
        selectedObservedStatusJob?.cancel()
        selectedObservedStatusJob = viewModelScope.launch {
            uiState
                .map { it.selectedDeviceId }
                .distinctUntilChanged()
                .collectLatest { deviceId ->
                    if (deviceId.isNullOrBlank()) return@collectLatest
                    deviceRepository.observeObservedStatus(deviceId).collect { snapshot ->
                        handleObservedStatusUpdate(deviceId, snapshot)
                    }
                }
        }
    }

    // Reacts to a pushed status snapshot. Updates for a device that is no longer selected are
    // ignored, because they can arrive after a switch.
    private fun handleObservedStatusUpdate(
        deviceId: String,
        snapshot: DeviceStatusSnapshot?
    ) {
        if (snapshot == null) return
        val normalized = deviceId.trim()
        if (normalized.isBlank()) return
        if (uiState.value.selectedDeviceId != normalized) return
        // Online may unblock a blocked page. Every blocking status replaces the list with its
        // message. Connecting is ignored, so a transient reconnect does not clear the list.
        when (snapshot.toAccessValidationStatus()) {
            DeviceStatus.Online -> autoRecoverBlockedSelectionFromObservedOnline(normalized)
            DeviceStatus.Offline,
            DeviceStatus.PasswordError,
            DeviceStatus.ConnectOver,
            DeviceStatus.InvalidId,
            DeviceStatus.Denied -> applyObservedBlockedStatus(normalized, snapshot.toAccessValidationStatus())
            DeviceStatus.Connecting -> Unit
        }
    }

    // An online status only matters when the page currently shows the device as inaccessible and
    // is not busy downloading or editing. The reload skips access validation because the pushed
    // status already says online.
    private fun autoRecoverBlockedSelectionFromObservedOnline(deviceId: String) {
        val current = uiState.value
        if (current.selectedDeviceId != deviceId) return
        if (current.selectedDeviceAccessible) return
        if (current.isDownloading || current.isEditMode) return
        reloadSd(
            showLoading = true,
            forcedDeviceId = deviceId,
            reason = PageRefreshReason.ExternalInvalidation,
            skipAccessValidation = true
        )
    }

    // Blocks the page after a pushed offline-like status. It does nothing while a load or refresh
    // runs, leaving the decision to that load's own validation.
    private fun applyObservedBlockedStatus(deviceId: String, status: DeviceStatus) {
        val current = uiState.value
        if (current.selectedDeviceId != deviceId) return
        if (current.isLoading || current.isRefreshing) return
        if (current.isDownloading || current.isEditMode) return
        val message = validationMessageForStatus(deviceId, status) ?: return
        // If the page already shows this same message with an empty list, nothing is reset. This
        // avoids redundant state churn on repeated identical snapshots.
        if ((!current.selectedDeviceAccessible || current.isError) &&
            current.errorMessage == message &&
            current.videos.isEmpty()
        ) return
        // Paging is reset and pending requests are invalidated before clearing, so an in-flight
        // reload or loadMore cannot repopulate the list after it is blocked.
        currentPage = 0
        totalCount = 0
        invalidatePendingListRequests()
        selectedVideoPaths.clear()
        setState {
            it.copy(
                selectedDeviceAccessible = false,
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                isError = true,
                errorMessage = message,
                canLoadMore = false,
                isEditMode = false,
                selectedVideoCount = 0,
                videos = emptyList()
            )
        }
    }

    // Direct device pick. The choice is remembered in prefs even when the device is marked
    // inaccessible. It is ignored during edit mode.
    fun selectDevice(
        deviceId: String,
        accessible: Boolean = true,
        inaccessibleMessage: UiText? = null
    ) {
        val normalized = deviceId.trim()
        if (normalized.isBlank()) return
        if (uiState.value.isEditMode) return
        operatePrefs.setLastDevFileOperateDeviceId(normalized)
        val selectedLabel = buildSelectedDeviceLabel(normalized, uiState.value.deviceOptions)
        setState {
            it.copy(
                selectedDeviceId = normalized,
                selectedDeviceAccessible = accessible,
                selectedDeviceLabel = selectedLabel
            )
        }
        if (!accessible) {
            // An inaccessible device shows its message with isError false and an empty list.
            // reloadSd later reads this errorMessage as the blocked message while accessibility
            // stays false.
            invalidatePendingListRequests()
            setState {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    isError = false,
                    errorMessage = inaccessibleMessage ?: UiText.Resource(R.string.global_operation_failed),
                    canLoadMore = false,
                    videos = emptyList()
                )
            }
            return
        }
        // forcedDeviceId makes the reload target this device if it is still in the device list,
        // and makes it fetch with refreshTfVideoList.
        reloadSd(showLoading = true, forcedDeviceId = normalized, reason = PageRefreshReason.SelectionChanged)
    }

    /**
     * 异步「选机校验」占位：递增列表加载代际，使进行中的 reload 无法提交结果。
     * [reloadAsRefresh] 为 true 时不展示加载闪屏，改为刷新态。
     * @return 当前 [validationToken]，供异步校验结束调用 [isSelectionValidationCurrent]。
     */
    fun beginSelectionValidation(deviceId: String?, reloadAsRefresh: Boolean = false): Long {
        // In edit mode nothing changes, and the current token is returned as is.
        val normalized = deviceId?.trim()?.takeIf { it.isNotBlank() }
        if (uiState.value.isEditMode) return validationToken
        // The counters are bumped first and then read, so the returned token stands for this call.
        // Any later reload, invalidation or selection call makes it stale.
        invalidatePendingListRequests()
        val token = validationToken
        selectedVideoPaths.clear()
        // A missing or blank id clears the selection entirely, and the page shows no device.
        if (normalized == null) {
            setState {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    isError = false,
                    errorMessage = null,
                    selectedDeviceId = null,
                    selectedDeviceAccessible = true,
                    selectedDeviceLabel = UiText.Dynamic(""),
                    canLoadMore = false,
                    isEditMode = false,
                    selectedVideoCount = 0,
                    videos = emptyList()
                )
            }
            return token
        }
        operatePrefs.setLastDevFileOperateDeviceId(normalized)
        val selectedLabel = buildSelectedDeviceLabel(normalized, uiState.value.deviceOptions)
        setState {
            it.copy(
                selectedDeviceId = normalized,
                selectedDeviceAccessible = true,
                selectedDeviceLabel = selectedLabel,
                isLoading = !reloadAsRefresh,
                isRefreshing = reloadAsRefresh,
                isLoadingMore = false,
                isError = false,
                errorMessage = null,
                canLoadMore = false,
                isEditMode = false,
                selectedVideoCount = 0,
                videos = emptyList()
            )
        }
        return token
    }

    // Both parts must still match. Example: the token is unchanged but the user picked another
    // device, so the selected id differs and the result is false.
    fun isSelectionValidationCurrent(token: Long, deviceId: String?): Boolean {
        val normalized = deviceId?.trim()?.takeIf { it.isNotBlank() }
        return validationToken == token && uiState.value.selectedDeviceId == normalized
    }

    // Applies a selection shared from another screen. It returns the resolution so the caller can
    // see which device was chosen, including when nothing resolved.
    fun applySharedSelection(
        selection: SharedDeviceSelection,
        accessible: Boolean = true,
        inaccessibleMessage: UiText? = null,
        forceReloadWhenUnchanged: Boolean = false,
        reloadAsRefresh: Boolean = false
    ): SdVideoSharedSelectionResolution {
        val resolved = resolveSharedSelection(selection)
        val effectiveDeviceId = resolved.effectiveDeviceId
        if (effectiveDeviceId.isNullOrBlank()) {
            // Before a load has listed the cameras nothing resolves, though cameras may be saved:
            // there is nothing to clear yet, and the load under way must go on to list them.
            if (uiState.value.deviceOptions.isEmpty() && uiState.value.selectedDeviceId == null) return resolved
            invalidatePendingListRequests()
            selectedVideoPaths.clear()
            setState {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    isError = false,
                    errorMessage = null,
                    selectedDeviceId = null,
                    selectedDeviceAccessible = true,
                    selectedDeviceLabel = UiText.Dynamic(""),
                    canLoadMore = false,
                    isEditMode = false,
                    selectedVideoCount = 0,
                    videos = emptyList()
                )
            }
            return resolved
        }
        // Same device and same accessibility as now: by default nothing is reloaded, only forced
        // reloads or the clearing of a stale trust flag happen.
        if (uiState.value.selectedDeviceId == effectiveDeviceId &&
            uiState.value.selectedDeviceAccessible == accessible
        ) {
            // A forced reload of an unchanged, accessible device trusts the caller's validation
            // through routeValidatedDeviceIdForNextReload. The loader is shown only when the list
            // is empty and a plain load was asked for.
            if (forceReloadWhenUnchanged && accessible && !uiState.value.isDownloading && !uiState.value.isEditMode) {
                routeValidatedDeviceIdForNextReload = effectiveDeviceId
                reloadSd(
                    showLoading = !reloadAsRefresh && uiState.value.videos.isEmpty(),
                    isRefresh = reloadAsRefresh,
                    forcedDeviceId = effectiveDeviceId,
                    reason = if (reloadAsRefresh) {
                        PageRefreshReason.ExternalInvalidation
                    } else {
                        PageRefreshReason.SelectionChanged
                    }
                )
            } else if (!accessible && routeValidatedDeviceIdForNextReload == effectiveDeviceId) {
                // The device is now reported inaccessible, so any pending trust in an earlier
                // route validation for it is withdrawn.
                routeValidatedDeviceIdForNextReload = null
            }
            return resolved
        }
        // A changed selection is remembered in prefs and leaves edit mode before any loading
        // starts.
        operatePrefs.setLastDevFileOperateDeviceId(effectiveDeviceId)
        // Only accessible selections are trusted to skip validation. An inaccessible one clears
        // the flag.
        routeValidatedDeviceIdForNextReload = effectiveDeviceId.takeIf { accessible }
        val selectedLabel = buildSelectedDeviceLabel(effectiveDeviceId, uiState.value.deviceOptions)
        setState {
            it.copy(
                selectedDeviceId = effectiveDeviceId,
                selectedDeviceAccessible = accessible,
                selectedDeviceLabel = selectedLabel,
                isEditMode = false,
                selectedVideoCount = 0
            )
        }
        // Like selectDevice, an inaccessible device gets an empty list, no paging and its message,
        // without setting isError.
        if (!accessible) {
            invalidatePendingListRequests()
            selectedVideoPaths.clear()
            setState {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    isError = false,
                    errorMessage = inaccessibleMessage ?: UiText.Resource(R.string.global_operation_failed),
                    canLoadMore = false,
                    videos = emptyList()
                )
            }
            return resolved
        }
        // reloadAsRefresh chooses between the refresh indicator with the ExternalInvalidation
        // reason and the full-screen loader with the SelectionChanged reason.
        reloadSd(
            showLoading = !reloadAsRefresh,
            isRefresh = reloadAsRefresh,
            forcedDeviceId = effectiveDeviceId,
            reason = if (reloadAsRefresh) {
                PageRefreshReason.ExternalInvalidation
            } else {
                PageRefreshReason.SelectionChanged
            }
        )
        return resolved
    }

    // The single full-load path. It chooses the target device, optionally validates access, loads
    // the password and fetches page 1, checking after each suspension that no newer load or
    // selection has started.
    private fun reloadSd(
        showLoading: Boolean,
        isRefresh: Boolean = false,
        forcedDeviceId: String? = null,
        reason: PageRefreshReason,
        skipAccessValidation: Boolean = false
    ) {
        // Cancelling first guarantees at most one reload job runs.
        reloadJob?.cancel()
        // The first lambda turns off all busy flags. It marks the page as errored when it was
        // already errored or has no items, keeping any existing message and falling back to
        // refresh-failed only when the list is empty.
        reloadJob = launchCatching({
            setState {
                val keepContent = it.isError || it.videos.isEmpty()
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    isError = keepContent,
                    errorMessage = it.errorMessage
                        ?: if (it.videos.isEmpty()) UiText.Resource(R.string.global_refresh_failed) else null
                )
            }
        }) {
            // Bumping both counters makes any running loadMore, older reload or outside selection
            // validation unable to commit. The captured values identify this load.
            reloadToken++
            val listGeneration = reloadToken
            validationToken++
            val selectionGeneration = validationToken
            // Reset before any network call, so a page from the previous device or load cannot be
            // continued by loadMore.
            autoRefreshGate.markAttempt()
            currentPage = 0
            totalCount = 0
            selectedVideoPaths.clear()
            val deviceOptions = loadDeviceOptions()
            if (listGeneration != reloadToken) return@launchCatching

            val normalizedForcedDeviceId = forcedDeviceId?.trim()?.takeIf { it.isNotBlank() }
            val hintId = normalizedForcedDeviceId ?: uiState.value.selectedDeviceId

            val rememberedDeviceId = operatePrefs.getLastDevFileOperateDeviceId()
            // The target is chosen in order: the forced or current id if still listed, else the
            // remembered id if listed, else the first option, else none. Example: current A was
            // removed and remembered B is listed, so B is chosen.
            val targetDeviceId = when {
                hintId != null && deviceOptions.any { it.deviceId == hintId } -> hintId
                !rememberedDeviceId.isNullOrBlank() && deviceOptions.any { it.deviceId == rememberedDeviceId } -> rememberedDeviceId
                deviceOptions.isNotEmpty() -> deviceOptions.first().deviceId
                else -> null
            }
            if (deviceOptions.isEmpty()) {
                operatePrefs.setLastDevFileOperateDeviceId(null)
            }
            // Accessibility carries over only when the target is unchanged. null means unknown and
            // is treated as accessible below.
            val knownAccessibility = if (targetDeviceId == uiState.value.selectedDeviceId) {
                uiState.value.selectedDeviceAccessible
            } else {
                null
            }
            // 取状态变更前的错误提示，后续状态更新会清空它
            val blockedMessage = if (knownAccessibility ?: true) {
                null
            } else {
                uiState.value.errorMessage ?: UiText.Resource(R.string.global_operation_failed)
            }
            // A device already known to be blocked is checked again only for reasons in
            // isExplicitStatusRecheckReason. On Initial or Resume it stays blocked without any
            // network call.
            val shouldRefreshStatusExplicitly = targetDeviceId != null &&
                knownAccessibility == false &&
                isExplicitStatusRecheckReason(reason)
            // Trust needs a route-validation reason and a flag set for exactly this target device.
            val shouldTrustRouteValidation = targetDeviceId != null &&
                isRouteValidatedReloadReason(reason) &&
                routeValidatedDeviceIdForNextReload == targetDeviceId

            // Device fields are published before loading begins, so the picker shows the chosen
            // device even if the load fails.
            setState {
                it.copy(
                    selectedDeviceId = targetDeviceId,
                    selectedDeviceAccessible = knownAccessibility ?: true,
                    selectedDeviceLabel = buildSelectedDeviceLabel(targetDeviceId, deviceOptions),
                    isEditMode = false,
                    selectedVideoCount = 0,
                    deviceOptions = deviceOptions
                )
            }

            when {
                // Refresh shows the pull indicator, a loading request shows the full-screen
                // loader, and otherwise the load runs silently. All three clear the previous
                // error.
                isRefresh -> setState { current ->
                    current.copy(isError = false, errorMessage = null, isRefreshing = true)
                }
                showLoading -> setState { current ->
                    current.copy(isLoading = true, isError = false, errorMessage = null, isRefreshing = false)
                }
                else -> setState { current ->
                    current.copy(isError = false, errorMessage = null, isRefreshing = false)
                }
            }

            // With no device, or with a blocked device that is not being rechecked, the list is
            // emptied and the saved blocked message is shown. isError stays false.
            if (targetDeviceId.isNullOrBlank() || (knownAccessibility == false && !shouldRefreshStatusExplicitly)) {
                if (listGeneration != reloadToken) return@launchCatching
                setState {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        isError = false,
                        errorMessage = blockedMessage,
                        canLoadMore = false,
                        videos = emptyList()
                    )
                }
                return@launchCatching
            }

            // Validation is skipped when the observed status already said online or when the
            // caller's route validation is trusted.
            val accessValidationMessage = if (skipAccessValidation || shouldTrustRouteValidation) {
                null
            } else {
                validateSelectedDeviceAccess(targetDeviceId, reason)
            }
            // The trust flag is consumed only when it was actually used for this target, so a flag
            // set for another device survives.
            routeValidatedDeviceIdForNextReload = routeValidatedDeviceIdForNextReload?.takeIf {
                !(shouldTrustRouteValidation && it == targetDeviceId)
            }
            // Validation can take a network round trip, so both the list and selection generations
            // are checked again before anything is committed.
            if (listGeneration != reloadToken || selectionGeneration != validationToken) return@launchCatching
            // A non-null message means the device is unreachable: it is marked inaccessible, the
            // list is emptied and the message is shown in place of content.
            accessValidationMessage
                ?.takeIf { !shouldTrustRouteValidation }
                ?.let { message ->
                setState {
                    it.copy(
                        selectedDeviceAccessible = false,
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        isError = false,
                        errorMessage = message,
                        canLoadMore = false,
                        videos = emptyList()
                    )
                }
                return@launchCatching
            }

            // The device passed validation, so it is marked accessible before the password lookup.
            setState { current -> current.copy(selectedDeviceAccessible = true) }

            // The password is fetched from the device detail on every full load, not from the
            // cache. The cache is refreshed on success further down.
            when (val detailResult = deviceRepository.loadDeviceDetail(targetDeviceId)) {
                is AppResult.Error -> {
                    setState {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isError = true,
                            errorMessage = detailResult.message
                        )
                    }
                    emitEvent(UiEvent.Toast(detailResult.message))
                }

                is AppResult.Success -> {
                    val password = detailResult.data.password
                    if (listGeneration != reloadToken) return@launchCatching
                    // A refresh or a forced device calls refreshTfVideoList. Plain loads use
                    // loadTfVideoList. Both always start at page 1.
                    val response = if (isRefresh || forcedDeviceId != null) {
                        repository.refreshTfVideoList(
                            deviceId = targetDeviceId,
                            password = password,
                            page = 1,
                            pageSize = PAGE_SIZE
                        )
                    } else {
                        repository.loadTfVideoList(
                            deviceId = targetDeviceId,
                            password = password,
                            page = 1,
                            pageSize = PAGE_SIZE
                        )
                    }
                    when (response) {
                        is AppResult.Error -> {
                            if (listGeneration != reloadToken) return@launchCatching
                            val hasExistingContent = uiState.value.videos.isNotEmpty()
                            val message = userFacingRefreshError(response.message, targetDeviceId)
                            // A background refresh that fails while items are shown keeps them and
                            // only toasts. Otherwise the page switches to the error state with the
                            // message.
                            if (hasExistingContent && !showLoading) {
                                setState {
                                    it.copy(
                                        isLoading = false,
                                        isRefreshing = false,
                                        isLoadingMore = false
                                    )
                                }
                                emitEvent(UiEvent.Toast(message))
                            } else {
                                setState {
                                    it.copy(
                                        isLoading = false,
                                        isRefreshing = false,
                                        isLoadingMore = false,
                                        isError = true,
                                        errorMessage = message
                                    )
                                }
                                emitEvent(UiEvent.Toast(message))
                            }
                        }

                        is AppResult.Success -> {
                            if (listGeneration != reloadToken) return@launchCatching
                            when (response.data.result) {
                                // No files on the card counts as a successful load: the list is
                                // empty and not in error.
                                TF_RESULT_NO_FILE -> {
                                    autoRefreshGate.markSuccess()
                                    setState {
                                        it.copy(
                                            isLoading = false,
                                            isRefreshing = false,
                                            isLoadingMore = false,
                                            isError = false,
                                            errorMessage = null,
                                            videos = emptyList(),
                                            canLoadMore = false
                                        )
                                    }
                                }

                                // A missing card also counts as success for the gate and shows an
                                // empty list, with a toast explaining why.
                                TF_RESULT_NO_CARD -> {
                                    autoRefreshGate.markSuccess()
                                    setState {
                                        it.copy(
                                            isLoading = false,
                                            isRefreshing = false,
                                            isLoadingMore = false,
                                            isError = false,
                                            errorMessage = null,
                                            videos = emptyList(),
                                            canLoadMore = false
                                        )
                                    }
                                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_sd_no_card)))
                                }

                                // A card error is shown as an error state and does not call
                                // markSuccess, unlike the two empty outcomes above.
                                TF_RESULT_CARD_ERROR -> {
                                    val message = UiText.Resource(R.string.cloudsd_sd_card_error)
                                    setState {
                                        it.copy(
                                            isLoading = false,
                                            isRefreshing = false,
                                            isLoadingMore = false,
                                            isError = true,
                                            errorMessage = message,
                                            canLoadMore = false
                                        )
                                    }
                                    emitEvent(UiEvent.Toast(message))
                                }

                                TF_RESULT_OK -> {
                                    val videoItems = response.data.items.map { file ->
                                        VideoItemUi(
                                            path = file.patch,
                                            name = file.name,
                                            lastModified = normalizeTfVideoTimeMillis(file.timeSeconds),
                                            sizeBytes = file.sizeBytes,
                                            source = VideoSource.Sd
                                        )
                                    }.deduplicateVideoItemsByPath()
                                    // Unlike loadMore, the current download flags are passed in,
                                    // so a running download's inline progress shows on the fresh
                                    // list right away.
                                    val decoratedVideos = decorateVideoItems(
                                        deviceId = targetDeviceId,
                                        isDownloading = uiState.value.isDownloading,
                                        downloadingPath = uiState.value.downloadingPath,
                                        items = videoItems
                                    )
                                    val page = response.data.page
                                    // Paging state and the password cache are updated only on a
                                    // good list response.
                                    currentPage = page
                                    totalCount = response.data.allCount
                                    cachedDeviceId = targetDeviceId
                                    cachedPassword = password

                                    autoRefreshGate.markSuccess()
                                    // Example: allCount 45 and 30 items on page 1 gives
                                    // canLoadMore true. allCount 20 with 20 items gives false.
                                    setState {
                                        it.copy(
                                            isLoading = false,
                                            isRefreshing = false,
                                            isLoadingMore = false,
                                            isError = false,
                                            errorMessage = null,
                                            videos = decoratedVideos,
                                            canLoadMore = totalCount > 0 &&
                                                decoratedVideos.size < totalCount &&
                                                decoratedVideos.isNotEmpty()
                                        )
                                    }
                                }

                                else -> {
                                    // An unknown result code is shown as command-failed, after
                                    // passing through the same status mapping as network errors.
                                    val message = userFacingRefreshError(
                                        rawMessage = UiText.Resource(R.string.live_view_error_command_failed),
                                        deviceId = targetDeviceId
                                    )
                                    setState {
                                        it.copy(
                                            isLoading = false,
                                            isRefreshing = false,
                                            isLoadingMore = false,
                                            isError = true,
                                            errorMessage = message
                                        )
                                    }
                                    emitEvent(UiEvent.Toast(message))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Returns null when the device may be used, or the message to show instead of the list.
    // Network errors, unpublishable results and unexpected exceptions all become a message.
    private suspend fun validateSelectedDeviceAccess(
        deviceId: String,
        reason: PageRefreshReason
        ): UiText? {
        return try {
            // On Resume, only the cached observed status is consulted and no request is made. A
            // missing snapshot yields null, so the device counts as accessible.
            if (reason == PageRefreshReason.Resume) {
                val observedSnapshot = deviceRepository.peekObservedStatus(deviceId)
                logger.d(
                    TAG,
                    "accessValidation.resume device=$deviceId observed=${observedSnapshot?.resolvedStatus}"
                )
                return observedSnapshot?.let {
                    validationMessageForStatus(deviceId, it.toAccessValidationStatus())
                }
            }
            // Explicit recheck reasons call refreshDeviceStatusWithSource. Initial calls
            // checkDeviceStatusWithSource instead.
            val shouldRecheckStatus = isExplicitStatusRecheckReason(reason)
            val accessResult = if (shouldRecheckStatus) {
                deviceRepository.refreshDeviceStatusWithSource(deviceId)
            } else {
                deviceRepository.checkDeviceStatusWithSource(deviceId)
            }
            when (accessResult) {
                is AppResult.Error -> {
                    logger.w(
                        TAG,
                        "accessValidation.failed device=$deviceId reason=$reason code=${accessResult.code}",
                        accessResult.throwable
                    )
                    // The repository's error message is mapped to a status message when it is one
                    // of the known ones, otherwise to refresh-failed.
                    userFacingRefreshError(accessResult.message, deviceId)
                }

                is AppResult.Success -> {
                    val observedSnapshot = deviceRepository.peekObservedStatus(deviceId)
                    val validationCheckResult = accessResult.data
                    // A pushed observed status wins when the checked snapshot has no timestamp (0
                    // or below) or is older. Example: checked at 1000 ms and observed at 1500 ms,
                    // so the observed status is used.
                    val observedNewerSnapshot = observedSnapshot?.takeIf { observed ->
                        val checked = validationCheckResult.snapshot
                        checked.statusUpdatedAtMs <= 0L || observed.statusUpdatedAtMs > checked.statusUpdatedAtMs
                    }
                    logger.d(
                        TAG,
                        "accessValidation.result device=$deviceId reason=$reason " +
                            "status=${validationCheckResult.snapshot.resolvedStatus} " +
                            "publishable=${validationCheckResult.isPublishable} " +
                            "source=${validationCheckResult.source} " +
                            "rawCode=${validationCheckResult.rawErrorCode} " +
                            "observed=${observedSnapshot?.resolvedStatus} " +
                            "observedNewer=${observedNewerSnapshot != null}"
                    )
                    when {
                        observedNewerSnapshot != null -> validationMessageForStatus(
                            deviceId,
                            observedNewerSnapshot.toAccessValidationStatus()
                        )
                        // A result marked not publishable gives the generic refresh-failed
                        // message, not a status-based one.
                        !validationCheckResult.isPublishable ->
                            UiText.Resource(R.string.global_refresh_failed)
                        else -> validationMessageForStatus(
                            deviceId,
                            validationCheckResult.snapshot.toAccessValidationStatus()
                        )
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a cancelled reload actually stops. Any other throwable
            // becomes the refresh-failed message.
            throw cancelled
        } catch (error: Throwable) {
            UiText.Resource(R.string.global_refresh_failed)
        }
    }

    // Online is the only status with no message. Connecting also returns a message, so validation
    // blocks a device that is still connecting, while handleObservedStatusUpdate ignores that
    // status.
    private fun validationMessageForStatus(
        deviceId: String,
        status: DeviceStatus
    ): UiText? {
        return when (status) {
            DeviceStatus.Online -> null
            DeviceStatus.Offline -> UiText.Resource(
                R.string.device_offline_tip_named,
                listOf(resolveDeviceDisplayName(deviceId))
            )
            DeviceStatus.PasswordError -> UiText.Resource(R.string.live_view_error_password)
            DeviceStatus.ConnectOver -> UiText.Resource(R.string.device_connect_tip)
            DeviceStatus.InvalidId -> UiText.Resource(R.string.device_status_invalid_id)
            DeviceStatus.Denied -> UiText.Resource(R.string.device_status_denied)
            DeviceStatus.Connecting -> UiText.Resource(R.string.device_status_connecting)
        }
    }

    // Uses the device's alias from the current options when present. formatDeviceDisplayName also
    // receives the raw id.
    private fun resolveDeviceDisplayName(deviceId: String): String {
        return formatDeviceDisplayName(
            alias = uiState.value.deviceOptions.firstOrNull { it.deviceId == deviceId }?.alias.orEmpty(),
            serverId = deviceId
        )
    }

    // Only three known live-view resource messages are turned into device-status messages, with
    // the offline one naming the device. Every other message, including dynamic text, becomes
    // generic refresh-failed.
    private fun userFacingRefreshError(rawMessage: UiText, deviceId: String): UiText {
        val status = when (rawMessage) {
            is UiText.Resource -> when (rawMessage.resId) {
                R.string.live_view_error_offline -> DeviceStatus.Offline
                R.string.live_view_error_password -> DeviceStatus.PasswordError
                R.string.live_view_error_invalid_device -> DeviceStatus.InvalidId
                else -> null
            }
            is UiText.Dynamic -> null
        }
        if (status != null) {
            return validationMessageForStatus(deviceId, status) ?: rawMessage
        }
        return UiText.Resource(R.string.global_refresh_failed)
    }

    // Initial and Resume are the only reasons that do not force a fresh status check. The when
    // expression is exhaustive, so a new reason must be classified here before the code compiles.
    private fun isExplicitStatusRecheckReason(reason: PageRefreshReason): Boolean {
        return when (reason) {
            PageRefreshReason.PullToRefresh,
            PageRefreshReason.RetryError,
            PageRefreshReason.SelectionChanged,
            PageRefreshReason.ExternalInvalidation,
            PageRefreshReason.NetworkRestored,
            PageRefreshReason.MutationSucceeded -> true

            PageRefreshReason.Initial,
            PageRefreshReason.Resume -> false
        }
    }

    // Only these two reasons may use a caller's earlier access check instead of validating again.
    private fun isRouteValidatedReloadReason(reason: PageRefreshReason): Boolean {
        return reason == PageRefreshReason.SelectionChanged ||
            reason == PageRefreshReason.ExternalInvalidation
    }

    // Bumping both counters makes every pending reload, loadMore and selection validation unable
    // to commit its result.
    private fun invalidatePendingListRequests() {
        reloadToken++
        validationToken++
    }

    // Keeps the first item for each path in order. Example: paths a, b, a become a, b.
    private fun List<VideoItemUi>.deduplicateVideoItemsByPath(): List<VideoItemUi> {
        if (size <= 1) return this
        val seenPaths = mutableSetOf<String>()
        return filter { seenPaths.add(it.path) }
    }

    // Existing items are placed before incoming ones, so deduplication keeps the already-shown
    // entry when a path appears again.
    private fun List<VideoItemUi>.mergeUniqueVideoItems(incoming: List<VideoItemUi>): List<VideoItemUi> {
        if (isEmpty()) {
            return incoming.deduplicateVideoItemsByPath()
        }
        if (incoming.isEmpty()) {
            return this
        }
        return (this + incoming).deduplicateVideoItemsByPath()
    }

    // Adds local path, thumbnail key, download status and selection flags to each item. The status
    // order is: downloaded locally, then queued, then running, then ready to download. A blank
    // device id returns the items unchanged.
    private fun decorateVideoItems(
        deviceId: String,
        isDownloading: Boolean,
        downloadingPath: String?,
        items: List<VideoItemUi>
    ): List<VideoItemUi> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return items
        val decorated = items.map { item ->
            val taskUi = sdDownloadTasksByRemotePath[item.path]
            // The disk lookup runs once per item on every call, including every download-center
            // emission through refreshDownloadPresentation.
            val localPath = repository.getDownloadedTfVideoPath(
                deviceId = normalizedDeviceId,
                videoName = item.name,
                sizeBytes = item.sizeBytes
            )
            val status = when {
                localPath != null -> VideoFileStatus.Downloaded
                taskUi?.status == DownloadTaskStatus.Queued -> VideoFileStatus.Queued
                taskUi?.status == DownloadTaskStatus.Running -> VideoFileStatus.Downloading
                else -> VideoFileStatus.ReadyToDownload
            }
            item.copy(
                localPath = localPath,
                viewedThumbnailKey = ViewedMediaThumbnailKey.sd(
                    normalizedDeviceId,
                    item.path,
                    item.sizeBytes,
                    item.lastModified
                ),
                status = status,
                showSelection = uiState.value.isEditMode,
                selected = uiState.value.isEditMode && selectedVideoPaths.contains(item.path)
            )
        }
        // Progress bytes come from the first queued or running task in the map, the same task
        // refreshDownloadPresentation reports.
        return applyInlineDownloadState(
            decorated,
            VideoInlineDownloadState(
                isDownloading = isDownloading,
                activePath = downloadingPath,
                downloadedBytes = activeSdDownloadTask()?.downloadedBytes ?: 0L,
                totalBytes = activeSdDownloadTask()?.totalBytes ?: 0L
            )
        )
    }

    // Uses the cached password for the same device, or fetches and caches it. On failure it toasts
    // the error and returns null, without touching any busy flag.
    private suspend fun resolveDownloadPassword(deviceId: String): String? {
        val password = if (cachedDeviceId == deviceId) {
            cachedPassword
        } else {
            null
        }
        if (!password.isNullOrBlank()) {
            cachedDeviceId = deviceId
            cachedPassword = password
            return password
        }
        return when (val detailResult = deviceRepository.loadDeviceDetail(deviceId)) {
            is AppResult.Error -> {
                emitEvent(UiEvent.Toast(detailResult.message))
                null
            }

            is AppResult.Success -> {
                val resolvedPassword = detailResult.data.password
                cachedDeviceId = deviceId
                cachedPassword = resolvedPassword
                resolvedPassword
            }
        }
    }

    // Returns the first queued or running task in the map's iteration order. When several are
    // active, only this one is shown and cancelled by cancelDownload().
    private fun activeSdDownloadTask(): DownloadTaskUi? {
        return sdDownloadTasksByRemotePath.values.firstOrNull {
            it.status == DownloadTaskStatus.Queued || it.status == DownloadTaskStatus.Running
        }
    }

    private fun activeSdDownloadTaskId(): String? {
        return activeSdDownloadTask()?.taskId
    }

    // The summary is fetched before setState. The active path is found by looking up which map key
    // holds the active task's id, and the whole list is redecorated.
    private fun refreshDownloadPresentation() {
        viewModelScope.launch {
            val summary = currentSdDownloadSummary()
            setState { current ->
                val activeTask = activeSdDownloadTask()
                val activePath = activeTask?.let { task ->
                    sdDownloadTasksByRemotePath.entries.firstOrNull { (_, value) ->
                        value.taskId == task.taskId
                    }?.key
                }
                current.copy(
                    isDownloading = activeTask != null,
                    downloadingPath = activePath,
                    downloadTaskName = activeTask?.displayName,
                    downloadedSize = activeTask?.downloadedBytes ?: 0L,
                    totalSize = activeTask?.totalBytes ?: 0L,
                    downloadSummary = summary,
                    videos = decorateVideoItems(
                        deviceId = current.selectedDeviceId.orEmpty(),
                        isDownloading = activeTask != null,
                        downloadingPath = activePath,
                        items = current.videos
                    )
                )
            }
        }
    }

    // null when there is no download center or no selected device.
    private suspend fun currentSdDownloadSummary(): DownloadSummaryUi? {
        val center = downloadCenterRepository ?: return null
        val deviceId = uiState.value.selectedDeviceId?.trim().orEmpty()
        if (deviceId.isBlank()) return null
        return center.buildActiveSummary(DownloadSourceType.Sd, deviceId)
    }

    // The display name falls back to the raw id when the label is blank or is not dynamic text.
    private fun resolveSelectedDeviceDisplayName(deviceId: String): String {
        return when (val label = buildSelectedDeviceLabel(deviceId, uiState.value.deviceOptions)) {
            is UiText.Dynamic -> label.value.ifBlank { deviceId }
            is UiText.Resource -> deviceId
        }
    }

    // Unlike onLeftActionClick, this does no checks for downloads or a missing device.
    fun toggleEditMode() {
        if (uiState.value.isEditMode) {
            exitEditMode()
            return
        }
        selectedVideoPaths.clear()
        setState {
            it.copy(
                isEditMode = true,
                selectedVideoCount = 0,
                videos = applySelectionState(it.videos, isEditMode = true)
            )
        }
    }

    // A long press enters edit mode with this item already selected, or toggles it when already
    // editing. It returns false when a download is active or no device is selected.
    fun startSelection(item: VideoItemUi): Boolean {
        val current = uiState.value
        if (current.isDownloading) return false
        if (current.isEditMode) {
            toggleVideoSelection(item)
            return true
        }
        if (current.selectedDeviceId.isNullOrBlank()) return false
        selectedVideoPaths.clear()
        selectedVideoPaths.add(item.path)
        setState {
            it.copy(
                isEditMode = true,
                selectedVideoCount = selectedVideoPaths.size,
                videos = applySelectionState(it.videos, isEditMode = true)
            )
        }
        return true
    }

    // Only the selection flags are rewritten. Download status and paths stay as they were.
    private fun applySelectionState(items: List<VideoItemUi>, isEditMode: Boolean): List<VideoItemUi> {
        return items.map { item ->
            item.copy(
                showSelection = isEditMode,
                selected = isEditMode && selectedVideoPaths.contains(item.path)
            )
        }
    }

    // A repository error gives an empty list, so callers cannot tell a failure from having no
    // devices.
    private suspend fun loadDeviceOptions(): List<SdVideoDeviceOption> {
        return when (val result = deviceRepository.loadDevices()) {
            is AppResult.Error -> emptyList()

            is AppResult.Success -> result.data.map { item ->
                SdVideoDeviceOption(
                    deviceId = item.deviceId,
                    alias = item.alias,
                    status = item.status
                )
            }
        }
    }

    // A blank id gives an empty dynamic label. Otherwise the alias from the options is formatted
    // together with the id.
    private fun buildSelectedDeviceLabel(deviceId: String?, options: List<SdVideoDeviceOption>): UiText {
        val normalizedId = deviceId?.trim().orEmpty()
        if (normalizedId.isBlank()) {
            return UiText.Dynamic("")
        }
        return UiText.Dynamic(
            formatDeviceDisplayName(
                alias = options.firstOrNull { option -> option.deviceId == normalizedId }?.alias.orEmpty(),
                serverId = normalizedId
            )
        )
    }

    // Only .wav and .mp3 count as audio, matched case-insensitively after trimming.
    private fun String.isAudioFile(): Boolean {
        val lower = trim().lowercase()
        return lower.endsWith(".wav") || lower.endsWith(".mp3")
    }

    // The factory ignores modelClass and always builds this view model, casting it to the
    // requested type. It requires a non-null mediaRepository, although the constructor accepts
    // null.
    class Factory(
        private val repository: DeviceFileRepository,
        private val deviceRepository: DeviceRepository,
        private val mediaRepository: MediaRepository,
        private val operatePrefs: MediaOperatePrefs,
        private val downloadCenterRepository: DownloadCenterRepository? = null,
        private val sdRefreshInvalidationStore: RefreshInvalidationStore? = null,
        private val localMediaRefreshInvalidationStore: RefreshInvalidationStore? = null,
        private val nowProvider: () -> Long = { System.currentTimeMillis() },
        private val logger: Logger = NoOpSdVideoLogger
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SdVideoViewModel(
                repository = repository,
                deviceRepository = deviceRepository,
                mediaRepository = mediaRepository,
                operatePrefs = operatePrefs,
                downloadCenterRepository = downloadCenterRepository,
                sdRefreshInvalidationStore = sdRefreshInvalidationStore,
                localMediaRefreshInvalidationStore = localMediaRefreshInvalidationStore,
                nowProvider = nowProvider,
                logger = logger
            ) as T
        }
    }

    private companion object {
        /**
         * The number of items requested per page, both for page 1 and for loadMore.
         */
        private const val PAGE_SIZE = 30
        private const val TAG = "SdVideoViewModel"
        /**
         * These codes are compared against the result field of a list response. Any other value
         * goes to the command-failed branches.
         */
        private const val TF_RESULT_OK = 0
        private const val TF_RESULT_NO_FILE = -1
        private const val TF_RESULT_NO_CARD = -2
        private const val TF_RESULT_CARD_ERROR = -3
        /**
         * 10 × 60 × 1000 = 600000 ms.
         */
        private const val AUTO_REFRESH_STALE_WINDOW_MS = 10L * 60L * 1000L
    }
}
