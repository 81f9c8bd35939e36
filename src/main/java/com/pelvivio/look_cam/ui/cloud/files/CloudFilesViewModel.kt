/*
 * Shows one camera's cloud recordings for a chosen day, fetched page by page from CloudRepository
 * (remote mode), or the cloud videos already saved on the phone together with legacy ".cs"
 * downloads (local mode). Raw rows are kept in loadedItems, and decorate builds the published rows
 * from them by adding download-task state, the local day filter and the selection flags. In remote
 * mode every download-center change triggers that rebuild. Selection lives in selectedKeys, keyed
 * by itemKey, and is pruned after each reload. onStart consults the refresh invalidation stores
 * and AutoRefreshGate to decide whether to reload. Actions (download, cancel, play, convert,
 * delete) go through the repositories and report back as UiEvents.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideoAudioExportStatus
import com.pelvivio.look_cam.repository.cloud.LegacyCloudConversionState
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownloadRepository
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.download.CloudDownloadRequest
import com.pelvivio.look_cam.ui.download.DownloadCenterRepository
import com.pelvivio.look_cam.ui.download.DownloadSourceType
import com.pelvivio.look_cam.ui.download.DownloadTaskStatus
import com.pelvivio.look_cam.ui.download.DownloadTaskUi
import com.pelvivio.look_cam.ui.media.thumbnail.ViewedMediaThumbnailKey
import com.pelvivio.look_cam.ui.refresh.AutoRefreshGate
import com.pelvivio.look_cam.ui.refresh.AutoRefreshPolicy
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One camera's cloud recordings of a day, page by page (remote mode), or the cloud videos already
 * downloaded to the phone, old ".cs" streams included (local mode). Rows are keyed by itemKey;
 * the selection survives reloads for rows that are still there.
 */
class CloudFilesViewModel(
    private val deviceId: String,
    private val deviceName: String,
    private val isLocalMode: Boolean,
    private val uiEventOwner: UiEvent.TopLevelTabOwner,
    private val cloudRepository: CloudRepository,
    private val mediaRepository: MediaRepository,
    private val downloadCenterRepository: DownloadCenterRepository,
    private val cloudRefreshInvalidationStore: RefreshInvalidationStore,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore,
    private val legacyCloudDownloadRepository: LegacyCloudDownloadRepository,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) : BaseViewModel<CloudFilesUiState>(
    CloudFilesUiState(
        deviceId = deviceId,
        deviceName = deviceName,
        isLocalMode = isLocalMode,
        day = if (isLocalMode) ALL_DATES else formatDay(nowProvider()),
    ),
) {
    // Holds the itemKeys of selected rows; each row's selected flag is derived from this set
    // inside decorate, so any change to it has to be followed by publishSelection or a decorate
    // call before the list shows it.
    private val selectedKeys = mutableSetOf<String>()

    // Rows as loaded, before download state and selection are laid over them.
    private var loadedItems: List<CloudFileItemUi> = emptyList()
    // The last page number the server returned; loadMore asks for the page after it, and
    // loadRemote sets it again from page 1's result.
    private var currentPage = 0
    // Download-center tasks for this device, by fileId. It is re-read on each download-center
    // emission, after a remote load and after enqueueing. decorateRemote and the cancel branch of
    // handlePrimaryAction read it.
    private var cloudTasksByFileId: Map<Int, DownloadTaskUi> = emptyMap()
    // Filled by remoteItem for every remote row mapped and never cleared; playFile looks up a
    // row's begin time here to request its signed playback URLs.
    private val beginTimesByFileId = mutableMapOf<Int, String>()
    // The running full load or next-page load. load cancels it so an older response cannot
    // overwrite a newer one, and loadMore does not start while it is active.
    private var loadJob: Job? = null
    // Records load attempts, successes and dirty marks; onStart asks it whether the page should
    // reload.
    private val autoRefreshGate = AutoRefreshGate(nowProvider)
    private val autoRefreshPolicy = AutoRefreshPolicy(AUTO_REFRESH_STALE_WINDOW_MS)

    // Remote mode starts collecting download-center changes before the first load; local rows
    // carry no download-task state, so local mode skips it.
    init {
        if (!isLocalMode) observeDownloads()
        load(reason = PageRefreshReason.Initial)
    }

    // Clears all three spinners when a launched block throws, so the list is not left loading;
    // isError and errorMessage keep their previous values.
    override fun onUnhandledException(t: Throwable) {
        setState { it.copy(isLoading = false, isRefreshing = false, isLoadingMore = false) }
    }

    /** Each change in the download center re-decorates the rows (a finished task gives a local file). */
    private fun observeDownloads() {
        viewModelScope.launch {
            // The emitted value itself is not used: each emission re-reads the task map and the
            // active summary for this device from the repository, then rebuilds the rows from
            // loadedItems.
            downloadCenterRepository.uiState.collect {
                cloudTasksByFileId = downloadCenterRepository.cloudTaskMap(deviceId)
                val summary = downloadCenterRepository.buildActiveSummary(DownloadSourceType.Cloud, deviceId)
                setState { current -> current.copy(downloadSummary = summary, items = decorate(loadedItems)) }
            }
        }
    }

    /** Another page's marks (a delete, a download elsewhere) or stale content reload the list. */
    fun onStart() {
        // Each mode watches its own store; the latest mark for this device goes to the gate before
        // it decides.
        val store = if (isLocalMode) localMediaRefreshInvalidationStore else cloudRefreshInvalidationStore
        autoRefreshGate.syncDirty(store.latestFor(deviceId))
        val current = uiState.value
        // No automatic reload while a load is running or the user is selecting rows.
        if (current.isLoading || current.isRefreshing || current.isEditMode) return
        if (autoRefreshGate.shouldRefresh(autoRefreshPolicy, current.items.isNotEmpty(), current.isError)) {
            load(reason = PageRefreshReason.Resume)
        }
    }

    fun refresh() {
        // Pull-to-refresh is ignored during selection.
        if (uiState.value.isEditMode) return
        load(reason = PageRefreshReason.PullToRefresh)
    }

    // Goes through the normal load path (loadCloudFileList in remote mode), not the refresh call
    // used by pull-to-refresh.
    fun reload() {
        load(reason = PageRefreshReason.RetryError)
    }

    fun selectDay(day: String) {
        // Picking the day already shown does nothing.
        if (day == uiState.value.day) return
        // The day must be in the state before decorate runs, because decorate reads it from
        // uiState.value.
        setState { it.copy(day = day) }
        // Local mode already holds every download, so it only re-filters. Remote mode clears the
        // rows first, which makes load show the full-screen spinner (isLoading needs an empty
        // list), and then fetches page 1 of the new day.
        if (isLocalMode) {
            setState { it.copy(items = decorate(loadedItems)) }
        } else {
            loadedItems = emptyList()
            setState { it.copy(items = emptyList()) }
            load(reason = PageRefreshReason.SelectionChanged)
        }
    }

    /** The next page of the day; local mode has a single page. */
    fun loadMore() {
        val current = uiState.value
        // Local mode has nothing to page. A pending full load also blocks paging, so a next page
        // is never appended to rows that are about to be replaced.
        if (isLocalMode || !current.canLoadMore || current.isLoadingMore || loadJob?.isActive == true) return
        setState { it.copy(isLoadingMore = true) }
        loadJob = launchCatching {
            val day = current.day
            when (val result = cloudRepository.loadCloudFileList(deviceId, day, currentPage + 1, PAGE_SIZE)) {
                is AppResult.Success -> {
                    // Takes the page number from the response rather than adding one locally.
                    currentPage = result.data.page
                    // A row already loaded from an earlier page is not added twice. For example,
                    // if page 2 repeats an itemKey from page 1, only the new keys are appended.
                    val known = loadedItems.map { it.itemKey }.toSet()
                    loadedItems = loadedItems + result.data.items.map(::remoteItem).filter { it.itemKey !in known }
                    setState {
                        it.copy(isLoadingMore = false, canLoadMore = result.data.canLoadMore, items = decorate(loadedItems))
                    }
                }
                is AppResult.Error -> {
                    // On failure the loaded rows and canLoadMore stay as they were; only a toast
                    // reports the error.
                    setState { it.copy(isLoadingMore = false) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    private fun load(reason: PageRefreshReason) {
        // Replaces any running load or next-page load.
        loadJob?.cancel()
        // Pull-to-refresh draws its own indicator. Worked cases: Initial with no rows gives
        // isLoading=true and isRefreshing=false; Resume with rows gives false/true; PullToRefresh
        // gives false/true whether or not there are rows.
        val showLoading = reason != PageRefreshReason.PullToRefresh
        setState {
            it.copy(
                isLoading = showLoading && it.items.isEmpty(),
                isRefreshing = !showLoading || it.items.isNotEmpty(),
                isLoadingMore = false,
            )
        }
        // Counted before the request starts, so a failed or cancelled attempt still reaches the
        // gate.
        autoRefreshGate.markAttempt()
        loadJob = launchCatching {
            if (isLocalMode) loadLocal() else loadRemote(reason)
        }
    }

    private suspend fun loadRemote(reason: PageRefreshReason) {
        // The day is read when the coroutine runs, so selectDay's new day is the one fetched.
        val day = uiState.value.day
        // Only pull-to-refresh uses refreshCloudFileList; every other reason uses
        // loadCloudFileList. Both start again from page 1.
        val result = if (reason == PageRefreshReason.PullToRefresh) {
            cloudRepository.refreshCloudFileList(deviceId, day, 1, PAGE_SIZE)
        } else {
            cloudRepository.loadCloudFileList(deviceId, day, 1, PAGE_SIZE)
        }
        when (result) {
            is AppResult.Success -> {
                autoRefreshGate.markSuccess()
                currentPage = result.data.page
                // Replaces the rows wholesale; earlier pages of the day are dropped until loadMore
                // fetches them again.
                loadedItems = result.data.items.map(::remoteItem)
                // Read fresh so the first rows drawn already show downloads that are queued or
                // running.
                cloudTasksByFileId = downloadCenterRepository.cloudTaskMap(deviceId)
                // Prunes the selection before decorate runs, so keys of rows that disappeared stop
                // counting as selected.
                retainSelection()
                setState {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isError = false,
                        errorMessage = null,
                        canLoadMore = result.data.canLoadMore,
                        items = decorate(loadedItems),
                    )
                }
            }
            is AppResult.Error -> setState {
                // A failed reload over existing rows keeps them and sets only errorMessage;
                // isError is set only when there is nothing to show.
                it.copy(isLoading = false, isRefreshing = false, isError = it.items.isEmpty(), errorMessage = result.message)
            }
        }
    }

    private suspend fun loadLocal() {
        // Saved MP4s become Local, Downloaded rows. One whose audio status is FallbackSilent also
        // gets a warning text.
        val downloaded = cloudRepository.listDownloadedCloudVideos(deviceId).map { video ->
            CloudFileItemUi(
                fileId = video.fileId,
                name = video.displayName,
                lastModified = video.lastModifiedMs,
                sizeBytes = video.sizeBytes,
                source = CloudFileSource.Local,
                localPath = video.absolutePath,
                status = CloudFileStatus.Downloaded,
                audioExportWarning = if (video.audioExportStatus == DownloadedCloudVideoAudioExportStatus.FallbackSilent) {
                    UiText.Resource(R.string.cloud_files_audio_silent)
                } else {
                    null
                },
            )
        }
        // Legacy rows have no cloud fileId (0); converting and deleting them go by legacyKey
        // instead.
        val legacy = legacyCloudDownloadRepository.listLegacyDownloads(deviceId).map { download ->
            CloudFileItemUi(
                fileId = 0,
                name = download.displayName,
                lastModified = download.lastModifiedMs,
                sizeBytes = download.sizeBytes,
                source = CloudFileSource.Local,
                format = CloudFileFormat.LegacyCsStream,
                localPath = download.path,
                legacyKey = download.key,
                convertedMp4Path = download.convertedMp4Path,
                legacyConversionState = download.conversionState,
                status = CloudFileStatus.Downloaded,
            )
        }
        autoRefreshGate.markSuccess()
        // Both kinds are merged, newest first, so the day list below also runs newest first
        // (distinct keeps first occurrence).
        loadedItems = (downloaded + legacy).sortedByDescending { it.lastModified }
        val days = loadedItems.map { formatDay(it.lastModified) }.distinct()
        retainSelection()
        // Falls back to all dates when the chosen day no longer has files, for example after its
        // last download was deleted. It is applied before the next setState because decorate reads
        // the day from uiState.value, not from the lambda's argument.
        setState { it.copy(day = if (it.day == ALL_DATES || it.day in days) it.day else ALL_DATES) }
        setState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isError = false,
                errorMessage = null,
                canLoadMore = false,
                availableDays = days,
                day = if (it.day == ALL_DATES || it.day in days) it.day else ALL_DATES,
                items = decorate(loadedItems),
            )
        }
    }

    // Besides mapping, records the begin time that playFile needs later.
    private fun remoteItem(info: com.pelvivio.look_cam.repository.cloud.CloudFileInfo): CloudFileItemUi {
        beginTimesByFileId[info.fileId] = info.beginTime
        return CloudFileItemUi(
            fileId = info.fileId,
            name = info.name,
            lastModified = info.lastModifiedMs,
            sizeBytes = info.sizeBytes,
            viewedThumbnailKey = ViewedMediaThumbnailKey.cloud(deviceId, info.fileId, info.name, info.sizeBytes, info.lastModifiedMs),
        )
    }

    /** Lays the downloads, the local day filter and the selection over the loaded rows. */
    private fun decorate(items: List<CloudFileItemUi>): List<CloudFileItemUi> {
        // Reads the day and edit mode from the current state, so callers must update them first.
        val state = uiState.value
        // Only local mode filters by day; remote rows already come for a single day.
        val visible = if (isLocalMode && state.day != ALL_DATES) {
            items.filter { formatDay(it.lastModified) == state.day }
        } else {
            items
        }
        // Selection flags are off for every row outside edit mode, even if keys are left in
        // selectedKeys.
        return visible.map { item ->
            val decorated = if (isLocalMode) item else decorateRemote(item)
            decorated.copy(
                showSelection = state.isEditMode,
                selected = state.isEditMode && decorated.itemKey in selectedKeys,
            )
        }
    }

    private fun decorateRemote(item: CloudFileItemUi): CloudFileItemUi {
        // A file on disk takes priority over any task state; a blank path means nothing is saved.
        val task = cloudTasksByFileId[item.fileId]
        val localPath = cloudRepository.getDownloadedCloudVideoPath(deviceId, item.fileId).ifBlank { null }
        val status = when {
            localPath != null -> CloudFileStatus.Downloaded
            task?.status == DownloadTaskStatus.Queued -> CloudFileStatus.Queued
            task?.status == DownloadTaskStatus.Running -> CloudFileStatus.Downloading
            else -> CloudFileStatus.ReadyToDownload
        }
        val running = status == CloudFileStatus.Queued || status == CloudFileStatus.Downloading
        return item.copy(
            localPath = localPath,
            status = status,
            downloadPhase = task?.phase ?: item.downloadPhase,
            progressPercent = if (task != null && task.totalBytes > 0) {
                (task.downloadedBytes * 100 / task.totalBytes).toInt()
            } else {
                0
            },
            progressIndeterminate = task != null && task.totalBytes <= 0,
            actionIsPause = running,
        )
    }

    // Compares against all loaded rows, so in local mode the keys of rows hidden by the day filter
    // stay selected.
    private fun retainSelection() {
        selectedKeys.retainAll(loadedItems.map { it.itemKey }.toSet())
    }

    // The count is the size of the key set, which can include rows hidden by the local day filter.
    private fun publishSelection() {
        setState { it.copy(selectedCount = selectedKeys.size, items = decorate(loadedItems)) }
    }

    fun toggleEditMode() {
        if (uiState.value.isEditMode) {
            exitEditMode()
            return
        }
        // Entering edit mode always starts with an empty selection.
        selectedKeys.clear()
        setState { it.copy(isEditMode = true) }
        publishSelection()
    }

    fun exitEditMode() {
        selectedKeys.clear()
        setState { it.copy(isEditMode = false) }
        publishSelection()
    }

    fun toggleFileSelection(item: CloudFileItemUi) {
        if (!uiState.value.isEditMode) return
        // remove returns false when the key was absent, so this one line toggles the key.
        if (!selectedKeys.remove(item.itemKey)) selectedKeys.add(item.itemKey)
        publishSelection()
    }

    /** A long press starts edit mode with the row selected; in edit mode it toggles the row. */
    fun startSelection(item: CloudFileItemUi): Boolean {
        if (uiState.value.isEditMode) {
            toggleFileSelection(item)
            return true
        }
        // A fresh selection holding only the pressed row.
        selectedKeys.clear()
        selectedKeys.add(item.itemKey)
        setState { it.copy(isEditMode = true) }
        publishSelection()
        return true
    }

    fun toggleSelectAll() {
        // Works on the rows shown. If all of them are already selected, the whole set is cleared,
        // hidden keys included; otherwise the shown keys are added. An empty list adds nothing.
        val visibleKeys = uiState.value.items.map { it.itemKey }
        if (visibleKeys.isNotEmpty() && selectedKeys.containsAll(visibleKeys)) {
            selectedKeys.clear()
        } else {
            selectedKeys.addAll(visibleKeys)
        }
        publishSelection()
    }

    // Only rows currently shown can be acted on, whatever else selectedKeys holds.
    private fun selectedItems(): List<CloudFileItemUi> = uiState.value.items.filter { it.itemKey in selectedKeys }

    /** Paths that can leave the app: a legacy stream only through its converted MP4. */
    fun selectedExportableLocalPaths(): List<String> = selectedItems().mapNotNull { item ->
        val path = if (item.format == CloudFileFormat.LegacyCsStream) item.convertedMp4Path else item.localPath
        // Null or blank paths are dropped, so an unconverted legacy row yields nothing.
        path?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** A downloaded row plays, a running download is cancelled, any other row is downloaded. */
    fun handlePrimaryAction(item: CloudFileItemUi) {
        when {
            // The local-file check comes first, so a downloaded row plays even if an old task
            // entry still exists.
            !item.localPath.isNullOrBlank() -> playFile(item)
            item.status == CloudFileStatus.Queued || item.status == CloudFileStatus.Downloading -> {
                // If the task map has no entry for the row, nothing happens.
                cloudTasksByFileId[item.fileId]?.let { downloadCenterRepository.cancelTask(it.taskId) }
            }
            else -> enqueueDownloads(listOf(item))
        }
    }

    fun downloadSelected() {
        // Skips rows that are already saved, queued or downloading; if none remain, only a toast
        // is shown.
        val items = selectedItems().filter { it.localPath.isNullOrBlank() && it.status == CloudFileStatus.ReadyToDownload }
        if (items.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        enqueueDownloads(items)
        // Leaves edit mode right away, while the enqueue is still running in its own coroutine.
        exitEditMode()
    }

    private fun enqueueDownloads(items: List<CloudFileItemUi>) {
        launchCatching {
            // Each request gets a new random taskId; a blank device name is replaced by the
            // deviceId.
            downloadCenterRepository.enqueueCloudDownloads(
                items.map { item ->
                    CloudDownloadRequest(
                        taskId = UUID.randomUUID().toString(),
                        deviceId = deviceId,
                        deviceDisplayName = deviceName.ifBlank { deviceId },
                        fileId = item.fileId,
                        displayName = item.name,
                        lastModifiedMs = item.lastModified,
                    )
                },
            )
            // Re-read so the rows show Queued without waiting for the next download-center
            // emission.
            cloudTasksByFileId = downloadCenterRepository.cloudTaskMap(deviceId)
            setState { it.copy(items = decorate(loadedItems)) }
        }
    }

    /**
     * A downloaded MP4 (or a converted legacy stream) plays as a file, an unconverted legacy
     * stream through the encrypted player, and a cloud recording through its signed playback URL.
     */
    fun playFile(item: CloudFileItemUi) {
        // Null and padded paths both become trimmed strings, so the checks below only test for
        // emptiness.
        val converted = item.convertedMp4Path?.trim().orEmpty()
        val localPath = item.localPath?.trim().orEmpty()
        when {
            // Legacy rows are checked before the plain local path because their localPath is the
            // ".cs" file. That file goes to the player as localPath, while converted MP4s and
            // normal downloads go as url.
            item.format == CloudFileFormat.LegacyCsStream && converted.isEmpty() -> openPlayer(item, localPath = localPath)
            item.format == CloudFileFormat.LegacyCsStream -> openPlayer(item, url = converted)
            localPath.isNotEmpty() -> openPlayer(item, url = localPath)
            else -> launchCatching {
                // The recording's playback address (from its begin time), with its length.
                val beginTime = beginTimesByFileId[item.fileId].orEmpty()
                when (val result = cloudRepository.loadCloudPlaybackSignedUrls(deviceId, beginTime)) {
                    is AppResult.Success -> {
                        // Prefers the URL whose fileId matches the row and otherwise takes the
                        // first one returned. An empty result gives the no-source toast.
                        val signed = result.data.firstOrNull { it.fileId == item.fileId } ?: result.data.firstOrNull()
                        if (signed == null) {
                            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_playback_error_no_source)))
                        } else {
                            openPlayer(item, url = signed.url, durationMs = signed.durationMs)
                        }
                    }
                    is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    fun playSelectedLocalFile() {
        // Needs exactly one selected row on screen; none, or more than one, gives the same toast.
        val item = selectedItems().singleOrNull() ?: run {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        exitEditMode()
        playFile(item)
    }

    // The duration list holds one entry only when the length is known (above zero); a missing
    // thumbnail key is sent as an empty string.
    private fun openPlayer(item: CloudFileItemUi, url: String = "", localPath: String = "", durationMs: Long = 0L) {
        emitEvent(
            UiEvent.OpenCloudVideoPlayer(
                tabOwner = uiEventOwner,
                deviceId = deviceId,
                deviceDisplayName = deviceName,
                titleText = item.name,
                url = url,
                localPath = localPath,
                playlistItemDurationsMs = if (durationMs > 0L) listOf(durationMs) else emptyList(),
                viewedThumbnailKey = item.viewedThumbnailKey.orEmpty(),
            ),
        )
    }

    fun convertLegacyFile(item: CloudFileItemUi) {
        convertLegacyFiles(listOf(item))
    }

    fun convertSelectedLegacyFiles() {
        // Skips rows that are already converted or still converting.
        val items = selectedItems().filter {
            it.format == CloudFileFormat.LegacyCsStream && it.convertedMp4Path.isNullOrBlank() &&
                it.legacyConversionState != LegacyCloudConversionState.Converting
        }
        if (items.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        exitEditMode()
        convertLegacyFiles(items)
    }

    private fun convertLegacyFiles(items: List<CloudFileItemUi>) {
        // Rows without a legacyKey are ignored, so remote rows never start a conversion.
        val keys = items.mapNotNull { it.legacyKey }.toSet()
        if (keys.isEmpty()) return
        // Marks the rows Converting before the work starts, so they show it at once and
        // convertSelectedLegacyFiles skips them; loadLocal later replaces this mark with the
        // repository's state.
        loadedItems = loadedItems.map {
            if (it.legacyKey in keys) it.copy(legacyConversionState = LegacyCloudConversionState.Converting) else it
        }
        setState { it.copy(items = decorate(loadedItems)) }
        launchCatching {
            var failure: UiText? = null
            // Conversions run one after another. Every key is tried, and the toast shows the last
            // failure message or the success text.
            for (key in keys) {
                val result = legacyCloudDownloadRepository.convertToMp4(key)
                if (result is AppResult.Error) failure = result.message
            }
            emitEvent(UiEvent.Toast(failure ?: UiText.Resource(R.string.cloud_files_legacy_converted)))
            // Marked dirty even when some conversions failed, since the others may have changed
            // files.
            localMediaRefreshInvalidationStore.markDirty(deviceId, PageRefreshReason.MutationSucceeded)
            loadLocal()
        }
    }

    fun deleteLocalFile(item: CloudFileItemUi) {
        launchCatching {
            // A successful single delete shows no toast; a failed one shows the generic failure.
            if (deleteLocal(item)) {
                afterLocalDelete()
            } else {
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            }
        }
    }

    fun deleteSelectedLocalFiles() {
        // Rows with no local file are dropped before deleting.
        val items = selectedItems().filter { !it.localPath.isNullOrBlank() }
        if (items.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        launchCatching {
            // Each row is attempted even after a failure; one failed delete is enough to show the
            // failure toast.
            val failed = items.count { !deleteLocal(it) }
            exitEditMode()
            emitEvent(
                UiEvent.Toast(
                    UiText.Resource(if (failed == 0) R.string.cloudsd_delete_selected_success else R.string.global_operation_failed),
                ),
            )
            // Runs even when some deletes failed, so the rows match what is left on disk.
            afterLocalDelete()
        }
    }

    // Legacy files are deleted by key, saved MP4s by fileId. Any other row reports failure without
    // touching anything.
    private suspend fun deleteLocal(item: CloudFileItemUi): Boolean = when {
        item.format == CloudFileFormat.LegacyCsStream -> legacyCloudDownloadRepository.deleteLegacyDownload(item.legacyKey.orEmpty())
        item.source == CloudFileSource.Local || item.status == CloudFileStatus.Downloaded ->
            cloudRepository.deleteDownloadedCloudVideo(deviceId, item.fileId)
        else -> false
    }

    /** The Photos/Videos local lists and the download center show these files too. */
    private suspend fun afterLocalDelete() {
        // Clears the shared media cache and marks the local store dirty. Local mode reloads its
        // list. Remote mode rebuilds its rows, and decorateRemote then finds no saved path, so the
        // deleted row turns back into ReadyToDownload.
        mediaRepository.invalidateLocalMediaCache()
        localMediaRefreshInvalidationStore.markDirty(deviceId, PageRefreshReason.MutationSucceeded)
        if (isLocalMode) {
            loadLocal()
        } else {
            setState { it.copy(items = decorate(loadedItems)) }
        }
    }

    // Builds the view model with the default clock, since it has no nowProvider to pass on.
    class Factory(
        private val deviceId: String,
        private val deviceName: String,
        private val isLocalMode: Boolean,
        private val uiEventOwner: UiEvent.TopLevelTabOwner,
        private val cloudRepository: CloudRepository,
        private val mediaRepository: MediaRepository,
        private val downloadCenterRepository: DownloadCenterRepository,
        private val cloudRefreshInvalidationStore: RefreshInvalidationStore,
        private val localMediaRefreshInvalidationStore: RefreshInvalidationStore,
        private val legacyCloudDownloadRepository: LegacyCloudDownloadRepository,
    ) : ViewModelProvider.Factory {
        /**
         * Returns a CloudFilesViewModel whatever modelClass is requested; the cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CloudFilesViewModel(
                deviceId = deviceId,
                deviceName = deviceName,
                isLocalMode = isLocalMode,
                uiEventOwner = uiEventOwner,
                cloudRepository = cloudRepository,
                mediaRepository = mediaRepository,
                downloadCenterRepository = downloadCenterRepository,
                cloudRefreshInvalidationStore = cloudRefreshInvalidationStore,
                localMediaRefreshInvalidationStore = localMediaRefreshInvalidationStore,
                legacyCloudDownloadRepository = legacyCloudDownloadRepository,
            ) as T
        }
    }

    private companion object {
        /**
         * Rows requested per page, both on the first load and for each next page.
         */
        const val PAGE_SIZE = 20
        /**
         * A key that cannot match a real "yyyy-MM-dd" day.
         */
        const val ALL_DATES = "__all_dates__"
        /**
         * Ten minutes, which is 600,000 ms.
         */
        const val AUTO_REFRESH_STALE_WINDOW_MS = 10L * 60L * 1000L

        /** Days as the cloud names them ("yyyy-MM-dd"), in the phone's zone like the day picker. */
        fun formatDay(ms: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))
    }
}
