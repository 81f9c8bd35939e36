/*
 * Drives playback of one file stored on a device and keeps the screen's playback state in one UI
 * state object. On creation it loads the device detail and publishes a PlaybackFileConfig through
 * playbackConfig. The screen starts playback with that config and feeds the controller's callbacks
 * (connecting, first frame, progress, ended, error) back here, and those callbacks move the state
 * flags. Play/pause, seek and background handling call the shared LivePreviewController and then
 * adjust the same flags. A background resume needs three calls in order: pauseForBackground,
 * markStartedForBackgroundResume, then resumeAfterBackground.
 */
package com.pelvivio.look_cam.ui.device.playback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusGenerationToken
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.repository.device.DeviceStatusTicketRepository
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.device.toAppResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Starts with isLoading true because init loads straight away, and uses a resource title when
 * fileName is blank instead of showing an empty title.
 */
class DeviceFilePlaybackViewModel(
    private val deviceId: String,
    private val remotePath: String,
    private val fileName: String,
    private val repository: DeviceRepository,
    private val controller: LivePreviewController,
    private val logger: Logger
) : BaseViewModel<DeviceFilePlaybackUiState>(
    initialState = DeviceFilePlaybackUiState(
        title = if (fileName.isBlank()) {
            UiText.Resource(R.string.playback_title)
        } else {
            UiText.Dynamic(fileName)
        },
        deviceId = deviceId,
        fileName = fileName,
        isLoading = true
    )
) {

    private companion object {
        private const val TAG = "DeviceFilePlaybackVM"
    }

    // Ignores modelClass and always builds this ViewModel from the arguments it holds, which is
    // why the cast is unchecked.
    class Factory(
        private val deviceId: String,
        private val remotePath: String,
        private val fileName: String,
        private val repository: DeviceRepository,
        private val controller: LivePreviewController,
        private val logger: Logger
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DeviceFilePlaybackViewModel(deviceId, remotePath, fileName, repository, controller, logger) as T
        }
    }

    // Null means the screen has no file to play; it is set only when loading succeeds and is
    // cleared on load failure and on reload.
    private val _playbackConfig = MutableStateFlow<PlaybackFileConfig?>(null)
    val playbackConfig: StateFlow<PlaybackFileConfig?> = _playbackConfig.asStateFlow()
    // Shared by every changePlaybackState call through launchSingleFlight, so play, pause and
    // background resume all go through the same guard.
    private val playbackToggleAction = SingleFlightAction()
    // Captured when loading succeeds; it stays null when the repository is not a
    // DeviceStatusTicketRepository, and that choice decides which recording path
    // recordObservedStatus takes.
    private var observedStatusGeneration: DeviceStatusGenerationToken? = null

    init {
        loadDeviceDetail()
    }

    // Keeps an error message that is already set and only falls back to the generic one, and
    // clears every in-progress flag so no spinner is left running.
    override fun onUnhandledException(throwable: Throwable) {
        setState {
            copy(
                isLoading = false,
                isError = true,
                errorMessage = errorMessage ?: UiText.Resource(R.string.global_refresh_failed),
                isResumingPlayback = false,
                isUpdatingPlaybackState = false,
                isAwaitingSeekFrame = false
            )
        }
    }

    val playbackController: LivePreviewController get() = controller

    // The config is cleared first, so the same config published again still reaches the screen as
    // a new start.
    fun reload() {
        _playbackConfig.value = null
        loadDeviceDetail()
    }

    // Resets the background resume flags too, so a pending resume is dropped whenever a new
    // connection starts.
    fun onPlaybackConnecting() {
        setState {
            copy(
                isLoading = true,
                isError = false,
                errorMessage = null,
                isPlaying = false,
                isResumingPlayback = false,
                shouldResumeOnStart = false,
                isUpdatingPlaybackState = false,
                isAwaitingSeekFrame = false,
                shouldResumeWhenStarted = false
            )
        }
    }

    // When shouldResumeOnStart is set, the app went to the background while loading, so the first
    // frame leaves isPlaying false and keeps the resume flags for resumeAfterBackground. For
    // example, pauseForBackground during loading gives shouldResumeOnStart = true, and this call
    // then sets isPlaying = false.
    fun onPlaybackFirstFrame() {
        setState {
            val shouldPauseImmediately = shouldResumeOnStart
            copy(
                isLoading = false,
                isError = false,
                errorMessage = null,
                isPlaying = !shouldPauseImmediately,
                isResumingPlayback = false,
                shouldResumeOnStart = shouldPauseImmediately,
                isUpdatingPlaybackState = false,
                isAwaitingSeekFrame = false,
                shouldResumeWhenStarted = if (shouldPauseImmediately) shouldResumeWhenStarted else false
            )
        }
        // A decoded frame shows the device answered, so it is recorded as Online.
        viewModelScope.launch {
            recordObservedStatus(DeviceStatus.Online)
        }
    }

    // Clears every playback and resume flag and shows the message; a device status is recorded
    // only when the caller passes one.
    fun onPlaybackError(message: UiText, observedStatus: DeviceStatus? = null) {
        setState {
            copy(
                isLoading = false,
                isError = true,
                errorMessage = message,
                isPlaying = false,
                isResumingPlayback = false,
                shouldResumeOnStart = false,
                isUpdatingPlaybackState = false,
                isAwaitingSeekFrame = false,
                shouldResumeWhenStarted = false
            )
        }
        emitEvent(UiEvent.Toast(message))
        if (observedStatus != null) {
            viewModelScope.launch {
                recordObservedStatus(observedStatus)
            }
        }
    }

    // Negative values become 0, and the position is capped only when a duration is known. For
    // example, position 12000 with duration 10000 gives 10000, while duration -5 gives 0 and
    // leaves the position uncapped. Any progress ends a seek wait and marks playback as playing.
    fun onPlaybackProgress(positionMs: Long, durationMs: Long) {
        val safeDuration = durationMs.coerceAtLeast(0L)
        val safePosition = positionMs.coerceAtLeast(0L)
        val clampedPosition = if (safeDuration > 0L) {
            safePosition.coerceIn(0L, safeDuration)
        } else {
            safePosition
        }
        setState {
            copy(
                isPlaying = if (isAwaitingSeekFrame) true else isPlaying,
                isResumingPlayback = false,
                isAwaitingSeekFrame = false,
                positionMs = clampedPosition,
                durationMs = safeDuration
            )
        }
    }

    // Moves the position to the full duration when one is known, so the progress bar ends at 100%.
    fun onPlaybackEnded() {
        setState {
            val safeDuration = durationMs.coerceAtLeast(0L)
            copy(
                isPlaying = false,
                isResumingPlayback = false,
                shouldResumeOnStart = false,
                isUpdatingPlaybackState = false,
                isAwaitingSeekFrame = false,
                shouldResumeWhenStarted = false,
                positionMs = if (safeDuration > 0L) safeDuration else positionMs,
                durationMs = safeDuration
            )
        }
    }

    // While waiting for a frame after a seek, isPlaying is false, so a toggle then asks to play.
    fun togglePlayPause() {
        val targetPlaying = !uiState.value.isPlaying
        changePlaybackState(targetPlaying = targetPlaying)
    }

    // Acts only while a background resume is waiting for its frame; otherwise it returns the same
    // state unchanged.
    fun onPlaybackResumedFromBackground() {
        setState {
            if (!isResumingPlayback) {
                this
            } else {
                copy(
                    isPlaying = true,
                    isResumingPlayback = false,
                    isUpdatingPlaybackState = false
                )
            }
        }
    }

    // Records the intent to resume and does not call the controller. Loading counts as active, so
    // backgrounding during a connect still marks a resume.
    fun pauseForBackground() {
        val currentState = uiState.value
        if (currentState.isError) {
            logger.i(TAG, "background.pause.skip reason=error")
            return
        }
        if (!currentState.isPlaying && !currentState.isAwaitingSeekFrame && !currentState.isResumingPlayback && !currentState.isLoading) {
            logger.i(
                TAG,
                "background.pause.skip reason=notActive isPlaying=${currentState.isPlaying} awaitingSeekFrame=${currentState.isAwaitingSeekFrame} isResuming=${currentState.isResumingPlayback} isLoading=${currentState.isLoading}"
            )
            return
        }
        logger.i(
            TAG,
            "background.pause.request isPlaying=${currentState.isPlaying} awaitingSeekFrame=${currentState.isAwaitingSeekFrame} isResuming=${currentState.isResumingPlayback} isLoading=${currentState.isLoading}"
        )
        setState {
            copy(
                isPlaying = false,
                isResumingPlayback = false,
                shouldResumeOnStart = true,
                isUpdatingPlaybackState = false,
                isAwaitingSeekFrame = false,
                shouldResumeWhenStarted = false
            )
        }
    }

    // The second step of the resume order; it needs a pending resume and neither loading nor
    // error, and repeat calls change nothing.
    fun markStartedForBackgroundResume() {
        val currentState = uiState.value
        if (!currentState.shouldResumeOnStart || currentState.isLoading || currentState.isError) {
            logger.d(
                TAG,
                "foreground.markResume.skip shouldResume=${currentState.shouldResumeOnStart} isLoading=${currentState.isLoading} isError=${currentState.isError}"
            )
            return
        }
        if (currentState.shouldResumeWhenStarted) {
            logger.d(TAG, "foreground.markResume.skip reason=alreadyMarked")
            return
        }
        logger.i(TAG, "foreground.markResume.set")
        setState { copy(shouldResumeWhenStarted = true) }
    }

    // The last step; with both flags set, it resumes but reports playing only after a frame
    // arrives.
    fun resumeAfterBackground() {
        val currentState = uiState.value
        if (!currentState.shouldResumeOnStart || !currentState.shouldResumeWhenStarted) {
            logger.i(
                TAG,
                "foreground.resume.skip shouldResume=${currentState.shouldResumeOnStart} shouldResumeWhenStarted=${currentState.shouldResumeWhenStarted}"
            )
            return
        }
        logger.i(TAG, "foreground.resume.request")
        changePlaybackState(targetPlaying = true, expectFrameBeforePlaying = true)
    }

    // Checks run in order: an error skips the change. While loading, a pause is still sent to the
    // controller if a background resume is pending, and its result is ignored. Otherwise the
    // change is skipped when the state already matches the target.
    private fun changePlaybackState(targetPlaying: Boolean, expectFrameBeforePlaying: Boolean = false) {
        viewModelScope.launchSingleFlight(playbackToggleAction) {
            val currentState = uiState.value
            if (currentState.isError) {
                logger.i(TAG, "playback.state.skip targetPlaying=$targetPlaying reason=error")
                return@launchSingleFlight
            }
            if (currentState.isLoading) {
                if (!targetPlaying && currentState.shouldResumeOnStart) {
                    logger.i(TAG, "playback.state.pauseWhileLoading")
                    controller.pausePlayback().toAppResult()
                    setState {
                        copy(
                            isResumingPlayback = false,
                            isUpdatingPlaybackState = false,
                            isAwaitingSeekFrame = false
                        )
                    }
                }
                logger.i(TAG, "playback.state.skip targetPlaying=$targetPlaying reason=loading")
                return@launchSingleFlight
            }
            // Pausing during a seek wait still goes ahead. For example, with isPlaying=false,
            // isAwaitingSeekFrame=true and target false, the second clause is false, so the pause
            // is sent.
            if (currentState.isPlaying == targetPlaying && (!currentState.isAwaitingSeekFrame || targetPlaying)) {
                logger.i(TAG, "playback.state.skip targetPlaying=$targetPlaying reason=alreadyInState")
                return@launchSingleFlight
            }
            logger.i(
                TAG,
                "playback.state.change.begin targetPlaying=$targetPlaying isPlaying=${currentState.isPlaying} awaitingSeekFrame=${currentState.isAwaitingSeekFrame}"
            )
            // Held true for the whole controller call and cleared on both outcomes.
            setState {
                copy(isUpdatingPlaybackState = true)
            }

            val result = if (targetPlaying) {
                controller.resumePlayback().toAppResult()
            } else {
                controller.pausePlayback().toAppResult()
            }

            when (result) {
                is AppResult.Success -> {
                    logger.i(TAG, "playback.state.change.complete targetPlaying=$targetPlaying")
                    val latestPositionMs = uiState.value.positionMs
                    // When resuming from background, playing is only reported once a frame arrives.
                    val shouldAwaitFrame = targetPlaying && expectFrameBeforePlaying
                    // A successful play clears both resume flags; a pause keeps them, so a
                    // background cycle in progress is not lost.
                    setState {
                        copy(
                            isPlaying = if (shouldAwaitFrame) false else targetPlaying,
                            isResumingPlayback = shouldAwaitFrame,
                            shouldResumeOnStart = if (targetPlaying) false else shouldResumeOnStart,
                            isUpdatingPlaybackState = false,
                            isAwaitingSeekFrame = false,
                            shouldResumeWhenStarted = if (targetPlaying) false else shouldResumeWhenStarted,
                            positionMs = latestPositionMs
                        )
                    }
                }

                is AppResult.Error -> {
                    // Failure drops the whole background resume cycle, so a later
                    // resumeAfterBackground does nothing.
                    logger.w(TAG, "playback.state.change.failed targetPlaying=$targetPlaying")
                    setState {
                        copy(
                            isResumingPlayback = false,
                            shouldResumeOnStart = false,
                            isUpdatingPlaybackState = false,
                            isAwaitingSeekFrame = false,
                            shouldResumeWhenStarted = false
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    // Clamps like the progress callback: positions run from 0 up to the duration, or have only a
    // lower bound of 0 when the duration is 0. For example, 15000 with duration 10000 seeks to
    // 10000.
    fun seekTo(positionMs: Long) {
        launchCatching {
            val duration = uiState.value.durationMs
            val clampedPosition = if (duration > 0L) {
                positionMs.coerceIn(0L, duration)
            } else {
                positionMs.coerceAtLeast(0L)
            }
            setState {
                copy(isUpdatingPlaybackState = true)
            }
            when (val result = controller.seekPlayback(clampedPosition).toAppResult()) {
                is AppResult.Success -> {
                    // After a seek, playback is shown as stopped until the next progress callback
                    // sets isPlaying back to true, and any pending background resume is cancelled.
                    setState {
                        copy(
                            isPlaying = false,
                            isResumingPlayback = false,
                            shouldResumeOnStart = false,
                            isUpdatingPlaybackState = false,
                            isAwaitingSeekFrame = true,
                            shouldResumeWhenStarted = false,
                            positionMs = clampedPosition
                        )
                    }
                }

                is AppResult.Error -> {
                    setState {
                        copy(
                            isResumingPlayback = false,
                            isUpdatingPlaybackState = false,
                            isAwaitingSeekFrame = false
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    // On success the config always starts at offset 0 and loading stays on until
    // onPlaybackFirstFrame; on failure the config is cleared so no stale stream keeps playing.
    private fun loadDeviceDetail() {
        launchCatching {
            setState {
                copy(
                    isLoading = true,
                    isError = false,
                    errorMessage = null
                )
            }
            when (val result = repository.loadDeviceDetail(deviceId)) {
                is AppResult.Success -> {
                    val password = result.data.password
                    // Uses the device id returned by the repository, not the constructor argument;
                    // the value is null when the repository does not support tickets.
                    observedStatusGeneration = (repository as? DeviceStatusTicketRepository)
                        ?.captureStatusGeneration(result.data.deviceId)
                    _playbackConfig.value = PlaybackFileConfig(deviceId, password, remotePath, 0L)
                    // Stays loading until the first frame arrives.
                    setState {
                        copy(
                            isLoading = true,
                            isError = false,
                            errorMessage = null
                        )
                    }
                }

                is AppResult.Error -> {
                    _playbackConfig.value = null
                    setState {
                        copy(
                            isLoading = false,
                            isError = true,
                            errorMessage = result.message
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    // Carries the 4G, time-flag and time-status fields over from the last observed snapshot, using
    // false and 0 when there is none, and stamps the current time. The ticketed path is used only
    // when the repository supports it and a generation was captured.
    private suspend fun recordObservedStatus(status: DeviceStatus) {
        val previous = repository.peekObservedStatus(deviceId)
        val snapshot = DeviceStatusSnapshot(
            status = status,
            isFourGDevice = previous?.isFourGDevice == true,
            supportsTimeFlag = previous?.supportsTimeFlag == true,
            timeStatus = previous?.timeStatus ?: 0,
            lastContactAtMillis = System.currentTimeMillis()
        )
        val ticketRepository = repository as? DeviceStatusTicketRepository
        val generation = observedStatusGeneration
        if (ticketRepository != null && generation != null) {
            ticketRepository.recordObservedStatus(deviceId, snapshot, generation)
        } else {
            repository.recordObservedStatus(deviceId, snapshot)
        }
    }
}
