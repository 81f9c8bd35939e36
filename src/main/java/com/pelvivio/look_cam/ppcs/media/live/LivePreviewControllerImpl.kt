/*
 * Drives one camera's live preview or remote-file playback over a PPCS session. start() or
 * startPlayback() stops any previous run and bumps runToken, then on a worker thread opens or
 * reuses a session and starts a stream-read thread, a decode thread and, for playback, an
 * encoded-audio decode thread. Bytes read from the session go to the LuPPCSParseTool parser, which
 * calls back handleVideoData, handleAudioData and handleCmdData. Video frames pass through
 * frameQueue to the decode thread, which renders YUV and keeps the last frame for snapshots; audio
 * passes through PCM queues to one shared AudioTrack thread. Every worker, posted callback and
 * native callback compares its captured token or native id with the current one, so work of a
 * superseded run is dropped. stop() clears the run state under a lock and hands session close and
 * native release to a chained cleanup thread, which the next start waits for.
 */
package com.pelvivio.look_cam.ppcs.media.live

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.p2p.pppp_api.PPCS_APIs
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.PpcsBootstrapSdk
import com.pelvivio.look_cam.ppcs.media.MediaAssetFailureReason
import com.pelvivio.look_cam.ppcs.media.MediaAssetOpResult
import com.pelvivio.look_cam.ppcs.media.MediaAssetOperation
import com.pelvivio.look_cam.ppcs.media.audio.AudioTrackCompat
import com.pelvivio.look_cam.ppcs.media.audio.G711AEncoder
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.PpcsPlaybackFileCmdEvent
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCmdEvent
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.decodeTypedCmdEvent
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevStreamResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevVideoInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevStreamRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevVideoInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsAudioType
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenAudioRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenLockRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenVideoRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsPlaybackFileRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import mykj.ppcstool.com.LuMediaDecoder
import mykj.ppcstool.com.LuPPCSParseTool
import org.json.JSONObject

/**
 * mediaStorageRootProvider is called on each use, so the Photo, Video and thumbnail directories
 * follow whatever root it returns at that moment; isDebugBuild only gates extra playback log
 * lines.
 */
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
     * Main-thread handler for result callbacks, errors, playback timeouts and the end watchdog;
     * stop() removes every pending message on it, and each posted block still rechecks the token
     * when it runs.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards the swap of callback and renderTarget and the run-state reset, and is held while a
     * frame is rendered or a callback delivered, so stop() cannot clear them halfway through one.
     */
    private val lifecycleDispatchLock = Any()
    /**
     * Serialises every call into LuPPCSParseTool (feeding data, clearing the cache, registering
     * and unregistering the callback), which the read thread, command senders and cleanup thread
     * all reach.
     */
    private val parserNativeLock = Any()
    /**
     * Serialises every LuMediaDecoder call (video decode, YUV fetch, audio decode, recorder
     * writes, deinit) across the decode, audio, native-callback and cleanup threads.
     */
    private val codecNativeLock = Any()
    /**
     * Coroutine mutex that orders background pause, background resume and stream switches so none
     * of them interleave.
     */
    private val previewSwitchLock = Mutex()

    private val sessionOpener = LivePreviewSessionOpener(ppcsSessionManager)

    /**
     * IO scope for the command-event subscription; with a SupervisorJob a failed child does not
     * cancel the scope, so a later run can subscribe again.
     */
    private val cmdEventScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cmdEventBridge = LivePreviewCmdEventBridge(ppcsSessionManager)
    /**
     * The lambdas read virtualId and the timezone at send time, so every command goes to the
     * current run's device with the current offset.
     */
    private val sessionCommandSender =
        LivePreviewSessionCommandSender(
            sessionManager = ppcsSessionManager,
            getVirtualDeviceId = { virtualId },
            getTimezoneHours = { getTimezoneHours() },
        )
    /**
     * The transport only forwards each device-info query to sessionCommandSender, so info reads
     * use the same session and timeout handling as other commands.
     */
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

    /**
     * Handles of the current run's worker threads; stop() snapshots and nulls them under
     * lifecycleDispatchLock so the cleanup thread can join the old ones while a new run assigns
     * fresh ones.
     */
    private var decodeThread: Thread? = null
    private var streamThread: Thread? = null
    private var talkThread: Thread? = null
    private var playbackAudioDecodeThread: Thread? = null

    /**
     * Set by the start worker after its token check and cleared by stop(); every worker loop,
     * native entry and codec wrapper tests it.
     */
    private val running = AtomicBoolean(false)
    /**
     * Monitor that pairs the callback gate with the active count: beginNativeCallback checks and
     * counts under it, and awaitNativeCallbacksToExit waits on it until the count reaches zero.
     */
    private val nativeCallbackLock = Object()
    /**
     * Gate for parser callbacks: false from the start of start()/startPlayback() until the worker
     * resets the run, and again from stop().
     */
    private val acceptingNativeCallbacks = AtomicBoolean(false)
    /**
     * Number of parser callbacks currently inside a handle* method; the stop cleanup waits for it
     * to reach zero before closing the session.
     */
    private val activeNativeCallbacks = AtomicInteger(0)

    /**
     * Subscription of the current run's command events; replaced by startCmdEventBridge and
     * cancelled by stop().
     */
    private var cmdEventsJob: Job? = null

    // 每次 start() 递增的启动令牌。
    private val runToken = AtomicLong(0L)
    /**
     * Lets only the first dispatchError or dispatchErrorAndStop of a run through; reset at each
     * start, so one failure produces one onError and one stop.
     */
    private val errorDispatched = AtomicBoolean(false)
    /**
     * Volatile because native, worker and main threads read it; writes happen under
     * lifecycleDispatchLock.
     */
    @Volatile private var callback: LivePreviewController.Callback? = null
    @Volatile private var renderTarget: YuvRenderTarget? = null
    @Volatile private var sessionLease: PpcsSessionLease? = null
    /**
     * Last level and stream the preview was opened or switched with; resumePreviewAfterBackground
     * reopens video with them.
     */
    @Volatile private var liveLevel: Int = 2
    @Volatile private var liveStream: Int = 2
    /**
     * Elapsed-realtime stamp of the last onPlaybackProgress post; the decode thread posts at most
     * once per 500 ms and a seek resets it to 0 so the next frame reports at once.
     */
    private val lastPlaybackProgressDispatchElapsedMs = AtomicLong(0L)
    /**
     * Latest positive video duration seen in a playback frame; the end checks and the state-4
     * event use it when the current frame carries none.
     */
    @Volatile private var playbackLastDurationMs: Long = 0L
    private val playbackFirstVideoLogged = AtomicBoolean(false)

    /**
     * -1 means no session; every command path and the read thread refuse to run while it is
     * negative.
     */
    @Volatile private var sessionHandle: Int = -1
    /**
     * Per-run ids built from virtualId and the run token; mediaNativeId keys every parser and
     * decoder call, so frames, callbacks and queued work carrying another id are dropped.
     */
    @Volatile private var parserId: String = ""
    @Volatile private var mediaNativeId: String = ""
    @Volatile private var virtualId: String = ""
    @Volatile private var password: String = ""
    @Volatile private var isPlaybackMode: Boolean = false
    /**
     * Random playback user id in 1..100 sent with every playback-file command of the run; a
     * startup retry replaces it.
     */
    @Volatile private var playbackUserId: Int = 0
    @Volatile private var playbackPreviousUserId: Int = 0
    @Volatile private var playbackRemotePath: String = ""
    /**
     * Startup retries already spent; retryPlaybackStartIfNeeded allows at most
     * PLAYBACK_MAX_START_RETRY.
     */
    @Volatile private var playbackStartupRetryCount: Int = 0
    /**
     * Set by the background pause; while true, video and audio callbacks return at once and
     * runStartSequence does not open video.
     */
    @Volatile private var previewPausedForBackground: Boolean = false
    @Volatile private var playbackPaused: Boolean = false
    /**
     * True once the first playback command went out; the startup timeout then no longer fails the
     * run.
     */
    @Volatile private var playbackCommandSent: Boolean = false
    /**
     * Elapsed time of the last non-empty playback video packet, used by the idle end check.
     */
    @Volatile private var playbackLastVideoPacketElapsedMs: Long = 0L
    /**
     * Elapsed time at which the rendered playback position last moved forward, used by the stall
     * and watchdog end checks.
     */
    @Volatile private var playbackLastPositionAdvancedElapsedMs: Long = 0L
    /**
     * -1 until the first absolute timestamp, then that raw origin; set to 0 when timestamps are
     * read as relative to the file start.
     */
    @Volatile private var playbackTimestampBaseRaw: Long = -1L
    /**
     * Divisor from raw timestamp units to ms, 1 or 1000; once locked it is kept until a seek,
     * retry or new run resets it.
     */
    @Volatile private var playbackTimestampDivisor: Long = 1L
    @Volatile private var playbackTimestampDivisorLocked: Boolean = false
    @Volatile private var playbackLastRawTimestamp: Long = -1L
    /**
     * Elapsed time and position of the last rendered playback frame, -1 before the first; the
     * decode thread paces rendering against them.
     */
    @Volatile private var playbackLastRenderElapsedMs: Long = -1L
    @Volatile private var playbackLastRenderPositionMs: Long = -1L
    /**
     * Last clamped playback position; seeded from startPos or a seek target, it serves as the
     * expected position when the first timestamp's unit is guessed.
     */
    @Volatile private var playbackProgressLastPositionMs: Long = 0L
    @Volatile private var playbackCodecFallbackTried: Boolean = false
    /**
     * Written when playback state is reset; no decoder re-init in this code reads it.
     */
    @Volatile private var playbackLastDecoderReinitElapsedMs: Long = 0L

    /**
     * True while a stream switch is in progress; the video callback and the decode thread drop
     * frames while it is set.
     */
    private val previewStreamSwitching = AtomicBoolean(false)
    /**
     * Live-preview request to wait for a keyframe; set at start, on switches, on queue overflow
     * and on soft pause/resume, cleared only when a live keyframe decodes.
     */
    private val livePreviewNeedKeyframe = AtomicBoolean(true)
    /**
     * Playback request to wait for a keyframe, consumed once by the decode thread; armed at start,
     * seek and retry.
     */
    private val playbackNeedKeyframe = AtomicBoolean(false)
    /**
     * Ensures onPlaybackEnded is posted once per playback or per seek, whichever of the end checks
     * fires first.
     */
    private val playbackEndedDispatched = AtomicBoolean(false)

    /**
     * Decoder codec id; 10 equals VIDEO_TYPE_H264, and frame hints may change it to 13
     * (VIDEO_TYPE_H265) before the decoder is initialised.
     */
    @Volatile private var decoderType: Int = 10
    @Volatile private var decoderInited: Boolean = false
    @Volatile private var listeningEnabled: Boolean = false
    @Volatile private var speakingEnabled: Boolean = false
    @Volatile private var openedVideo: Boolean = false
    @Volatile private var firstFrameDispatched: Boolean = false

    private val decodeLock = Object()
    /**
     * Compressed frames waiting for the decode thread, guarded by decodeLock; live preview bounds
     * it by dropping, playback by blocking the producer at PLAYBACK_VIDEO_QUEUE_CAPACITY.
     */
    private val frameQueue = ArrayDeque<CompressedVideoFrame>(PLAYBACK_VIDEO_QUEUE_CAPACITY)
    /**
     * Count of failed live keyframe decodes, reset by any successful decode; it only drives a
     * debug log every third failure before the first decoded frame.
     */
    @Volatile private var liveKeyframeDecodeFailures: Int = 0
    @Volatile private var decodedOnce: Boolean = false

    private val snapshotLock = Any()
    /**
     * Last decoded YUV420p frame; it is the decode thread's reusable buffer, so readers copy it
     * under snapshotLock.
     */
    @Volatile private var lastYuv: ByteArray? = null
    @Volatile private var lastYuvWidth: Int = 0
    @Volatile private var lastYuvHeight: Int = 0
    /**
     * Keeps the device thumbnail to one save per stream; a failed save clears it so the next first
     * frame can try again.
     */
    @Volatile private var thumbnailSaveRequested: Boolean = false

    private val recordLock = Any()
    /**
     * Frames since the last keyframe, at most RECORD_CACHE_MAX_FRAMES, so a new recording can
     * begin with a keyframe instead of waiting for one.
     */
    private val recordCache = ArrayDeque<RecordVideoFrame>(RECORD_CACHE_INITIAL_CAPACITY)
    @Volatile private var isRecording: Boolean = false
    @Volatile private var recordPath: String? = null
    /**
     * Codec id from the latest H.264/H.265 hint; startRecording prefers it when choosing the
     * recorder's video type.
     */
    @Volatile private var streamVideoType: Int? = null

    /**
     * Last battery level passed to onBatteryTypeChanged; -1 means none reported.
     */
    @Volatile private var batteryType: Int = -1
    @Volatile private var deviceType: String = ""
    /**
     * Sample rate and audio type from the session login; they drive decoding, AudioTrack setup,
     * the microphone and the recorder, with 8000 Hz used whenever the rate is not positive.
     */
    @Volatile private var sampleRate: Int = 8000
    @Volatile private var loginAudioType: Int = 1

    /**
     * Monitor for audioQueue: producers and the play thread wait and notify on it.
     */
    private val audioLock = Object()
    /**
     * Ensures at most one audio play thread is started at a time.
     */
    private val audioPlayThreadLock = Any()
    /**
     * Held around every AudioTrack write and every track replacement or release, so a track is
     * never released while it is being written.
     */
    private val audioTrackIoLock = Any()
    @Volatile private var audioRecord: AudioRecord? = null
    @Volatile private var audioTrack: AudioTrack? = null
    @Volatile private var audioTrackSampleRate: Int = 0
    /**
     * Decoded PCM waiting for the play thread; live mode drops the oldest above 64 entries,
     * playback blocks at PLAYBACK_AUDIO_QUEUE_CAPACITY.
     */
    private val audioQueue = ArrayDeque<ByteArray>(64)
    private val playbackAudioDecodeLock = Object()
    /**
     * Encoded playback audio waiting for the playback audio decode thread, guarded by
     * playbackAudioDecodeLock.
     */
    private val playbackAudioQueue = ArrayDeque<EncodedAudioFrame>(PLAYBACK_ENCODED_AUDIO_QUEUE_CAPACITY)
    private val playbackAudioDecodeFailureLogged = AtomicBoolean(false)
    /**
     * Counts of playback audio callbacks and decoded frames, used only to log the first five and
     * every hundredth.
     */
    private val playbackAudioCallbackCount = AtomicLong(0)
    private val playbackAudioDecodedCount = AtomicLong(0)
    /**
     * One-shot flags so each backpressure kind logs once per run instead of on every wait slice.
     */
    private val playbackVideoBackpressureLogged = AtomicBoolean(false)
    private val playbackEncodedAudioBackpressureLogged = AtomicBoolean(false)
    private val playbackPcmBackpressureLogged = AtomicBoolean(false)

    private val audioDecodeLock = Any()
    /**
     * Shared PCM output buffer for decodeToPcm; it only grows, and results are copied out before
     * the lock is released.
     */
    private var audioDecodeBuf = ByteArray(10 * 1024)

    @Volatile private var audioPlayThread: Thread? = null
    /**
     * Serialises stopTalkingInternal between callers and the talk thread itself.
     */
    private val talkStopLock = Any()

    /**
     * Newest stop cleanup thread; each new cleanup joins the one before it, and a new run waits
     * for this one.
     */
    @Volatile private var stopCleanupThread: Thread? = null

    private val stopCleanupLock = Any()

    private fun getTimezoneHours(): Int = TimeUtil.currentTimezoneOffsetHours()

    // 仅在 acceptingNativeCallbacks 为 true 时登记一个活动的原生回调。
    private fun beginNativeCallback(): Boolean {
        // Checking the gate and incrementing the count under the same monitor the waiter reads the
        // count with means a callback is either counted before the waiter reads zero or refused.
        synchronized(nativeCallbackLock) {
            if (!acceptingNativeCallbacks.get()) return false
            activeNativeCallbacks.incrementAndGet()
            return true
        }
    }

    private fun endNativeCallback() {
        // Wakes awaitNativeCallbacksToExit when the last active callback leaves.
        synchronized(nativeCallbackLock) {
            if (activeNativeCallbacks.decrementAndGet() <= 0) {
                (nativeCallbackLock as Object).notifyAll()
            }
        }
    }

    private inline fun withNativeCallback(block: () -> Unit) {
        if (!beginNativeCallback()) return
        try {
            block()
        } finally {
            endNativeCallback()
        }
    }

    /**
     * Waits on nativeCallbackLock until no callback is active or timeoutMs of elapsed realtime has
     * passed; each wake-up recomputes the remaining time, so repeated notifies do not extend the
     * deadline, and a timeout returns false.
     */
    private fun awaitNativeCallbacksToExit(timeoutMs: Long): Boolean {
        val deadlineMs = SystemClock.elapsedRealtime() + timeoutMs
        synchronized(nativeCallbackLock) {
            while (activeNativeCallbacks.get() > 0) {
                val remainingMs = deadlineMs - SystemClock.elapsedRealtime()
                if (remainingMs <= 0L) return false
                // An interrupt is swallowed; the loop rechecks the count and the deadline.
                runCatching {
                    (nativeCallbackLock as Object).wait(remainingMs)
                }
            }
            return true
        }
    }

    /**
     * Used twice by the stop cleanup; when callbacks do not drain within
     * STOP_CLEANUP_AWAIT_TIMEOUT_MS (6 s) it returns false without joining the threads.
     */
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
            return false
        }
        return waitForWorkerThreadsToExit(stoppedDeviceId, stoppedParserId, *threads)
    }

    private fun mediaStorageRoot(): File = mediaStorageRootProvider(context)

    /**
     * Called on the caller's thread: it stops the current run, fills the new run's fields here and
     * moves the blocking SDK and session work to a new thread; parser callbacks stay refused until
     * that worker resets the run.
     */
    override fun start(
        config: LivePreviewConfig,
        renderTarget: YuvRenderTarget,
        preparedSessionLease: PpcsSessionLease?,
        allowWarmSessionReuse: Boolean,
        callback: LivePreviewController.Callback,
    ) {
        // stop() bumps runToken as well, so the increment below makes this run's token newer than
        // anything the stop cleanup or the old workers captured.
        stop()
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

        // Both ids carry the token, so two runs on one device never share a parser or decoder id;
        // device cam1 with token 7 gives cam1-media-7 and cam1-native-7.
        parserId = buildParserId(token)
        mediaNativeId = buildMediaNativeId(token)
        acceptingNativeCallbacks.set(false)

        synchronized(lifecycleDispatchLock) {
            this.renderTarget = renderTarget
            this.callback = callback
        }

        // A blank id fails before any thread starts; running is still false from stop(), and the
        // error is delivered only while this token is current.
        if (virtualId.isBlank()) {
            dispatchError(LivePreviewFailureReason.InvalidDeviceId)
            return
        }

        // A caller-supplied lease is installed now so sessionHandle is valid before the worker
        // runs; the worker then builds its bootstrap from the lease's login response instead of
        // opening a session.
        if (preparedSessionLease != null) {
            sessionLease = preparedSessionLease
            sessionHandle = preparedSessionLease.sessionId
        }

        Thread {
            runStartSequence(this, token, preparedSessionLease, config, allowWarmSessionReuse)
        }.start()
    }


    // Worker-thread part of the live preview start: resets the run state, opens or reuses
    // the session and starts the media threads, bailing out once the run is superseded.
    private fun runStartSequence(
        impl: LivePreviewControllerImpl,
        token: Long,
        lease: PpcsSessionLease?,
        config: LivePreviewConfig,
        allowWarmSessionReuse: Boolean
    ) {
        try {
            // Waits up to STOP_CLEANUP_JOIN_TIMEOUT_MS for the previous run's cleanup, so its
            // session close and native release cannot overlap this run's setup; on timeout the run
            // fails.
            if (!impl.awaitPendingStopCleanup(token)) {
                impl.dispatchErrorAndStop(LivePreviewFailureReason.CommandFailed)
                return
            }
            // The token check and the reset share lifecycleDispatchLock with stop(), so a stop
            // that arrived while this thread was waiting wins and this run never sets running.
            synchronized(impl.lifecycleDispatchLock) {
                if (token != impl.runToken.get()) {
                    return
                }
                impl.running.set(true)
                impl.acceptingNativeCallbacks.set(true)
                impl.openedVideo = false
                impl.decoderInited = false
                impl.decoderType = 10
                impl.streamVideoType = null
                impl.liveKeyframeDecodeFailures = 0
                impl.previewStreamSwitching.set(false)
                impl.livePreviewNeedKeyframe.set(true)
                impl.firstFrameDispatched = false
                impl.decodedOnce = false
                impl.thumbnailSaveRequested = false
                impl.deviceType = ""
                impl.clearFrameQueue()
            }
            // Each step below rechecks the token, so a stop during the SDK init, library probe or
            // session open ends this worker at the next check.
            impl.dispatchConnecting()
            if (!impl.ppcsSdk.ensureInitialized()) {
                impl.dispatchErrorAndStop(LivePreviewFailureReason.PpcsUnavailable)
                return
            }
            if (impl.isRunActive(token)) {
                if (!impl.isJniAvailable()) {
                    impl.dispatchErrorAndStop(LivePreviewFailureReason.DecoderUnavailable)
                    return
                }
                if (impl.isRunActive(token)) {
                    // A prepared lease becomes a Success from its login response; otherwise the
                    // session opener runs, blocking this worker thread until it answers.
                    val success = lease?.toBootstrapSuccess()
                    val bootstrap: LivePreviewSessionOpenResult =
                        success ?: runBlocking { startBootstrap(impl, allowWarmSessionReuse) }
                    if (bootstrap is LivePreviewSessionOpenResult.Failure) {
                        impl.dispatchErrorAndStop(
                            LivePreviewFailureReason.SessionOpenFailed(bootstrap.reason),
                            bootstrap.observedStatus
                        )
                        return
                    }
                    if (bootstrap !is LivePreviewSessionOpenResult.Success) {
                        throw NoWhenBranchMatchedException()
                    }
                    // A run superseded during the open hands its fresh lease back on another
                    // thread instead of installing it.
                    if (!impl.isRunActive(token)) {
                        impl.closeLeaseAsync(bootstrap.lease)
                        return
                    }
                    impl.sessionLease = bootstrap.lease
                    impl.sessionHandle = bootstrap.lease.sessionId
                    // Sample rate and audio type from the login decide audio decoding, AudioTrack
                    // setup, talk encoding and recording for the whole run.
                    impl.sampleRate = bootstrap.sampleRate
                    impl.loginAudioType = bootstrap.audioType
                    val deviceType = bootstrap.deviceType
                    // Only a non-blank type that differs from the current one is reported, and the
                    // report is dropped if the run has ended by the time the main thread runs it.
                    if (!deviceType.isBlank() && deviceType != impl.deviceType) {
                        impl.deviceType = deviceType
                        impl.postCallbackToMain(token) { it.onDeviceTypeChanged(deviceType) }
                    }
                    if (impl.isRunActive(token)) {
                        if (impl.sessionHandle < 0) {
                            impl.dispatchErrorAndStop(LivePreviewFailureReason.CommandFailed)
                            return
                        }
                        // The parse callback is registered under mediaNativeId before the read
                        // thread starts, so the first bytes read already have a receiver.
                        if (!impl.registerParseCallback()) {
                            impl.dispatchErrorAndStop(LivePreviewFailureReason.DecoderUnavailable)
                            return
                        }
                        if (impl.isRunActive(token)) {
                            // Command events, the read thread and the decode thread start before
                            // the open-video command, so the first frames the device sends are
                            // consumed.
                            impl.startCmdEventBridge(token)
                            impl.startReadThreads(token)
                            impl.startDecodeThread(token)
                            // A background pause that came in during startup leaves video closed;
                            // resumePreviewAfterBackground opens it later with the saved level and
                            // stream.
                            if (impl.previewPausedForBackground) {
                                impl.clearFrameQueue()
                                return
                            }
                            if (impl.isRunActive(token)) {
                                // openedVideo is set before the command because
                                // handleVideoDataInternal drops frames until it is true, and the
                                // first frames can arrive while the command is still waiting for
                                // its answer.
                                impl.openedVideo = true
                                impl.sendOpenVideoCommand(config.level, config.stream)
                                return
                            }
                        }
                    }
                }
            }
        } catch (thrown: Throwable) {
            throw thrown
        }
    }

    /**
     * Same shape as start() for a remote file: a random playback user id in 1..100, the clamped
     * startPos seeds the progress position, and playbackNeedKeyframe is armed so decoding starts
     * on a keyframe.
     */
    override fun startPlayback(
        config: PlaybackFileConfig,
        renderTarget: YuvRenderTarget,
        allowWarmSessionReuse: Boolean,
        callback: LivePreviewController.Callback
    ) {
        stop()
        val token = runToken.incrementAndGet()
        errorDispatched.set(false)
        virtualId = config.virtualDeviceId.trim()
        password = config.password
        playbackRemotePath = config.remotePath.trim()
        playbackUserId = nextPlaybackUserId(playbackPreviousUserId)
        playbackPreviousUserId = playbackUserId
        playbackStartupRetryCount = 0
        isPlaybackMode = true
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
        playbackProgressLastPositionMs = config.startPos.coerceAtLeast(0L)
        playbackCodecFallbackTried = false
        playbackLastDecoderReinitElapsedMs = 0L
        playbackNeedKeyframe.set(true)
        playbackEndedDispatched.set(false)
        lastPlaybackProgressDispatchElapsedMs.set(0L)
        playbackAudioDecodeFailureLogged.set(false)
        playbackAudioCallbackCount.set(0L)
        playbackAudioDecodedCount.set(0L)
        playbackVideoBackpressureLogged.set(false)
        playbackEncodedAudioBackpressureLogged.set(false)
        playbackPcmBackpressureLogged.set(false)
        parserId = buildParserId(token)
        mediaNativeId = buildMediaNativeId(token)
        acceptingNativeCallbacks.set(false)
        synchronized(lifecycleDispatchLock) {
            this.renderTarget = renderTarget
            this.callback = callback
        }
        playbackFirstVideoLogged.set(false)
        if (virtualId.isBlank()) {
            dispatchError(LivePreviewFailureReason.InvalidDeviceId)
            return
        }
        // A blank remote path fails at once, like a blank device id, before any thread or timeout
        // is started.
        if (playbackRemotePath.isBlank()) {
            dispatchError(LivePreviewFailureReason.InvalidPlaybackSource)
            return
        }
        logger.w(
            "LivePreviewController",
            "startPlayback: id=" + virtualId + " patch=" + playbackRemotePath + " uid=" + playbackUserId + " pos=" + config.startPos,
        )
        Thread {
            try {
                // As in runStartSequence, the previous cleanup must finish before this run touches
                // the SDK or session.
                if (!awaitPendingStopCleanup(token)) {
                    dispatchErrorAndStop(LivePreviewFailureReason.CommandFailed)
                    return@Thread
                }
                synchronized(lifecycleDispatchLock) {
                    if (token != runToken.get()) {
                        return@Thread
                    }
                    running.set(true)
                    acceptingNativeCallbacks.set(true)
                    openedVideo = false
                    decoderInited = false
                    decoderType = 10
                    streamVideoType = null
                    liveKeyframeDecodeFailures = 0
                    previewStreamSwitching.set(false)
                    livePreviewNeedKeyframe.set(true)
                    firstFrameDispatched = false
                    decodedOnce = false
                    thumbnailSaveRequested = false
                    deviceType = ""
                    clearFrameQueue()
                }
                dispatchConnecting()
                // Armed before the session opens; after PLAYBACK_START_TIMEOUT_MS (30 s) it fails
                // the run with PlaybackTimeout only if the playback command was never sent.
                schedulePlaybackStartupTimeout(token)
                if (running.get() && token == runToken.get()) {
                    if (!ppcsSdk.ensureInitialized()) {
                        dispatchErrorAndStop(LivePreviewFailureReason.PpcsUnavailable)
                        return@Thread
                    }
                    if (!isJniAvailable()) {
                        dispatchErrorAndStop(LivePreviewFailureReason.DecoderUnavailable)
                        return@Thread
                    }
                    // Playback takes no prepared lease; its session always comes from the opener,
                    // reusing a warm one only when allowed.
                    val bootstrap: LivePreviewSessionOpenResult =
                        runBlocking { startPlaybackBootstrap(this@LivePreviewControllerImpl, allowWarmSessionReuse) }
                    if (bootstrap is LivePreviewSessionOpenResult.Failure) {
                        dispatchErrorAndStop(
                            LivePreviewFailureReason.SessionOpenFailed(bootstrap.reason),
                            bootstrap.observedStatus
                        )
                        return@Thread
                    }
                    if (bootstrap !is LivePreviewSessionOpenResult.Success) {
                        throw NoWhenBranchMatchedException()
                    }
                    if (!isRunActive(token)) {
                        closeLeaseAsync(bootstrap.lease)
                        return@Thread
                    }
                    sessionLease = bootstrap.lease
                    sessionHandle = bootstrap.lease.sessionId
                    sampleRate = bootstrap.sampleRate
                    loginAudioType = bootstrap.audioType
                    val deviceType = bootstrap.deviceType
                    if (!deviceType.isBlank() && deviceType != this.deviceType) {
                        this.deviceType = deviceType
                        postCallbackToMain(token) { it.onDeviceTypeChanged(deviceType) }
                    }
                    if (sessionHandle < 0) {
                        dispatchErrorAndStop(LivePreviewFailureReason.CommandFailed)
                        return@Thread
                    }
                    logger.w(
                        "LivePreviewController",
                        "playback connected. session=" + sessionHandle + " id=" + virtualId,
                    )
                    if (!registerParseCallback()) {
                        dispatchErrorAndStop(LivePreviewFailureReason.DecoderUnavailable)
                        return@Thread
                    }
                    startCmdEventBridge(token)
                    startReadThreads(token)
                    startDecodeThread(token)
                    // Playback also starts the encoded-audio decode thread and turns listening on
                    // locally, so file audio plays without a setListening call; no open-audio
                    // command is sent for it.
                    startPlaybackAudioDecodeThread(token)
                    openedVideo = true
                    listeningEnabled = true
                    startAudioPlaybackIfNeeded()
                    // Control 1 with the clamped start position opens the file; a failed send ends
                    // the run with CommandFailed.
                    if (!playbackFile(
                            playbackRemotePath,
                            playbackUserId,
                            1,
                            config.startPos.coerceAtLeast(0L)
                        )
                    ) {
                        dispatchErrorAndStop(LivePreviewFailureReason.CommandFailed)
                        return@Thread
                    }
                    // Marking the command as sent disarms the startup timeout; from here the
                    // first-frame timeout and the end watchdog watch the run.
                    playbackCommandSent = true
                    logger.w(
                        "LivePreviewController",
                        "playback cmd sent. id=" + virtualId + " patch=" + playbackRemotePath,
                    )
                    schedulePlaybackFirstFrameTimeout(token)
                    schedulePlaybackEndWatchdog(token)
                    return@Thread
                }
            } catch (thrown: Throwable) {
                throw thrown
            }
        }.start()
    }

    /**
     * Opens the run's session through the session opener; a warm session is reused only when the
     * caller allows it.
     */
    private suspend fun startBootstrap(
        impl: LivePreviewControllerImpl,
        allowWarmSessionReuse: Boolean,
    ): LivePreviewSessionOpenResult = impl.sessionOpener.open(
        virtualDeviceId = impl.virtualId,
        password = impl.password,
        allowWarmSessionReuse = allowWarmSessionReuse,
    )

    /**
     * Playback opens its session the same way as live preview; the playback command that follows
     * decides what the device streams.
     */
    private suspend fun startPlaybackBootstrap(
        impl: LivePreviewControllerImpl,
        allowWarmSessionReuse: Boolean,
    ): LivePreviewSessionOpenResult = startBootstrap(impl, allowWarmSessionReuse)

    /**
     * Sets the local pause first, empties both audio queues and wakes the decode and audio waiters
     * so they hold, then sends control 2; the local pause stays even if the command fails.
     */
    override suspend fun pausePlayback(): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        val (remotePath, userId) = when (val request = validatePlaybackControlRequest()) {
            is LivePreviewResult.Failure -> return@withContext request
            is LivePreviewResult.Success -> request.value
        }
        playbackPaused = true
        clearPlaybackAudioQueue()
        synchronized(audioLock) {
            audioQueue.clear()
            audioLock.notifyAll()
        }
        // The decode thread waits while paused and the video callback's backpressure loop exits on
        // a pause, so frames already queued stay until resume.
        synchronized(decodeLock) { decodeLock.notifyAll() }
        // Control 2: pause
        runPlaybackControlCommand(remotePath, userId, 2, 0L)
    }

    /**
     * Clears the pause, rebuilds the AudioTrack and play thread that the pause left in place, and
     * wakes the waiters before sending control 3.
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
     * Only a running live preview can be paused: playback mode fails, a repeated pause succeeds
     * without work, and without a session only the flag is set, which also keeps runStartSequence
     * from opening video.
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
            previewPausedForBackground = true
            if (sessionHandle < 0) {
                logger.d(
                    LivePreviewControllerImpl.TAG,
                    "preview.background.pause.complete mode=noSession"
                )
                return@withContext LivePreviewResult.Success(Unit)
            }

            // Device audio is closed only when listening was on; listeningEnabled itself stays
            // true so the resume knows to restore it.
            pausePreviewStreamSoft(closeAudio = listeningEnabled)
            logger.d(LivePreviewControllerImpl.TAG, "preview.background.pause.complete")
            LivePreviewResult.Success(Unit)
        }
    }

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
            // Captured before the call because resumePreviewStreamSoft turns listeningEnabled off
            // when reopening audio fails, which is how that failure is told apart below.
            val shouldRestoreAudio = listeningEnabled
            val restored = resumePreviewStreamSoft(
                level = liveLevel,
                stream = liveStream,
                restoreAudio = listeningEnabled
            )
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
            // The resume reports success even when video or audio could not be restored; those
            // cases are only logged.
            LivePreviewResult.Success(Unit)
        }
    }

    override suspend fun switchPreviewStream(level: Int, stream: Int): LivePreviewResult<Unit> {
        return withContext(Dispatchers.IO) {
            // previewStreamSwitching is cleared in a finally, so a cancelled or failed switch
            // never leaves frames blocked.
            switchPreviewStreamOnIo(level, stream)
        }
    }

    /**
     * Holds previewSwitchLock so a switch never interleaves with a background pause or resume.
     * While previewStreamSwitching is set, the read callback and the decode thread drop frames, so
     * frames of the old stream still in flight never reach the decoder; decoding restarts at the
     * new stream's first keyframe.
     */
    private suspend fun switchPreviewStreamOnIo(level: Int, stream: Int): LivePreviewResult<Unit> =
        previewSwitchLock.withLock {
            when (val allowed = validatePreviewSwitchAllowed()) {
                is LivePreviewResult.Failure -> return@withLock allowed
                is LivePreviewResult.Success -> Unit
            }
            previewStreamSwitching.set(true)
            try {
                clearFrameQueue()
                // The decode thread treats the next live frames as needing a keyframe, so the new
                // stream starts decoding cleanly at its first keyframe.
                livePreviewNeedKeyframe.set(true)
                when (sendOpenVideoCommandResult(level, stream)) {
                    is PpcsCommandResult.Success -> {
                        // Only a successful switch updates the saved level and stream that the
                        // background resume uses.
                        liveLevel = level
                        liveStream = stream
                        // Frames keep being dropped for PREVIEW_STREAM_SWITCH_STABILIZE_MS (350
                        // ms) after the device answers, and the queue is emptied once more before
                        // the finally lifts the switching flag.
                        delay(PREVIEW_STREAM_SWITCH_STABILIZE_MS)
                        clearFrameQueue()
                        LivePreviewResult.Success(Unit)
                    }
                    PpcsCommandResult.NotConnected -> LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
                    PpcsCommandResult.Timeout -> LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
                }
            } finally {
                previewStreamSwitching.set(false)
            }
        }

    /**
     * Resets the playback timeline: queues emptied, timestamp origin and divisor forgotten so the
     * next frame re-derives them, progress seeded with the target so the unit guess compares
     * against it, and the ended flag cleared so the end can fire again.
     */
    override suspend fun seekPlayback(positionMs: Long): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        val (remotePath, userId) = when (val request = validatePlaybackControlRequest()) {
            is LivePreviewResult.Failure -> return@withContext request
            is LivePreviewResult.Success -> request.value
        }
        playbackPaused = false
        playbackNeedKeyframe.set(true)
        clearFrameQueue()
        clearPlaybackAudioQueue()
        synchronized(audioLock) {
            audioQueue.clear()
            audioLock.notifyAll()
        }
        playbackTimestampBaseRaw = -1L
        playbackTimestampDivisor = 1L
        playbackTimestampDivisorLocked = false
        playbackLastRawTimestamp = -1L
        playbackLastRenderElapsedMs = -1L
        playbackLastRenderPositionMs = -1L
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

    /**
     * Callable from any thread, including the error path's helper thread, and it does not wait for
     * workers: under lifecycleDispatchLock it bumps runToken, closes the callback gate and
     * snapshots then clears every per-run handle; the waits, stop command, session close and
     * native release run on the cleanup thread.
     */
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
            runToken.incrementAndGet()
            acceptingNativeCallbacks.set(false)
            // openedVideo is cleared only when a run was actually running.
            val shouldStop = running.getAndSet(false)
            if (shouldStop) {
                openedVideo = false
            }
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
            // After this block new posts, renders and callbacks of the old run see a stale token
            // or a null target and do nothing.
            sessionHandle = -1
            sessionLease = null
            cmdEventsJob = null
            streamThread = null
            decodeThread = null
            audioPlayThread = null
            playbackAudioDecodeThread = null
            renderTarget = null
            callback = null
            // Drops pending posts of the old run, including the playback timeouts, the startup
            // retry and the end watchdog.
            mainHandler.removeCallbacksAndMessages(null)
        }
        // Talk stops without a close packet, since the session is about to be closed anyway.
        stopTalkingInternal(sendClosePacket = false)
        stopListeningInternal()
        streamJob?.cancel()
        clearFrameQueue()
        clearPlaybackAudioQueue()
        // Wakes every wait loop so the workers see running=false and exit promptly instead of
        // sleeping out their timeouts.
        synchronized(decodeLock) { decodeLock.notifyAll() }
        synchronized(audioLock) { audioLock.notifyAll() }
        synchronized(playbackAudioDecodeLock) { playbackAudioDecodeLock.notifyAll() }
        synchronized(snapshotLock) {
            lastYuv = null
            lastYuvWidth = 0
            lastYuvHeight = 0
        }
        synchronized(nativeCallbackLock) { nativeCallbackLock.notifyAll() }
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
        // Blank device ids become "unknown" only in the cleanup thread's name.
        val cleanupDeviceId = deviceId.ifBlank { "unknown" }
        // Waits for the native workers to exit before closing the session and releasing playback.
        scheduleStopCleanup("ppcs-stop-$cleanupDeviceId") {
            val stoppedDeviceId = deviceId
            val stoppedParserId = parserIdSnap
            val stoppedMediaId = mediaIdSnap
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
            // The stop command matches the mode the run was in: playback sends control 5 for the
            // captured path and user id, live sends an open-video request with command 0; a
            // failure is ignored.
            if (handle >= 0) {
                if (stopPlaybackMode) {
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
                // A lease is closed through its owner; a handle without a lease is closed directly
                // with PPCS_Close.
                if (previewLease != null) {
                    runCatching { runBlocking { previewLease.close() } }
                } else {
                    runCatching { PPCS_APIs.PPCS_Close(handle) }
                }
            }
            // Second wait after the close; if a worker is still alive the recorder and decoder are
            // left unreleased and the cleanup ends here.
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
                return@scheduleStopCleanup
            }
            // Recorder close comes before the decoder release, both for the stopped run's native
            // id, so a new run's ids are never touched.
            finishRecordingSilently(stoppedMediaId)
            releaseNativePlayback(stoppedMediaId)
        }
    }

    /**
     * Copies the last decoded YUV under snapshotLock, converts it to ARGB and writes
     * Photo/<virtualId>-<epoch ms>.jpg at quality 92 under the storage root; no frame yet gives
     * NoFrame.
     */
    override suspend fun captureSnapshot(): MediaAssetOpResult<String> {
        return withContext(Dispatchers.IO) {
            val snapshot = copySnapshotFrame()
            if (snapshot == null) {
                return@withContext MediaAssetOpResult.Failure(
                    MediaAssetFailureReason.NoFrame(MediaAssetOperation.Capture),
                )
            }
            val bitmap = snapshot.toBitmapOrNull()
                ?: return@withContext MediaAssetOpResult.Failure(
                    MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.Capture),
                )
            val picDir = File(mediaStorageRoot(), "Photo")
            if (!picDir.exists()) {
                picDir.mkdirs()
            }
            val file = File(
                picDir,
                "${virtualId}-${System.currentTimeMillis()}.jpg",
            )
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
            if (!running.get() || sessionHandle < 0) {
                return@withContext LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
            }
            // The reader sends through sessionCommandSender, so the connected check above is only
            // a quick early exit.
            infoReader.loadDeviceVideoInfo()
        }
    }

    override suspend fun getDeviceInfo(): LivePreviewResult<LiveDeviceInfo> = withContext(Dispatchers.IO) {
        if (!running.get() || sessionHandle < 0) {
            return@withContext LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
        }
        infoReader.loadDeviceInfo()
    }

    override suspend fun setBrightness(value: Int): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        // Each control goes through runControlCommand, which rejects it without a session and maps
        // NotConnected and Timeout to failures.
        runControlCommand { sessionCommandSender.setBrightness(value) }
    }

    override suspend fun setSaturation(value: Int): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        runControlCommand { sessionCommandSender.setSaturation(value) }
    }

    override suspend fun verticalFlip(): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        runControlCommand { sessionCommandSender.verticalFlip() }
    }

    override suspend fun levelFlip(): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        runControlCommand { sessionCommandSender.levelFlip() }
    }

    override suspend fun setLed(enabled: Boolean): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        runControlCommand { sessionCommandSender.setLed(enabled) }
    }

    override suspend fun setLight(enabled: Boolean): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        runControlCommand { sessionCommandSender.setLight(enabled) }
    }

    /**
     * Success only when the response's preferred code is 0; any other value, including the
     * Int.MIN_VALUE given to preferredCode as its fallback, becomes DeviceRejected with that
     * value.
     */
    override suspend fun openLock(lockPassword: String, value: Int): LivePreviewResult<Unit> =
        withContext(Dispatchers.IO) {
            if (!running.get() || sessionHandle < 0) {
                return@withContext LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
            }
            val request = PpcsOpenLockRequest(
                lockPassword = lockPassword,
                value = value
            )
            when (val result = sessionCommandSender.openLock(request = request)) {
                is PpcsTypedCommandResult.Success -> {
                    val state = result.value.preferredCode(Int.MIN_VALUE)
                    if (state == 0) {
                        LivePreviewResult.Success(Unit)
                    } else {
                        logger.w(tag, "openLock failed: device=$virtualId state=$state")
                        LivePreviewResult.Failure(LivePreviewFailureReason.DeviceRejected(state))
                    }
                }
                PpcsTypedCommandResult.NotConnected -> {
                    LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
                }
                PpcsTypedCommandResult.Timeout -> {
                    LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
                }
                is PpcsTypedCommandResult.DecodeFailed -> {
                    logger.w(
                        tag,
                        "openLock decode failed: device=$virtualId decoder=${result.commandName} raw=${result.rawSummary}",
                        result.cause
                    )
                    LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
                }
            }
        }

    override suspend fun getStreamOptions(): LivePreviewResult<List<LiveStreamOption>> = withContext(Dispatchers.IO) {
        if (!running.get() || sessionHandle < 0) {
            return@withContext LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
        }
        infoReader.loadStreamOptions()
    }

    /**
     * The device command goes first and local state changes only on success, so a failed command
     * leaves listening as it was.
     */
    override suspend fun setListening(enabled: Boolean): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        val result = runControlCommand {
            sendOpenAudioCommand(enabled)
        }
        when (result) {
            is LivePreviewResult.Failure -> return@withContext result
            is LivePreviewResult.Success -> Unit
        }
        listeningEnabled = enabled
        if (enabled) {
            startAudioPlaybackIfNeeded()
        } else {
            stopListeningInternal()
        }
        LivePreviewResult.Success(Unit)
    }

    override fun isListeningEnabled(): Boolean = listeningEnabled

    /**
     * Idempotent while talking; local audio playback is torn down before the microphone opens, and
     * restored if the recorder cannot start.
     */
    override suspend fun startTalking(): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        if (speakingEnabled) return@withContext LivePreviewResult.Success(Unit)
        if (!running.get() || sessionHandle < 0) return@withContext LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
        speakingEnabled = true
        stopAudioPlaybackOnly()
        val ok = startTalkingInternal()
        if (!ok) {
            speakingEnabled = false
            if (listeningEnabled) {
                startAudioPlaybackIfNeeded()
            }
            return@withContext LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
        }
        LivePreviewResult.Success(Unit)
    }

    override suspend fun stopTalking(): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        if (!speakingEnabled) return@withContext LivePreviewResult.Success(Unit)
        stopTalkingInternal(sendClosePacket = true)
        if (listeningEnabled) {
            startAudioPlaybackIfNeeded()
        }
        LivePreviewResult.Success(Unit)
    }

    /**
     * Reuses an active recording's path. Otherwise it builds a bootstrap from the keyframe-led
     * cache under recordLock, initialises the native recorder with the first frame, replays the
     * cached frames, and under recordLock again catches up on frames that arrived meanwhile before
     * isRecording is set.
     */
    override suspend fun startRecording(): MediaAssetOpResult<String> = withContext(Dispatchers.IO) {
        val operation = MediaAssetOperation.StartRecording
        // Yields the active recording path, a new bootstrap, or null when no frame is cached
        val bootstrap: Any? = synchronized(recordLock) {
            if (isRecording) {
                val existing = recordPath
                if (!existing.isNullOrBlank()) return@synchronized existing
            }

            val cached = recordCache.toList()
            if (cached.isEmpty()) return@synchronized null
            val first = cached.first()

            val root = mediaStorageRoot()
            val dir = File(root, "Video")
            if (!dir.exists()) dir.mkdirs()
            val now = System.currentTimeMillis()
            val file = File(dir, "${virtualId}-record-${now}.mov")

            // Output size prefers the last decoded YUV size over the cached frame's; with no
            // decoded frame yet, a cached 1920x1080 frame records at 1920x1080.
            val (ow, oh) = synchronized(snapshotLock) { lastYuvWidth to lastYuvHeight }
            val width = if (ow > 0) ow else first.width
            val height = if (oh > 0) oh else first.height

            // Video type order: the stream's hint, then a guess from the first frame's NAL
            // headers, then the decoder type.
            val vType = streamVideoType ?: guessVideoTypeFromNal(first.data) ?: decoderType
            // Same normalisation as the live audio path, but mapped to the recorder's type codes,
            // which differ from the decoder modes used in handleAudioDataInternal.
            val aType = when (PpcsAudioType.normalizeOrLegacyDefault(loginAudioType)) {
                0 -> 0
                1, 2 -> 5
                3 -> 1
                else -> 5
            }
            val rate = sampleRate.takeIf { it > 0 } ?: 8000

            RecordingBootstrap(
                filePath = file.absolutePath,
                parserId = mediaNativeId,
                frames = cached,
                firstFrame = first,
                videoType = vType,
                outputWidth = width,
                outputHeight = height,
                audioType = aType,
                sampleRate = rate
            )
        }

        if (bootstrap == null) {
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.NoFrame(operation))
        }

        if (bootstrap is String) {
            return@withContext MediaAssetOpResult.Success(bootstrap)
        }

        if (bootstrap !is RecordingBootstrap) {
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(operation))
        }

        val payload = bootstrap
        logger.i(
            "LivePreviewController",
            "record.start.begin device=$virtualId parserId=${payload.parserId} frames=${payload.frames.size} videoType=${payload.videoType} size=${payload.outputWidth}x${payload.outputHeight}"
        )

        // Initialisation runs outside recordLock, so frame callbacks keep filling the cache while
        // the file is being opened; a throw counts as -1.
        val initRes = runCatching {
            synchronized(codecNativeLock) {
                LuMediaDecoder.initVideoRecord(
                    payload.parserId,
                    payload.filePath,
                    15,
                    payload.videoType,
                    payload.outputWidth,
                    payload.outputHeight,
                    payload.firstFrame.data,
                    payload.firstFrame.data.size,
                    payload.audioType,
                    payload.sampleRate
                )
            }
        }.getOrElse { t ->
            logger.w("LivePreviewController", "record.init.failed device=$virtualId parserId=${payload.parserId}", t)
            -1
        }

        if (initRes < 0) {
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(operation))
        }

        // Cached frames are written with their original capture timestamps, starting with the
        // keyframe.
        payload.frames.forEach { frame ->
            writeVideoRecordData(payload.parserId, frame.data, frame.timestampUs, frame.isKeyFrame)
        }

        // The parser may have been replaced while the cached frames were written
        var startedRecording = true
        synchronized(recordLock) {
            if (mediaNativeId != payload.parserId) {
                startedRecording = false
            } else {
                // Frames that arrived while the copy was written are still in the cache, after the
                // copied ones (or alone, once a key frame restarted it); they follow the copy before
                // the cache is cleared, which happens only after the recording is confirmed for the
                // current parser.
                val arrived = if (recordCache.firstOrNull() === payload.firstFrame) recordCache.drop(payload.frames.size) else recordCache.toList()
                arrived.forEach { frame -> writeVideoRecordData(payload.parserId, frame.data, frame.timestampUs, frame.isKeyFrame) }
                recordCache.clear()
                isRecording = true
                recordPath = payload.filePath
            }
        }

        // An invalidated start closes the recorder it opened, so no half-written file stays open
        // under the old id.
        if (!startedRecording) {
            logger.w(
                "LivePreviewController",
                "record.start.invalidated device=$virtualId parserId=${payload.parserId} activeParser=$mediaNativeId"
            )
            runCatching { closeVideoRecorder(payload.parserId) }
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(operation))
        }
        logger.i("LivePreviewController", "record.start.complete device=$virtualId parserId=${payload.parserId} path=${payload.filePath}")
        MediaAssetOpResult.Success(payload.filePath)
    }

    /**
     * Under recordLock it takes the active recording, clearing isRecording and the path, paired
     * with the current mediaNativeId; when not recording, a leftover path comes with an empty id
     * and nothing is closed.
     */
    override suspend fun stopRecording(): MediaAssetOpResult<String> = withContext(Dispatchers.IO) {
        val startedRecord = synchronized(recordLock) {
            if (!isRecording) {
                recordPath?.takeIf { it.isNotBlank() }?.let { Pair(it, "") }
            } else {
                isRecording = false
                val path = recordPath
                recordPath = null
                Pair(path, mediaNativeId)
            }
        }
        if (startedRecord == null) {
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.RecordingNotStarted)
        }
        val path = startedRecord.first
        val nativeId = startedRecord.second
        if (nativeId.isNullOrBlank()) {
            return@withContext if (!path.isNullOrBlank()) {
                MediaAssetOpResult.Success(path)
            } else {
                MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.StopRecording))
            }
        }
        logger.i(
            "LivePreviewController",
            "record.stop.begin device=$virtualId parserId=$nativeId path=$path"
        )
        // A throw while closing is logged and treated like a negative result, so the call fails
        // rather than returning a path to an unfinished file.
        val closeResult = kotlin.runCatching {
            closeVideoRecorder(nativeId)
        }.onFailure { error ->
            logger.w(
                "LivePreviewController",
                "record.close.failed device=$virtualId parserId=$nativeId",
                error
            )
        }.getOrDefault(-1)
        if (closeResult < 0 || path.isNullOrBlank()) {
            return@withContext MediaAssetOpResult.Failure(
                MediaAssetFailureReason.ProcessingFailed(MediaAssetOperation.StopRecording)
            )
        }
        logger.i(
            "LivePreviewController",
            "record.stop.complete device=$virtualId parserId=$nativeId path=$path"
        )
        MediaAssetOpResult.Success(path)
    }

    /**
     * Probes both native classes through getVersion; a throw logs LuMediaDecoder's recorded load
     * failure when it has one and returns false, which the start paths report as
     * DecoderUnavailable.
     */
    private fun isJniAvailable(): Boolean {
        return kotlin.runCatching {
            LuPPCSParseTool.getVersion()
            LuMediaDecoder.getVersion()
        }.onFailure { error ->
            val loadFailure = LuMediaDecoder.getLoadFailure()
            logger.w(
                "LivePreviewController",
                "jni.check.failed device=$virtualId loaded=${LuMediaDecoder.isLibraryLoaded()} loadFailure=${loadFailure?.javaClass?.simpleName ?: "none"}",
                loadFailure ?: error
            )
        }.isSuccess
    }

    /**
     * A blank device id falls back to "preview", so a blank id with token 3 gives preview-media-3.
     */
    private fun buildParserId(token: Long): String {
        return "${virtualId?.ifBlank { "preview" } ?: "preview"}-media-$token"
    }

    private fun buildMediaNativeId(token: Long): String {
        return "${virtualId?.ifBlank { "preview" } ?: "preview"}-native-$token"
    }

    /**
     * Skips null, finished and calling threads; each live worker gets up to
     * WORKER_THREAD_JOIN_ATTEMPTS × WORKER_THREAD_JOIN_STEP_MS = 8 × 500 ms = 4 s, and one that
     * outlives its budget makes the result false while the others are still joined.
     */
    private fun waitForWorkerThreadsToExit(
        stoppedDeviceId: String?,
        stoppedParserId: String?,
        vararg threads: Thread?
    ): Boolean {
        val current = Thread.currentThread()
        var allExited = true
        for (thread in threads) {
            if (thread == null || thread == current || !thread.isAlive) {
                continue
            }
            // Each worker gets its own join budget before moving to the next one
            for (attempt in 0 until WORKER_THREAD_JOIN_ATTEMPTS) {
                runCatching { thread.join(WORKER_THREAD_JOIN_STEP_MS) }
                if (!thread.isAlive) {
                    break
                }
            }
            if (thread.isAlive) {
                logger.w(
                    "LivePreviewController",
                    "stop.worker.timeout device=$stoppedDeviceId parserId=$stoppedParserId thread=${thread.name}"
                )
                allExited = false
            }
        }
        return allExited
    }

    private
    fun awaitAndClearStopCleanup(token: Long): Boolean {
        if (!awaitPendingStopCleanup(token)) {
            return false
        }
        synchronized(stopCleanupLock) {
            val pendingCleanupThread = stopCleanupThread ?: return true
            if (!pendingCleanupThread.isAlive || pendingCleanupThread == Thread.currentThread()) {
                return true
            }
            logger.w(
                "LivePreviewController",
                "stop.cleanup.await.stillAlive device=$virtualId parserId=$parserId pending=${pendingCleanupThread.name}"
            )
            return false
        }
    }

    /**
     * Cleanup threads form a chain: each new one joins the previous for up to
     * STOP_CLEANUP_JOIN_TIMEOUT_MS (6 s) and skips its own block if the previous is still alive,
     * so two cleanups never close sessions or release natives at the same time.
     */
    private fun scheduleStopCleanup(
        name: String,
        block: () -> Unit
    ) {
        val cleanupThread = synchronized(stopCleanupLock) {
            val previousThread = stopCleanupThread
            val thread = Thread {
                try {
                    if (previousThread != null && previousThread != Thread.currentThread() && previousThread.isAlive) {
                        runCatching { previousThread.join(STOP_CLEANUP_JOIN_TIMEOUT_MS) }
                        if (previousThread.isAlive) {
                            logger.w(
                                "LivePreviewController",
                                "stop.cleanup.previous.timeout device=$virtualId parserId=$parserId previous=${previousThread.name} timeoutMs=$STOP_CLEANUP_JOIN_TIMEOUT_MS"
                            )
                            return@Thread
                        }
                    }
                    block()
                } finally {
                    // Clears the slot only if no newer cleanup has replaced it, so
                    // awaitPendingStopCleanup keeps seeing the newest one.
                    synchronized(stopCleanupLock) {
                        if (stopCleanupThread == Thread.currentThread()) {
                            stopCleanupThread = null
                        }
                    }
                }
            }.apply {
                this.name = name
            }
            // Registered before start() so a start that begins right after stop() already sees it.
            stopCleanupThread = thread
            thread
        }
        cleanupThread.start()
    }

    /**
     * Joins only the newest cleanup, which itself waited for its predecessors; on timeout a
     * CommandFailed error is posted for the waiting run if it is still current, and false tells
     * the start worker to give up.
     */
    private fun awaitPendingStopCleanup(token: Long): Boolean {
        val pendingCleanupThread =
            synchronized(stopCleanupLock) { stopCleanupThread } ?: return true
        if (!pendingCleanupThread.isAlive || pendingCleanupThread == Thread.currentThread()) {
            return true
        }
        runCatching { pendingCleanupThread.join(STOP_CLEANUP_JOIN_TIMEOUT_MS) }
        if (pendingCleanupThread.isAlive) {
            logger.w(
                "LivePreviewController",
                "stop.cleanup.await.timeout device=$virtualId parserId=$parserId pending=${pendingCleanupThread.name} timeoutMs=$STOP_CLEANUP_JOIN_TIMEOUT_MS"
            )
            if (token == runToken.get()) {
                mainHandler.post {
                    deliverErrorIfActive(
                        token = token,
                        reason = LivePreviewFailureReason.CommandFailed,
                        observedStatus = null
                    )
                }
            }
            return false
        }
        return true
    }

    /**
     * Drops recording state and the cache, then closes the recorder for the stopped run's id while
     * ignoring errors; the stop cleanup calls it only after the workers have exited.
     */
    private fun finishRecordingSilently(id: String?) {
        synchronized(recordLock) {
            isRecording = false
            recordPath = null
            recordCache.clear()
        }
        if (!LuMediaDecoder.isLibraryLoaded()) {
            return
        }
        runCatching {
            closeVideoRecorder(id)
        }
    }

    private fun clearParserCache(id: String?) {
        if (id.isNullOrBlank()) {
            return
        }
        synchronized(parserNativeLock) {
            LuPPCSParseTool.clearMediaCache(id)
        }
    }

    /**
     * Clears the parser cache, unregisters the parse callback and deinitialises the decoder for
     * one id; each call is wrapped on its own so one failure does not skip the rest.
     */
    private fun releaseNativePlayback(id: String?) {
        if (id.isNullOrBlank()) {
            return
        }
        synchronized(parserNativeLock) {
            runCatching { LuPPCSParseTool.clearMediaCache(id) }
            runCatching { LuPPCSParseTool.unregistCallback(id) }
        }
        synchronized(codecNativeLock) {
            if (LuMediaDecoder.isLibraryLoaded()) {
                runCatching { LuMediaDecoder.deinitDecoder(id) }
            }
        }
    }

    private fun decodeMediaData(id: String?, data: ByteArray) {
        if (id.isNullOrBlank()) {
            return
        }
        synchronized(parserNativeLock) {
            // The check inside the lock stops a read thread of an old run from feeding a parser id
            // that is no longer current.
            if (!running.get() || id != mediaNativeId) return
            LuPPCSParseTool.decodeMediaData(id, data, data.size)
        }
    }

    /**
     * The codec wrappers recheck running and that the id is still mediaNativeId inside
     * codecNativeLock, so a decode thread of an old run cannot reach a decoder that is being
     * released or has been replaced; they return -1 (0 for the size) instead.
     */
    private fun initDecoder(id: String?, reserved: Int): Int {
        return synchronized(codecNativeLock) {
            if (running.get() && id == mediaNativeId && LuMediaDecoder.isLibraryLoaded())
                LuMediaDecoder.initDecoder(id, reserved)
            else -1
        }
    }

    private fun deinitDecoder(id: String?) {
        if (id.isNullOrBlank() || !LuMediaDecoder.isLibraryLoaded()) return
        synchronized(codecNativeLock) { LuMediaDecoder.deinitDecoder(id) }
    }

    private fun decodeVideo(id: String?, data: ByteArray, width: Int, height: Int): Int {
        return synchronized(codecNativeLock) {
            if (running.get() && id == mediaNativeId && LuMediaDecoder.isLibraryLoaded())
                LuMediaDecoder.decodeVideo(id, data, width, height)
            else -1
        }
    }

    private fun getYuvBufferSize(id: String?): Int {
        return synchronized(codecNativeLock) {
            if (running.get() && id == mediaNativeId && LuMediaDecoder.isLibraryLoaded())
                LuMediaDecoder.getYUBBufferSize(id)
            else 0
        }
    }

    private fun getYuvBuffer(id: String?, width: IntArray, height: IntArray, bufferTemp: ByteArray): Int {
        return synchronized(codecNativeLock) {
            if (running.get() && id == mediaNativeId && LuMediaDecoder.isLibraryLoaded())
                LuMediaDecoder.getYUVBuffer(id, width, height, bufferTemp)
            else -1
        }
    }

    /**
     * Recorder writes check neither running nor the id, so startRecording can write its cached
     * frames before isRecording is set.
     */
    private fun writeVideoRecordData(
        id: String?,
        data: ByteArray,
        timestampUs: Long,
        isKeyFrame: Boolean
    ): Int {
        if (id.isNullOrBlank()) {
            return -1
        }
        if (!LuMediaDecoder.isLibraryLoaded()) {
            return -1
        }
        return synchronized(codecNativeLock) {
            LuMediaDecoder.writeVideoData(id, data, data.size, timestampUs, if (isKeyFrame) 1 else 0)
        }
    }

    private fun writeAudioRecordData(
        id: String?,
        data: ByteArray,
        timestampUs: Long
    ): Int {
        if (id.isNullOrBlank()) {
            return -1
        }
        if (!LuMediaDecoder.isLibraryLoaded()) {
            return -1
        }
        return synchronized(codecNativeLock) {
            LuMediaDecoder.writeAudioData(id, data, data.size, timestampUs)
        }
    }

    private fun closeVideoRecorder(id: String?): Int {
        if (id.isNullOrBlank()) {
            return -1
        }
        if (!LuMediaDecoder.isLibraryLoaded()) {
            return -1
        }
        return synchronized(codecNativeLock) {
            LuMediaDecoder.closeVideoRecorder(id)
        }
    }

    /**
     * One-way raw command: the JSON is packed by LuPPCSParseTool.encodeJson with the timezone
     * hours and written to channel 1 without waiting for an answer; any throw or negative write
     * result gives false.
     */
    private fun sendPackedCommandToSession(
        sessionId: Int,
        json: JSONObject,
        timezoneHours: Int
    ): Boolean {
        if (sessionId < 0) {
            return false
        }
        val message = json.toString()
        val encoded = kotlin
            .runCatching {
                LuPPCSParseTool.encodeJson(
                    message,
                    message.length,
                    timezoneHours
                )
            }.getOrNull()
                ?: return false
        val result = kotlin.runCatching {
            PPCS_APIs.PPCS_Write(sessionId, 1, encoded, encoded.size)
        }.getOrNull()
        return (result ?: -1) >= 0
    }

    private fun sendPackedCommandToSession(
        sessionId: Int,
        request: PpcsJsonCommandRequest,
        timezoneHours: Int
    ): Boolean {
        return sendPackedCommandToSession(sessionId, request.toJsonObject(), timezoneHours)
    }

	/**
	 * Used by the stop cleanup after the run state is cleared, so the session and password come in
	 * as captured values instead of being read from fields; the sequence is random in 1..100.
	 */
	private fun sendOpenVideoStopCommand(sessionId: Int, password: String, timezoneHours: Int): Boolean {
		if (sessionId < 0) return false
		val seq = Random.nextInt(1, 101)
		return sendPackedCommandToSession(
			sessionId = sessionId,
			request = PpcsOpenVideoRequest(
				command = 0,
				password = password,
				videoChannel = 0,
				sequence = seq
			),
			timezoneHours = timezoneHours
		)
	}

	/**
	 * Playback counterpart: operate 5 for the captured path and user id, and nothing is sent
	 * unless both are set.
	 */
	private fun sendPlaybackStopCommand(
		sessionId: Int,
		password: String,
		remotePath: String,
		userId: Int,
		timezoneHours: Int
	): Boolean {
		if (sessionId < 0) return false
		if (remotePath.isBlank() || userId <= 0) return false
		return sendPackedCommandToSession(
			sessionId = sessionId,
			request = PpcsPlaybackFileRequest(
				password = password,
				operate = 5,
				userId = userId,
				seekTimePts = 0L,
				fileName = remotePath
			),
			timezoneHours = timezoneHours
		)
	}



	// 解码音频数据，供音频解码器输入一帧再输出一帧使用
	private fun decodeAudioFrame(id: String?, input: ByteArray, audioType: Int, sampleRate: Int, out: ByteArray): Int {
		// Lock order is audioDecodeLock then codecNativeLock; decodeToPcm already holds
		// audioDecodeLock while it fills audioDecodeBuf, and the reentrant monitor lets this call
		// take it again.
		synchronized(audioDecodeLock) {
			synchronized(codecNativeLock) {
				if (!running.get() || id != mediaNativeId) return -1
				if (!LuMediaDecoder.isLibraryLoaded()) return -1
				return LuMediaDecoder.decodeAudio(id, input, audioType, sampleRate, out, out.size)
			}
		}
	}


	// 注册解析回调，设置PPCSParseToolCallback实现以接收解析除的数据
	private fun registerParseCallback(): Boolean {
		// Registers this controller under the current mediaNativeId; a throw becomes false, which
		// the start paths report as DecoderUnavailable.
		return runCatching {
			synchronized(parserNativeLock) { LuPPCSParseTool.registCallback(mediaNativeId, this) }
		}.isSuccess
	}

	// 启动命令事件订阅，收到后又设备ID进行过滤，仅处理属于当前设备的命令事件
	private fun startCmdEventBridge(token: Long) {
		// Replaces any earlier subscription, and events are dropped once the run is stopped or
		// superseded, so a late event never acts on a newer run.
		val vId: String? = virtualId
		cmdEventsJob?.cancel()
		cmdEventsJob = cmdEventBridge.subscribe(scope = cmdEventScope, virtualDeviceId = vId, onEvent = { event ->
			if (!running.get() || token != runToken.get()) return@subscribe
			if (event.virtualDeviceId != vId) return@subscribe

			handleTypedCmdEvent(event)
		})
	}

	// 启动读取线程，从PPCS通道读取媒体数据，放入队列供解码线程处理
private fun startReadThreads(token: Long) {
	// Session, channel and native id are captured once, so this thread keeps reading the session
	// it started with; it ends when running drops or the token moves on.
	val sid = sessionHandle
	if (sid < 0) return

	val channelId = CHANNEL_STREAM
	val nativeId = mediaNativeId

	Thread {
		// One MAX_READ_SIZE (256 KiB) buffer is reused, and each read copies out exactly len bytes
		// before the parser sees them.
		val buf = ByteArray(MAX_READ_SIZE)
		while (running.get() && token == runToken.get()) {
			// lenRef carries the buffer size in and the byte count out; READ_TIMEOUT_MS (10 ms)
			// keeps the loop quick to notice a stop.
			val lenRef = intArrayOf(buf.size)
			val ret = PPCS_APIs.PPCS_Read(sid, channelId, buf, lenRef, READ_TIMEOUT_MS)
			val len = lenRef[0]

			// A timeout does not stop the loop; any other non-zero value reports an error and
			// ends the thread.
			if (ret != 0 && ret != PPCS_APIs.ERROR_TIMEOUT) {
				logger.w("LivePreviewController", "PPCS_Read(stream) failed ret=$ret")
				if (running.get() && token == runToken.get() && running.get()) {
					// The error is reported only while the run is current; a read failure after a
					// stop just ends the thread.
					dispatchErrorAndStop(mapConnectError(ret))
				}
				break
			}

			if (len <= 0) continue
			if (!running.get()) break
			if (token != runToken.get()) break

			val chunk = buf.copyOf(len)
			if (!running.get()) break
			if (token != runToken.get()) break

			try {
				// Parser errors are swallowed, so one bad chunk does not end the read loop.
				decodeMediaData(nativeId, chunk)
			} catch (_: Throwable) {
			}
		}
	}.apply {
		name = "ppcs-stream-$virtualId"
		// Stored before start() so stop() can join the thread as soon as it exists.
		streamThread = this
		start()
	}
}


	// 启动解码线程：从帧队列取帧解码，并渲染得到的 YUV 图像
private fun startDecodeThread(token: Long) {
	// The decode thread keeps the native id it started with and skips frames queued under any
	// other id.
	val nativeId = mediaNativeId

	Thread {
		// needKeyframe and lastFrameNum belong to this thread; the shared flags only ask it to
		// reset them.
		var needKeyframe = true
		var lastFrameNum = -1L

		// 复用缓冲区，避免每帧 new ByteArray 导致面积暴涨
		val outW = IntArray(1)
		val outH = IntArray(1)
		var yuvBuf: ByteArray? = null
		var yuvBufSize = 0

		while (running.get() && token == runToken.get()) {
			// 等队列有数据（阻塞等待，降低空转）
			val frame: CompressedVideoFrame? = synchronized(decodeLock) {
				// Waits in 200 ms slices, also while playback is paused, so queued frames stay in
				// order during a pause.
				while (
					running.get() &&
					token == runToken.get() &&
					(frameQueue.isEmpty() || (isPlaybackMode && playbackPaused))
				) {
					try {
						decodeLock.wait(200)
					} catch (_: InterruptedException) {
						// ignore
					}
				}

				if (
					!running.get() || token != runToken.get() ||
					frameQueue.isEmpty() || (isPlaybackMode && playbackPaused)
				) {
					// Each wake-up that finds nothing to decode also runs the idle end-of-playback
					// check.
					maybeDispatchPlaybackEndedByIdle()
					null
				} else {
					val next = frameQueue.removeFirst()
					// 通知 read 线程队列有空位
					decodeLock.notifyAll()
					next
				}
			}

			val f = frame ?: continue

			if (!running.get() || token != runToken.get()) break
			// Frames of a stream being replaced are discarded.
			if (previewStreamSwitching.get()) {
				continue
			}
			if (f.sourceNativeId != nativeId) {
				continue
			}
			// Playback consumes its keyframe request once; live keeps forcing needKeyframe while
			// livePreviewNeedKeyframe stays set, which only a decoded live keyframe clears.
			if (isPlaybackMode && playbackNeedKeyframe.getAndSet(false)) {
				needKeyframe = true
			}
			if (!isPlaybackMode && livePreviewNeedKeyframe.get()) {
				needKeyframe = true
				lastFrameNum = -1L
			}

			// 丢帧恢复：检测到跳帧，则重新等待关键帧
			val frameGap = if (isPlaybackMode) {
				lastFrameNum >= 0L && (f.frameNum - lastFrameNum) > 1
			} else {
				!livePreviewNeedKeyframe.get() && lastFrameNum >= 0L && (f.frameNum - lastFrameNum) > 1
			}
			if (frameGap) {
				needKeyframe = true
			}
			lastFrameNum = f.frameNum

			// 没拿到关键帧前跳帧，避免花屏
			if (needKeyframe && !f.isKeyFrame) continue

			// 本帧之后的处理统一使用此刻的播放模式
			val isPlaybackMode = this@LivePreviewControllerImpl.isPlaybackMode

			// 回放模式：计算本帧的播放位置，不早于上次渲染的位置
			val duration: Long
			val positionMs: Long?
			if (isPlaybackMode) {
				duration = f.videoDuration.coerceAtLeast(0L)
				// Converts the frame's raw timestamp to a file position; a frame without a
				// positive duration gets position 0.
				positionMs = normalizePlaybackPositionMs(
					rawTimestamp = f.timestamp,
					videoDurationMs = duration
				)
			} else {
				duration = 0L
				positionMs = null
			}
			// The shown position never moves back: a frame normalised to 9 800 ms after one
			// rendered at 10 000 ms is treated as 10 000 ms.
			val effectivePositionMs = if (isPlaybackMode && positionMs != null) {
				val last = playbackLastRenderPositionMs
				if (last >= 0L && positionMs < last) last else positionMs
			} else {
				null
			}

			// Decoding runs under codecNativeLock with a last switch check, so a switch that began
			// after the frame was taken from the queue cannot reach the decoder.
			val decodeSucceeded = synchronized(codecNativeLock) {
				if (previewStreamSwitching.get()) false else decodeVideoFrame(f, f.data)
			}
			if (!decodeSucceeded) {
				// A failed decode waits for the next keyframe instead of feeding the decoder
				// frames that depend on the lost one.
				needKeyframe = true
				continue
			}
			decodedOnce = true
			if (!isPlaybackMode && f.isKeyFrame) {
				livePreviewNeedKeyframe.set(false)
			}
			// A switch that began during the decode discards the output without rendering it; the
			// switch has already asked for a new keyframe.
			if (previewStreamSwitching.get()) {
				needKeyframe = false
				continue
			}

			val yuvSize = runCatching { getYuvBufferSize(nativeId) }.getOrDefault(0)
			// No YUV size marks the decoder for re-initialisation on the next frame, which must be
			// a keyframe.
			if (yuvSize <= 0) {
				// 取不到 YUV 大小：标记解码器需重新初始化，并等待下一个关键帧
				decoderInited = false
				needKeyframe = true
				continue
			}

			// 每条流（子码流/主码流）分辨率会变化，必须跟随 SDK 返回的实际宽高
			if (yuvBuf == null || yuvSize != yuvBufSize) {
				// The buffer is reallocated only when the size changes, e.g. when switching
				// between streams of different resolutions.
				yuvBuf = ByteArray(yuvSize)
				yuvBufSize = yuvSize
			}

			val yuv = yuvBuf!!
			var w = 0
			var h = 0
			// The fetch and the lastYuv update share snapshotLock, so a snapshot copy never reads
			// the buffer while it is refilled; lastYuv points at yuvBuf, which the next frame
			// overwrites.
			synchronized(snapshotLock) {
				val ret = runCatching { getYuvBuffer(nativeId, outW, outH, yuv) }.getOrDefault(-1)
				if (ret >= 0) {
					if (outW[0] > 0 && outH[0] > 0) {
						w = outW[0]
						h = outH[0]
						lastYuv = yuv
						lastYuvWidth = w
						lastYuvHeight = h
					}
				}
			}

			if (w > 0 && h > 0) {
				// Throttle playback rendering so it does not run faster than real time.
				// When a frame is ahead of the wall clock, sleep for about 90% of the lead.
					if (isPlaybackMode && effectivePositionMs != null) {
						val nowMs = SystemClock.elapsedRealtime()

						val prevPosMs = playbackLastRenderPositionMs
						val prevWallMs = playbackLastRenderElapsedMs
						// Records when the position last moved forward, for the stall and watchdog
						// end checks.
						if (prevPosMs < 0L || effectivePositionMs > prevPosMs) {
							playbackLastPositionAdvancedElapsedMs = nowMs
						}

						if (prevWallMs >= 0L && prevPosMs >= 0L) {
							// Last render at position 10 000 ms and wall 5 000 ms, this frame at
							// 10 100 ms and wall 5 040 ms: lag 60, so the thread sleeps 54 ms; a
							// lag of 150 ms or more is not paced.
							val posDelta = effectivePositionMs - prevPosMs
							val wallDelta = nowMs - prevWallMs
							val lag = posDelta - wallDelta

							// Only leads shorter than 150 ms are throttled.
							if (lag in 1L..149L) {
								val nap = (lag * 0.9f).toLong()
								if (nap > 0) {
									try {
										Thread.sleep(nap)
									} catch (_: InterruptedException) {
										// ignore
							}
						}
					}
				}

					val renderedNowMs = SystemClock.elapsedRealtime()
						playbackLastRenderPositionMs = effectivePositionMs
						playbackLastRenderElapsedMs = renderedNowMs
						// Runs after every playback render, so a position stuck near the end is
						// noticed even while frames keep coming.
						maybeDispatchPlaybackEndedByStall(
							positionMs = effectivePositionMs,
							durationMs = duration,
							nowElapsedMs = renderedNowMs
						)
					}

				// Rendering is skipped if the run stopped since the decode, and it happens under
				// lifecycleDispatchLock so a stop cannot clear renderTarget mid-render.
				renderFrameIfActive(token, yuv, w, h)

				// The first rendered frame of a run or resumed stream posts onFirstFrame and, in
				// live preview, saves the device thumbnail.
				if (!firstFrameDispatched) {
					firstFrameDispatched = true
					dispatchFirstFrame()
				}

					// Progress needs a known duration; the position is clamped to it and posted at
					// most every 500 ms, and the compare-and-set lets only one post through per
					// slot.
					if (isPlaybackMode && effectivePositionMs != null && duration > 0L) {
						val clampedPosMs = effectivePositionMs.coerceIn(0L, duration)
						playbackProgressLastPositionMs = clampedPosMs

						val nowMs = SystemClock.elapsedRealtime()
						val lastDispatch = lastPlaybackProgressDispatchElapsedMs.get()
					if (
						nowMs - lastDispatch >= 500L &&
						lastPlaybackProgressDispatchElapsedMs.compareAndSet(lastDispatch, nowMs)
					) {
						postCallbackToMain(token) {
							it.onPlaybackProgress(clampedPosMs, duration)
						}
					}
				}
			}

			// A rendered frame, or one with no usable size, ends the wait for a keyframe.
			needKeyframe = false
		}
	}.apply {
		name = "ppcs-decode-$virtualId"
		decodeThread = this
		start()
	}
}




	/**
	 * Initialises the decoder lazily with decoderType, which earlier hints may have set, and a
	 * failed init is retried on the next frame. A failed non-keyframe is just false; a failed
	 * playback keyframe only sets playbackCodecFallbackTried, and a failed live keyframe counts
	 * toward a debug log every third failure before any frame decoded.
	 */
	private fun decodeVideoFrame(frame: CompressedVideoFrame, data: ByteArray): Boolean {
		val nativeId = mediaNativeId
		if (!decoderInited) {
			decoderInited = initDecoder(nativeId, decoderType) >= 0
			if (!decoderInited) return false
		}

		val ret = runCatching {
			decodeVideo(nativeId, data, frame.width, frame.height)
		}.getOrDefault(-1)
		if (ret >= 0) {
			if (!isPlaybackMode) liveKeyframeDecodeFailures = 0
			return true
		}

		if (!frame.isKeyFrame) return false
		if (isPlaybackMode) {
			if (isDebugBuild && !playbackCodecFallbackTried) {
				logger.w(
					"LivePreviewController",
					"playback keyframe decode failed, keep current codec and wait next frame: id=$virtualId type=$decoderType"
				)
			}
			playbackCodecFallbackTried = true
			return false
		}

		// Live preview: do not release/init decoder on isolated keyframe failures.
		liveKeyframeDecodeFailures += 1
		if (!decodedOnce && liveKeyframeDecodeFailures >= 3) {
			liveKeyframeDecodeFailures = 0
			if (isDebugBuild) {
				logger.w(
					"LivePreviewController",
					"live keyframe decode failed, keep current decoder and wait next keyframe: id=$virtualId type=$decoderType"
				)
			}
		}
		return false
	}
	/**
	 * Scans up to six Annex B start codes (00 00 01 or 00 00 00 01) and reads the next byte both
	 * as an H.264 type (low 5 bits: 5 IDR, 7 SPS, 8 PPS) and as an H.265 type (bits 1-6: 19/20
	 * IDR, 32 VPS, 33 SPS, 34 PPS); the first NAL matching only one codec decides, and when both
	 * matched H.265 wins.
	 */
	private fun guessVideoTypeFromNal(data: ByteArray): Int? {
		if (data.size < 6) return null
		fun findStartCode(bs: ByteArray, from: Int): IntArray? {
			var i = maxOf(from, 0)
			val n = bs.size
			while (i < n - 3) {
				if (bs[i] == 0.toByte() && bs[i + 1] == 0.toByte()) {
					if (bs[i + 2] == 1.toByte()) return intArrayOf(i, i + 3)
					if (i + 3 < n && bs[i + 2] == 0.toByte() && bs[i + 3] == 1.toByte()) return intArrayOf(i, i + 4)
				}
				i += 1
			}
			return null
		}

		var scanStart = 0
		var hasH265 = false
		var hasH264 = false
		var parsed = 0
		while (scanStart < data.size - 4 && parsed < 6) {
			val sc = findStartCode(data, scanStart) ?: break
			val headerPos = sc[1]
			if (headerPos >= data.size) break
			// Header 0x67 gives H.264 type 7 and H.265 type 51, so H.264; header 0x40 gives H.264
			// type 0 and H.265 type 32, so H.265.
			val b = data[headerPos].toInt() and 0xFF
			val h264 = b and 0x1F
			val h265 = (b and 0x7E) shr 1

			when (h264) {
				5, 7, 8 -> hasH264 = true
			}
			when (h265) {
				19, 20, 32, 33, 34 -> hasH265 = true
			}

			if (hasH265 && !hasH264) return VIDEO_TYPE_H265
			if (hasH264 && !hasH265) return VIDEO_TYPE_H264

			scanStart = headerPos + 1
			parsed += 1
		}

		if (hasH265) return VIDEO_TYPE_H265
		if (hasH264) return VIDEO_TYPE_H264
		return null
	}

	/**
	 * paramArr[3] equal to 3 selects H.265 and any other value H.264; an array shorter than four
	 * entries gives no hint.
	 */
	private fun hintedVideoTypeFromParam(paramArr: IntArray?): Int? {
		if (paramArr == null || paramArr.size <= 3) return null
		return if (paramArr[3] == 3) VIDEO_TYPE_H265 else VIDEO_TYPE_H264
	}

	/**
	 * A parameter hint wins; without one only keyframes are sniffed for NAL types.
	 */
	private fun resolveVideoTypeHint(frameData: ByteArray, isKeyFrame: Boolean, paramHint: Int?): Int? {
		if (paramHint != null) return paramHint
		return if (isKeyFrame) guessVideoTypeFromNal(frameData) else null
	}

    /**
     * Parser callback; like the other handle* entries it is counted in activeNativeCallbacks so
     * the stop cleanup can wait for it to return.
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
        // Only the current run's parser id is served; undecodable bytes become an empty string,
        // and a null event is ignored.
        if (!running.get() || devid != mediaNativeId) return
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
     * Only playback-file events during playback are acted on: a non-zero result posts a
     * CommandFailed error, state -1 before the first frame triggers a startup retry, and state 4
     * reports the end with the last known duration.
     */
    private fun handleTypedCmdEvent(event: PpcsTypedCmdEvent) {
        if (!isPlaybackMode) return
        if (event is PpcsPlaybackFileCmdEvent) {
            val state = event.response.state ?: -1
            val result = event.response.result
            logger.w("LivePreviewController", "PlaybackFile callback: state=$state result=$result summary=${event.rawSummary}")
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
        // Frames are ignored before video is opened, while backgrounded or switching, and for any
        // parser id but the current one.
        if (!running.get() || !openedVideo || previewPausedForBackground || previewStreamSwitching.get() || devid != mediaNativeId) return
        if (isPlaybackMode && videoDuration > 0L) {
            playbackLastDurationMs = videoDuration
        }
        if (isPlaybackMode && length > 0) {
            playbackLastVideoPacketElapsedMs = SystemClock.elapsedRealtime()
        }
        // Empty packets carry no frame; during playback, one that arrives within 3 s of a known
        // duration after something decoded ends playback: position 58 000 of 60 000 ms leaves 2
        // 000 and ends it.
        if (length <= 0) {
            if (isPlaybackMode) {
                val durationMs = if (videoDuration > 0L) videoDuration else playbackLastDurationMs
                val positionMs = playbackLastRenderPositionMs.coerceAtLeast(0L)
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
        if (paramArr != null && paramArr.size >= 4) {
            // 99 is passed through; other positive values are shifted down by one, the rest map to -1.
            val rawBattery = paramArr[2]
            val level = if (rawBattery == 99) 99 else if (rawBattery > 0) rawBattery - 1 else -1
            // Only a change is posted to the callback.
            if (level != batteryType) {
                batteryType = level
                postCallbackToMain(runToken.get()) {
                    it.onBatteryTypeChanged(level)
                }
            }
        }

        val currentNativeId = mediaNativeId
        // The frame is trimmed to length when the array is longer; an exact-length array is used
        // without copying.
        val frameData = if (length == data.size) data else data.copyOf(length)
        // frameType 1 marks a keyframe; it restarts the record cache and can end a wait for a
        // keyframe.
        val isKey = frameType == 1
        val hintedVideoType = resolveVideoTypeHint(frameData, isKey, hintedVideoTypeFromParam(paramArr))
        // Only H.264 (10) and H.265 (13) hints count, and the decoder type follows them only
        // before the decoder is initialised and before anything decoded, so a mid-stream hint
        // never changes a running decoder.
        if (hintedVideoType != null && (hintedVideoType == 10 || hintedVideoType == 13)) {
            streamVideoType = hintedVideoType
            if (!decoderInited && !decodedOnce) {
                decoderType = hintedVideoType
            }
        }

        // Capture time in microseconds from System.nanoTime, shared by the record cache and live
        // recording.
        val nowUs = System.nanoTime() / 1000
        synchronized(recordLock) {
            // The record cache restarts at every keyframe so it always begins with one.
            if (isKey) recordCache.clear()
            // After a keyframe clears the cache, it is the first entry. Non-keyframes are appended
            // only once a keyframe is in the cache. At 240 frames the cache is emptied until the
            // next keyframe.
            if ((isKey && recordCache.isEmpty()) || recordCache.isNotEmpty()) {
                if (recordCache.size >= RECORD_CACHE_MAX_FRAMES) {
                    recordCache.clear()
                } else {
                    recordCache.addLast(RecordVideoFrame(frameData, width, height, isKey, nowUs))
                }
            }
            // Live recording writes each frame under recordLock, which keeps its order against
            // startRecording's catch-up step.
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
                    frameQueue.size >= PLAYBACK_VIDEO_QUEUE_CAPACITY
                ) {
                    if (playbackVideoBackpressureLogged.compareAndSet(false, true)) {
                        logger.w(
                            TAG,
                            "playback.video.backpressure device=$virtualId queue=${frameQueue.size} " +
                                "capacity=$PLAYBACK_VIDEO_QUEUE_CAPACITY",
                        )
                    }
                    try {
                        decodeLock.wait(PLAYBACK_QUEUE_BACKPRESSURE_WAIT_MS)
                    } catch (e: InterruptedException) {
                    }
                }
                // A pause, stop or parser change while blocked drops this frame.
                if (!running.get() || playbackPaused || currentNativeId != mediaNativeId) return
            } else if (frameQueue.size > 15 && !isKey) {
                // Live preview drops frames when behind and waits for the next keyframe.
                livePreviewNeedKeyframe.set(true)
                return
            } else if (frameQueue.size > 30) {
                // With 20 queued a non-keyframe is dropped while a keyframe is still queued; above
                // 30 the whole backlog is flushed first and only a keyframe is kept.
                frameQueue.clear()
                livePreviewNeedKeyframe.set(true)
                if (!isKey) return
            }
            // Each frame carries the native id it came from, so the decode thread can drop frames
            // from an older parser.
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
            decodeLock.notifyAll()
        }
    }

    /**
     * Turns a raw timestamp into a file position in ms: first as a relative time in ms or µs;
     * failing that, the first raw value becomes an origin and later values are offsets divided by
     * a divisor set from the first non-zero delta. Raw 1 000 000 000 then 1 000 040 000 with a 60
     * s file gives delta 40 000, divisor 1000 and position 40 ms.
     */
    private fun normalizePlaybackPositionMs(rawTimestamp: Long, videoDurationMs: Long): Long {
        val durationMs = videoDurationMs.coerceAtLeast(0L)
        if (durationMs <= 0L) return 0L
        val rawValue = rawTimestamp.coerceAtLeast(0L)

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
        // Offsets before the origin clamp to 0, and the position is clamped to the duration.
        val offset = (rawValue - playbackTimestampBaseRaw).coerceAtLeast(0L)
        if (!playbackTimestampDivisorLocked) {
            val delta = abs(rawValue - playbackLastRawTimestamp)
            if (delta > 0L) {
                playbackTimestampDivisor = inferPlaybackTimestampDivisorFromFrameDelta(delta, playbackTimestampDivisor)
                playbackTimestampDivisorLocked = true
            }
        }
        playbackLastRawTimestamp = rawValue
        val positionMs = (offset / playbackTimestampDivisor.coerceAtLeast(1L)).coerceIn(0L, durationMs)
        return positionMs
    }

    /**
     * Null when the raw value exceeds (duration + 1.5 s) in µs, since it then fits neither unit.
     * On the first frame the unit is the reading within 1.5 s of the expected position: a 60 000
     * ms file seeked to 30 000 with raw 30 020 000 has a µs error of 20 and a ms error of 30 000,
     * so µs wins and gives 30 020. Otherwise a value only valid as µs picks µs, or the expected
     * position is returned unlocked.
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
        val rawAsUsToMs = (rawTimestampMs / 1000L).coerceIn(0L, durationMs)

        if (!playbackTimestampDivisorLocked) {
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
                // With expected position 0, raw 40 000 in a 60 s file fits both units, so 0 is
                // returned unlocked; a next raw 80 000 gives delta 40 000, divisor 1000 and
                // position 80.
                if (rawTimestampMs > maxRawMs && rawAsUsToMs <= durationMs) {
                    playbackTimestampDivisor = 1_000L
                    playbackTimestampDivisorLocked = true
                    return rawAsUsToMs
                }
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
     * Fallback end used when the decode thread wakes with nothing to decode: within
     * PLAYBACK_END_NEAR_END_WINDOW_MS (4 s) of the end and no video packet for 1.2 s; 57 000 of 60
     * 000 ms with the last packet 1 500 ms ago ends playback.
     */
    private fun maybeDispatchPlaybackEndedByIdle() {
        if (!isPlaybackMode || playbackPaused || playbackEndedDispatched.get() || !decodedOnce) return
        val durationMs = playbackLastDurationMs.coerceAtLeast(0L)
        val positionMs = playbackLastRenderPositionMs.coerceAtLeast(0L)
        val lastPacketAt = playbackLastVideoPacketElapsedMs
        if (durationMs <= 0L || positionMs <= 0L || lastPacketAt <= 0L) return
        val remainingMs = (durationMs - positionMs).coerceAtLeast(0L)
        val idleMs = SystemClock.elapsedRealtime() - lastPacketAt
        if (remainingMs > PLAYBACK_END_NEAR_END_WINDOW_MS || idleMs < 1_200L) return
        logger.w(
            TAG,
            "playback idle end fallback: id=$virtualId pos=$positionMs dur=$durationMs remain=$remainingMs idle=$idleMs",
        )
        dispatchPlaybackEnded(durationMs)
    }

    /**
     * Checked after each playback render: within 4 s of the end and no forward movement of the
     * position for 1.5 s, as when frames keep coming with the same position.
     */
    private fun maybeDispatchPlaybackEndedByStall(
        positionMs: Long,
        durationMs: Long,
        nowElapsedMs: Long,
    ) {
        if (!isPlaybackMode || playbackPaused || playbackEndedDispatched.get() || !decodedOnce) return
        if (durationMs <= 0L || positionMs <= 0L) return
        val remainingMs = (durationMs - positionMs).coerceAtLeast(0L)
        if (remainingMs > PLAYBACK_END_NEAR_END_WINDOW_MS) return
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
     * Re-posts itself every second while the run is current, in playback and not yet ended, and
     * stops once the end fires or the run changes; stop() also removes it from the handler.
     */
    private fun schedulePlaybackEndWatchdog(token: Long) {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!running.get() || token != runToken.get() || !isPlaybackMode || playbackEndedDispatched.get()) return
                maybeDispatchPlaybackEndedByWatchdog()
                if (running.get() && token == runToken.get() && isPlaybackMode && !playbackEndedDispatched.get()) {
                    mainHandler.postDelayed(this, PLAYBACK_END_WATCHDOG_INTERVAL_MS)
                }
            }
        }, PLAYBACK_END_WATCHDOG_INTERVAL_MS)
    }

    /**
     * Same test as the stall check but from the main thread with PLAYBACK_END_WATCHDOG_TAIL_MS (4
     * s) and PLAYBACK_END_WATCHDOG_STALL_MS (2 s), so the end is still reported when no frame
     * reaches the decode thread.
     */
    private fun maybeDispatchPlaybackEndedByWatchdog() {
        if (!isPlaybackMode || playbackPaused || playbackEndedDispatched.get() || !decodedOnce) {
            return
        }
        val dur = playbackLastDurationMs.coerceAtLeast(0L)
        val pos = playbackLastRenderPositionMs.coerceAtLeast(0L)
        val lastAdvance = playbackLastPositionAdvancedElapsedMs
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

    /**
     * After PLAYBACK_FIRST_FRAME_TIMEOUT_MS (12 s) without a first frame one restart is tried and
     * the timeout re-armed; once PLAYBACK_MAX_START_RETRY (1) is spent, the run fails with
     * PlaybackTimeout.
     */
    private fun schedulePlaybackFirstFrameTimeout(token: Long) {
        mainHandler.postDelayed({
            if (!running.get() || token != runToken.get()) {
                return@postDelayed
            }
            if (!isPlaybackMode || firstFrameDispatched) {
                return@postDelayed
            }
            if (retryPlaybackStartIfNeeded("first_frame_timeout")) {
                schedulePlaybackFirstFrameTimeout(token)
                return@postDelayed
            }
            dispatchErrorAndStop(LivePreviewFailureReason.PlaybackTimeout)
        }, PLAYBACK_FIRST_FRAME_TIMEOUT_MS)
    }

    /**
     * Restarts playback with a new random user id, resets the timeline and frame queue, and
     * resends control 1 from position 0 after PLAYBACK_RETRY_DELAY_MS (800 ms) if still no frame
     * showed; returns false once a frame showed, the budget is spent or there is no path.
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
        playbackStartupRetryCount += 1
        playbackUserId = nextUserId
        playbackPreviousUserId = nextUserId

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
            if (running.get() && isPlaybackMode && !firstFrameDispatched) {
                playbackFile(path, nextUserId, 1, 0L)
            }
        }, PLAYBACK_RETRY_DELAY_MS)
        return true
    }

    /**
     * The new id is redrawn until it differs from the given one; with previous id 0 any value in
     * 1..100 is taken at once.
     */
    private fun nextPlaybackUserId(previousUserId: Int): Int {
        // Pick a random id in 1..100 that differs from the previous one.
        var next = (1..100).random()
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
        // Audio is dropped while listening is off or while talking, so the shared AudioTrack is
        // never fed while the microphone is in use.
        if (!listeningEnabled || speakingEnabled) {
            return
        }
        if (isPlaybackMode && playbackPaused) {
            return
        }
        // Playback uses the whole array and ignores length, live trims to length capped at the
        // array size; playback frames also carry their own audio type, live uses the login type.
        val callbackLength = if (isPlaybackMode) data.size else length
        if (!isPlaybackMode && callbackLength <= 0) {
            return
        }

        val actualType = if (isPlaybackMode) frameType else loginAudioType
        val normalizedType = PpcsAudioType.normalizeOrLegacyDefault(actualType)
        val actualSampleRate = sampleRate.takeIf { it > 0 } ?: 8000
        // nanoTime divided by MS_TO_US (1000) gives a microsecond timestamp for the recorder.
        val timestampUs = System.nanoTime() / MS_TO_US
        val audioData = if (isPlaybackMode) {
            data.copyOf()
        } else {
            data.copyOf(callbackLength.coerceAtMost(data.size))
        }
        if (audioData.isEmpty()) {
            return
        }

        // Playback audio goes to its decode thread, so this parser thread only enqueues and may
        // block on backpressure; live audio is decoded right here.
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
            // Type 1 needs no decoding: the same bytes go to playback and, while recording, to the
            // recorder.
            normalizedType == 1 -> {
                enqueuePcmAudio(audioData)
                synchronized(recordLock) {
                    if (isRecording) {
                        runCatching { writeAudioRecordData(devid, audioData, timestampUs) }
                    }
                }
            }
            else -> {
                // Map the normalized audio type to the decoder mode.
                val mode = when (normalizedType) {
                    0 -> 0
                    2 -> 4
                    3 -> 1
                    else -> 5
                }
                // Decoding happens on the parser callback thread; a failed decode drops the frame
                // from both playback and recording.
                val pcm = decodeToPcm(
                    input = audioData,
                    codec = mode,
                    sampleRate = actualSampleRate,
                    idOverride = devid
                )
                if (pcm != null) {
                    enqueuePcmAudio(pcm)
                    synchronized(recordLock) {
                        if (isRecording) {
                            // The recorder gets decoded PCM for type 2 and the encoded bytes for
                            // every other type.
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

    private fun sendOpenVideoCommand(level: Int, stream: Int, resetStreamCache: Boolean = true) {
        sendOpenVideoCommandResult(level, stream, resetStreamCache)
    }

    /**
     * Clears the parser's media cache first unless told not to, so the parser starts the new
     * stream empty; the request uses a random user id in 1..100 and the caller blocks until the
     * sender answers.
     */
    private fun sendOpenVideoCommandResult(
        level: Int,
        stream: Int,
        resetStreamCache: Boolean = true
    ): PpcsCommandResult {
        if (resetStreamCache) {
            runCatching { clearParserCache(mediaNativeId) }
        }
        val userId = (1..100).random()
        val request = PpcsOpenVideoRequest(
            level,
            password,
            stream,
            userId
        )
        return runBlocking { sessionCommandSender.openVideo(request) }
    }

    private fun sendOpenAudio(enabled: Boolean): Boolean {
        return sendOpenAudioCommand(enabled) is PpcsCommandResult.Success
    }

    /**
     * Blocks the calling thread until the device answers; setListening runs it from the IO
     * dispatcher.
     */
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
        return playbackFileCommandResult(remotePath, userId, control, pos, resetStreamCache) is PpcsCommandResult.Success
    }

    // ---------------------------------------------------------------------------
    // Shared audio - PCM queue + single AudioTrack + single shared playback thread
    // ---------------------------------------------------------------------------

    private fun playbackFileCommandResult(
        remotePath: String,
        userId: Int,
        control: Int,
        pos: Long,
        resetStreamCache: Boolean = true,
    ): PpcsCommandResult {
        // As with open-video, the parser cache is cleared by default before a playback control
        // goes out, which also happens for pause, resume and seek.
        if (resetStreamCache) {
            runCatching { clearParserCache(mediaNativeId) }
        }
        val request = PpcsPlaybackFileRequest(password, userId, control, pos, remotePath)
        return runBlocking {
            sessionCommandSender.playbackFile(request)
        }
    }

    private fun stopPlaybackIfNeeded() {
        val path = playbackRemotePath.trim()
        val id = playbackUserId
        if (path.isNotBlank() && id > 0) {
            // Control code 5 closes the remote playback session.
            playbackFile(path, id, 5, 0L, false)
        }
    }

    /**
     * Brings up the AudioTrack and the shared play thread only while running, listening and not
     * talking; repeated calls reuse what exists and just wake the queue.
     */
    private fun startAudioPlaybackIfNeeded() {
        if (!running.get() || !listeningEnabled || speakingEnabled) return
        initAudioTrackIfNeeded()
        startAudioPlayThreadIfNeeded()
        synchronized(audioLock) { audioLock.notifyAll() }
    }

    /**
     * Creates the shared AudioTrack at the session rate (8000 when unknown) with twice the minimum
     * buffer and replaces an existing track of another rate, so after a rate change to 16000 Hz an
     * 8000 Hz track is released and rebuilt. A track that does not reach STATE_INITIALIZED is
     * released and left null.
     */
    private fun initAudioTrackIfNeeded() {
        val targetSt = sampleRate.takeIf { it > 0 } ?: DEFAULT_AUDIO_SAMPLE_RATE
        val minBuf = AudioTrack.getMinBufferSize(
            targetSt,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) {
            logger.w(
                TAG,
                "playback.audio.track.init.failed device=$virtualId sampleRate=$targetSt reason=invalidBuffer"
            )
            return
        }
        synchronized(audioTrackIoLock) {
            val existing = audioTrack
            if (existing != null && audioTrackSampleRate != targetSt) {
                audioTrack = null
                audioTrackSampleRate = 0
                runCatching { existing.stop() }
                runCatching { existing.release() }
            }
            if (audioTrack != null) return@synchronized
            val created = runCatching {
                AudioTrackCompat.createPlaybackTrack(targetSt, minBuf * 2).apply { play() }
            }.onFailure { error ->
                logger.w(
                    TAG,
                    "playback.audio.track.init.failed device=$virtualId sampleRate=$targetSt reason=create",
                    error
                )
            }.getOrNull()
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

    /**
     * Under audioPlayThreadLock concurrent callers start at most one play thread; a running thread
     * only gets a new track if it lost its own.
     */
    private fun startAudioPlayThreadIfNeeded() {
        synchronized(audioPlayThreadLock) {
            if (!running.get()) return
            if (!listeningEnabled || speakingEnabled) return
            val existing = audioPlayThread
            if (existing != null && existing.isAlive) {
                if (audioTrack == null) initAudioTrackIfNeeded()
                return
            }
            initAudioTrackIfNeeded()
            if (audioTrack == null) return
            val thread = Thread { runAudioPlayLoop() }
            thread.name = "ppcs-audio-play-$virtualId"
            audioPlayThread = thread
            thread.start()
        }
    }

    /**
     * Takes PCM from audioQueue and writes it to the current track, waiting in AUDIO_QUEUE_WAIT_MS
     * slices while the queue is empty, listening is off, talking is on, no track exists or
     * playback is paused; on exit, normal or by throw, it clears audioPlayThread only if it still
     * points at this thread.
     */
    private fun runAudioPlayLoop() {
        try {
            while (running.get()) {
                var stopped = false
                val pcm: ByteArray? = synchronized(audioLock) {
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
                        val frame = audioQueue.removeFirst()
                        // Wake producers waiting on a full playback queue.
                        audioLock.notifyAll()
                        frame
                    }
                }
                if (stopped) break
                if (pcm == null || !listeningEnabled || speakingEnabled || (isPlaybackMode && playbackPaused)) continue
                runCatching {
                    // The write holds audioTrackIoLock so the track cannot be released mid-write,
                    // and the conditions are checked again inside the lock.
                    synchronized(audioTrackIoLock) {
                        val track = audioTrack ?: return@synchronized
                        if (!running.get() || !listeningEnabled || speakingEnabled || (isPlaybackMode && playbackPaused)) return@synchronized
                        writePcmToAudioTrack(track, pcm)
                    }
                }
            }
        } catch (t: Throwable) {
            synchronized(audioPlayThreadLock) {
                if (audioPlayThread === Thread.currentThread()) audioPlayThread = null
            }
            throw t
        }
        synchronized(audioPlayThreadLock) {
            if (audioPlayThread === Thread.currentThread()) audioPlayThread = null
        }
    }

    /**
     * Shared by both modes; it calls startAudioPlaybackIfNeeded so the first frame after listening
     * starts brings up the track and the play thread.
     */
    private fun enqueuePcmAudio(pcm: ByteArray) {
        if (!listeningEnabled || speakingEnabled || (isPlaybackMode && playbackPaused)) return
        if (pcm.isEmpty()) return
        startAudioPlaybackIfNeeded()
        synchronized(audioLock) {
            // Playback mode blocks the producer when the queue is full; live mode drops the oldest frame.
            if (isPlaybackMode) {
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
                if (!running.get() || !listeningEnabled || speakingEnabled || playbackPaused) return@synchronized
            } else if (audioQueue.size >= AUDIO_QUEUE_CAPACITY) {
                // Live with 64 queued drops the oldest buffer to make room, keeping the delay
                // bounded.
                audioQueue.removeFirst()
            }
            audioQueue.addLast(pcm)
            audioLock.notifyAll()
        }
    }

    /**
     * Loops because AudioTrack.write may accept fewer bytes than offered; a result of zero or
     * less, including ERROR_DEAD_OBJECT or a throw, releases the track, rebuilds it if it was
     * still the shared one and drops the rest of this buffer. Callers hold audioTrackIoLock, which
     * initAudioTrackIfNeeded takes again.
     */
    private fun writePcmToAudioTrack(track: AudioTrack, pcm: ByteArray) {
        var off = 0
        while (off < pcm.size && running.get() && listeningEnabled && !speakingEnabled) {
            val n = runCatching { track.write(pcm, off, pcm.size - off) }.getOrDefault(-1)
            if (n == AudioTrack.ERROR_DEAD_OBJECT) {
                logger.w(TAG, "playback.audio.track.deadObject device=$virtualId sampleRate=$audioTrackSampleRate pcmSize=${pcm.size - off}")
            }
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

    /**
     * Output capacity is the larger of 10 KiB and 9× input for G.726 (codec 4) or 4× input
     * otherwise, capped at 256 KiB; a 320-byte G.726 frame gets max(10240, 2880) = 10240. The
     * result is copied out, so each caller gets its own array.
     */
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
        if (outLen <= 0) null else audioDecodeBuf.copyOf(outLen)
    }

    private fun stopListeningInternal() {
        // Listening is turned off before the queue is cleared, so a producer racing with this call
        // drops its frame instead of enqueueing it.
        listeningEnabled = false
        synchronized(audioLock) {
            audioQueue.clear()
            audioLock.notifyAll()
        }
        stopAudioPlaybackOnly()
    }

    /**
     * Tears playback down without touching listeningEnabled: both queues are emptied and the track
     * released, while the play thread keeps waiting for a new track.
     */
    private fun stopAudioPlaybackOnly() {
        clearPlaybackAudioQueue()
        synchronized(audioLock) {
            audioQueue.clear()
            audioLock.notifyAll()
        }
        synchronized(audioTrackIoLock) {
            val track = audioTrack
            audioTrack = null
            audioTrackSampleRate = 0
            runCatching { track?.stop() }
            runCatching { track?.release() }
        }
    }

    /**
     * Opens the microphone at the session rate (8000 if unknown), mono 16-bit, with twice the
     * minimum buffer; the talk thread reads PCM, encodes it with G711AEncoder at one byte per
     * two-byte sample and sends each chunk until talking stops.
     */
    private fun startTalkingInternal(): Boolean {
        if (talkThread != null) {
            return true
        }
        val minRate = if (sampleRate > 0) sampleRate else 8000
        val minBufferSize = AudioRecord.getMinBufferSize(
            minRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBufferSize <= 0) {
            return false
        }
        val localAudioRecord = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                minRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * 2,
            )
        } catch (_: Throwable) {
            return false
        }
        if (localAudioRecord.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { localAudioRecord.release() }
            return false
        }
        audioRecord = localAudioRecord
        val t = Thread {
            try {
                localAudioRecord.startRecording()
            } catch (t: Throwable) {
                logger.w(TAG, "startRecording failed", t)
                // A failed start tears talk down only if this thread is still the registered talk
                // thread.
                synchronized(talkStopLock) { if (talkThread === Thread.currentThread()) stopTalkingInternal(sendClosePacket = false) }
                return@Thread
            }
            val pcmBuffer = ByteArray(minBufferSize)
            while (running.get() && speakingEnabled) {
                val readLen = localAudioRecord.read(pcmBuffer, 0, pcmBuffer.size)
                // Read errors back off for 20 ms; zero-length reads retry at once.
                if (readLen <= 0) { if (readLen < 0) try { Thread.sleep(20) } catch (_: InterruptedException) {}; continue }
                // A trailing odd byte is cut so only whole 16-bit samples are encoded; 641 bytes
                // read encode as 640 into 320.
                val evenLen = readLen - (readLen % 2); if (evenLen <= 0) continue
                val out = ByteArray(evenLen / 2); val written = runCatching { G711AEncoder.encode(pcmBuffer, 0, evenLen, out) }.getOrDefault(0); if (written <= 0) continue; sendTalkAudio(if (written == out.size) out else out.copyOf(written), false)
            }
            // A loop that ended because talking stopped elsewhere finds another talk thread or
            // none registered and does nothing.
            synchronized(talkStopLock) { if (talkThread === Thread.currentThread()) stopTalkingInternal(sendClosePacket = false) }
        }.apply { name = "ppcs-talk-$virtualId" }
        talkThread = t
        t.start()
        return true
    }

    private fun stopTalkingInternal(sendClosePacket: Boolean) {
        // Returns at once when nothing is active; otherwise clears speakingEnabled, stops and
        // releases the recorder, interrupts and forgets the talk thread and, if asked, sends a
        // closing audio packet; the identity checks in the talk thread keep a newer talk session
        // from being stopped by an old thread.
        synchronized(talkStopLock) { if (!speakingEnabled && audioRecord == null && talkThread == null) return; speakingEnabled = false; val localAudioRecord = audioRecord; audioRecord = null; runCatching { localAudioRecord?.stop() }; runCatching { localAudioRecord?.release() }; val t = talkThread; if (t != null) { t.interrupt(); talkThread = null }; if (sendClosePacket) sendTalkAudio(null, true) }
    }

    private fun sendTalkAudio(data: ByteArray?, close: Boolean): Boolean {
        // Packs audio with LuPPCSParseTool.encodeAudioData, whose last argument is 0 for the close
        // packet and 1 for data, and writes it to CHANNEL_CMD; false without a session or on any
        // failure.
        val handle = sessionHandle; if (handle < 0) return false
        val packet = runCatching { LuPPCSParseTool.encodeAudioData(data, 1, 16, if (sampleRate > 0) sampleRate else 8000, if (close) 0 else 1) }.getOrNull() ?: return false
        return runCatching { PPCS_APIs.PPCS_Write(handle, CHANNEL_CMD, packet, packet.size) }.getOrDefault(-1) >= 0
    }

    /**
     * Clearing also wakes a producer blocked on a full playback queue and the decode thread.
     */
    private fun clearFrameQueue() { synchronized(decodeLock) { frameQueue.clear(); decodeLock.notifyAll() } }

    private fun clearPlaybackAudioQueue() {
        synchronized(playbackAudioDecodeLock) {
            playbackAudioQueue.clear()
            playbackAudioDecodeLock.notifyAll()
        }
    }

    /**
     * Blocks the parser callback thread in 50 ms slices while
     * MAX_PLAYBACK_ENCODED_AUDIO_QUEUE_SIZE (2048) frames wait; the frame is dropped if playback
     * stops, pauses, listening changes or the parser id moves meanwhile.
     */
    private fun enqueuePlaybackAudioFrame(frame: EncodedAudioFrame) {
        synchronized(playbackAudioDecodeLock) {
            while (
                running.get() &&
                isPlaybackMode &&
                listeningEnabled &&
                !speakingEnabled &&
                !playbackPaused &&
                frame.sourceNativeId == mediaNativeId &&
                playbackAudioQueue.size >= MAX_PLAYBACK_ENCODED_AUDIO_QUEUE_SIZE
            ) {
                if (playbackEncodedAudioBackpressureLogged.compareAndSet(false, true)) {
                    logger.w(
                        TAG,
                        "playback.audio.encoded.backpressure device=$virtualId queue=${playbackAudioQueue.size} capacity=$MAX_PLAYBACK_ENCODED_AUDIO_QUEUE_SIZE",
                    )
                }
                try {
                    playbackAudioDecodeLock.wait(50)
                } catch (_: InterruptedException) {
                }
            }
            if (
                !running.get() ||
                !isPlaybackMode ||
                !listeningEnabled ||
                speakingEnabled ||
                playbackPaused ||
                frame.sourceNativeId != mediaNativeId
            ) {
                return
            }
            playbackAudioQueue.addLast(frame)
            playbackAudioDecodeLock.notifyAll()
        }
    }

    private fun startPlaybackAudioDecodeThread(token: Long) {
        // One per playback run; stop() nulls the handle, so the next playback starts a fresh
        // thread.
        if (playbackAudioDecodeThread != null) return
        val activeNativeId = mediaNativeId
        // Decodes queued frames off the parser thread and feeds enqueuePcmAudio, which may block
        // when the PCM queue is full; that chain pushes back through the encoded queue to the
        // parser callback.
        val t = Thread {
            while (running.get() && token == runToken.get()) {
                val job = synchronized(playbackAudioDecodeLock) {
                    while (running.get() && token == runToken.get() && (playbackAudioQueue.isEmpty() || playbackPaused)) {
                        try { playbackAudioDecodeLock.wait(200) } catch (_: InterruptedException) {}
                    }
                    if (!running.get() || token != runToken.get() || playbackAudioQueue.isEmpty() || playbackPaused) null
                    else playbackAudioQueue.removeFirst().also { playbackAudioDecodeLock.notifyAll() }
                } ?: continue
                if (!running.get() || token != runToken.get()) break
                // Frames from an older parser id, or arriving while listening is off or talking,
                // are discarded without decoding.
                if (job.sourceNativeId != activeNativeId || !listeningEnabled || speakingEnabled) continue
                val normalizedFrameType = PpcsAudioType.normalizeOrLegacyDefault(job.frameType)
                // Type 1 is already PCM; the others map to the decoder's audio type.
                val pcm = if (normalizedFrameType == 1) {
                    job.data
                } else {
                    // Same mode mapping as the live path, except that normalised types outside
                    // 0..3 skip the frame instead of defaulting to mode 5.
                    val audioCodecForHeader = when (normalizedFrameType) {
                        0 -> 0
                        2 -> 4
                        3 -> 1
                        else -> null
                    } ?: continue
                    decodeToPcm(job.data, audioCodecForHeader, job.sampleRate, job.sourceNativeId) ?: run {
                        // Only the first decode failure of a run is logged.
                        if (playbackAudioDecodeFailureLogged.compareAndSet(false, true)) {
                            logger.w(
                                TAG,
                                "playback.audio.decode.failed device=$virtualId nativeId=${job.sourceNativeId} frameType=${job.frameType} audioType=$audioCodecForHeader sampleRate=${job.sampleRate} dataSize=${job.data.size} callbacks=${playbackAudioCallbackCount.get()}",
                            )
                        }
                        continue
                    }
                }
                val decodedCount = playbackAudioDecodedCount.incrementAndGet()
                if (decodedCount <= 5L || decodedCount % 100L == 0L) {
                    logger.d(
                        TAG,
                        "playback.audio.decoded device=$virtualId nativeId=${job.sourceNativeId} count=$decodedCount frameType=${job.frameType} encodedSize=${job.data.size} pcmSize=${pcm.size} sampleRate=${job.sampleRate}",
                    )
                }
                if (!running.get() || token != runToken.get() || !listeningEnabled || speakingEnabled) continue
                enqueuePcmAudio(pcm)
            }
        }.apply { name = "ppcs-playback-audio-decode-${virtualId}" }
        playbackAudioDecodeThread = t
        t.start()
    }

    /**
     * Forgets everything tied to the current stream (queued frames and PCM, the snapshot, open
     * state, first-frame and thumbnail flags), so a resumed stream is handled like a new start and
     * reports onFirstFrame again.
     */
    private fun resetPreviewTransientState() {
        clearFrameQueue(); livePreviewNeedKeyframe.set(true); synchronized(audioLock) { audioQueue.clear(); audioLock.notifyAll() }; synchronized(snapshotLock) { lastYuv = null; lastYuvWidth = 0; lastYuvHeight = 0 }; openedVideo = false; firstFrameDispatched = false; decodedOnce = false; thumbnailSaveRequested = false; liveKeyframeDecodeFailures = 0
    }

    /**
     * The soft pause keeps the session and threads: it sends open-video with level 0 and stream 0
     * without clearing the parser cache, closes device audio when asked and stops local playback;
     * openedVideo is false afterwards, so late frames are ignored.
     */
    private fun pausePreviewStreamSoft(closeAudio: Boolean): Boolean { resetPreviewTransientState(); val ok = sendOpenVideoCommandResult(level = 0, stream = 0, resetStreamCache = false) is PpcsCommandResult.Success; if (closeAudio) runCatching { sendOpenAudio(false) }; stopAudioPlaybackOnly(); return ok }
    /**
     * Reopens video with the saved level and stream, clearing the parser cache, and marks
     * openedVideo; if audio was on it reopens it, and a failed audio reopen turns listening off
     * while the result stays true because video is back.
     */
    private fun resumePreviewStreamSoft(level: Int, stream: Int, restoreAudio: Boolean): Boolean { resetPreviewTransientState(); if (sendOpenVideoCommandResult(level, stream) !is PpcsCommandResult.Success) return false; openedVideo = true; if (!restoreAudio) return true; if (sendOpenAudio(true)) { startAudioPlaybackIfNeeded(); return true }; listeningEnabled = false; stopAudioPlaybackOnly(); return true }

    private fun dispatchConnecting() { postCallbackToMain(runToken.get()) { it.onConnecting() } }
    /**
     * The thumbnail save starts before onFirstFrame is posted; it returns at once in playback or
     * when a save is already requested.
     */
    private fun dispatchFirstFrame() { saveDeviceThumbnailAsync(); postCallbackToMain(runToken.get()) { it.onFirstFrame() } }
    /**
     * Live only, once per stream: writes thumbnail/<virtualId>.jpg scaled to at most
     * DEVICE_THUMBNAIL_MAX_WIDTH (480) px wide at quality 82, replacing the previous one; any
     * failure clears the flag so a later first frame can retry.
     */
    private fun saveDeviceThumbnailAsync() {
        if (isPlaybackMode || virtualId.isBlank() || thumbnailSaveRequested) return
        thumbnailSaveRequested = true
        Thread {
            val copied = copySnapshotFrame() ?: run { thumbnailSaveRequested = false; return@Thread }
            val source = copied.toBitmapOrNull() ?: run { thumbnailSaveRequested = false; return@Thread }
            val thumbDir = File(mediaStorageRoot(), "thumbnail").apply { if (!exists()) mkdirs() }
            val thumbBitmap = source.toThumbnailBitmap(DEVICE_THUMBNAIL_MAX_WIDTH)
            val saved = writeBitmapAsJpeg(File(thumbDir, "$virtualId.jpg"), thumbBitmap, DEVICE_THUMBNAIL_QUALITY_PERCENT)
            if (!saved) { thumbnailSaveRequested = false; logger.w(TAG, "save device thumbnail failed: id=$virtualId") }
        }.apply { name = "ppcs-thumb-$virtualId" }.start()
    }

    /**
     * The copy is made under snapshotLock, so the caller keeps a stable frame while the decode
     * thread refills its buffer.
     */
    private fun copySnapshotFrame(): SnapshotFrame? { return synchronized(snapshotLock) { val y = lastYuv ?: return null; val w = lastYuvWidth; val h = lastYuvHeight; if (w <= 0 || h <= 0) null else SnapshotFrame(y.copyOf(), w, h) } }

    /**
     * The RGBA buffer holds 4 bytes per pixel, 1280×720 needing 3 686 400 bytes; convertYUV2RGB's
     * return is used as the valid byte count, and zero or less means failure.
     */
    private fun SnapshotFrame.toBitmapOrNull(): Bitmap? {
        val rgba = ByteArray(width * height * 4)
        val converted = runCatching {
            LuMediaDecoder.convertYUV2RGB(yuv420p, width, height, rgba)
        }.onFailure {
            logger.w(TAG, "convertYUV2RGB failed", it)
        }.getOrDefault(-1)
        if (converted <= 0) {
            return null
        }
        return runCatching {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba, 0, converted))
            bitmap
        }.onFailure {
            logger.w(TAG, "build bitmap from snapshot failed", it)
        }.getOrNull()
    }

    /**
     * Keeps the aspect ratio with integer maths: 1920×1080 scaled to width 480 gives 1080*480/1920
     * = 270 rows; bitmaps no wider than maxWidth are returned unchanged.
     */
    private fun Bitmap.toThumbnailBitmap(maxWidth: Int): Bitmap {
        if (maxWidth <= 0 || maxWidth >= width) {
            return this
        }
        val targetWidth = maxWidth
        val targetHeight = maxOf(1, height * targetWidth / width)
        return runCatching {
            Bitmap.createScaledBitmap(this, targetWidth, targetHeight, true)
        }.getOrDefault(this)
    }

    // Succeeds whenever no exception is thrown; the result of compress itself is not checked.
    private fun writeBitmapAsJpeg(file: File, bitmap: Bitmap, quality: Int): Boolean {
        return runCatching {
            file.outputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            }
        }.isSuccess
    }

    /**
     * The compare-and-set lets the first of the event, empty-packet, idle, stall and watchdog
     * paths win; it also clears the pause flag.
     */
    private fun dispatchPlaybackEnded(finalDurationMs: Long) {
        if (!playbackEndedDispatched.compareAndSet(false, true)) {
            return
        }
        playbackPaused = false
        val token = runToken.get()
        postCallbackToMain(token) { it.onPlaybackEnded() }
    }

    /**
     * Posts the error without stopping; used before any thread of the run has started.
     */
    private fun dispatchError(
        reason: LivePreviewFailureReason,
        observedStatus: LivePreviewObservedStatus? = null
    ) {
        if (!errorDispatched.compareAndSet(false, true)) {
            return
        }
        val token = runToken.get()
        mainHandler.post {
            deliverErrorIfActive(
                token = token,
                reason = reason,
                observedStatus = observedStatus
            )
        }
    }

    /**
     * Delivers the error, then runs stop() on a fresh thread so the main thread never blocks in
     * it; the stop is skipped if another start or stop has already moved the token.
     */
    private fun dispatchErrorAndStop(
        reason: LivePreviewFailureReason,
        observedStatus: LivePreviewObservedStatus? = null
    ) {
        if (!errorDispatched.compareAndSet(false, true)) {
            return
        }
        val token = runToken.get()
        mainHandler.post {
            deliverErrorIfActive(
                token = token,
                reason = reason,
                observedStatus = observedStatus
            )
            Thread {
                if (token != runToken.get()) return@Thread
                stop()
            }.start()
        }
    }

    private fun isRunActive(token: Long): Boolean {
        return running.get() && token == runToken.get()
    }

    /**
     * Closing on its own thread keeps the start worker from blocking on a lease it no longer
     * needs.
     */
    private fun closeLeaseAsync(lease: PpcsSessionLease) {
        Thread {
            runBlocking {
                lease.close()
            }
        }.start()
    }

    /**
     * Builds the same Success shape the session opener returns, so both start paths continue with
     * one code path.
     */
    private fun PpcsSessionLease.toBootstrapSuccess():
        LivePreviewSessionOpenResult.Success {
        return LivePreviewSessionOpenResult.Success(
            lease = this,
            workMode = workMode,
            sampleRate = loginResponse.sampleRate,
            audioType = loginResponse.audioType,
            deviceType = loginResponse.deviceType
        )
    }

    /**
     * Delivered only for the run that raised it; unlike postCallbackToMain it does not require
     * running, so errors raised before a run has started still reach the callback.
     */
    private fun deliverErrorIfActive(
        token: Long,
        reason: LivePreviewFailureReason,
        observedStatus: LivePreviewObservedStatus?
    ) {
        synchronized(lifecycleDispatchLock) {
            if (token != runToken.get()) return
            callback?.onError(
                LivePreviewError(
                    reason = reason,
                    observedStatus = observedStatus
                )
            )
        }
    }

    /**
     * Holding lifecycleDispatchLock keeps stop() from clearing renderTarget while a frame is
     * drawn.
     */
    private fun renderFrameIfActive(
        token: Long,
        yuv420p: ByteArray,
        width: Int,
        height: Int
    ) {
        synchronized(lifecycleDispatchLock) {
            if (!running.get() || token != runToken.get()) {
                return
            }
            renderTarget?.renderYuv420p(
                yuv420p = yuv420p,
                width = width,
                height = height
            )
        }
    }

    /**
     * Running and the token are checked on the main thread at delivery time, under
     * lifecycleDispatchLock, so a callback posted by a run that has since stopped is dropped.
     */
    private fun postCallbackToMain(
        token: Long,
        block: (LivePreviewController.Callback) -> Unit
    ) {
        mainHandler.post {
            synchronized(lifecycleDispatchLock) {
                if (!running.get() || token != runToken.get()) {
                    return@post
                }
                callback?.let(block)
            }
        }
    }

    /**
     * Maps a failing PPCS_Read result: -1 becomes PpcsUnavailable, -4 and -8 InvalidDeviceId,
     * anything else ConnectionLost with the code.
     */
    private fun mapConnectError(code: Int): LivePreviewFailureReason {
        return when (code) {
            -1 -> LivePreviewFailureReason.PpcsUnavailable
            -4, -8 -> LivePreviewFailureReason.InvalidDeviceId
            else -> LivePreviewFailureReason.ConnectionLost(code)
        }
    }

    private suspend fun runControlCommand(
        action: suspend () -> PpcsCommandResult
    ): LivePreviewResult<Unit> {
        if (!running.get() || sessionHandle < 0) {
            return LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
        }
        return when (action()) {
            is PpcsCommandResult.Success -> LivePreviewResult.Success(Unit)
            PpcsCommandResult.NotConnected -> LivePreviewResult.Failure(
                LivePreviewFailureReason.NotConnected
            )
            PpcsCommandResult.Timeout -> LivePreviewResult.Failure(
                LivePreviewFailureReason.CommandFailed
            )
        }
    }

    /**
     * Pause, resume and seek need a running playback with a path and a positive user id; the
     * trimmed path and the id are returned as a pair.
     */
    private fun validatePlaybackControlRequest(): LivePreviewResult<Pair<String, Int>> {
        if (!running.get() || sessionHandle < 0) {
            return LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
        }
        if (!isPlaybackMode) {
            return LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
        }
        val remotePath = playbackRemotePath.trim()
        val userId = playbackUserId
        if (remotePath.isBlank() || userId <= 0) {
            return LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
        }
        return LivePreviewResult.Success(remotePath to userId)
    }

    /**
     * Stream switches are refused in playback and while paused for background, since the soft
     * resume reopens video with the saved values.
     */
    private fun validatePreviewSwitchAllowed(): LivePreviewResult<Unit> {
        if (!running.get() || sessionHandle < 0) {
            return LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
        }
        if (isPlaybackMode || previewPausedForBackground) {
            return LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
        }
        return LivePreviewResult.Success(Unit)
    }

    private fun runPlaybackControlCommand(
        remotePath: String,
        userId: Int,
        control: Int,
        pos: Long
    ): LivePreviewResult<Unit> {
        return when (playbackFileCommandResult(remotePath, userId, control, pos)) {
            is PpcsCommandResult.Success -> LivePreviewResult.Success(Unit)
            PpcsCommandResult.NotConnected -> LivePreviewResult.Failure(
                LivePreviewFailureReason.NotConnected
            )
            PpcsCommandResult.Timeout -> LivePreviewResult.Failure(
                LivePreviewFailureReason.CommandFailed
            )
        }
    }

    private fun handleDownloadDataInternal(
        devid: String,
        data: ByteArray,
        length: Int,
        pakNum: Int,
        userid: Int
    ) {
    }

    // A large raw delta means the timestamps need dividing by 1000; once chosen, that divisor is kept.
    private fun inferPlaybackTimestampDivisorFromFrameDelta(
        rawDelta: Long,
        currentDivisor: Long
    ): Long = when {
        // A delta of 40 000 gives 1000; a delta of 40 gives 1 unless the current divisor is
        // already 1000.
        rawDelta >= 5000L -> 1000L
        currentDivisor == 1000L -> 1000L
        else -> 1L
    }

    /**
     * Timing, capacity and channel constants; VIDEO_TYPE_H264 and VIDEO_TYPE_H265 (10 and 13) are
     * the codec ids that decoderType and the frame hints use.
     */
    private companion object {
        const val CHANNEL_CMD: Byte = 1
        const val CHANNEL_STREAM: Byte = 0
        /**
         * Read buffer of 256 KiB, the largest chunk one PPCS_Read can return here.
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
        /**
         * Budget for parser callbacks to return before the stop cleanup moves on.
         */
        const val STOP_CLEANUP_AWAIT_TIMEOUT_MS = 6000L
        const val STOP_CLEANUP_RETRY_DELAY_MS = 250L
        const val STOP_WORKER_JOIN_ATTEMPTS = 8
        const val STOP_WORKER_JOIN_TIMEOUT_MS = 500L
        const val TAG = "LivePreviewController"
        const val tag = "LivePreviewController"
        const val WORKER_THREAD_JOIN_ATTEMPTS = 8
        const val WORKER_THREAD_JOIN_STEP_MS = 500L
        /**
         * How long a new cleanup or a starting run waits for the previous cleanup thread.
         */
        const val STOP_CLEANUP_JOIN_TIMEOUT_MS = 6000L
        const val VIDEO_TYPE_H264 = 10
        const val VIDEO_TYPE_H265 = 13
        const val PLAYBACK_START_TIMEOUT_MS = 30_000L
        const val PLAYBACK_RETRY_DELAY_MS = 800L
        const val PLAYBACK_MAX_START_RETRY = 1
        const val PLAYBACK_END_WATCHDOG_TAIL_MS = 4_000L
        const val PLAYBACK_END_WATCHDOG_STALL_MS = 2_000L
        const val MS_TO_US = 1_000L
        const val AV_CODEC_TYPE_G726 = 4
        const val DEFAULT_AUDIO_SAMPLE_RATE = 8000
        const val AUDIO_QUEUE_CAPACITY = 64
        const val PLAYBACK_AUDIO_QUEUE_CAPACITY = 2048
        const val AUDIO_QUEUE_WAIT_MS = 200L
        const val PLAYBACK_AUDIO_BACKPRESSURE_WAIT_MS = 50L
        const val DEFAULT_AUDIO_DECODE_BUFFER_SIZE = 10240
        const val MAX_AUDIO_DECODE_BUFFER_SIZE = 256 * 1024
        const val MAX_PLAYBACK_ENCODED_AUDIO_QUEUE_SIZE = 2048
        const val DEVICE_THUMBNAIL_MAX_WIDTH = 480
        const val DEVICE_THUMBNAIL_QUALITY_PERCENT = 82
    }
}
