/*
 * Handles live preview and recorded-file playback for one camera device, receiving media from a
 * native parser callback and sending open-video and open-audio commands through a session sender.
 * Native callbacks are bracketed by beginNativeCallback and endNativeCallback, then filtered by
 * run state, device id and the listen and speak flags before audio is queued as encoded playback
 * frames or decoded to PCM. Decoded live audio may also be written to a recording under
 * recordLock. Playback startup is guarded by timers on the main looper that capture runToken, so
 * timers from an earlier run do nothing. A first-frame timeout can trigger one restart, and a
 * watchdog ends playback once the position stalls near the duration.
 */
package com.pelvivio.look_cam.ppcs.media.live

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsAudioType
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenAudioRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenVideoRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import mykj.ppcstool.com.LuPPCSParseTool

class LivePreviewControllerImpl(
    internal val logger: Logger,
    internal val sessionCommandSender: LivePreviewSessionCommandSender
) : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {

    private companion object {
        const val PLAYBACK_START_TIMEOUT_MS = 30_000L
        const val PLAYBACK_FIRST_FRAME_TIMEOUT_MS = 12_000L
        const val PLAYBACK_RETRY_DELAY_MS = 800L
        /**
         * A value of 1 allows exactly one restart: after the first retry the count is 1, so the
         * next check of 1 >= 1 refuses.
         */
        const val PLAYBACK_MAX_START_RETRY = 1
        /**
         * The watchdog acts only when at most 4000 ms remain and the position has not advanced for
         * at least 2000 ms.
         */
        const val PLAYBACK_END_WATCHDOG_TAIL_MS = 4_000L
        const val PLAYBACK_END_WATCHDOG_STALL_MS = 2_000L
        /**
         * Dividing System.nanoTime by this gives microseconds for recording timestamps.
         */
        const val MS_TO_US = 1_000L
    }

    @Volatile internal var decodedOnce = false
    @Volatile private var firstFrameDispatched = false
    @Volatile private var isPlaybackMode = false
    @Volatile private var isRecording = false
    @Volatile internal var listeningEnabled = false
    @Volatile internal var openedVideo = false
    @Volatile private var playbackCommandSent = false
    @Volatile private var playbackLastDurationMs = 0L
    @Volatile private var playbackLastVideoPacketElapsedMs = 0L
    @Volatile private var playbackPaused = false
    @Volatile private var previewPausedForBackground = false
    @Volatile internal var speakingEnabled = false

    /**
     * Every callback and timer checks this first and does nothing while it is false.
     */
    private val running = AtomicBoolean(false)

    /**
     * Timers capture this value when they are posted; a different value when they fire means a
     * newer run owns the state.
     */
    private val runToken = AtomicLong(0L)

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile internal var virtualId: String = ""

    @Volatile internal var mediaNativeId: String = ""

    @Volatile internal var password: String = ""

    @Volatile private var playbackRemotePath: String = ""

    /**
     * A raw base of -1 means no base timestamp is set yet, and a retry puts it back to -1.
     */
    @Volatile private var playbackTimestampBaseRaw = -1L
    @Volatile private var playbackTimestampDivisor = 0L
    @Volatile private var playbackTimestampDivisorLocked = false
    @Volatile private var playbackLastRawTimestamp = 0L
    @Volatile private var playbackLastRenderElapsedMs = 0L
    @Volatile private var playbackLastRenderPositionMs = 0L
    private val lastPlaybackProgressDispatchElapsedMs = AtomicLong(0L)
    @Volatile private var playbackLastPositionAdvancedElapsedMs = 0L
    private val playbackNeedKeyframe = AtomicBoolean(false)
    private val playbackEndedDispatched = AtomicBoolean(false)

    @Volatile private var sampleRate = 0
    @Volatile private var loginAudioType = 0

    /**
     * The isRecording check and the record write run under this same lock.
     */
    private val recordLock = Any()
    /**
     * Throttles logging to the first 5 playback audio callbacks and every 100th after that.
     */
    private val playbackAudioCallbackCount = AtomicLong(0L)

    /**
     * Example: dur 60000 and pos 57000 leave remain 3000, which is within the 4000 ms tail; if the
     * last advance was 2500 ms ago, ended is dispatched with 60000.
     */
    private fun maybeDispatchPlaybackEndedByWatchdog() {
        if (!isPlaybackMode || playbackPaused || playbackEndedDispatched.get() || !decodedOnce) {
            return
        }
        val dur = playbackLastDurationMs.coerceAtLeast(0L)
        val pos = playbackLastRenderPositionMs.coerceAtLeast(0L)
        val lastAdvance = playbackLastPositionAdvancedElapsedMs
        // Zero or negative values mean progress is not known yet (a retry sets them to -1 or 0),
        // so no end is inferred.
        if (dur <= 0L || pos <= 0L || lastAdvance <= 0L) return
        val remain = (dur - pos).coerceAtLeast(0L)
        if (remain > PLAYBACK_END_WATCHDOG_TAIL_MS) return
        val stalledMs = SystemClock.elapsedRealtime() - lastAdvance
        if (stalledMs < PLAYBACK_END_WATCHDOG_STALL_MS) return
        logger.w(
            "LivePreviewController",
            "playback watchdog end fallback: id=$virtualId pos=$pos dur=$dur remain=$remain stalled=$stalledMs"
        )
        dispatchPlaybackEnded(dur)
    }

    private fun schedulePlaybackStartupTimeout(token: Long) {
        mainHandler.postDelayed({
            if (!running.get() || token != runToken.get()) {
                return@postDelayed
            }
            // Once the playback command is marked sent or a frame is shown, this timer gives way
            // to the first-frame timeout.
            if (!isPlaybackMode || firstFrameDispatched || playbackCommandSent) {
                return@postDelayed
            }
            logger.w(
                "LivePreviewController",
                "playback startup timeout: id=$virtualId patch=$playbackRemotePath"
            )
            dispatchErrorAndStop(LivePreviewFailureReason.PlaybackTimeout)
        }, PLAYBACK_START_TIMEOUT_MS)
    }

    private fun schedulePlaybackFirstFrameTimeout(token: Long) {
        mainHandler.postDelayed({
            if (!running.get() || token != runToken.get()) {
                return@postDelayed
            }
            if (!isPlaybackMode || firstFrameDispatched) {
                return@postDelayed
            }
            // An accepted retry reschedules with the same token, so the worst case is 12 s plus 12
            // s before PlaybackTimeout.
            if (retryPlaybackStartIfNeeded("first_frame_timeout")) {
                schedulePlaybackFirstFrameTimeout(token)
                return@postDelayed
            }
            dispatchErrorAndStop(LivePreviewFailureReason.PlaybackTimeout)
        }, PLAYBACK_FIRST_FRAME_TIMEOUT_MS)
    }

    @Volatile private var playbackStartupRetryCount = 0
    @Volatile private var playbackUserId = 0
    @Volatile private var playbackPreviousUserId = 0

    /**
     * Returns true only when a restart was posted; callers treat false as final.
     */
    private fun retryPlaybackStartIfNeeded(reason: String): Boolean {
        if (!running.get() || !isPlaybackMode || firstFrameDispatched) {
            return false
        }
        if (playbackStartupRetryCount >= PLAYBACK_MAX_START_RETRY) {
            return false
        }
        val path = playbackRemotePath.trim()
        if (path.isBlank()) {
            return false
        }
        val nextUserId = nextPlaybackUserId(playbackUserId)
        // The count rises before the delayed post, so a timeout firing meanwhile already sees the
        // limit.
        playbackStartupRetryCount += 1
        playbackUserId = nextUserId
        playbackPreviousUserId = nextUserId

        // Timestamp and progress state is reset so the restarted stream builds a fresh base and
        // does not carry over old positions.
        playbackNeedKeyframe.set(true)
        playbackTimestampBaseRaw = -1L
        playbackTimestampDivisor = 1L
        playbackTimestampDivisorLocked = false
        playbackLastRawTimestamp = -1L
        playbackLastRenderElapsedMs = -1L
        playbackLastRenderPositionMs = -1L
        playbackLastVideoPacketElapsedMs = 0L
        playbackLastPositionAdvancedElapsedMs = 0L
        lastPlaybackProgressDispatchElapsedMs.set(0L)
        clearFrameQueue()

        logger.w(
            "LivePreviewController",
            "retry playback start: id=$virtualId reason=$reason retry=$playbackStartupRetryCount uid=$nextUserId path=$path"
        )
        mainHandler.postDelayed({
            // Conditions are checked again because a stop or a first frame may have arrived during
            // the 800 ms delay.
            if (running.get() && isPlaybackMode && !firstFrameDispatched) {
                // Restarts from position 0 with control 1 and the new user id.
                playbackFile(path, nextUserId, 1, 0L)
            }
        }, PLAYBACK_RETRY_DELAY_MS)
        return true
    }

    private fun nextPlaybackUserId(previousUserId: Int): Int {
        // Pick a random id in 1..100 that differs from the previous one.
        var next = (1..100).random()
        // With 99 other values the loop ends quickly; a previous id outside 1..100, such as the
        // initial 0, accepts the first pick.
        while (next == previousUserId) {
            next = (1..100).random()
        }
        return next
    }

    override fun handleAudioData(
        devid: String,
        data: ByteArray,
        length: Int,
        frameType: Int,
        timestamp: Long
    ) {
        // A false result drops the callback; the finally block pairs endNativeCallback with every
        // begin that succeeded, even if handling throws.
        if (!beginNativeCallback()) return
        try {
            handleAudioDataInternal(devid, data, length, frameType, timestamp)
        } finally {
            endNativeCallback()
        }
    }

    private fun handleAudioDataInternal(
        devid: String,
        data: ByteArray,
        length: Int,
        frameType: Int,
        timestamp: Long
    ) {
        if (!running.get() || !openedVideo) {
            return
        }
        if (previewPausedForBackground) return
        if (devid != mediaNativeId) {
            return
        }
        // Audio is dropped while speaking is enabled, so incoming sound is muted during talk.
        if (!listeningEnabled || speakingEnabled) {
            return
        }
        if (isPlaybackMode && playbackPaused) {
            return
        }
        // Playback uses the whole array and ignores length; live uses length capped at the array
        // size, so length 600 with a 512-byte array copies 512 bytes.
        val callbackLength = if (isPlaybackMode) data.size else length
        if (!isPlaybackMode && callbackLength <= 0) {
            return
        }

        // Playback frames carry their own type; live audio uses the type stored at login.
        val actualType = if (isPlaybackMode) frameType else loginAudioType
        val normalizedType = PpcsAudioType.normalizeOrLegacyDefault(actualType)
        // A sample rate of 0 or below falls back to 8000.
        val actualSampleRate = sampleRate.takeIf { it > 0 } ?: 8000
        val timestampUs = System.nanoTime() / MS_TO_US
        val audioData = if (isPlaybackMode) {
            data.copyOf()
        } else {
            data.copyOf(callbackLength.coerceAtMost(data.size))
        }
        if (audioData.isEmpty()) {
            return
        }

        // Playback audio is queued still encoded with the device timestamp and is never written to
        // the recording.
        if (isPlaybackMode) {
            val count = playbackAudioCallbackCount.incrementAndGet()
            if (count <= 5 || count % 100 == 0L) {
                logger.d(
                    "LivePreviewController",
                    "playback.audio.callback device=$virtualId nativeId=$devid count=$count frameType=$frameType length=$length dataSize=${audioData.size} sampleRate=$actualSampleRate"
                )
            }
            enqueuePlaybackAudioFrame(
                EncodedAudioFrame(
                    devid,
                    audioData,
                    normalizedType,
                    actualSampleRate,
                    timestamp
                )
            )
            return
        }

        when {
            // Type 1 is queued as PCM without decoding.
            normalizedType == 1 -> {
                enqueuePcmAudio(audioData)
                synchronized(recordLock) {
                    if (isRecording) {
                        // Write failures are swallowed, so audio playout continues.
                        runCatching { writeAudioRecordData(devid, audioData, timestampUs) }
                    }
                }
            }
            else -> {
                // Map the normalized audio type to the decoder mode.
                val mode = when (normalizedType) {
                    0 -> 0
                    2 -> 4
                    // For example, type 3 selects decoder mode 1, and an unlisted type such as 4
                    // selects mode 5.
                    3 -> 1
                    else -> 5
                }
                val pcm = decodeToPcm(
                    input = audioData,
                    audioType = mode,
                    sampleRate = actualSampleRate,
                    nativeId = devid
                )
                // A null result means decoding failed, so the frame is neither played nor
                // recorded.
                if (pcm != null) {
                    enqueuePcmAudio(pcm)
                    synchronized(recordLock) {
                        if (isRecording) {
                            // Type 2 records the decoded PCM; other types record the original
                            // encoded bytes.
                            val bytes = if (normalizedType == 2) pcm else audioData
                            runCatching { writeAudioRecordData(devid, bytes, timestampUs) }
                        }
                    }
                }
            }
        }
    }

    override fun handleDownloadData(
        devid: String,
        data: ByteArray,
        length: Int,
        pakNum: Int,
        userid: Int
    ) {
        if (!beginNativeCallback()) return
        try {
            handleDownloadDataInternal(devid, data, length, pakNum, userid)
        } finally {
            endNativeCallback()
        }
    }

    /**
     * The command result is discarded here.
     */
    private fun sendOpenVideoCommand(level: Int, stream: Int, resetStreamCache: Boolean = true) {
        sendOpenVideoCommandResult(level, stream, resetStreamCache)
    }

    private fun sendOpenVideoCommandResult(
        level: Int,
        stream: Int,
        resetStreamCache: Boolean = true
    ): PpcsCommandResult {
        if (resetStreamCache) {
            // A failure to clear the parser cache is ignored so the open command is still sent.
            runCatching { clearParserCache(mediaNativeId) }
        }
        // Each open request gets a fresh random user id in 1..100.
        val userId = (1..100).random()
        val request = PpcsOpenVideoRequest(
            level,
            password,
            stream,
            userId
        )
        // runBlocking blocks the calling thread until the sender returns.
        return runBlocking { sessionCommandSender.openVideo(request) }
    }

    private fun sendOpenAudio(enabled: Boolean): Boolean {
        return sendOpenAudioCommand(enabled) is PpcsCommandResult.Success
    }

    internal fun sendOpenAudioCommand(enabled: Boolean): PpcsCommandResult {
        val request = PpcsOpenAudioRequest(
            password,
            if (enabled) 1 else 0
        )
        return runBlocking { sessionCommandSender.openAudio(request) }
    }

    private fun playbackFile(
        remotePath: String,
        userId: Int,
        control: Int,
        pos: Long,
        resetStreamCache: Boolean = true
    ): Boolean {
        // True only for PpcsCommandResult.Success; any other result counts as failure.
        return playbackFileCommandResult(remotePath, userId, control, pos, resetStreamCache) is PpcsCommandResult.Success
    }

}
