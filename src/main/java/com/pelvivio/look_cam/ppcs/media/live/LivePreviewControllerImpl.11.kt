/*
 * Decoded audio reaches the speaker through a producer/consumer pipeline: enqueuePcmAudio queues
 * PCM frames, and one background thread drains the queue into a single AudioTrack. The volatile
 * flags listeningEnabled, speakingEnabled, isPlaybackMode and playbackPaused gate every stage, and
 * each stage rechecks them after taking a lock. audioLock guards the queue and carries the
 * wait/notify signalling. audioTrackIoLock serialises creating, writing and releasing the track,
 * and audioPlayThreadLock keeps thread start-up single. Remote playback commands are sent
 * synchronously through sessionCommandSender.
 */
package com.pelvivio.look_cam.ppcs.media.live

import android.media.AudioFormat
import android.media.AudioTrack
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.audio.AudioTrackCompat
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsPlaybackFileRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlinx.coroutines.runBlocking
import mykj.ppcstool.com.LuPPCSParseTool

/**
 * Receives parser callbacks and sends session commands. Audio state is shared across threads, so
 * fields read without a lock are volatile.
 */
class LivePreviewControllerImpl(
    internal val logger: Logger,
    internal val sessionCommandSender: LivePreviewSessionCommandSender,
) : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {
    /**
     * Holds the single consumer thread. The thread clears this itself on exit, but only while it
     * is still the referenced thread.
     */
    @Volatile private var audioPlayThread: Thread? = null
    @Volatile private var audioTrack: AudioTrack? = null
    /**
     * Holds the rate the current track was built for, with 0 meaning no track. It is compared with
     * the target rate to decide whether to rebuild.
     */
    @Volatile private var audioTrackSampleRate = 0
    @Volatile private var isPlaybackMode = false
    @Volatile internal var listeningEnabled = false
    @Volatile private var playbackPaused = false
    @Volatile private var playbackUserId = 0
    @Volatile internal var speakingEnabled = false
    private val running = AtomicBoolean(false)
    @Volatile internal var mediaNativeId: String = ""
    @Volatile internal var virtualId: String = ""
    @Volatile internal var password: String = ""
    @Volatile private var playbackRemotePath: String = ""
    /**
     * Holds the requested output rate. A value of 0 or below falls back to
     * DEFAULT_AUDIO_SAMPLE_RATE.
     */
    @Volatile private var sampleRate = 0
    /**
     * Guards audioQueue and is the monitor both producer and consumer wait on.
     */
    private val audioLock = Object()
    private val audioPlayThreadLock = Any()
    /**
     * Lets a release in stopAudioPlaybackOnly wait for any write from the play loop to finish. The
     * JVM monitor is reentrant, so initAudioTrackIfNeeded can be called while it is already held.
     */
    private val audioTrackIoLock = Any()
    /**
     * Holds PCM frames in FIFO order, up to 64 in live mode or 2048 in playback mode.
     */
    private val audioQueue = ArrayDeque<ByteArray>()
    /**
     * Is set on the first backpressure wait so the warning is logged once while it stays set.
     */
    private val playbackPcmBackpressureLogged = AtomicBoolean(false)
    private val audioDecodeLock = Any()
    /**
     * Is a scratch buffer that only ever grows and is used only under audioDecodeLock. Callers
     * receive copies of it.
     */
    private var audioDecodeBuf = ByteArray(0)

    // ---------------------------------------------------------------------------
    // Shared audio - PCM queue + single AudioTrack + single shared playback thread
    // ---------------------------------------------------------------------------

    private fun playbackFileCommandResult(
        remotePath: String,
        userId: Int,
        control: Int,
        pos: Long,
        resetStreamCache: Boolean,
    ): PpcsCommandResult {
        // A failure while clearing the cache is swallowed, so the command is still sent.
        if (resetStreamCache) {
            runCatching { clearParserCache(mediaNativeId) }
        }
        val request = PpcsPlaybackFileRequest(password, userId, control, pos, remotePath)
        // Blocks the calling thread until the session returns a result.
        return runBlocking {
            sessionCommandSender.playbackFile(request)
        }
    }

    private fun stopPlaybackIfNeeded() {
        val path = playbackRemotePath.trim()
        val id = playbackUserId
        // A close is sent only when both a remote path and a positive user id are known.
        if (path.isNotBlank() && id > 0) {
            // Control code 5 closes the remote playback session.
            playbackFile(path, id, 5, 0L, false)
        }
    }

    private fun startAudioPlaybackIfNeeded() {
        // No track or thread is created while output is not wanted, including while speaking.
        if (!running.get() || !listeningEnabled || speakingEnabled) return
        initAudioTrackIfNeeded()
        startAudioPlayThreadIfNeeded()
        // Wakes a play loop that may be waiting because the track was null.
        synchronized(audioLock) { audioLock.notifyAll() }
    }

    private fun initAudioTrackIfNeeded() {
        // For example, a sampleRate of 0 gives a track at 8000 Hz.
        val targetSt = sampleRate.takeIf { it > 0 } ?: DEFAULT_AUDIO_SAMPLE_RATE
        val minBuf = AudioTrack.getMinBufferSize(
            targetSt,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns an error code of 0 or below for unsupported parameters. The
        // method then returns and leaves any existing track untouched.
        if (minBuf <= 0) {
            logger.w(
                TAG,
                "playback.audio.track.init.failed device=$virtualId sampleRate=$targetSt reason=invalidBuffer"
            )
            return
        }
        synchronized(audioTrackIoLock) {
            val existing = audioTrack
            // On a rate change the field is cleared before stop and release, so other threads see
            // null rather than a dying track.
            if (existing != null && audioTrackSampleRate != targetSt) {
                audioTrack = null
                audioTrackSampleRate = 0
                runCatching { existing.stop() }
                runCatching { existing.release() }
            }
            if (audioTrack != null) return@synchronized
            val created = runCatching {
                // The track gets twice the minimum buffer and starts playing immediately, so
                // writes do not stall.
                AudioTrackCompat.createPlaybackTrack(targetSt, minBuf * 2).apply { play() }
            }.onFailure { error ->
                logger.w(
                    TAG,
                    "playback.audio.track.init.failed device=$virtualId sampleRate=$targetSt reason=create",
                    error
                )
            }.getOrNull()
            // created is null when construction threw, so this check covers both a thrown error
            // and an uninitialized track.
            if (created?.state == AudioTrack.STATE_INITIALIZED) {
                audioTrack = created
                audioTrackSampleRate = targetSt
            } else {
                runCatching { created?.release() }
                audioTrack = null
                audioTrackSampleRate = 0
                logger.w(
                    TAG,
                    "playback.audio.track.init.failed device=$virtualId sampleRate=$targetSt reason=uninitialized"
                )
            }
        }
    }

    private fun startAudioPlayThreadIfNeeded() {
        synchronized(audioPlayThreadLock) {
            if (!running.get()) return
            if (!listeningEnabled || speakingEnabled) return
            val existing = audioPlayThread
            // A live thread whose track was dropped, for example after a failed write, only needs
            // the track rebuilt.
            if (existing != null && existing.isAlive) {
                if (audioTrack == null) initAudioTrackIfNeeded()
                return
            }
            initAudioTrackIfNeeded()
            // A thread is never started without a track to write to.
            if (audioTrack == null) return
            val thread = Thread { runAudioPlayLoop() }
            thread.name = "ppcs-audio-play-$virtualId"
            audioPlayThread = thread
            thread.start()
        }
    }

    private fun runAudioPlayLoop() {
        try {
            while (running.get()) {
                var stopped = false
                val pcm: ByteArray? = synchronized(audioLock) {
                    // Waits in slices of AUDIO_QUEUE_WAIT_MS (200 ms), so a cleared running flag
                    // is noticed within about 200 ms even without a notify.
                    while (
                        running.get() &&
                        (audioQueue.isEmpty() ||
                            !listeningEnabled ||
                            speakingEnabled ||
                            audioTrack == null ||
                            (isPlaybackMode && playbackPaused))
                    ) {
                        try {
                            audioLock.wait(AUDIO_QUEUE_WAIT_MS)
                        } catch (ignored: InterruptedException) {
                        }
                    }
                    if (!running.get()) {
                        stopped = true
                        null
                    } else if (audioQueue.isEmpty() || !listeningEnabled || speakingEnabled || (isPlaybackMode && playbackPaused)) {
                        null
                    } else {
                        // Removing a frame frees a slot, so the notify lets a blocked playback
                        // producer continue.
                        val frame = audioQueue.removeFirst()
                        // Wake producers waiting on a full playback queue.
                        audioLock.notifyAll()
                        frame
                    }
                }
                if (stopped) break
                // The flags can change between leaving audioLock and this point. A frame taken in
                // that gap is dropped.
                if (pcm == null || !listeningEnabled || speakingEnabled || (isPlaybackMode && playbackPaused)) continue
                runCatching {
                    synchronized(audioTrackIoLock) {
                        val track = audioTrack ?: return@synchronized
                        // Rechecks under the track lock because stopAudioPlaybackOnly may have
                        // released the track in the meantime.
                        if (!running.get() || !listeningEnabled || speakingEnabled || (isPlaybackMode && playbackPaused)) return@synchronized
                        writePcmToAudioTrack(track, pcm)
                    }
                }
            }
        } catch (t: Throwable) {
            // Clears the reference on a crash so startAudioPlayThreadIfNeeded can start a new
            // thread. The identity check avoids clearing a newer thread's reference.
            synchronized(audioPlayThreadLock) {
                if (audioPlayThread === Thread.currentThread()) audioPlayThread = null
            }
            throw t
        }
        synchronized(audioPlayThreadLock) {
            if (audioPlayThread === Thread.currentThread()) audioPlayThread = null
        }
    }

    private fun enqueuePcmAudio(pcm: ByteArray) {
        // Frames that arrive while output is off are dropped before any playback is started.
        if (!listeningEnabled || speakingEnabled || (isPlaybackMode && playbackPaused)) return
        if (pcm.isEmpty()) return
        // Playback starts on the first frame that arrives, which also rebuilds a lost track.
        startAudioPlaybackIfNeeded()
        synchronized(audioLock) {
            // Playback mode blocks the producer when the queue is full; live mode drops the oldest frame.
            if (isPlaybackMode) {
                // In playback mode the producer waits in 50 ms slices until the consumer frees a
                // slot. For example, with 2048 frames queued it waits until one is removed.
                while (
                    running.get() &&
                    listeningEnabled &&
                    !speakingEnabled &&
                    !playbackPaused &&
                    audioQueue.size >= PLAYBACK_AUDIO_QUEUE_CAPACITY
                ) {
                    if (playbackPcmBackpressureLogged.compareAndSet(false, true)) {
                        logger.w(
                            TAG,
                            "playback.audio.pcm.backpressure device=$virtualId queue=${audioQueue.size} capacity=$PLAYBACK_AUDIO_QUEUE_CAPACITY"
                        )
                    }
                    try {
                        audioLock.wait(PLAYBACK_AUDIO_BACKPRESSURE_WAIT_MS)
                    } catch (ignored: InterruptedException) {
                    }
                }
                // If the state changed during the wait, the frame is discarded instead of queued.
                if (!running.get() || !listeningEnabled || speakingEnabled || playbackPaused) return@synchronized
            } else if (audioQueue.size >= AUDIO_QUEUE_CAPACITY) {
                // In live mode, a 65th frame pushes out the oldest, so the queue stays at 64.
                audioQueue.removeFirst()
            }
            audioQueue.addLast(pcm)
            audioLock.notifyAll()
        }
    }

    private fun writePcmToAudioTrack(track: AudioTrack, pcm: ByteArray) {
        var off = 0
        // AudioTrack.write may accept only part of the buffer, so off advances by each count until
        // the frame is written or output stops.
        while (off < pcm.size && running.get() && listeningEnabled && !speakingEnabled) {
            val n = runCatching { track.write(pcm, off, pcm.size - off) }.getOrDefault(-1)
            if (n == AudioTrack.ERROR_DEAD_OBJECT) {
                logger.w(TAG, "playback.audio.track.deadObject device=$virtualId sampleRate=$audioTrackSampleRate pcmSize=${pcm.size - off}")
            }
            // A result of 0 or below, including the -1 substituted for an exception, discards the
            // track. If it is still current, a new one is built at the current rate, and the rest
            // of the frame is lost.
            if (n <= 0) {
                runCatching { track.stop() }
                runCatching { track.release() }
                if (audioTrack === track) {
                    audioTrack = null
                    audioTrackSampleRate = 0
                    initAudioTrackIfNeeded()
                }
                logger.w(
                    TAG,
                    "playback.audio.track.write.failed device=$virtualId result=$n sampleRate=$audioTrackSampleRate pcmSize=${pcm.size - off}"
                )
                return
            }
            off += n
        }
    }

    private fun decodeToPcm(
        input: ByteArray,
        codec: Int,
        sampleRate: Int,
        idOverride: String = mediaNativeId,
    ): ByteArray? = synchronized(audioDecodeLock) {
        // G.726 expands more than other codecs when decoded to PCM.
        val outCap = max(DEFAULT_AUDIO_DECODE_BUFFER_SIZE, if (codec == AV_CODEC_TYPE_G726) input.size * 9 else input.size * 4)
            .coerceAtMost(MAX_AUDIO_DECODE_BUFFER_SIZE)
        if (audioDecodeBuf.size < outCap) audioDecodeBuf = ByteArray(outCap)
        val outLen = runCatching {
            decodeAudioFrame(idOverride, input, codec, sampleRate, audioDecodeBuf)
        }.getOrDefault(-1)
        // The result is copied because audioDecodeBuf is reused by the next decode.
        if (outLen <= 0) null else audioDecodeBuf.copyOf(outLen)
    }

    private fun stopListeningInternal() {
        // Is cleared first so producers waiting in the backpressure loop leave on the notify
        // below.
        listeningEnabled = false
        synchronized(audioLock) {
            audioQueue.clear()
            audioLock.notifyAll()
        }
        stopAudioPlaybackOnly()
    }

    private fun stopAudioPlaybackOnly() {
        clearPlaybackAudioQueue()
        // Waiters on audioLock are woken so they re-evaluate against the empty queue.
        synchronized(audioLock) {
            audioQueue.clear()
            audioLock.notifyAll()
        }
        synchronized(audioTrackIoLock) {
            val track = audioTrack
            // The field is detached under the I/O lock before stop and release, so the play loop
            // cannot write to the released track.
            audioTrack = null
            audioTrackSampleRate = 0
            runCatching { track?.stop() }
            runCatching { track?.release() }
        }
    }

    private companion object {
        private const val TAG = "LivePreviewController"
        private const val AV_CODEC_TYPE_G726 = 4
        private const val DEFAULT_AUDIO_SAMPLE_RATE = 8000
        /**
         * Sets the live-mode queue limit, beyond which the oldest frame is dropped.
         */
        private const val AUDIO_QUEUE_CAPACITY = 64
        /**
         * Sets the playback-mode queue limit, beyond which the producer blocks.
         */
        private const val PLAYBACK_AUDIO_QUEUE_CAPACITY = 2048
        private const val AUDIO_QUEUE_WAIT_MS = 200L
        private const val PLAYBACK_AUDIO_BACKPRESSURE_WAIT_MS = 50L
        private const val DEFAULT_AUDIO_DECODE_BUFFER_SIZE = 10240
        private const val MAX_AUDIO_DECODE_BUFFER_SIZE = 256 * 1024
    }
}
