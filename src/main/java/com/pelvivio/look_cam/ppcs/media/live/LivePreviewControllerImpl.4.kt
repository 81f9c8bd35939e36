/*
 * Stops and tears down a live preview or playback stream carried over a PPCS session, captures
 * still photos from the last decoded frame, and reads device video info. stop() reads and clears
 * the shared session, thread and callback fields as one step under lifecycleDispatchLock, wakes
 * every thread waiting on the worker locks, and resets the playback-tracking state. It then hands
 * a cleanup task to scheduleStopCleanup. That task waits for the captured worker threads, sends a
 * stop command, closes the session, waits again, and only then finishes recording and releases
 * native playback. captureSnapshot and getDeviceVideoInfo run on the IO dispatcher and report
 * failures as result values rather than exceptions.
 */
package com.pelvivio.look_cam.ppcs.media.live

import android.os.Handler
import android.os.Looper
import com.p2p.pppp_api.PPCS_APIs
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.MediaAssetFailureReason
import com.pelvivio.look_cam.ppcs.media.MediaAssetOpResult
import com.pelvivio.look_cam.ppcs.media.MediaAssetOperation
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import mykj.ppcstool.com.LuPPCSParseTool

class LivePreviewControllerImpl : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {
    private companion object

    internal val logger = Logger()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Held while stop reads and clears the lifecycle fields, so the cleanup task gets one matching
     * set of values from a single run.
     */
    private val lifecycleDispatchLock = Object()
    private val infoReader = LivePreviewInfoReader()
    private val running = AtomicBoolean(false)
    private val nativeCallbackLock = Object()
    private val acceptingNativeCallbacks = AtomicBoolean(false)
    /**
     * stop increments this inside lifecycleDispatchLock, so every stop produces a new value.
     */
    private val runToken = AtomicLong(0L)
    private val lastPlaybackProgressDispatchElapsedMs = AtomicLong(0L)

    @Volatile
    private var callback: LivePreviewController.Callback? = null

    @Volatile
    private var renderTarget: YuvRenderTarget? = null

    @Volatile internal var openedVideo: Boolean = false

    /**
     * -1 means no open session; the cleanup in stop sends a stop command and closes the session
     * only when the handle it captured is zero or more.
     */
    @Volatile internal var sessionHandle: Int = -1

    @Volatile private var parserId: String = ""

    @Volatile private var sessionLease: PpcsSessionLease? = null
    @Volatile internal var mediaNativeId: String = ""
    @Volatile internal var virtualId: String = ""
    @Volatile internal var password: String = ""
    @Volatile private var previewPausedForBackground: Boolean = false
    internal val previewStreamSwitching = AtomicBoolean(false)

    @Volatile private var playbackRemotePath: String = ""
    @Volatile private var playbackUserId: Int = 0
    @Volatile private var playbackPreviousUserId: Int = 0
    @Volatile private var playbackStartupRetryCount: Int = 0

    @Volatile private var isPlaybackMode: Boolean = false
    @Volatile private var playbackPaused: Boolean = false
    @Volatile private var playbackCommandSent: Boolean = false

    private var cmdEventsJob: Job? = null

    private var streamThread: Thread? = null
    private var decodeThread: Thread? = null
    internal val decodeLock = Object()
    private val snapshotLock = Object()
    private val audioLock = Object()
    private val playbackAudioDecodeLock = Object()

    @Volatile private var lastYuv: ByteArray? = null
    @Volatile private var lastYuvWidth: Int = 0
    @Volatile private var lastYuvHeight: Int = 0

    @Volatile
    private var audioPlayThread: Thread? = null
    private var playbackAudioDecodeThread: Thread? = null

    @Volatile private var playbackLastDurationMs: Long = 0L
    @Volatile private var playbackLastVideoPacketElapsedMs: Long = 0L
    @Volatile private var playbackLastPositionAdvancedElapsedMs: Long = 0L
    private val playbackNeedKeyframe = AtomicBoolean(false)
    private val playbackEndedDispatched = AtomicBoolean(false)
    /**
     * -1 marks "not set yet"; stop puts this sentinel back, along with the other -1 fields below.
     */
    @Volatile private var playbackTimestampBaseRaw: Long = -1L
    /**
     * Starts at 1 and stop resets it to 1, together with the unlocked flag on the next field.
     */
    @Volatile private var playbackTimestampDivisor: Long = 1L
    @Volatile private var playbackTimestampDivisorLocked: Boolean = false
    @Volatile private var playbackLastRawTimestamp: Long = -1L
    @Volatile private var playbackLastRenderElapsedMs: Long = -1L
    @Volatile private var playbackLastRenderPositionMs: Long = -1L
    @Volatile private var playbackProgressLastPositionMs: Long = 0L
    @Volatile private var playbackLastDecoderReinitElapsedMs: Long = 0L

    override fun stop() {
        val deviceId: String
        val parserIdSnap: String
        val mediaIdSnap: String
        val handle: Int
        val previewLease: PpcsSessionLease?
        val stopPassword: String
        val stopPlaybackPath: String
        val stopPlaybackUserId: Int
        val stopPlaybackMode: Boolean
        val streamJob: Job?
        val streamThreadSnap: Thread?
        val decodeThreadSnap: Thread?
        val audioThreadSnap: Thread?
        val playbackAudioThreadSnap: Thread?
        synchronized(lifecycleDispatchLock) {
            // The token is bumped and native callbacks are turned off before any field is cleared,
            // so from here on callbacks are refused while the fields are being nulled.
            runToken.incrementAndGet()
            acceptingNativeCallbacks.set(false)
            // getAndSet lets only one caller see true and clear openedVideo. A later stop still
            // runs, but it captures a handle of -1 and so skips the stop command and the close.
            val shouldStop = running.getAndSet(false)
            if (shouldStop) {
                openedVideo = false
            }
            // These locals fix this run's values for the deferred cleanup, because the fields
            // themselves are reset just below.
            deviceId = virtualId
            parserIdSnap = parserId
            mediaIdSnap = mediaNativeId
            handle = sessionHandle
            previewLease = sessionLease
            stopPassword = password
            stopPlaybackPath = playbackRemotePath
            stopPlaybackUserId = playbackUserId
            stopPlaybackMode = isPlaybackMode
            streamJob = cmdEventsJob
            streamThreadSnap = streamThread
            decodeThreadSnap = decodeThread
            audioThreadSnap = audioPlayThread
            playbackAudioThreadSnap = playbackAudioDecodeThread
            sessionHandle = -1
            sessionLease = null
            cmdEventsJob = null
            streamThread = null
            decodeThread = null
            audioPlayThread = null
            playbackAudioDecodeThread = null
            renderTarget = null
            callback = null
            // Drops every pending message and runnable on the main handler, so nothing queued
            // earlier reaches the UI after stop; callback is already null by this point.
            mainHandler.removeCallbacksAndMessages(null)
        }
        // sendClosePacket is false here; the session is closed later by the cleanup task instead.
        stopTalkingInternal(sendClosePacket = false)
        stopListeningInternal()
        streamJob?.cancel()
        clearFrameQueue()
        clearPlaybackAudioQueue()
        // Each notifyAll wakes threads waiting on that lock, so they can observe the stopped state
        // and exit before awaitNativeWorkersToExit checks them.
        synchronized(decodeLock) { decodeLock.notifyAll() }
        synchronized(audioLock) { audioLock.notifyAll() }
        synchronized(playbackAudioDecodeLock) { playbackAudioDecodeLock.notifyAll() }
        // The frame bytes and their size are cleared together under snapshotLock, so a reader
        // holding that lock never sees bytes paired with the wrong dimensions.
        synchronized(snapshotLock) {
            lastYuv = null
            lastYuvWidth = 0
            lastYuvHeight = 0
        }
        synchronized(nativeCallbackLock) { nativeCallbackLock.notifyAll() }
        // The playback-tracking fields are reset outside the lifecycle lock, back to the same
        // defaults they are declared with.
        playbackRemotePath = ""
        playbackUserId = 0
        playbackPreviousUserId = 0
        playbackStartupRetryCount = 0
        isPlaybackMode = false
        previewPausedForBackground = false
        previewStreamSwitching.set(false)
        playbackPaused = false
        playbackCommandSent = false
        playbackLastDurationMs = 0L
        playbackLastVideoPacketElapsedMs = 0L
        playbackLastPositionAdvancedElapsedMs = 0L
        playbackNeedKeyframe.set(false)
        playbackEndedDispatched.set(false)
        playbackTimestampBaseRaw = -1L
        playbackTimestampDivisor = 1L
        playbackTimestampDivisorLocked = false
        playbackLastRawTimestamp = -1L
        playbackLastRenderElapsedMs = -1L
        playbackLastRenderPositionMs = -1L
        playbackProgressLastPositionMs = 0L
        lastPlaybackProgressDispatchElapsedMs.set(0L)
        playbackLastDecoderReinitElapsedMs = 0L
        // A blank id only changes the cleanup task's name, for example "ppcs-stop-unknown"; the
        // raw deviceId is what gets passed on.
        val cleanupDeviceId = deviceId.ifBlank { "unknown" }
        // Waits for the native workers to exit before closing the session and releasing playback.
        scheduleStopCleanup("ppcs-stop-$cleanupDeviceId") {
            val stoppedDeviceId = deviceId
            val stoppedParserId = parserIdSnap
            val stoppedMediaId = mediaIdSnap
            // This first wait covers the same four captured threads as the second one. A false
            // result is only logged, and the cleanup goes on.
            val closeSucceeded = awaitNativeWorkersToExit(
                stoppedDeviceId = stoppedDeviceId,
                stoppedParserId = stoppedParserId,
                threads = arrayOf(
                    streamThreadSnap,
                    decodeThreadSnap,
                    audioThreadSnap,
                    playbackAudioThreadSnap,
                ),
            )
            if (!closeSucceeded) {
                logger.e(
                    "LivePreviewController",
                    "stop.native.close.deferred device=$stoppedDeviceId parserId=$stoppedParserId",
                )
                // The session is closed anyway: a worker blocked in a native read on it returns
                // only once it is closed, and the second wait below checks it again.
            }
            if (handle >= 0) {
                // The captured mode selects the command: playback stop with the remote path and
                // user id, or open-video stop otherwise.
                if (stopPlaybackMode) {
                    // Any exception from the stop command is caught by runCatching, so the session
                    // below is still closed.
                    runCatching {
                        sendPlaybackStopCommand(
                            sessionId = handle,
                            password = stopPassword,
                            remotePath = stopPlaybackPath,
                            userId = stopPlaybackUserId,
                            timezoneHours = getTimezoneHours(),
                        )
                    }
                } else {
                    runCatching {
                        sendOpenVideoStopCommand(
                            sessionId = handle,
                            password = stopPassword,
                            timezoneHours = getTimezoneHours(),
                        )
                    }
                }
                // If a lease was held, the lease closes the session; otherwise the raw handle is
                // passed to PPCS_Close. runBlocking lets the lease's close run inside this
                // non-suspending cleanup block.
                if (previewLease != null) {
                    runCatching { runBlocking { previewLease.close() } }
                } else {
                    runCatching { PPCS_APIs.PPCS_Close(handle) }
                }
            }
            // The workers are checked a second time after the close, since a thread blocked on the
            // session may only return once the session is closed.
            val releaseSucceeded = awaitNativeWorkersToExit(
                stoppedDeviceId = stoppedDeviceId,
                stoppedParserId = stoppedParserId,
                threads = arrayOf(
                    streamThreadSnap,
                    decodeThreadSnap,
                    audioThreadSnap,
                    playbackAudioThreadSnap,
                ),
            )
            if (!releaseSucceeded) {
                logger.e(
                    "LivePreviewController",
                    "stop.native.release.deferred device=$stoppedDeviceId parserId=$stoppedParserId",
                )
                // If workers are still alive, the cleanup returns early: recording is not finished
                // and native playback is not released for this media id.
                return@scheduleStopCleanup
            }
            // Recording for the captured media id is finished before native playback is released.
            finishRecordingSilently(stoppedMediaId)
            releaseNativePlayback(stoppedMediaId)
        }
    }

    override suspend fun captureSnapshot(): MediaAssetOpResult<String> {
        // Frame conversion and file writes run on the IO dispatcher, off the caller's thread.
        return withContext(Dispatchers.IO) {
            val snapshot = copySnapshotFrame()
            // No stored frame leads to a NoFrame failure; a failed bitmap conversion or JPEG write
            // leads to ProcessingFailed instead.
            if (snapshot == null) {
                return@withContext MediaAssetOpResult.Failure(
                    MediaAssetFailureReason.NoFrame(MediaAssetOperation.Capture),
                )
            }
            val bitmap = snapshot.toBitmapOrNull()
                ?: return@withContext MediaAssetOpResult.Failure(
                    MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.Capture),
                )
            // The Photo folder under the media storage root is created when it does not exist yet.
            val picDir = File(mediaStorageRoot(), "Photo")
            if (!picDir.exists()) {
                picDir.mkdirs()
            }
            // The name joins virtualId and the current epoch milliseconds; for example, virtualId
            // "cam1" at 1000 ms gives "cam1-1000.jpg".
            val file = File(
                picDir,
                "${virtualId}-${System.currentTimeMillis()}.jpg",
            )
            // The JPEG is written at quality 92; a false return from the write becomes a failure
            // result.
            if (!writeBitmapAsJpeg(file, bitmap, 92)) {
                return@withContext MediaAssetOpResult.Failure(
                    MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.Capture),
                )
            }
            MediaAssetOpResult.Success(file.absolutePath)
        }
    }

    override suspend fun getDeviceVideoInfo(): LivePreviewResult<LiveDeviceVideoInfo> {
        return withContext(Dispatchers.IO) {
            // Both the running flag and a session handle of zero or more are required; stop clears
            // both, so a call after stop returns NotConnected.
            if (!running.get() || sessionHandle < 0) {
                return@withContext LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
            }
            infoReader.loadDeviceVideoInfo()
        }
    }

}
