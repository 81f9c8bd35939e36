/*
 * Receives command and video callbacks from the PPCS parse tool, keeps only those for the current
 * device and run, and turns them into UI callbacks, a cached record buffer and a queue of
 * compressed frames for decoding. Video packets are checked against the running, paused and
 * switching flags, then yield battery updates and a codec hint. Each frame goes into the record
 * cache, and then into frameQueue under decodeLock, with backpressure in playback mode and frame
 * dropping in live mode. Playback position is derived from raw timestamps by a
 * relative-or-absolute normalizer. End of playback is detected from command state 4, empty packets
 * near the end, idle or stalled progress, and a one-second watchdog. State is shared through
 * volatile and atomic fields read from native threads and the main looper.
 */
package com.pelvivio.look_cam.ppcs.media.live

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.PpcsPlaybackFileCmdEvent
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCmdEvent
import com.pelvivio.look_cam.ppcs.protocol.decodeTypedCmdEvent
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import mykj.ppcstool.com.LuPPCSParseTool

/**
 * Every native callback is wrapped by beginNativeCallback and endNativeCallback. UI-facing
 * callbacks are posted through postCallbackToMain with the runToken current at the time of
 * posting.
 */
class LivePreviewControllerImpl(
    private val logger: Logger,
    private val isDebugBuild: Boolean,
) : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {

    companion object {
        private const val TAG = "LivePreviewController"
    }

    /**
     * Runs the playback end watchdog on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val running = AtomicBoolean(false)
    /**
     * Captured when posting callbacks or scheduling the watchdog. A watchdog whose captured token
     * differs from the current one stops rescheduling.
     */
    private val runToken = AtomicLong(0L)
    private val playbackFirstVideoLogged = AtomicBoolean(false)
    @Volatile private var mediaNativeId: String = ""
    @Volatile private var virtualId: String = ""
    @Volatile private var openedVideo: Boolean = false
    @Volatile private var previewPausedForBackground: Boolean = false
    private val previewStreamSwitching: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts true and is set back to true whenever live preview drops frames from the queue.
     */
    private val livePreviewNeedKeyframe: AtomicBoolean = AtomicBoolean(true)
    @Volatile private var isRecording: Boolean = false
    @Volatile private var streamVideoType: Int? = null
    @Volatile private var decoderInited: Boolean = false
    @Volatile private var decodedOnce: Boolean = false
    @Volatile private var firstFrameDispatched: Boolean = false
    @Volatile private var isPlaybackMode: Boolean = false
    @Volatile private var playbackPaused: Boolean = false
    @Volatile private var playbackRemotePath: String = ""
    /**
     * The base value 0 means no absolute timeline origin has been recorded yet.
     */
    @Volatile private var playbackTimestampBaseRaw: Long = 0L
    /**
     * Divides raw timestamps down to milliseconds. It stays 1 until a delta or a match against the
     * expected position locks it.
     */
    @Volatile private var playbackTimestampDivisor: Long = 1L
    @Volatile private var playbackTimestampDivisorLocked: Boolean = false
    /**
     * The value -1 means no raw timestamp has been seen since the last reset.
     */
    @Volatile private var playbackLastRawTimestamp: Long = -1L
    @Volatile private var playbackProgressLastPositionMs: Long = 0L
    @Volatile private var playbackLastRenderPositionMs: Long = 0L
    @Volatile private var playbackLastDurationMs: Long = 0L
    @Volatile private var playbackLastPositionAdvancedElapsedMs: Long = 0L
    @Volatile private var playbackLastVideoPacketElapsedMs: Long = 0L
    /**
     * Guards the idle, stall and watchdog fallbacks so they stop once an end has been dispatched.
     */
    private val playbackEndedDispatched = AtomicBoolean(false)

    @Volatile private var decoderType: Int = 0
    /**
     * Protects frameQueue. Producers call notifyAll after each add, and playback producers wait on
     * this lock while the queue is full.
     */
    private val decodeLock = Object()
    private val frameQueue = ArrayDeque<CompressedVideoFrame>()

    /**
     * Protects recordCache and serializes writes to the recording with cache updates.
     */
    private val recordLock = Any()
    private val recordCache = ArrayDeque<RecordVideoFrame>()

    @Volatile private var batteryType: Int = 0
    /**
     * Logs the playback backpressure warning only on its first occurrence.
     */
    private val playbackVideoBackpressureLogged = AtomicBoolean(false)

    /**
     * endNativeCallback sits in finally, so every callback admitted by beginNativeCallback is
     * closed even when handling throws.
     */
    override fun handleCmdData(devid: String, json: ByteArray) {
        if (!beginNativeCallback()) return
        try {
            handleCmdDataInternal(devid, json)
        } finally {
            endNativeCallback()
        }
    }

    private fun handleCmdDataInternal(devid: String, json: ByteArray) {
        // Drops commands that arrive after the run has stopped or that belong to another device.
        if (!running.get() || devid != mediaNativeId) return
        // If decoding the bytes throws, an empty string is passed on instead. A null result from
        // decodeTypedCmdEvent means nothing is handled.
        runCatching {
            String(json, Charsets.UTF_8)
        }.getOrDefault("")
            .let { jsonText ->
                decodeTypedCmdEvent(
                    virtualId,
                    jsonText,
                    SystemClock.elapsedRealtime(),
                )
            }
            ?.let { event -> handleTypedCmdEvent(event) }
    }

    /**
     * Only PpcsPlaybackFileCmdEvent is acted on, and only in playback mode. Other event types are
     * ignored.
     */
    private fun handleTypedCmdEvent(event: PpcsTypedCmdEvent) {
        if (!isPlaybackMode) return
        if (event is PpcsPlaybackFileCmdEvent) {
            // A missing state is treated like the explicit state -1.
            val state = event.response.state ?: -1
            val result = event.response.result
            logger.w("LivePreviewController", "PlaybackFile callback: state=$state result=$result summary=${event.rawSummary}")
            // A non-zero result reports CommandFailed but does not stop the state handling below.
            if (result != 0) {
                postCallbackToMain(runToken.get()) {
                    it.onError(LivePreviewFailureReason.CommandFailed)
                }
            }
            when (state) {
                -1 -> {
                    if (!firstFrameDispatched) {
                        retryPlaybackStartIfNeeded("cmd_state_-1")
                    }
                }
                4 -> {
                    // Ends playback using the last positive duration seen in video packets.
                    dispatchPlaybackEnded(playbackLastDurationMs)
                }
            }
            return
        }
    }

    override fun handleVideoData(
        devid: String,
        userid: Int,
        data: ByteArray,
        length: Int,
        width: Int,
        height: Int,
        frameNum: Long,
        frameType: Int,
        timestamp: Long,
        videoDuration: Long,
        paramArr: IntArray?,
    ) {
        if (!beginNativeCallback()) return
        try {
            handleVideoDataInternal(devid, userid, data, length, width, height, frameNum, frameType, timestamp, videoDuration, paramArr)
        } finally {
            endNativeCallback()
        }
    }

    private fun handleVideoDataInternal(
        devid: String,
        userid: Int,
        data: ByteArray,
        length: Int,
        width: Int,
        height: Int,
        frameNum: Long,
        frameType: Int,
        timestamp: Long,
        videoDuration: Long,
        paramArr: IntArray?,
    ) {
        // Packets are ignored while stopped, before the video is opened, in background pause,
        // during a stream switch, or when they come from another device.
        if (!running.get() || !openedVideo || previewPausedForBackground || previewStreamSwitching.get() || devid != mediaNativeId) return
        if (isPlaybackMode && videoDuration > 0L) {
            playbackLastDurationMs = videoDuration
        }
        if (isPlaybackMode && length > 0) {
            // Time of the last non-empty packet. The idle end fallback measures silence from this
            // value.
            playbackLastVideoPacketElapsedMs = SystemClock.elapsedRealtime()
        }
        // Empty packets never reach the record cache or the decode queue. In playback they can
        // only trigger an end.
        if (length <= 0) {
            if (isPlaybackMode) {
                val durationMs = if (videoDuration > 0L) videoDuration else playbackLastDurationMs
                val positionMs = playbackLastRenderPositionMs.coerceAtLeast(0L)
                // Example: duration 60000 and position 58000 give remaining 2000, which is at most
                // 3000, so the end is dispatched. An unknown duration gives Long.MAX_VALUE, so no
                // end is dispatched.
                val remainingMs = if (durationMs > 0L) (durationMs - positionMs).coerceAtLeast(0L) else Long.MAX_VALUE
                val shouldDispatchEnded =
                    decodedOnce &&
                        durationMs > 0L &&
                        positionMs > 0L &&
                        remainingMs <= 3000L
                logger.w(
                    TAG,
                    "playback empty packet: id=$virtualId pos=$positionMs dur=$durationMs remain=$remainingMs end=$shouldDispatchEnded",
                )
                if (shouldDispatchEnded) {
                    dispatchPlaybackEnded(durationMs)
                    return
                }
            }
            return
        }
        if (isPlaybackMode && isDebugBuild && playbackFirstVideoLogged.compareAndSet(false, true)) {
            logger.i(
                TAG,
                "playback first video packet: id=$virtualId uid=$userid len=$length w=$width h=$height " +
                    "frameType=$frameType frameNum=$frameNum ts=$timestamp dur=$videoDuration " +
                    "patch=$playbackRemotePath",
            )
        }
        // The battery value is read from index 2, but only when paramArr has at least four
        // entries.
        if (paramArr != null && paramArr.size >= 4) {
            // 99 is passed through; other positive values are shifted down by one, the rest map to -1.
            val rawBattery = paramArr[2]
            val level = if (rawBattery == 99) 99 else if (rawBattery > 0) rawBattery - 1 else -1
            // Fires only on change. For example, raw 50 becomes 49 and raw 0 becomes -1. Because
            // batteryType starts at 0, a first raw value of 1 produces no callback.
            if (level != batteryType) {
                batteryType = level
                postCallbackToMain(runToken.get()) {
                    it.onBatteryTypeChanged(level)
                }
            }
        }

        // Snapshot of the device id, so the queued frame and the backpressure loop compare against
        // the id that was current when this packet arrived.
        val currentNativeId = mediaNativeId
        // Trims the buffer when the native array is longer than the valid length.
        val frameData = if (length == data.size) data else data.copyOf(length)
        val isKey = frameType == 1
        val hintedVideoType = resolveVideoTypeHint(frameData, isKey, hintedVideoTypeFromParam(paramArr))
        // Only hints 10 and 13 are stored. decoderType follows them only until the decoder is
        // initialized or a frame has been decoded.
        if (hintedVideoType != null && (hintedVideoType == 10 || hintedVideoType == 13)) {
            streamVideoType = hintedVideoType
            if (!decoderInited && !decodedOnce) {
                decoderType = hintedVideoType
            }
        }

        // A monotonic microsecond timestamp shared by the cache entry and the recording write.
        val nowUs = System.nanoTime() / 1000
        synchronized(recordLock) {
            // The record cache restarts at every keyframe so it always begins with one.
            if (isKey) recordCache.clear()
            // After a keyframe clears the cache, it is the first entry. Non-keyframes are appended
            // only once a keyframe is in the cache. At 240 frames the cache is emptied until the
            // next keyframe.
            if ((isKey && recordCache.isEmpty()) || recordCache.isNotEmpty()) {
                // Example: a keyframe plus 239 following frames fill the cache. The 241st frame
                // clears it, and later non-keyframes are skipped until the next keyframe.
                if (recordCache.size >= 240) {
                    recordCache.clear()
                } else {
                    recordCache.addLast(RecordVideoFrame(frameData, width, height, isKey, nowUs))
                }
            }
            // Failures in writeVideoRecordData are swallowed, so recording errors never block
            // decoding.
            if (isRecording) {
                runCatching { writeVideoRecordData(currentNativeId, frameData, nowUs, isKey) }
            }
        }

        synchronized(decodeLock) {
            if (isPlaybackMode) {
                // Playback blocks the native thread until the decoder drains the queue.
                while (running.get() &&
                    !playbackPaused &&
                    currentNativeId == mediaNativeId &&
                    frameQueue.size >= 2048
                ) {
                    if (playbackVideoBackpressureLogged.compareAndSet(false, true)) {
                        logger.w(
                            TAG,
                            "playback.video.backpressure device=$virtualId queue=${frameQueue.size} " +
                                "capacity=2048",
                        )
                    }
                    try {
                        // wait releases decodeLock so the consumer can drain the queue. The loop
                        // then rechecks running, pause and device state. Interrupts are ignored
                        // and the loop simply continues.
                        decodeLock.wait(50L)
                    } catch (e: InterruptedException) {
                    }
                }
                // If the run stopped, playback paused or the device changed while waiting, the
                // packet is discarded.
                if (!running.get() || playbackPaused || currentNativeId != mediaNativeId) return
            } else if (frameQueue.size > 15 && !isKey) {
                // Live preview drops frames when behind and waits for the next keyframe.
                livePreviewNeedKeyframe.set(true)
                return
            } else if (frameQueue.size > 30) {
                frameQueue.clear()
                livePreviewNeedKeyframe.set(true)
                if (!isKey) return
            }
            frameQueue.addLast(
                CompressedVideoFrame(
                    currentNativeId,
                    frameData,
                    width,
                    height,
                    isKey,
                    frameNum,
                    timestamp,
                    videoDuration,
                ),
            )
            // Wakes both the decoder consumer and any playback producer waiting on the full queue.
            decodeLock.notifyAll()
        }
    }

    /**
     * The relative reading is tried first. If it is rejected, the raw value is treated as absolute
     * and measured from a remembered origin. Returns 0 whenever the duration is unknown.
     */
    private fun normalizePlaybackPositionMs(rawTimestamp: Long, videoDurationMs: Long): Long {
        val durationMs = videoDurationMs.coerceAtLeast(0L)
        if (durationMs <= 0L) return 0L
        val rawValue = rawTimestamp.coerceAtLeast(0L)

        // Accepting a relative value clears any absolute origin along with the divisor state, so a
        // later absolute sample starts a fresh timeline.
        normalizeRelativePlaybackTimestampMs(rawValue, durationMs, playbackProgressLastPositionMs)?.let { durationNormalized ->
            if (playbackTimestampBaseRaw != 0L) {
                playbackTimestampBaseRaw = 0L
                playbackTimestampDivisor = 1L
                playbackTimestampDivisorLocked = false
                playbackLastRawTimestamp = -1L
            }
            return durationNormalized
        }

        if (playbackTimestampBaseRaw <= 0L) {
            // The first absolute timestamp becomes the timeline origin.
            playbackTimestampBaseRaw = rawValue
            playbackTimestampDivisor = 1L
            playbackTimestampDivisorLocked = false
            playbackLastRawTimestamp = rawValue
            return 0L
        }
        // Example: base 5000000, raw 5040000 and divisor 1000 give an offset of 40000, which is
        // position 40 ms.
        val offset = (rawValue - playbackTimestampBaseRaw).coerceAtLeast(0L)
        // The divisor is inferred once, from the first non-zero delta between consecutive raw
        // values, and then kept.
        if (!playbackTimestampDivisorLocked) {
            val delta = abs(rawValue - playbackLastRawTimestamp)
            if (delta > 0L) {
                playbackTimestampDivisor = inferPlaybackTimestampDivisorFromFrameDelta(delta, playbackTimestampDivisor)
                playbackTimestampDivisorLocked = true
            }
        }
        playbackLastRawTimestamp = rawValue
        // coerceAtLeast(1) prevents division by zero. The result is clamped into the duration.
        val positionMs = (offset / playbackTimestampDivisor.coerceAtLeast(1L)).coerceIn(0L, durationMs)
        return positionMs
    }

    /**
     * Returns null when the raw value is too large even if read as microseconds. For example,
     * duration 60000 gives a limit of 61500000. The caller then switches to the absolute path.
     */
    private fun normalizeRelativePlaybackTimestampMs(
        rawTimestampMs: Long,
        durationMs: Long,
        positionMs: Long,
    ): Long? {
        val maxRawMs = durationMs + 1500L
        if (rawTimestampMs > maxRawMs * 1000L) return null
        val expectedMs = positionMs.coerceIn(0L, durationMs)
        val rawAsMs = rawTimestampMs.coerceIn(0L, durationMs)
        // The two candidate readings of the raw value: as milliseconds, or as microseconds divided
        // down to milliseconds.
        val rawAsUsToMs = (rawTimestampMs / 1000L).coerceIn(0L, durationMs)

        if (!playbackTimestampDivisorLocked) {
            // On the first sample, the reading within 1500 ms of the last known position wins, and
            // a tie favours milliseconds. Example: expected 10000, raw 10200000 and duration 60000
            // give errors of 50000 and 200, so the divisor becomes 1000 and 10200 is returned.
            if (playbackLastRawTimestamp < 0L) {
                playbackLastRawTimestamp = rawTimestampMs
                if (expectedMs > 0L) {
                    val asMsError = abs(rawAsMs - expectedMs)
                    val asUsError = abs(rawAsUsToMs - expectedMs)
                    if (asMsError <= 1500L && asMsError <= asUsError) {
                        playbackTimestampDivisor = 1L
                        playbackTimestampDivisorLocked = true
                        return rawAsMs
                    }
                    if (asUsError <= 1500L && asUsError < asMsError) {
                        playbackTimestampDivisor = 1_000L
                        playbackTimestampDivisorLocked = true
                        return rawAsUsToMs
                    }
                }
                // With no usable expected position, a raw value beyond the duration plus 1500 is
                // read as microseconds.
                if (rawTimestampMs > maxRawMs && rawAsUsToMs <= durationMs) {
                    playbackTimestampDivisor = 1_000L
                    playbackTimestampDivisorLocked = true
                    return rawAsUsToMs
                }
                // Otherwise the previous position is kept without locking. The stored raw value
                // lets the next sample infer the divisor from its delta.
                return expectedMs
            }

            val delta = abs(rawTimestampMs - playbackLastRawTimestamp)
            if (delta > 0L) {
                playbackTimestampDivisor = inferPlaybackTimestampDivisorFromFrameDelta(delta, playbackTimestampDivisor)
                playbackTimestampDivisorLocked = true
            }
        }
        playbackLastRawTimestamp = rawTimestampMs
        return (rawTimestampMs / playbackTimestampDivisor.coerceAtLeast(1L)).coerceIn(0L, durationMs)
    }
    /**
     * Fires when at most 4000 ms remain and no non-empty packet has arrived for 1200 ms. Example:
     * duration 60000, position 57000 and 1300 ms of silence dispatch the end.
     */
    private fun maybeDispatchPlaybackEndedByIdle() {
        if (!isPlaybackMode || playbackPaused || playbackEndedDispatched.get() || !decodedOnce) return
        val durationMs = playbackLastDurationMs.coerceAtLeast(0L)
        val positionMs = playbackLastRenderPositionMs.coerceAtLeast(0L)
        val lastPacketAt = playbackLastVideoPacketElapsedMs
        if (durationMs <= 0L || positionMs <= 0L || lastPacketAt <= 0L) return
        val remainingMs = (durationMs - positionMs).coerceAtLeast(0L)
        val idleMs = SystemClock.elapsedRealtime() - lastPacketAt
        if (remainingMs > 4_000L || idleMs < 1_200L) return
        logger.w(
            TAG,
            "playback idle end fallback: id=$virtualId pos=$positionMs dur=$durationMs remain=$remainingMs idle=$idleMs",
        )
        dispatchPlaybackEnded(durationMs)
    }

    /**
     * Fires when at most 4000 ms remain and the position has not advanced for 1500 ms, measured
     * against the time passed in by the caller.
     */
    private fun maybeDispatchPlaybackEndedByStall(
        positionMs: Long,
        durationMs: Long,
        nowElapsedMs: Long,
    ) {
        if (!isPlaybackMode || playbackPaused || playbackEndedDispatched.get() || !decodedOnce) return
        if (durationMs <= 0L || positionMs <= 0L) return
        val remainingMs = (durationMs - positionMs).coerceAtLeast(0L)
        if (remainingMs > 4_000L) return
        val lastAdvanceElapsedMs = playbackLastPositionAdvancedElapsedMs
        if (lastAdvanceElapsedMs <= 0L) return
        val stalledMs = nowElapsedMs - lastAdvanceElapsedMs
        if (stalledMs < 1_500L) return
        logger.w(
            TAG,
            "playback stall end fallback: id=$virtualId pos=$positionMs dur=$durationMs remain=$remainingMs stalled=$stalledMs",
        )
        dispatchPlaybackEnded(durationMs)
    }

    /**
     * Checks for the end every 1000 ms on the main thread. It reposts itself only while the same
     * run is active in playback mode and no end has been dispatched.
     */
    private fun schedulePlaybackEndWatchdog(token: Long) {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!running.get() || token != runToken.get() || !isPlaybackMode || playbackEndedDispatched.get()) return
                maybeDispatchPlaybackEndedByWatchdog()
                if (running.get() && token == runToken.get() && isPlaybackMode && !playbackEndedDispatched.get()) {
                    mainHandler.postDelayed(this, 1_000L)
                }
            }
        }, 1_000L)
    }

}
