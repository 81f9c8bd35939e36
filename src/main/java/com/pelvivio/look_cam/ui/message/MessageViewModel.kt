package com.pelvivio.look_cam.ui.message

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.message.AlarmMessage
import com.pelvivio.look_cam.repository.message.MessageRepository
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.refresh.AutoRefreshGate
import com.pelvivio.look_cam.ui.refresh.AutoRefreshPolicy
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.Job

/**
 * The Message tab: the selected camera's alarm messages a page at a time, newest first. The camera
 * follows the selection shared with the media tabs; a push opens the tab on the camera it names.
 */
class MessageViewModel(
    private val messageRepository: MessageRepository,
    private val deviceRepository: DeviceRepository,
    private val mediaOperatePrefs: MediaOperatePrefs,
    private val refreshInvalidationStore: RefreshInvalidationStore,
    nowProvider: () -> Long = { System.currentTimeMillis() },
) : BaseViewModel<MessageUiState>(MessageUiState()) {

    private val refreshGate = AutoRefreshGate(nowProvider)
    private var loadedPage = 0
    private var loadJob: Job? = null
    private var loadMoreJob: Job? = null

    /** Each time the tab shows: reloads when marked dirty, failed before, or the list is stale. */
    fun onStart() {
        val deviceId = uiState.value.selectedDeviceId ?: return
        refreshGate.syncDirty(refreshInvalidationStore.latestFor(deviceId))
        val state = uiState.value
        if (state.isLoading || state.isRefreshing) return
        if (refreshGate.shouldRefresh(REFRESH_POLICY, hasContent = state.messages.isNotEmpty(), isError = state.isError)) {
            loadFirstPage(deviceId, refreshing = state.messages.isNotEmpty())
        }
    }

    /**
     * Shows the shared choice when it is a saved camera, else the camera shown already, the one
     * last worked on, or the first saved one; that fallback is handed back to be stored.
     */
    suspend fun applySharedSelection(selection: SharedDeviceSelection): MessageSharedSelectionResolution {
        val devices = when (val result = deviceRepository.loadDevices()) {
            is AppResult.Success -> result.data
            is AppResult.Error -> return MessageSharedSelectionResolution(uiState.value.selectedDeviceId, null, null)
        }
        setState { copy(deviceOptions = devices.map { MessageDeviceOption(deviceId = it.deviceId, alias = it.alias) }) }
        val ids = devices.map { it.deviceId }
        val requested = (selection as? SharedDeviceSelection.Device)?.deviceId?.takeIf { it in ids }
        val effective = requested
            ?: uiState.value.selectedDeviceId?.takeIf { it in ids }
            ?: mediaOperatePrefs.getLastDevFileOperateDeviceId()?.takeIf { it in ids }
            ?: ids.firstOrNull()
        if (effective == null) {
            cancelLoads()
            loadedPage = 0
            setState { MessageUiState(deviceOptions = emptyList()) }
            return MessageSharedSelectionResolution(null, null, null)
        }
        selectDevice(effective)
        return if (effective == requested) {
            MessageSharedSelectionResolution(effective, null, null)
        } else {
            MessageSharedSelectionResolution(effective, SharedDeviceSelection.Device(effective), SharedSelectionSource.MessageAutoResolve)
        }
    }

    /**
     * Shows [deviceId]'s messages. The camera already shown keeps its list unless [force] (a push
     * for it), which asks the server again.
     */
    fun selectDevice(deviceId: String, force: Boolean = false) {
        val id = deviceId.trim()
        if (id.isBlank()) return
        val state = uiState.value
        if (id == state.selectedDeviceId) {
            if (force) {
                loadFirstPage(id, refreshing = true)
            } else if (loadJob?.isActive != true && loadedPage == 0) {
                loadFirstPage(id, refreshing = false)
            }
            return
        }
        setState { copy(selectedDeviceId = id, messages = emptyList(), canLoadMore = false) }
        loadFirstPage(id, refreshing = false)
    }

    /**
     * The saved camera a push names, or null when it is not one of ours. Answers at once (the route
     * entry clears the push before acting on it, which would cancel a wait): before the saved
     * cameras are loaded the id is taken as it is, and applySharedSelection checks it.
     */
    fun findAvailablePushDeviceId(deviceId: String): String? {
        val id = deviceId.trim().takeIf { it.isNotBlank() } ?: return null
        val options = uiState.value.deviceOptions
        return if (options.isEmpty()) id else options.firstOrNull { it.deviceId == id }?.deviceId
    }

    /** A push that names no saved camera: the camera shown asks the server for its new messages. */
    fun refreshForPushOpen() = refresh()

    /** Pull to refresh, and retry after an error. */
    fun refresh() {
        val deviceId = uiState.value.selectedDeviceId ?: return
        loadFirstPage(deviceId, refreshing = true)
    }

    fun loadMore() {
        val state = uiState.value
        val deviceId = state.selectedDeviceId ?: return
        if (!state.canLoadMore || state.isLoadingMore || state.isLoading || state.isRefreshing) return
        val nextPage = loadedPage + 1
        setState { copy(isLoadingMore = true) }
        loadMoreJob = launchCatching(onError = { setState { copy(isLoadingMore = false) } }) {
            val result = messageRepository.loadMessages(deviceId, nextPage, PAGE_SIZE)
            when (result) {
                is AppResult.Success -> {
                    loadedPage = nextPage
                    val more = result.data.messages.map { it.toItemUi() }
                    // A page can repeat messages of the last one when new messages came meanwhile.
                    setState {
                        copy(
                            messages = (messages + more).distinctBy { it.id },
                            canLoadMore = result.data.canLoadMore,
                            isLoadingMore = false,
                        )
                    }
                }
                is AppResult.Error -> {
                    setState { copy(isLoadingMore = false) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    fun openInBrowser(item: MessageItemUi) {
        val url = item.firstFileUrl?.trim().orEmpty()
        emitEvent(if (url.isBlank()) UiEvent.Toast(UiText.Resource(R.string.message_open_unavailable)) else UiEvent.OpenBrowser(url))
    }

    private fun loadFirstPage(deviceId: String, refreshing: Boolean) {
        cancelLoads()
        refreshGate.markAttempt()
        loadedPage = 0
        setState {
            copy(isLoading = !refreshing, isRefreshing = refreshing, isLoadingMore = false, isError = false, errorMessage = null)
        }
        loadJob = launchCatching(onError = { showError(UiText.Resource(R.string.base_error_load_failed)) }) {
            val result = if (refreshing) {
                messageRepository.refreshMessages(deviceId, 1, PAGE_SIZE)
            } else {
                messageRepository.loadMessages(deviceId, 1, PAGE_SIZE)
            }
            when (result) {
                is AppResult.Success -> {
                    loadedPage = 1
                    refreshGate.markSuccess()
                    setState {
                        copy(
                            messages = result.data.messages.map { it.toItemUi() }.distinctBy { it.id },
                            canLoadMore = result.data.canLoadMore,
                            isLoading = false,
                            isRefreshing = false,
                        )
                    }
                }
                is AppResult.Error -> showError(result.message)
            }
        }
    }

    private fun showError(message: UiText) {
        setState {
            copy(isLoading = false, isRefreshing = false, isError = true, errorMessage = message, messages = emptyList(), canLoadMore = false)
        }
    }

    private fun cancelLoads() {
        loadJob?.cancel()
        loadMoreJob?.cancel()
    }

    private fun AlarmMessage.toItemUi(): MessageItemUi {
        val alias = uiState.value.deviceOptions.firstOrNull { it.deviceId == deviceId }?.alias.orEmpty()
        return MessageItemUi(
            id = id,
            deviceId = deviceId,
            deviceAlias = alias,
            messageType = type,
            datetime = time,
            typeLabel = UiText.Resource(typeLabelRes(type)),
            fileCount = files.size,
            firstFileUrl = files.firstOrNull()?.url,
            firstFileId = files.firstOrNull()?.id,
        )
    }

    private fun typeLabelRes(type: Int): Int = when (type) {
        TYPE_MOTION -> R.string.message_type_motion
        TYPE_AI -> R.string.message_type_ai
        else -> R.string.message_type_alarm
    }

    class Factory(
        private val messageRepository: MessageRepository,
        private val deviceRepository: DeviceRepository,
        private val mediaOperatePrefs: MediaOperatePrefs,
        private val refreshInvalidationStore: RefreshInvalidationStore,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MessageViewModel(messageRepository, deviceRepository, mediaOperatePrefs, refreshInvalidationStore) as T
    }

    private companion object {
        const val PAGE_SIZE = 20
        const val TYPE_MOTION = 0
        const val TYPE_AI = 4
        val REFRESH_POLICY = AutoRefreshPolicy(staleWindowMs = 60_000L)
    }
}
