/*
 * Runs live-session audio (listening and two-way talk) and recording from cached frames, moving
 * each suspend call onto the IO dispatcher and keeping session state in volatile fields. Listening
 * state changes only after the device command succeeds, and talking pauses playback and brings it
 * back if listening is still on. A recording starts by copying the frame cache under recordLock,
 * then setting up the native recorder from the first frame under codecNativeLock. It then writes
 * the copy and, back under recordLock, checks that the parser is unchanged before it marks
 * recording active.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.MediaAssetFailureReason
import com.pelvivio.look_cam.ppcs.media.MediaAssetOpResult
import com.pelvivio.look_cam.ppcs.media.MediaAssetOperation
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsAudioType
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mykj.ppcstool.com.LuMediaDecoder
import mykj.ppcstool.com.LuPPCSParseTool

/**
 * Serves the controller interface and also takes LuPPCSParseTool callbacks; three separate locks
 * guard native codec calls, the snapshot dimensions and the recording cache.
 */
class LivePreviewControllerImpl(
    private val logger: Logger
) : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {

    private companion object

    /**
     * Serializes LuMediaDecoder native calls; here it guards initVideoRecord.
     */
    private val codecNativeLock = Any()
    private val running = AtomicBoolean(false)

    /**
     * A negative handle means no session, and startTalking reports NotConnected for it.
     */
    @Volatile private var sessionHandle: Int = -1
    @Volatile private var mediaNativeId: String = ""
    @Volatile private var virtualId: String? = null
    @Volatile private var listeningEnabled: Boolean = false
    @Volatile private var speakingEnabled: Boolean = false

    @Volatile private var decoderType: Int = 0

    /**
     * Width and height are read together under snapshotLock; zero means unknown, so recording
     * falls back to the first cached frame's size.
     */
    @Volatile private var lastYuvWidth: Int = 0
    @Volatile private var lastYuvHeight: Int = 0
    /**
     * Null means the stream type is unknown, so recording guesses it from the first frame's NAL
     * data and then falls back to decoderType.
     */
    @Volatile private var streamVideoType: Int? = null
    private val snapshotLock = Any()

    @Volatile private var isRecording: Boolean = false
    private val recordLock = Any()
    /**
     * Holds the frames buffered before a recording starts, and its head is the recorder's
     * bootstrap frame; it is guarded by recordLock.
     */
    private val recordCache = ArrayDeque<RecordVideoFrame>()
    @Volatile private var recordPath: String? = null
    @Volatile private var loginAudioType: Int = 0
    /**
     * Zero means unknown; recording then uses 8000.
     */
    @Volatile private var sampleRate: Int = 0

    /**
     * If the command fails, listeningEnabled and playback stay as they were.
     */
    override suspend fun setListening(enabled: Boolean): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
        val result = runControlCommand {
            sendListenCommand(enabled)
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
     * Playback stops before the talk channel opens; if that fails, the flag is reset and playback
     * resumes only when listening is on, which restores the earlier state.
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
        // If talk is not active this returns success without sending anything.
        if (!speakingEnabled) return@withContext LivePreviewResult.Success(Unit)
        stopTalkingInternal(sendClosePacket = true)
        if (listeningEnabled) {
            startAudioPlaybackIfNeeded()
        }
        LivePreviewResult.Success(Unit)
    }

    override suspend fun startRecording(): MediaAssetOpResult<String> = withContext(Dispatchers.IO) {
        val operation = MediaAssetOperation.StartRecording
        // Yields the active recording path, a new bootstrap, or null when no frame is cached
        val bootstrap: Any? = synchronized(recordLock) {
            // A recording flagged active with a blank path falls through and builds a fresh
            // bootstrap.
            if (isRecording) {
                val existing = recordPath
                if (!existing.isNullOrBlank()) return@synchronized existing
            }

            // The copy lets the slow native writes happen outside recordLock while new frames keep
            // being cached.
            val cached = recordCache.toList()
            if (cached.isEmpty()) return@synchronized null
            val first = cached.first()

            val root = mediaStorageRoot()
            val dir = File(root, "Video")
            if (!dir.exists()) dir.mkdirs()
            val now = System.currentTimeMillis()
            val file = File(dir, "${virtualId}-record-${now}.mov")

            val (ow, oh) = synchronized(snapshotLock) { lastYuvWidth to lastYuvHeight }
            // With lastYuv 1280x720 that size is used; with 0x0 and a first frame of 640x360, the
            // output is 640x360.
            val width = if (ow > 0) ow else first.width
            val height = if (oh > 0) oh else first.height

            val vType = streamVideoType ?: guessVideoTypeFromNal(first.data) ?: decoderType
            // The normalized login type maps as follows: 0 gives 0, 1 or 2 gives 5, 3 gives 1, and
            // any other value gives 5.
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

        // An exception from the native init becomes -1, so it takes the same failure path as a
        // negative return code.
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

        // On failure no frame has been written and isRecording and recordPath are unchanged.
        if (initRes < 0) {
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(operation))
        }

        // These writes happen without recordLock, so incoming frames can still be added to the
        // cache meanwhile.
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

        if (!startedRecording) {
            logger.w(
                "LivePreviewController",
                "record.start.invalidated device=$virtualId parserId=${payload.parserId} activeParser=$mediaNativeId"
            )
            // Any error while closing is swallowed, so the caller still gets ProcessingFailed.
            runCatching { closeVideoRecorder(payload.parserId) }
            return@withContext MediaAssetOpResult.Failure(MediaAssetFailureReason.ProcessingFailed(operation))
        }
        logger.i("LivePreviewController", "record.start.complete device=$virtualId parserId=${payload.parserId} path=${payload.filePath}")
        // Success returns the absolute path under the Video directory that was built in the
        // bootstrap.
        MediaAssetOpResult.Success(payload.filePath)
    }

}
