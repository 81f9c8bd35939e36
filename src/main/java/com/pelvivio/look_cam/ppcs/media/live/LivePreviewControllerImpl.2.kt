/*
 * Drives a camera's live preview and its recorded-file playback over a PPCS session. A start call
 * bumps runToken and resets per-run state on the caller's thread, then hands the slow work to a
 * background thread. That worker waits for any earlier stop to finish and re-arms the decode flags
 * under lifecycleDispatchLock. It then initialises the SDK, opens or reuses a session lease,
 * registers the parse callback and starts the command bridge, read and decode threads before
 * sending the open-video or play-file command. Each stage rechecks the token, so a newer start or
 * a stop makes an older worker quit, and a lease that arrives too late is closed.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.PpcsBootstrapSdk
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import mykj.ppcstool.com.LuPPCSParseTool

/**
 * Implements both the controller API and the parser tool callback, so native parse results come
 * back into this same object.
 */
internal class LivePreviewControllerImpl(
    private val ppcsSdk: PpcsBootstrapSdk,
    private val logger: Logger,
) : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {
    /**
     * Guards the per-run reset and the swap of callback and render target; because the token check
     * sits inside it, the reset and the supersession test happen as one step.
     */
    private val lifecycleDispatchLock = Object()

    /**
     * Set true only by a worker after its token has passed the check inside the lock.
     */
    private val running = AtomicBoolean(false)

    /**
     * startPlayback clears this before its worker exists, and it is set again only inside the
     * locked reset.
     */
    private val acceptingNativeCallbacks = AtomicBoolean(false)

    /**
     * Only ever grows: each start takes incrementAndGet, and a worker whose captured token no
     * longer equals the current value abandons its run.
     */
    private val runToken = AtomicLong(0L)

    /**
     * Cleared at the start of each playback run.
     */
    private val errorDispatched = AtomicBoolean(false)

    @Volatile
    private var callback: LivePreviewController.Callback? = null

    @Volatile
    private var renderTarget: YuvRenderTarget? = null

    @Volatile
    private var sessionLease: PpcsSessionLease? = null

    /**
     * Stays -1 until a bootstrap succeeds; a negative id from the bootstrap ends the run with
     * CommandFailed.
     */
    @Volatile
    private var sessionHandle = -1

    @Volatile
    private var parserId: String? = null

    @Volatile
    private var mediaNativeId: String? = null

    /**
     * Holds the trimmed device id; a blank value makes startPlayback report InvalidDeviceId.
     */
    @Volatile
    private var virtualId: String = ""

    @Volatile
    private var password: String? = null

    /**
     * Feeds nextPlaybackUserId and is overwritten with the id it returns, so each playback start
     * derives its user id from the last one.
     */
    @Volatile
    private var playbackPreviousUserId: Int = 0

    @Volatile
    private var playbackRemotePath: String = ""

    /**
     * This and the next five playback timestamp fields are reset by startPlayback: base, last raw
     * and render values to -1, divisor to 1 and unlocked.
     */
    @Volatile
    private var playbackTimestampBaseRaw = -1L

    @Volatile
    private var playbackTimestampDivisor = 1L

    @Volatile
    private var playbackTimestampDivisorLocked: Boolean = false

    @Volatile
    private var playbackLastRawTimestamp = -1L

    @Volatile
    private var playbackLastRenderElapsedMs = -1L

    @Volatile
    private var playbackLastRenderPositionMs = -1L

    @Volatile
    private var liveKeyframeDecodeFailures: Int = 0

    @Volatile
    private var deviceType: String? = null

    @Volatile
    private var sampleRate: Int = 0

    @Volatile
    private var loginAudioType: Int = 0

    /**
     * Reset to 10 by every run's locked reset.
     */
    @Volatile
    private var decoderType: Int = 10

    /**
     * Cleared to null by every run's locked reset.
     */
    @Volatile
    private var streamVideoType: Int? = null

    @Volatile
    private var openedVideo: Boolean = false

    @Volatile
    private var decoderInited: Boolean = false

    @Volatile
    private var decodedOnce: Boolean = false

    @Volatile
    private var firstFrameDispatched: Boolean = false

    @Volatile
    private var thumbnailSaveRequested: Boolean = false

    @Volatile
    private var listeningEnabled: Boolean = false

    @Volatile
    private var isPlaybackMode: Boolean = false

    /**
     * startPlayback clears it; on the live path, if it is true once the threads are running, the
     * queue is cleared and no open-video command is sent.
     */
    @Volatile
    private var previewPausedForBackground: Boolean = false

    private val previewStreamSwitching = AtomicBoolean(false)

    /**
     * Set true by every run's locked reset.
     */
    private val livePreviewNeedKeyframe = AtomicBoolean(false)

    /**
     * Set true by startPlayback for each new run.
     */
    private val playbackNeedKeyframe = AtomicBoolean(false)

    @Volatile
    private var playbackUserId: Int = 0

    @Volatile
    private var playbackPaused: Boolean = false

    @Volatile
    private var playbackCommandSent: Boolean = false

    @Volatile
    private var playbackLastDurationMs: Long = 0L

    @Volatile
    private var playbackLastVideoPacketElapsedMs: Long = 0L

    @Volatile
    private var playbackLastPositionAdvancedElapsedMs: Long = 0L

    /**
     * Seeded with the requested start position, clamped to zero.
     */
    @Volatile
    private var playbackProgressLastPositionMs: Long = -1L

    @Volatile
    private var playbackCodecFallbackTried: Boolean = false

    @Volatile
    private var playbackLastDecoderReinitElapsedMs: Long = 0L

    /**
     * Cleared for each playback run.
     */
    private val playbackEndedDispatched = AtomicBoolean(false)

    private val lastPlaybackProgressDispatchElapsedMs = AtomicLong(0L)

    @Volatile
    private var playbackStartupRetryCount: Int = 0

    private val playbackAudioDecodeFailureLogged = AtomicBoolean(false)

    private val playbackFirstVideoLogged = AtomicBoolean(false)

    private val playbackAudioCallbackCount = AtomicLong(0L)

    private val playbackAudioDecodedCount = AtomicLong(0L)

    private val playbackVideoBackpressureLogged = AtomicBoolean(false)

    private val playbackEncodedAudioBackpressureLogged = AtomicBoolean(false)

    private val playbackPcmBackpressureLogged = AtomicBoolean(false)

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
            // If the previous run's cleanup cannot be awaited, the run fails with CommandFailed
            // before any state is reset.
            if (!impl.awaitPendingStopCleanup(token)) {
                impl.dispatchErrorAndStop(LivePreviewFailureReason.CommandFailed)
                return
            }
            synchronized(impl.lifecycleDispatchLock) {
                // A stop or a newer start between launch and here has bumped the token, so the
                // worker quits silently and leaves the newer run's state alone.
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
                // Drops frames queued by an earlier run before this run produces any.
                impl.clearFrameQueue()
            }
            impl.dispatchConnecting()
            // SDK initialisation failure ends the run with PpcsUnavailable.
            if (!impl.ppcsSdk.ensureInitialized()) {
                impl.dispatchErrorAndStop(LivePreviewFailureReason.PpcsUnavailable)
                return
            }
            // Each slow stage below is followed by another isRunActive check, so a superseded run
            // stops at the next stage boundary.
            if (impl.isRunActive(token)) {
                if (!impl.isJniAvailable()) {
                    impl.dispatchErrorAndStop(LivePreviewFailureReason.DecoderUnavailable)
                    return
                }
                if (impl.isRunActive(token)) {
                    // A lease passed in is turned into a success via toBootstrapSuccess; if there
                    // is none, or the conversion gives null, runBlocking blocks this worker until
                    // startBootstrap opens a session.
                    val success = lease?.let { impl.toBootstrapSuccess(it) }
                    val bootstrap: LivePreviewSessionOpenResult =
                        success ?: runBlocking { startBootstrap(impl, allowWarmSessionReuse) }
                    // The failure's reason and observedStatus are both forwarded to the error
                    // dispatch.
                    if (bootstrap is LivePreviewSessionOpenResult.Failure) {
                        impl.dispatchErrorAndStop(
                            LivePreviewFailureReason.SessionOpenFailed(bootstrap.reason),
                            bootstrap.observedStatus
                        )
                        return
                    }
                    // Any result that is neither Failure nor Success throws.
                    if (bootstrap !is LivePreviewSessionOpenResult.Success) {
                        throw NoWhenBranchMatchedException()
                    }
                    // A session that opened after this run was superseded is closed asynchronously
                    // instead of stored, so it is never attached to the newer run.
                    if (!impl.isRunActive(token)) {
                        impl.closeLeaseAsync(bootstrap.lease)
                        return
                    }
                    impl.sessionLease = bootstrap.lease
                    impl.sessionHandle = bootstrap.lease.sessionId
                    impl.sampleRate = bootstrap.sampleRate
                    impl.loginAudioType = bootstrap.audioType
                    val deviceType = bootstrap.deviceType
                    // deviceType was reset to "" above, so the first non-blank value always fires;
                    // for example a bootstrap type "A" against "" posts onDeviceTypeChanged("A"),
                    // while a blank type posts nothing.
                    if (!deviceType.isBlank() && deviceType != impl.deviceType) {
                        impl.deviceType = deviceType
                        impl.postCallbackToMain(token) { it.onDeviceTypeChanged(deviceType) }
                    }
                    if (impl.isRunActive(token)) {
                        // A negative session id from a successful bootstrap still counts as
                        // CommandFailed.
                        if (impl.sessionHandle < 0) {
                            impl.dispatchErrorAndStop(LivePreviewFailureReason.CommandFailed)
                            return
                        }
                        // If the parse callback cannot be registered, the run fails with
                        // DecoderUnavailable.
                        if (!impl.registerParseCallback()) {
                            impl.dispatchErrorAndStop(LivePreviewFailureReason.DecoderUnavailable)
                            return
                        }
                        if (impl.isRunActive(token)) {
                            // The command bridge, read threads and decode thread all start before
                            // any open-video command is sent.
                            impl.startCmdEventBridge(token)
                            impl.startReadThreads(token)
                            impl.startDecodeThread(token)
                            // While backgrounded, the threads keep running but openedVideo stays
                            // false and no video is requested.
                            if (impl.previewPausedForBackground) {
                                impl.clearFrameQueue()
                                return
                            }
                            if (impl.isRunActive(token)) {
                                // openedVideo is set before the command goes out, using the
                                // configured level and stream.
                                impl.openedVideo = true
                                impl.sendOpenVideoCommand(config.level, config.stream)
                                return
                            }
                        }
                    }
                }
            }
        } catch (thrown: Throwable) {
            // Every throwable is passed through rethrow and thrown again from this worker.
            throw rethrow(thrown)
        }
    }

    /**
     * Cancels any current run, takes a new token, resets all playback bookkeeping on the caller's
     * thread, validates the input, then does the session work on a new thread.
     */
    override fun startPlayback(
        config: PlaybackFileConfig,
        renderTarget: YuvRenderTarget,
        allowWarmSessionReuse: Boolean,
        callback: LivePreviewController.Callback
    ) {
        // stop runs before the token is taken, so the new token is newer than anything the stopped
        // run held.
        stop()
        val token = runToken.incrementAndGet()
        errorDispatched.set(false)
        virtualId = config.virtualDeviceId.trim()
        password = config.password
        playbackRemotePath = config.remotePath.trim()
        // The user id is derived from the previous start's id and remembered for the next start.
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
        // Negative start positions are clamped: -500 becomes 0, while 90000 stays 90000.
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
        // Both native ids are built from the new token, so they change with every run.
        parserId = buildParserId(token)
        mediaNativeId = buildMediaNativeId(token)
        // Cleared before the worker exists; only the worker's locked reset sets it true again.
        acceptingNativeCallbacks.set(false)
        // Swapped under the lifecycle lock so the locked reset never sees a half-updated pair.
        synchronized(lifecycleDispatchLock) {
            this.renderTarget = renderTarget
            this.callback = callback
        }
        playbackFirstVideoLogged.set(false)
        // Validation runs after callback and render target are set, so the error reaches the new
        // callback; dispatchError is used because nothing has been started for this token.
        if (virtualId.isBlank()) {
            dispatchError(LivePreviewFailureReason.InvalidDeviceId)
            return
        }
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
                // Same guard as the live path: if the previous stop cannot be awaited, the run
                // fails with CommandFailed.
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
                // The startup timeout is armed before SDK initialisation and session opening, so
                // it covers those steps too.
                schedulePlaybackStartupTimeout(token)
                // Unlike the live path, the run is checked once here and not again between SDK
                // initialisation and the bootstrap.
                if (running.get() && token == runToken.get()) {
                    if (!ppcsSdk.ensureInitialized()) {
                        dispatchErrorAndStop(LivePreviewFailureReason.PpcsUnavailable)
                        return@Thread
                    }
                    if (!isJniAvailable()) {
                        dispatchErrorAndStop(LivePreviewFailureReason.DecoderUnavailable)
                        return@Thread
                    }
                    // Playback always opens its own session through startPlaybackBootstrap and
                    // takes no lease from the caller.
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
                    // A session that opens after supersession is closed asynchronously rather than
                    // kept.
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
                    // A negative session id ends playback with CommandFailed before any thread is
                    // started.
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
                    // Playback also starts an audio decode thread and turns listening on before
                    // the file is requested.
                    startPlaybackAudioDecodeThread(token)
                    openedVideo = true
                    listeningEnabled = true
                    startAudioPlaybackIfNeeded()
                    // The remote path, user id, 1 and the clamped start position are sent; a false
                    // return ends the run with CommandFailed.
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
                    // Marked only after playbackFile has returned true.
                    playbackCommandSent = true
                    logger.w(
                        "LivePreviewController",
                        "playback cmd sent. id=" + virtualId + " patch=" + playbackRemotePath,
                    )
                    // The first-frame timeout and end watchdog are armed only once the play
                    // command has been sent.
                    schedulePlaybackFirstFrameTimeout(token)
                    schedulePlaybackEndWatchdog(token)
                    return@Thread
                }
            } catch (thrown: Throwable) {
                throw rethrow(thrown)
            }
        }.start()
    }
}
