/*
 * Keeps the full lists of saved photos and videos and derives the visible Photos grid from them. A
 * load stores whole lists in private fields; after that, each change of mode, camera filter, page
 * size or selection calls publish, which filters the kept lists, takes the first visibleCount and
 * rebuilds items, canLoadMore, selectedCount and the filter label. The selection is a set of paths
 * kept apart from the items, so it survives paging; it is cleared whenever the mode or camera
 * changes. Deletes go to the repository one path at a time, shrink the kept lists and mark local
 * media dirty in the invalidation store so other pages reload.
 */
package com.pelvivio.look_cam.ui.photos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.media.LocalMediaFile
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.Job

/**
 * The Photos tab (and its legacy page, which shares this activity-scoped instance): the app's
 * snapshots and videos by camera and kind, newest first, with a selection for share, save and
 * delete. A camera's files are the ones whose names start with "<deviceId>-", as live view and the
 * downloads name them.
 */
class PhotosViewModel(
    private val mediaRepository: MediaRepository,
    private val deviceRepository: DeviceRepository,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore,
) : BaseViewModel<PhotosUiState>(PhotosUiState()) {

    /**
     * Whole lists as last loaded, never cut to a page; publish slices them on every change.
     */
    private var photos: List<LocalMediaFile> = emptyList()
    private var videos: List<LocalMediaFile> = emptyList()
    /**
     * Selection is held by path rather than by position, so it stays right when deletes shift the
     * list.
     */
    private var selectedPaths: Set<String> = emptySet()
    /**
     * Grows by PAGE_SIZE on each loadMore (60, 120, 180...) and drops back to 60 when the mode or
     * camera changes.
     */
    private var visibleCount = PAGE_SIZE
    /**
     * Highest store version this view model has already answered; onStart compares new marks
     * against it.
     */
    private var seenInvalidationVersion = 0L
    private var loadJob: Job? = null

    /**
     * Each time the page shows: lists again, scanning the folders when another page marked local
     * media dirty (a finished download) and otherwise taking the repository's cached lists.
     */
    fun onStart() {
        // A null device asks for the newest mark of any device, because this page lists every
        // camera's files. Example: the store is at version 5 and 3 was seen, so the page scans;
        // the next start, still at 5, takes the cached lists.
        val mark = localMediaRefreshInvalidationStore.latestFor(null)
        val dirty = mark != null && mark.version > seenInvalidationVersion
        // The version counts as seen here, before the load runs.
        if (mark != null) seenInvalidationVersion = mark.version
        load(scan = dirty, refreshing = false)
    }

    /** Pull to refresh: always scans the folders. */
    fun refresh() = load(scan = true, refreshing = true)

    /** Retry after an error. */
    fun reload() = load(scan = false, refreshing = false)

    fun loadMore() {
        // The guard stops repeated calls from the scroll effect from growing visibleCount past the
        // list.
        if (!uiState.value.canLoadMore) return
        visibleCount += PAGE_SIZE
        publish()
    }

    fun selectMode(mode: PhotosMode) {
        // A repeated tap on the current mode returns early, so the paging and selection are not
        // reset.
        if (uiState.value.mode == mode) return
        setState { copy(mode = mode) }
        resetListPosition()
    }

    fun selectDevice(deviceId: String?) {
        // A blank or whitespace id becomes null, meaning every camera, so " " and null compare
        // equal in the next check.
        val id = deviceId?.trim()?.ifBlank { null }
        if (uiState.value.selectedDeviceId == id) return
        setState { copy(selectedDeviceId = id) }
        resetListPosition()
    }

    /** Opened from a camera's live view to show its recordings (or every camera's, for null). */
    fun openVideoMode(deviceId: String?) {
        // Unlike selectMode and selectDevice there is no early return, so opening from live view
        // always resets paging and selection.
        setState { copy(mode = PhotosMode.Video, selectedDeviceId = deviceId?.trim()?.ifBlank { null }) }
        resetListPosition()
    }

    fun toggleEditMode() {
        // Leaving goes through exitEditMode so that the selection is cleared as well.
        if (uiState.value.isEditMode) exitEditMode() else setState { copy(isEditMode = true) }
    }

    fun exitEditMode() {
        selectedPaths = emptySet()
        setState { copy(isEditMode = false) }
        // Publishing drops the isSelected flags from the shown items.
        publish()
    }

    /** A long press enters edit mode with that item selected. */
    fun startSelection(ui: PhotoItemUi) {
        // The path is added rather than replacing the set, so a long press while already in edit
        // mode extends the selection.
        selectedPaths = selectedPaths + ui.path
        setState { copy(isEditMode = true) }
        publish()
    }

    /** In edit mode a tap selects or unselects the item. */
    fun onMediaClick(ui: PhotoItemUi) {
        if (!uiState.value.isEditMode) return
        selectedPaths = if (ui.path in selectedPaths) selectedPaths - ui.path else selectedPaths + ui.path
        publish()
    }

    /** Selects every listed item, or clears the selection when all are selected already. */
    fun toggleSelectAll() {
        // Covers the whole filtered list, not just the loaded page. Example: 150 videos with 60
        // shown selects all 150, and selectedCount becomes 150.
        val listed = filteredFiles().map { it.path }
        selectedPaths = if (listed.isNotEmpty() && selectedPaths.containsAll(listed)) emptySet() else listed.toSet()
        publish()
    }

    /** The selected files in list order. */
    fun selectedMediaPaths(): List<String> = filteredFiles().map { it.path }.filter { it in selectedPaths }

    fun deletePhoto(ui: PhotoItemUi) = delete(listOf(ui.path))

    /**
     * Only selected paths inside the current mode and camera filter are deleted.
     */
    fun deleteSelected() = delete(selectedMediaPaths())

    /** Drops what the preview deleted (the files are gone already). */
    fun applyDeletedMediaPaths(paths: Set<String>) {
        removeFromLists(paths)
    }

    private fun delete(paths: List<String>) {
        // An empty list returns before any coroutine starts, so no toast appears.
        if (paths.isEmpty()) return
        launchCatching {
            val deleted = mutableSetOf<String>()
            var failure: UiText? = null
            // Every path is tried even after a failure, and failure keeps the last error. Example:
            // with three paths and the second failing, two are removed, the toast shows the
            // second's message and edit mode stays.
            for (path in paths) {
                when (val result = mediaRepository.deleteLocalMedia(path)) {
                    is AppResult.Success -> deleted += path
                    is AppResult.Error -> failure = result.message
                }
            }
            if (deleted.isNotEmpty()) {
                removeFromLists(deleted)
                // Other pages listing local videos (downloads) learn of it.
                localMediaRefreshInvalidationStore.markDirty(null, PageRefreshReason.MutationSucceeded)
                // The mark this page just made counts as seen, so its own next onStart does not
                // rescan for it; a null from the store keeps the old value.
                seenInvalidationVersion = localMediaRefreshInvalidationStore.latestFor(null)?.version ?: seenInvalidationVersion
            }
            if (failure == null) {
                // Edit mode is left only when every delete succeeded, so after a partial failure
                // the remaining selection stays.
                if (uiState.value.isEditMode) exitEditMode()
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.media_delete_success)))
            } else {
                emitEvent(UiEvent.Toast(failure))
            }
        }
    }

    private fun removeFromLists(paths: Set<String>) {
        photos = photos.filterNot { it.path in paths }
        videos = videos.filterNot { it.path in paths }
        // Deleted paths also leave the selection, so selectedCount stops counting them.
        selectedPaths = selectedPaths - paths
        publish()
    }

    private fun load(scan: Boolean, refreshing: Boolean) {
        // The earlier load is cancelled so that a slower, older result cannot overwrite a newer
        // one.
        loadJob?.cancel()
        // The full-page spinner shows only when nothing is listed and this is not a pull; during a
        // pull the current items stay visible.
        setState { copy(isLoading = !refreshing && items.isEmpty(), isRefreshing = refreshing) }
        loadJob = launchCatching(onError = { showError(UiText.Resource(R.string.base_error_load_failed)) }) {
            (deviceRepository.loadDevices() as? AppResult.Success)?.let { result ->
                setState { copy(deviceOptions = result.data) }
            }
            // With scan the folders are read again; otherwise the repository's lists are taken.
            // Photos load before videos.
            val photoResult = if (scan) mediaRepository.refreshLocalPhotos() else mediaRepository.loadLocalPhotos()
            val videoResult = if (scan) mediaRepository.refreshLocalVideos() else mediaRepository.loadLocalVideos()
            when {
                // A photo error wins over a video error. Either way the kept lists stay as they
                // were, so old items remain shown while isError is set.
                photoResult is AppResult.Error -> showError(photoResult.message)
                videoResult is AppResult.Error -> showError(videoResult.message)
                else -> {
                    photos = (photoResult as AppResult.Success).data
                    videos = (videoResult as AppResult.Success).data
                    setState { copy(isLoading = false, isRefreshing = false, isError = false, errorMessage = null) }
                    publish()
                }
            }
        }
    }

    private fun showError(message: UiText) {
        // Items are left alone; the screen shows its error page only when items is empty.
        setState { copy(isLoading = false, isRefreshing = false, isError = true, errorMessage = message) }
    }

    private fun resetListPosition() {
        // A new filter starts at its first page with nothing selected.
        visibleCount = PAGE_SIZE
        selectedPaths = emptySet()
        publish()
    }

    private fun filteredFiles(): List<LocalMediaFile> {
        val state = uiState.value
        val files = if (state.mode == PhotosMode.Photo) photos else videos
        // With no camera chosen, every file of the mode is listed.
        val deviceId = state.selectedDeviceId ?: return files
        // The dash is part of the prefix, so camera "A1" does not match files named "A12-...".
        return files.filter { it.name.startsWith("$deviceId-") }
    }

    // Rebuilds the visible list, selection and filter label from the kept lists.
    private fun publish() {
        val files = filteredFiles()
        // isVideo comes from the mode, not from the file.
        val isVideo = uiState.value.mode == PhotosMode.Video
        setState {
            // canLoadMore holds while the filtered list is longer than visibleCount: 130 files
            // with 120 shown gives true, 180 shown gives false. selectedCount counts over the
            // whole filtered list, not just the shown page.
            copy(
                items = files.take(visibleCount).map { file ->
                    PhotoItemUi(
                        path = file.path,
                        name = file.name,
                        isVideo = isVideo,
                        sizeBytes = file.sizeBytes,
                        lastModified = file.lastModified,
                        isSelected = file.path in selectedPaths,
                    )
                },
                canLoadMore = files.size > visibleCount,
                selectedCount = files.count { it.path in selectedPaths },
                selectedDeviceLabel = deviceLabel(deviceOptions, selectedDeviceId),
            )
        }
    }

    /**
     * The label uses the matching device's trimmed alias. It falls back to the raw id when the
     * device is not in the list (not loaded, or the load failed) or its alias is blank.
     */
    private fun deviceLabel(devices: List<Device>, deviceId: String?): UiText {
        if (deviceId == null) return UiText.Resource(R.string.media_filter_all_devices)
        val alias = devices.firstOrNull { it.deviceId == deviceId }?.alias?.trim().orEmpty()
        return UiText.Dynamic(alias.ifBlank { deviceId })
    }

    /**
     * Builds a PhotosViewModel from these dependencies whatever modelClass is asked for.
     */
    class Factory(
        private val mediaRepository: MediaRepository,
        private val deviceRepository: DeviceRepository,
        private val localMediaRefreshInvalidationStore: RefreshInvalidationStore,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PhotosViewModel(mediaRepository, deviceRepository, localMediaRefreshInvalidationStore) as T
    }

    private companion object {
        const val PAGE_SIZE = 60
    }
}
