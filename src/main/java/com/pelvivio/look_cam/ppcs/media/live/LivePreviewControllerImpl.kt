package com.pelvivio.look_cam.ppcs.media.live

import android.content.Context
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.PpcsBootstrapSdk
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevStreamResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevVideoInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevStreamRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevVideoInfoRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import mykj.ppcstool.com.LuPPCSParseTool

internal class LivePreviewControllerImpl(
    private val context: Context,
    private val logger: Logger,
    private val ppcsSdk: PpcsBootstrapSdk,
    ppcsSessionManager: PpcsSessionManager,
    private val mediaStorageRootProvider: (Context) -> File,
    private val oemId: Int,
    private val isDebugBuild: Boolean,
) : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {
    /**
     * Work posted through this handler runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lifecycleDispatchLock = Any()
    private val parserNativeLock = Any()
    private val codecNativeLock = Any()
    /**
     * A coroutine Mutex suspends waiting callers instead of blocking their threads.
     */
    private val previewSwitchLock = Mutex()

    private val sessionOpener = LivePreviewSessionOpener(ppcsSessionManager)

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the other coroutines in this
     * scope.
     */
    private val cmdEventScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cmdEventBridge = LivePreviewCmdEventBridge(ppcsSessionManager)
    private val sessionCommandSender =
        LivePreviewSessionCommandSender(
            sessionManager = ppcsSessionManager,
            getVirtualDeviceId = { virtualId },
            getTimezoneHours = { getTimezoneHours() },
        )
    private val infoReader =
        LivePreviewInfoReader(
            transport =
                object : LivePreviewCommandTransport {
                    override suspend fun getDevVideoInfo(
                        request: PpcsGetDevVideoInfoRequest,
                    ): PpcsTypedCommandResult<PpcsDevVideoInfoResponse> = sessionCommandSender.getDevVideoInfo(request)

                    override suspend fun getDevInfo(
                        request: PpcsGetDevInfoRequest,
                    ): PpcsTypedCommandResult<PpcsGetDevInfoResponse> = sessionCommandSender.getDevInfo(request)

                    override suspend fun getDevStream(
                        request: PpcsGetDevStreamRequest,
                    ): PpcsTypedCommandResult<PpcsDevStreamResponse> = sessionCommandSender.getDevStream(request)
                },
        )

    private var decodeThread: Thread? = null
    private var streamThread: Thread? = null
    private var talkThread: Thread? = null
    private var playbackAudioDecodeThread: Thread? = null

    private val running = AtomicBoolean(false)
    private val nativeCallbackLock = Any()
    private val acceptingNativeCallbacks = AtomicBoolean(false)
    private val activeNativeCallbacks = AtomicInteger(0)

    private var cmdEventsJob: Job? = null

    // 每次 start() 递增的启动令牌。
    private val runToken = AtomicLong(0L)
    private val errorDispatched = AtomicBoolean(false)
    @Volatile private var callback: LivePreviewController.Callback? = null
    @Volatile private var renderTarget: YuvRenderTarget? = null
    @Volatile private var sessionLease: PpcsSessionLease? = null
    @Volatile private var liveLevel: Int = 2
    @Volatile private var liveStream: Int = 2
    private val lastPlaybackProgressDispatchElapsedMs = AtomicLong(0L)
    @Volatile private var playbackLastDurationMs: Long = 0L
    private val playbackFirstVideoLogged = AtomicBoolean(false)

    @Volatile private var sessionHandle: Int = -1
    @Volatile private var parserId: String = ""
    @Volatile private var mediaNativeId: String = ""
    @Volatile private var virtualId: String = ""
    @Volatile private var password: String = ""
    @Volatile private var isPlaybackMode: Boolean = false
    @Volatile private var playbackUserId: Int = 0
    @Volatile private var playbackPreviousUserId: Int = 0
    @Volatile private var playbackRemotePath: String = ""
    @Volatile private var playbackStartupRetryCount: Int = 0
    @Volatile private var previewPausedForBackground: Boolean = false
    @Volatile private var playbackPaused: Boolean = false
    @Volatile private var playbackCommandSent: Boolean = false
    @Volatile private var playbackLastVideoPacketElapsedMs: Long = 0L
    @Volatile private var playbackLastPositionAdvancedElapsedMs: Long = 0L
    @Volatile private var playbackTimestampBaseRaw: Long = -1L
    @Volatile private var playbackTimestampDivisor: Long = 1L
    @Volatile private var playbackTimestampDivisorLocked: Boolean = false
    @Volatile private var playbackLastRawTimestamp: Long = -1L
    @Volatile private var playbackLastRenderElapsedMs: Long = -1L
    @Volatile private var playbackLastRenderPositionMs: Long = -1L
    @Volatile private var playbackProgressLastPositionMs: Long = 0L
    @Volatile private var playbackCodecFallbackTried: Boolean = false
    @Volatile private var playbackLastDecoderReinitElapsedMs: Long = 0L

    private val previewStreamSwitching = AtomicBoolean(false)
    private val livePreviewNeedKeyframe = AtomicBoolean(true)
    private val playbackNeedKeyframe = AtomicBoolean(false)
    private val playbackEndedDispatched = AtomicBoolean(false)

    @Volatile private var decoderType: Int = 10
    @Volatile private var decoderInited: Boolean = false
    @Volatile private var listeningEnabled: Boolean = false
    @Volatile private var speakingEnabled: Boolean = false
    @Volatile private var openedVideo: Boolean = false
    @Volatile private var firstFrameDispatched: Boolean = false

    private val decodeLock = Any()
    /**
     * ArrayDeque takes this only as its initial capacity and can grow beyond it.
     */
    private val frameQueue = ArrayDeque<CompressedVideoFrame>(PLAYBACK_VIDEO_QUEUE_CAPACITY)
    @Volatile private var liveKeyframeDecodeFailures: Int = 0
    @Volatile private var decodedOnce: Boolean = false

    private val snapshotLock = Any()
    @Volatile private var lastYuv: ByteArray? = null
    @Volatile private var lastYuvWidth: Int = 0
    @Volatile private var lastYuvHeight: Int = 0
    @Volatile private var thumbnailSaveRequested: Boolean = false

    private val recordLock = Any()
    /**
     * Starts with room for 180 frames. RECORD_CACHE_MAX_FRAMES is 240.
     */
    private val recordCache = ArrayDeque<RecordVideoFrame>(RECORD_CACHE_INITIAL_CAPACITY)
    @Volatile private var isRecording: Boolean = false
    @Volatile private var recordPath: String? = null
    @Volatile private var streamVideoType: Int? = null

    @Volatile private var batteryType: Int = -1
    @Volatile private var deviceType: String = ""
    @Volatile private var sampleRate: Int = 8000
    @Volatile private var loginAudioType: Int = 1

    private val audioLock = Any()
    private val audioPlayThreadLock = Any()
    private val audioTrackIoLock = Any()
    @Volatile private var audioRecord: AudioRecord? = null
    @Volatile private var audioTrack: AudioTrack? = null
    @Volatile private var audioTrackSampleRate: Int = 0
    private val audioQueue = ArrayDeque<ByteArray>(64)
    private val playbackAudioDecodeLock = Any()
    private val playbackAudioQueue = ArrayDeque<EncodedAudioFrame>(PLAYBACK_ENCODED_AUDIO_QUEUE_CAPACITY)
    private val playbackAudioDecodeFailureLogged = AtomicBoolean(false)
    private val playbackAudioCallbackCount = AtomicLong(0)
    private val playbackAudioDecodedCount = AtomicLong(0)
    private val playbackVideoBackpressureLogged = AtomicBoolean(false)
    private val playbackEncodedAudioBackpressureLogged = AtomicBoolean(false)
    private val playbackPcmBackpressureLogged = AtomicBoolean(false)

    private val audioDecodeLock = Any()
    /**
     * 10 * 1024 gives a 10240-byte buffer.
     */
    private var audioDecodeBuf = ByteArray(10 * 1024)

    @Volatile private var audioPlayThread: Thread? = null
    private val talkStopLock = Any()

    @Volatile private var stopCleanupThread: Thread? = null

    private val stopCleanupLock = Any()

    private fun getTimezoneHours(): Int = TimeUtil.currentTimezoneOffsetHours()

    // 仅在 acceptingNativeCallbacks 为 true 时登记一个活动的原生回调。
    private fun beginNativeCallback(): Boolean {
        synchronized(nativeCallbackLock) {
            if (!acceptingNativeCallbacks.get()) return false
            activeNativeCallbacks.incrementAndGet()
            return true
        }
    }

    private fun endNativeCallback() {
        synchronized(nativeCallbackLock) {
            // Waiters are woken only when the last active callback leaves, because
            // awaitNativeCallbacksToExit waits for a zero count.
            if (activeNativeCallbacks.decrementAndGet() <= 0) {
                (nativeCallbackLock as Object).notifyAll()
            }
        }
    }

    private inline fun withNativeCallback(block: () -> Unit) {
        // When callbacks are not accepted, the block is skipped entirely. The finally block keeps
        // the counter balanced even if the block throws.
        if (!beginNativeCallback()) return
        try {
            block()
        } finally {
            endNativeCallback()
        }
    }

    private fun awaitNativeCallbacksToExit(timeoutMs: Long): Boolean {
        val deadlineMs = SystemClock.elapsedRealtime() + timeoutMs
        // The deadline is fixed before the loop, so wakeups that find callbacks still active do
        // not stretch the total wait past timeoutMs.
        synchronized(nativeCallbackLock) {
            while (activeNativeCallbacks.get() > 0) {
                val remainingMs = deadlineMs - SystemClock.elapsedRealtime()
                // Returns false on timeout while callbacks are still active. With zero active
                // callbacks it returns true immediately, even when timeoutMs is zero or negative.
                if (remainingMs <= 0L) return false
                // wait() releases nativeCallbackLock so endNativeCallback can enter and notify. An
                // InterruptedException is swallowed and the loop re-checks the count and remaining
                // time.
                runCatching {
                    (nativeCallbackLock as Object).wait(remainingMs)
                }
            }
            return true
        }
    }

    private fun awaitNativeWorkersToExit(
        stoppedDeviceId: String,
        stoppedParserId: String,
        threads: Array<Thread?>,
    ): Boolean {
        // 先等 SDK callback/listener 返回，再等待 worker 线程退出。
        if (!awaitNativeCallbacksToExit(STOP_CLEANUP_AWAIT_TIMEOUT_MS)) {
            logger.w(
                TAG,
                "stop.callback.timeout device=$stoppedDeviceId parserId=$stoppedParserId " +
                    "active=${activeNativeCallbacks.get()} timeoutMs=$STOP_CLEANUP_AWAIT_TIMEOUT_MS",
            )
            // Worker threads are not joined when callbacks are still running after 6000 ms. The
            // caller gets false instead.
            return false
        }
        return waitForWorkerThreadsToExit(stoppedDeviceId, stoppedParserId, *threads)
    }

    private fun mediaStorageRoot(): File = mediaStorageRootProvider(context)

    override fun start(
        config: LivePreviewConfig,
        renderTarget: YuvRenderTarget,
        preparedSessionLease: PpcsSessionLease?,
        allowWarmSessionReuse: Boolean,
        callback: LivePreviewController.Callback,
    ) {
        // The previous run is stopped before any field is reset, so its threads and state do not
        // mix with the new run's values.
        stop()
        // The new token lets work from an earlier start() notice that it is stale by comparing
        // against runToken.
        val token = runToken.incrementAndGet()
        errorDispatched.set(false)

        virtualId = config.virtualDeviceId.trim()
        password = config.password
        playbackRemotePath = ""
        playbackUserId = 0
        playbackPreviousUserId = 0
        playbackStartupRetryCount = 0
        isPlaybackMode = false
        liveLevel = config.level
        liveStream = config.stream
        previewPausedForBackground = false
        playbackPaused = false
        playbackCommandSent = false
        playbackLastDurationMs = 0L
        playbackLastVideoPacketElapsedMs = 0L
        playbackLastPositionAdvancedElapsedMs = 0L
        playbackTimestampBaseRaw = -1L
        playbackTimestampDivisor = 1L
        playbackTimestampDivisorLocked = false
        playbackLastRawTimestamp = -1L
        playbackLastRenderElapsedMs = -1L
        playbackLastRenderPositionMs = -1L
        playbackProgressLastPositionMs = 0L
        playbackCodecFallbackTried = false
        playbackLastDecoderReinitElapsedMs = 0L
        playbackNeedKeyframe.set(false)
        playbackEndedDispatched.set(false)
        lastPlaybackProgressDispatchElapsedMs.set(0L)
        playbackAudioDecodeFailureLogged.set(false)
        playbackAudioCallbackCount.set(0)
        playbackAudioDecodedCount.set(0)
        playbackVideoBackpressureLogged.set(false)
        playbackEncodedAudioBackpressureLogged.set(false)
        playbackPcmBackpressureLogged.set(false)

        // Both ids derive from the token, so each run uses ids that differ from the previous
        // run's.
        parserId = buildParserId(token)
        mediaNativeId = buildMediaNativeId(token)
        // Native callbacks are ignored from here until acceptingNativeCallbacks is set back to
        // true.
        acceptingNativeCallbacks.set(false)

        // renderTarget and callback are stored before the device id check, so dispatchError below
        // can reach this run's callback.
        synchronized(lifecycleDispatchLock) {
            this.renderTarget = renderTarget
            this.callback = callback
        }

        // The id was trimmed above, so an id made only of whitespace also fails here, and no
        // worker thread is started.
        if (virtualId.isBlank()) {
            dispatchError(LivePreviewFailureReason.InvalidDeviceId)
            return
        }

        // With no prepared lease, sessionLease and sessionHandle are left untouched here.
        if (preparedSessionLease != null) {
            sessionLease = preparedSessionLease
            sessionHandle = preparedSessionLease.sessionId
        }

        // The worker runs on its own thread, so start() returns before any session is opened.
        Thread {
            startWorker(token, preparedSessionLease, config, allowWarmSessionReuse)
        }.start()
    }

    private companion object {
        const val CHANNEL_CMD: Byte = 1
        const val CHANNEL_STREAM: Byte = 0
        /**
         * 262144 bytes is 256 KiB.
         */
        const val MAX_READ_SIZE = 262144
        const val PLAYBACK_ENCODED_AUDIO_QUEUE_CAPACITY = 2048
        const val PLAYBACK_END_NEAR_END_WINDOW_MS = 4000L
        const val PLAYBACK_END_STALL_TIMEOUT_MS = 2000L
        const val PLAYBACK_END_WATCHDOG_INTERVAL_MS = 1000L
        const val PLAYBACK_FIRST_FRAME_TIMEOUT_MS = 12000L
        const val PLAYBACK_MAX_FRAME_SLEEP_MS = 150L
        const val PLAYBACK_PCM_QUEUE_CAPACITY = 2048
        const val PLAYBACK_QUEUE_BACKPRESSURE_WAIT_MS = 50L
        const val PLAYBACK_STARTUP_MAX_RETRY_COUNT = 1
        const val PLAYBACK_STARTUP_RETRY_DELAY_MS = 800L
        const val PLAYBACK_STARTUP_TIMEOUT_MS = 30000L
        const val PLAYBACK_VIDEO_QUEUE_CAPACITY = 2048
        const val PREVIEW_STREAM_SWITCH_STABILIZE_MS = 350L
        const val READ_TIMEOUT_MS = 10
        const val RECORD_CACHE_INITIAL_CAPACITY = 180
        const val RECORD_CACHE_MAX_FRAMES = 240
        const val STOP_CLEANUP_AWAIT_TIMEOUT_MS = 6000L
        const val STOP_CLEANUP_RETRY_DELAY_MS = 250L
        /**
         * 8 attempts of 500 ms each allow up to 4000 ms of joining.
         */
        const val STOP_WORKER_JOIN_ATTEMPTS = 8
        const val STOP_WORKER_JOIN_TIMEOUT_MS = 500L
        const val TAG = "LivePreviewController"
    }
}
