/*
 * Playback route state lives in Compose state cells; the factories set each cell's starting value
 * (most flags false, K and O true, counters zero, the entry source null), and the matching readers
 * and writers only get or set that same cell, so every caller holding the cell sees one shared
 * value. The job helpers cancel whatever job a cell holds, then clear it.
 * markBackgroundResumeActive ends a background resume: it stops the watchdog, clears the awaiting
 * flag and opens a short pause-guard window. The disconnect helper suspends between tries, so it
 * must run inside a coroutine.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Small state readers, writers and factories of the route entry, the playback config lookup,
// the resume and release helpers, and a retrying PPCS disconnect.

private const val PpcsDisconnectRetryDelayMs = 200L

/**
 * With 3 attempts and 200 ms between them, at most two pauses happen, so roughly 400 ms of waiting
 * are added on top of the disconnect calls themselves.
 */
private const val PpcsDisconnectRetryAttempts = 3

private fun getDisplayManagerView(state: MutableState<DisplayManagerView>): DisplayManagerView = state.value

private fun getYuvRenderTarget(state: MutableState<YuvRenderTarget>): YuvRenderTarget = state.value

private fun writeFlagA(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagC(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * Both the int and long counters start at zero.
 */
internal fun createIntStateA(): MutableIntState = mutableIntStateOf(0)

private fun readIntA(state: MutableIntState): Int = state.intValue

private fun getPlaybackFileConfig(state: MutableState<PlaybackFileConfig?>): PlaybackFileConfig? = state.value

internal fun createLongStateA(): MutableLongState = mutableLongStateOf(0L)

private fun readLongA(state: MutableLongState): Long = state.longValue

private fun getAppDialogHandle(state: MutableState<AppDialogHandle?>): AppDialogHandle? = state.value

internal fun createFlagStateD(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagD(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlagE(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagE(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlagF(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagF(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readJobA(state: MutableState<Job?>): Job? = state.value

private fun readJobB(state: MutableState<Job?>): Job? = state.value

private fun readJobC(state: MutableState<Job?>): Job? = state.value

private fun readFlagG(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagG(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlagH(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagH(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlagI(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagI(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

internal fun createFlagStateJ(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlagJ(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagJ(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * Starts true, unlike most flags here, so the state it tracks counts as on until something clears
 * it.
 */
internal fun createFlagStateK(): MutableState<Boolean> = mutableStateOf(true)

private fun readFlagK(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagK(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

internal fun createFlagStateL(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlagL(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagL(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * Null stands for no fullscreen entry source being recorded yet.
 */
internal fun createFullscreenEntrySourceState(): MutableState<FullscreenEntrySource?> = mutableStateOf(null)

private fun getFullscreenEntrySource(state: MutableState<FullscreenEntrySource?>): FullscreenEntrySource? = state.value

internal fun createFlagStateM(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlagM(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagM(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readJobD(state: MutableState<Job?>): Job? = state.value

private fun readJobE(state: MutableState<Job?>): Job? = state.value

private fun readBackgroundReleaseJob(state: MutableState<Job?>): Job? = state.value

private fun readPlaybackResumingFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writePlaybackResumingFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readResumeDeadline(state: MutableLongState): Long = state.longValue

/**
 * Also starts true; writeFlagO is internal so code outside this file can switch it.
 */
internal fun createFlagStateO(): MutableState<Boolean> = mutableStateOf(true)

private fun readFlagO(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagO(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

internal fun createFlagStateP(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlagP(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagP(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlagQ(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagQ(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlagR(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagR(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readPlaybackResumeWatchdog(state: MutableState<Job?>): Job? = state.value

// Current playback config with its start position moved to the given time, clamped at zero.
internal fun playbackConfigAt(model: DeviceFilePlaybackViewModel, positionMs: Long): PlaybackFileConfig? {
    // Reads the view model's config at call time; when it holds none, the result is null and
    // nothing is copied.
    val value = model.playbackConfig.value
    // Only startPos is replaced. A position of -500 becomes 0, while 42000 stays 42000.
    return value?.copy(startPos = positionMs.coerceAtLeast(0L))
}

/**
 * Cancel comes before clearing the reference, so the old job is stopped rather than left running
 * with no handle. The safe call makes an empty cell a plain no-op.
 */
internal fun cancelPlaybackResumeWatchdog(state: MutableState<Job?>) {
    readPlaybackResumeWatchdog(state)?.cancel()
    setPlaybackResumeWatchdog(state, null)
}

/**
 * Same cancel-then-clear order as the watchdog helper, applied to the background release job.
 */
internal fun cancelBackgroundReleaseJob(state: MutableState<Job?>) {
    readBackgroundReleaseJob(state)?.cancel()
    setBackgroundReleaseJob(state, null)
}

// Tries to drop an idle PPCS session a few times, pausing between attempts.
internal suspend fun disconnectPpcsSessionIfIdleWithRetryInternal(deviceId: String): Boolean {
    // Trace with every try failing: attempt 0 fails and pauses, attempt 1 fails and pauses,
    // attempt 2 fails and returns false. The first success returns true at once.
    repeat(PpcsDisconnectRetryAttempts) { attempt ->
        if (ServiceLocator.disconnectPpcsSessionIfIdle(deviceId)) {
            return true
        }
        // The last failed attempt returns straight away, so no pause is spent after the final try.
        if (attempt == PpcsDisconnectRetryAttempts - 1) {
            return false
        }
        delay(PpcsDisconnectRetryDelayMs)
    }
    return false
}

/**
 * Marks a background resume as finished once playback is seen running; stage names the caller and
 * only goes into the log.
 */
internal fun markBackgroundResumeActive(
    vm: DeviceFilePlaybackViewModel,
    logger: Logger,
    awaitingResumeFrame: MutableState<Boolean>,
    playbackResumeWatchdogJob: MutableState<Job?>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    stage: String,
) {
    // The call does nothing unless the local awaiting flag or the view model's isResumingPlayback
    // says a resume is in progress. Either one is enough to proceed.
    if (!readPlaybackResumingFlag(awaitingResumeFrame) && !vm.uiState.value.isResumingPlayback) {
        return
    }
    // The watchdog is stopped before the flag is cleared, so it cannot keep running once the
    // resume is confirmed.
    cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
    writePlaybackResumingFlag(awaitingResumeFrame, false)
    // elapsedRealtime is monotonic and unaffected by wall-clock changes. If it reads 10000, the
    // guard lasts until 10800, and readers compare the clock against this value.
    setResumeDeadline(backgroundResumePauseGuardUntilElapsedMs, SystemClock.elapsedRealtime() + 800L)
    vm.onPlaybackResumedFromBackground()
    // The source tag in the log shows which stage first saw playback active.
    logger.d("DeviceFilePlaybackRouteEntry", "playback.resume.active source=$stage")
}
