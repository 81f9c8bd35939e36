package com.pelvivio.look_cam.ui.cloud.player

import android.net.Uri
import android.os.SystemClock
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun setFullscreenUi(
    fullscreenState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    autoHideJob: MutableState<Job?>,
    fullscreen: Boolean,
    showControls: Boolean
) {
    if (fullscreenState.value == fullscreen) {
        // 已处于目标状态时，只在全屏下补充显示控件。
        if (fullscreen && showControls) {
            setControlsVisible(controlsVisible, uiState, true)
        }
    } else {
        fullscreenState.value = fullscreen
        if (showControls) {
            setControlsVisible(controlsVisible, uiState, true)
        } else if (!fullscreen) {
            // When leaving fullscreen without showing controls, stop any pending auto-hide.
            cancelAutoHideControls(autoHideJob)
        }
    } // fullscreen
}

/** 构建加密多段播放的总时长。 */
private fun buildEncryptedTotalDurationMs(
    playlistDurations: List<Long>,
    playlistDurationsMs: MutableState<List<Long>>
): Long = if (playlistDurationsMs.value.isNotEmpty()) {
    // 优先使用状态中的分段时长表。
    playlistDurationsMs.value.sumOf { it.coerceAtLeast(0L) }
} else {
    // 时长表为空时退回传入的分段时长。
    playlistDurations.sumOf { it.coerceAtLeast(0L) }
}

/** 仅更新加密播放共用的 UI 状态。 */
private fun updateEncryptedProgress(
    playlistDurations: List<Long>,
    playlistDurationsMs: MutableState<List<Long>>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    positionMs: Long = 0L,
    durationMs: Long = buildEncryptedTotalDurationMs(
        playlistDurations = playlistDurations,
        playlistDurationsMs = playlistDurationsMs
    ),
    forceEndAtDuration: Boolean = false
) {
    // A non-positive durationMs falls back to the summed segment table, so callers can pass 0 when
    // the total is unknown.
    val totalDurationMs = durationMs.takeIf { it > 0L } ?: buildEncryptedTotalDurationMs(
        playlistDurations = playlistDurations,
        playlistDurationsMs = playlistDurationsMs
    )
    val safePositionMs = positionMs.coerceAtLeast(0L)
    // forceEndAtDuration pins the position to the end. Otherwise the position is clamped to the
    // total, for example 7000 against 5000 gives 5000. With no known total the position is left
    // unclamped.
    val normalizedPositionMs =
        if (forceEndAtDuration && totalDurationMs > 0L) totalDurationMs else if (totalDurationMs > 0L) safePositionMs.coerceAtMost(
            totalDurationMs
        ) else safePositionMs
    // maxProgress is never zero or negative. It falls back to the position, then to 1. For
    // example, total 0 and position 0 give 1.
    val maxProgressMs = totalDurationMs.takeIf { it > 0L } ?: normalizedPositionMs.takeIf { it > 0L } ?: 1L
    updateScreenState(uiState) {
        // 进度只更新当前时间和总时长，不改动播放状态。
        it.copy(
            progress = normalizedPositionMs.coerceAtMost(Int.MAX_VALUE.toLong()),
            maxProgress = maxProgressMs.coerceAtMost(Int.MAX_VALUE.toLong()),
            durationText = buildCloudVideoPlayerDurationText(
                positionMs = normalizedPositionMs,
                durationMs = totalDurationMs.takeIf { value -> value > 0L } ?: maxProgressMs
            )
        )
    }
}

/** 统一安排一次加密续播看门狗，兜底一段时间内既没出首帧也没出真实进度的坏态。 */
private fun scheduleEncryptedResumeWatchdog(
    isEncrypted: Boolean,
    runGuard: CloudVideoPlayerRouteRunGuard,
    scope: CoroutineScope,
    firstFrameGeneration: MutableIntState,
    progressGeneration: MutableIntState,
    resumeWatchdogJob: MutableState<Job?>,
    reloadPlaybackAction: Ref.ObjectRef<(() -> Unit)?>,
    playbackEndedDialogShown: MutableState<Boolean>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    reason: String
) {
    if (isEncrypted && runGuard.isActive()) {
        // Capture the run generation and counters before launching, so the check after the delay
        // only sees changes made since this point.
        val planGeneration = runGuard.currentRunGeneration()
        val baselineFirstFrame = firstFrameGeneration.intValue
        val baselineProgress = progressGeneration.intValue
        // Only one watchdog is pending at a time. Scheduling again restarts the 4-second wait.
        cancelEncryptedResumeWatchdog(resumeWatchdogJob)
        resumeWatchdogJob.value = scope.launch {
            delay(4000L)
            resumeWatchdogJob.value = null
            // A watchdog from an earlier run must not reload the current one.
            if (!runGuard.isCurrentRun(planGeneration)) {
                return@launch
            }
            if (playbackEndedDialogShown.value) {
                return@launch
            }
            val shellState = uiState.value
            if (shellState.isError) {
                return@launch
            }
            // Any new first frame or progress since scheduling means playback recovered, so no
            // reload is needed.
            if (firstFrameGeneration.intValue > baselineFirstFrame) {
                return@launch
            }
            if (progressGeneration.intValue > baselineProgress) {
                return@launch
            }
            // 进入 watchdog 触发分支说明“没有新的首帧或真实进度，也没进入终态/错误”。
            ServiceLocator.logger.w("CloudVideoPlayerRoute", "watchdog.fire reason=" + reason)
            // reloadPlaybackAction 在触发时才读取，未赋值时按未初始化处理。
            val reloadPlayback = reloadPlaybackAction.element
                ?: throw UninitializedPropertyAccessException(
                    "lateinit property reloadPlaybackAction has not been initialized"
                )
            // Reached only after 4 s with no frame, no progress, no ended dialog and no error.
            reloadPlayback()
        } // scope.launch
    }
}

/** 回到前台后结束加密播放的后台续播标记，并恢复播放与控制层状态。 */
private fun markEncryptedBackgroundResumeActive(
    backgroundResumePending: MutableState<Boolean>,
    backgroundResumeGuardUntilMs: MutableLongState,
    resumeWatchdogJob: MutableState<Job?>,
    isPlaying: MutableState<Boolean>,
    uiState: MutableState<CloudVideoPlayerUiState>,
    isEncrypted: Boolean,
    controlsVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    autoHideJob: MutableState<Job?>,
    userProgressDragging: MutableState<Boolean>,
    userSeekInProgress: MutableState<Boolean>,
    playbackEndTransitioning: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    lastPlayWhenReady: MutableState<Boolean>,
    debugTag: String
) {
    // The pending flag makes this run once per background resume. Repeated calls are no-ops until
    // the flag is set again.
    if (!backgroundResumePending.value) {
        return
    }
    // 回到前台后立即消费掉 pending 标记。
    backgroundResumePending.value = false
    // 回前台后再给一段短保护窗。
    backgroundResumeGuardUntilMs.longValue = SystemClock.elapsedRealtime() + 800L
    // A pending watchdog from before backgrounding would otherwise reload a stream that is already
    // playing again.
    cancelEncryptedResumeWatchdog(resumeWatchdogJob)
    isPlaying.value = true
    setBufferingVisible(uiState, false)
    renderPlayState(isEncrypted, controlsVisible, uiState, true)
    scheduleAutoHideControls(
        scope,
        autoHideJob,
        userProgressDragging,
        controlsVisible,
        userSeekInProgress,
        playbackEndTransitioning,
        isEncrypted,
        isPlaying,
        videoView,
        lastPlayWhenReady,
        uiState
    )
    ServiceLocator.logger.d("CloudVideoPlayerRoute", "play.resume.active source=" + debugTag)
} // private fun markEncryptedBackgroundResumeActive

/** 切换播放内容前重置播放相关状态，并按当前播放列表重建分段时长表。 */
private fun resetPlaybackState(
    isEncrypted: Boolean,
    encryptedSegments: List<String>,
    playlistUris: List<Uri>,
    resumeWatchdogJob: MutableState<Job?>,
    firstFrameShown: MutableState<Boolean>,
    firstFrameGeneration: MutableIntState,
    progressGeneration: MutableIntState,
    isPlaying: MutableState<Boolean>,
    backgroundResumePending: MutableState<Boolean>,
    backgroundResumeGuardUntilMs: MutableLongState,
    encryptedResumePending: MutableState<Boolean>,
    playbackEndedDialogShown: MutableState<Boolean>,
    playbackJob: MutableState<Job?>,
    encryptedFirstFrameGeneration: MutableIntState,
    encryptedProgressGeneration: MutableIntState,
    encryptedSegmentDurationsMs: List<Long>,
    route: CloudVideoPlayerRoute,
    playlistDurationsMs: MutableState<List<Long>>,
    initialDurationText: String,
    uiState: MutableState<CloudVideoPlayerUiState>
) {
    // Cancel the watchdog before zeroing the generation counters, so an old job never compares
    // against reset baselines.
    cancelEncryptedResumeWatchdog(resumeWatchdogJob)
    firstFrameShown.value = false
    firstFrameGeneration.intValue = 0
    progressGeneration.intValue = 0
    isPlaying.value = false
    backgroundResumePending.value = false
    backgroundResumeGuardUntilMs.longValue = 0L
    encryptedResumePending.value = false
    playbackEndedDialogShown.value = false
    playbackJob.value?.cancel()
    playbackJob.value = null
    encryptedFirstFrameGeneration.intValue = 0
    encryptedProgressGeneration.intValue = 0
    // The table length follows the active list. Missing durations are padded with 0 and extra ones
    // are ignored. For example, 3 segments with durations [4000] give [4000, 0, 0].
    val segmentCount = if (isEncrypted) encryptedSegments.size else playlistUris.size
    // 加密播放取分段时长，普通播放取路由里的条目时长，缺失时记为 0。
    playlistDurationsMs.value = List(segmentCount) { index ->
        if (isEncrypted) {
            encryptedSegmentDurationsMs.getOrNull(index) ?: 0L
        } else {
            route.playlistItemDurationsMs.getOrNull(index) ?: 0L
        }
    }
    // maxProgress reads the table just rebuilt. Only an empty table falls back to
    // encryptedSegmentDurationsMs. Unlike progress updates, this can leave maxProgress at 0.
    updateScreenState(uiState) {
        it.copy(
            isBuffering = false,
            isError = false,
            isPlaybackEnded = false,
            isSeeking = false,
            progress = 0L,
            maxProgress = buildEncryptedTotalDurationMs(
                playlistDurations = encryptedSegmentDurationsMs,
                playlistDurationsMs = playlistDurationsMs
            ),
            durationText = initialDurationText
        )
    }
    // Runs after the reset copy, so whatever it writes to uiState is not overwritten by it.
    syncStaticScreenState(route, isEncrypted, firstFrameShown, uiState)
}
