/*
 * Handles pause, resume and seek of remote playback, plus background pause and resume and stream
 * switching for live preview; each suspending call switches to Dispatchers.IO. Playback controls
 * first validate the request to get the remote path and user id. They then update the shared
 * volatile flags, drain the audio queues and wake threads waiting on decodeLock or audioLock, and
 * finally send a numbered control command whose result they return. Background pause and resume
 * run under previewSwitchLock and only act when preview is running, playback mode is off and the
 * paused flag is in the opposite state.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.common.log.Logger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import mykj.ppcstool.com.LuPPCSParseTool

class LivePreviewControllerImpl(
    internal val logger: Logger
) : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {

    private companion object {
        const val TAG = "LivePreviewController"
    }

    /**
     * Background pause and resume both read this flag; when it is false they return Success
     * without doing anything.
     */
    private val running = AtomicBoolean(false)
    /**
     * Held for the whole of background pause and resume, so the checks and the change to
     * previewPausedForBackground happen as one step.
     */
    internal val previewSwitchLock = Mutex()

    // Negative while no session is open
    @Volatile
    internal var sessionHandle: Int = -1
    @Volatile
    internal var liveLevel: Int = 0

    @Volatile
    internal var liveStream: Int = 0

    @Volatile
    internal var openedVideo = false

    @Volatile
    internal var listeningEnabled = false

    /**
     * Pause sets this even when no session is open. Resume returns early when sessionHandle is
     * negative, so in that case the flag stays true.
     */
    @Volatile
    private var previewPausedForBackground = false
    @Volatile
    private var isPlaybackMode = false

    /**
     * Set by pausePlayback and cleared by both resumePlayback and seekPlayback. Threads waiting on
     * decodeLock or audioLock are notified after each change so they re-check it.
     */
    @Volatile
    private var playbackPaused = false
    private val lastPlaybackProgressDispatchElapsedMs = AtomicLong(0L)

    /**
     * A value of -1 means no base timestamp has been taken yet. Seek resets it to -1 so the base
     * is taken again from the next packet.
     */
    @Volatile
    private var playbackTimestampBaseRaw: Long = -1L

    @Volatile
    private var playbackTimestampDivisor: Long = 1L

    /**
     * Seek sets this back to false and the divisor back to 1, so the divisor can be worked out
     * again after a jump.
     */
    @Volatile
    private var playbackTimestampDivisorLocked: Boolean = false

    @Volatile
    private var playbackLastRawTimestamp: Long = -1L

    @Volatile
    private var playbackLastRenderElapsedMs: Long = -1L

    @Volatile
    private var playbackLastRenderPositionMs: Long = -1L

    /**
     * Seek sets this to true so playback after the jump waits for a keyframe.
     */
    private val playbackNeedKeyframe = AtomicBoolean(false)
    /**
     * Seek clears this so the end of playback can be reported again after a jump.
     */
    private val playbackEndedDispatched = AtomicBoolean(false)

    @Volatile
    private var playbackLastVideoPacketElapsedMs: Long = 0L

    @Volatile
    private var playbackLastPositionAdvancedElapsedMs: Long = 0L

    @Volatile
    private var playbackProgressLastPositionMs: Long = 0L

    @Volatile
    private var playbackLastDecoderReinitElapsedMs: Long = 0L

    /**
     * Used as a monitor. The playback controls call notifyAll on it so a decode thread blocked in
     * wait() wakes up and sees the new pause state.
     */
    internal val decodeLock = Object()
    private val audioLock = Object()
    /**
     * Guarded by audioLock. Every clear is done inside synchronized(audioLock) and is followed by
     * notifyAll.
     */
    private val audioQueue = ArrayDeque<ByteArray>()

    /**
     * If validation fails, the Failure is returned unchanged and no state is touched.
     */
    override suspend fun pausePlayback(): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        val (remotePath, userId) = when (val request = validatePlaybackControlRequest()) {
            is LivePreviewResult.Failure -> return@withContext request
            is LivePreviewResult.Success -> request.value
        }
        // The flag is set before anything is notified, so woken threads already see the paused
        // state. Both the playback audio queue and the local audioQueue are emptied.
        playbackPaused = true
        clearPlaybackAudioQueue()
        synchronized(audioLock) {
            audioQueue.clear()
            audioLock.notifyAll()
        }
        synchronized(decodeLock) { decodeLock.notifyAll() }
        // Control 2: pause
        runPlaybackControlCommand(remotePath, userId, 2, 0L)
    }

    /**
     * Clears the pause flag first, so audio restart and the woken decode and audio waiters all see
     * playback as running. The value returned is the result of the resume command.
     */
    override suspend fun resumePlayback(): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        val (remotePath, userId) = when (val request = validatePlaybackControlRequest()) {
            is LivePreviewResult.Failure -> return@withContext request
            is LivePreviewResult.Success -> request.value
        }
        playbackPaused = false
        startAudioPlaybackIfNeeded()
        synchronized(decodeLock) { decodeLock.notifyAll() }
        synchronized(audioLock) { audioLock.notifyAll() }
        // Control 3: resume
        runPlaybackControlCommand(remotePath, userId, 3, 0L)
    }

    /**
     * Skip cases: not running returns Success, playback mode returns Failure(CommandFailed), and
     * already paused returns Success.
     */
    override suspend fun pausePreviewForBackground(): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        previewSwitchLock.withLock {
            if (!running.get()) {
                logger.d(
                    LivePreviewControllerImpl.TAG,
                    "preview.background.pause.skip reason=notRunning"
                )
                return@withContext LivePreviewResult.Success(Unit)
            }
            if (isPlaybackMode) {
                logger.d(
                    LivePreviewControllerImpl.TAG,
                    "preview.background.pause.skip reason=playbackMode"
                )
                return@withContext LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
            }
            if (previewPausedForBackground) {
                logger.d(
                    LivePreviewControllerImpl.TAG,
                    "preview.background.pause.skip reason=alreadyPaused"
                )
                return@withContext LivePreviewResult.Success(Unit)
            }
            logger.d(
                LivePreviewControllerImpl.TAG,
                "preview.background.pause.begin session=" + sessionHandle +
                    " openedVideo=" + openedVideo +
                    " listening=" + listeningEnabled
            )
            // Set before the session check, so a pause with no open session still records that
            // preview is paused.
            previewPausedForBackground = true
            if (sessionHandle < 0) {
                logger.d(
                    LivePreviewControllerImpl.TAG,
                    "preview.background.pause.complete mode=noSession"
                )
                return@withContext LivePreviewResult.Success(Unit)
            }

            // Audio is only closed if listening was enabled when the pause happened.
            pausePreviewStreamSoft(closeAudio = listeningEnabled)
            logger.d(LivePreviewControllerImpl.TAG, "preview.background.pause.complete")
            LivePreviewResult.Success(Unit)
        }
    }

    /**
     * Returns Success without changing previewPausedForBackground when preview is not running or
     * has no session.
     */
    override suspend fun resumePreviewAfterBackground(): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        previewSwitchLock.withLock {
            if (!running.get() || sessionHandle < 0) {
                logger.d(
                    LivePreviewControllerImpl.TAG,
                    "preview.background.resume.skip reason=notRunningOrNoSession running=" +
                        running.get() + " session=" + sessionHandle
                )
                return@withContext LivePreviewResult.Success(Unit)
            }
            if (isPlaybackMode) {
                logger.d(
                    LivePreviewControllerImpl.TAG,
                    "preview.background.resume.skip reason=playbackMode"
                )
                return@withContext LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
            }
            if (!previewPausedForBackground) {
                logger.d(
                    LivePreviewControllerImpl.TAG,
                    "preview.background.resume.skip reason=notPaused"
                )
                return@withContext LivePreviewResult.Success(Unit)
            }

            logger.d(
                LivePreviewControllerImpl.TAG,
                "preview.background.resume.begin session=" + sessionHandle +
                    " level=" + liveLevel +
                    " stream=" + liveStream +
                    " listening=" + listeningEnabled
            )
            previewPausedForBackground = false
            // Takes a copy of listeningEnabled before the restore, because the check after it
            // compares against the value the restore leaves behind. Example: true before and false
            // after logs audioRestoreFailed.
            val shouldRestoreAudio = listeningEnabled
            val restored = resumePreviewStreamSoft(
                level = liveLevel,
                stream = liveStream,
                restoreAudio = listeningEnabled
            )
            // A failed video restore is only logged. The method still returns Success.
            if (!restored) {
                logger.w(
                    LivePreviewControllerImpl.TAG,
                    "preview.background.resume.videoRestoreFailed session=" + sessionHandle
                )
            } else if (shouldRestoreAudio && !listeningEnabled) {
                logger.w(
                    LivePreviewControllerImpl.TAG,
                    "preview.background.resume.audioRestoreFailed session=" + sessionHandle
                )
            }
            logger.d(LivePreviewControllerImpl.TAG, "preview.background.resume.complete")
            LivePreviewResult.Success(Unit)
        }
    }

    /**
     * Only switches to the IO dispatcher. The actual work is done by switchPreviewStreamOnIo.
     */
    override suspend fun switchPreviewStream(level: Int, stream: Int): LivePreviewResult<Unit> {
        return withContext(Dispatchers.IO) {
            switchPreviewStreamOnIo(level, stream)
        }
    }

    override suspend fun seekPlayback(positionMs: Long): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        val (remotePath, userId) = when (val request = validatePlaybackControlRequest()) {
            is LivePreviewResult.Failure -> return@withContext request
            is LivePreviewResult.Success -> request.value
        }
        // Seeking also un-pauses playback, so playback continues from the new position.
        playbackPaused = false
        playbackNeedKeyframe.set(true)
        clearFrameQueue()
        clearPlaybackAudioQueue()
        synchronized(audioLock) {
            audioQueue.clear()
            audioLock.notifyAll()
        }
        // Resets every timing and progress field, so position and rate are worked out again from
        // fresh packets instead of from times before the seek.
        playbackTimestampBaseRaw = -1L
        playbackTimestampDivisor = 1L
        playbackTimestampDivisorLocked = false
        playbackLastRawTimestamp = -1L
        playbackLastRenderElapsedMs = -1L
        playbackLastRenderPositionMs = -1L
        // Negative positions are clamped. For example, -500 becomes 0, both for this field and for
        // the position sent in the command.
        playbackProgressLastPositionMs = positionMs.coerceAtLeast(0L)
        playbackLastVideoPacketElapsedMs = 0L
        playbackLastPositionAdvancedElapsedMs = 0L
        lastPlaybackProgressDispatchElapsedMs.set(0L)
        playbackLastDecoderReinitElapsedMs = 0L
        playbackEndedDispatched.set(false)
        // Control 4: set position
        runPlaybackControlCommand(
            remotePath,
            userId,
            4,
            positionMs.coerceAtLeast(0L)
        )
    }

}
