/*
 * Captures microphone audio for two-way talk and sends it to the device, and queues and decodes
 * playback audio on worker threads. The microphone thread encodes 16-bit mono PCM with
 * G711AEncoder and writes each packet over the PPCS session. Device audio passes through a bounded
 * encoded queue, then a decode thread, and then enqueuePcmAudio. Both paths stop when running is
 * cleared, speaking turns on, or runToken moves on. The file also resets per-stream preview state,
 * pauses and resumes the video stream, and saves one JPEG thumbnail from the last YUV frame after
 * the first frame arrives.
 */
package com.pelvivio.look_cam.ppcs.media.live

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.p2p.pppp_api.PPCS_APIs
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.audio.G711AEncoder
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsAudioType
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import mykj.ppcstool.com.LuPPCSParseTool

// This file holds one section of LivePreviewControllerImpl: the talk and playback
// audio pipelines, preview state reset, and the device thumbnail save path.
// Members used here but declared in other sections of the class:
//   private fun mediaStorageRoot(): File
//   private fun sendOpenVideoCommandResult(level: Int, stream: Int, resetStreamCache: Boolean): PpcsCommandResult (last parameter has a default)
//   private fun sendOpenAudio(enabled: Boolean): Boolean
//   private fun startAudioPlaybackIfNeeded()
//   private fun enqueuePcmAudio(pcm: ByteArray)
//   private fun decodeToPcm(input: ByteArray, audioType: Int, sampleRate: Int, nativeId: String): ByteArray?
//   private fun stopAudioPlaybackOnly()
//   private fun SnapshotFrame.toBitmapOrNull(): Bitmap?
//   private fun Bitmap.toThumbnailBitmap(maxWidth: Int): Bitmap
//   private fun writeBitmapAsJpeg(file: File, bitmap: Bitmap, quality: Int): Boolean
//   private fun postCallbackToMain(token: Long, block: (LivePreviewController.Callback) -> Unit)
class LivePreviewControllerImpl : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {

    private companion object {
        const val TAG = "LivePreviewController"
        /**
         * Upper bound on queued encoded playback frames; at this size enqueuePlaybackAudioFrame
         * blocks the producer instead of dropping frames.
         */
        const val MAX_PLAYBACK_ENCODED_AUDIO_QUEUE_SIZE = 2048
        const val DEVICE_THUMBNAIL_MAX_WIDTH = 480
        const val DEVICE_THUMBNAIL_QUALITY_PERCENT = 82
    }

    private lateinit var logger: Logger
    private val running = AtomicBoolean(false)
    /**
     * Worker threads capture this value when they start and exit once it no longer matches, so
     * threads from an earlier run stop after a restart.
     */
    private val runToken = AtomicLong(0L)
    @Volatile private var virtualId: String = ""
    /**
     * A negative handle means there is no open session, and sendTalkAudio then writes nothing.
     */
    @Volatile private var sessionHandle: Int = -1
    @Volatile private var isPlaybackMode: Boolean = false
    @Volatile private var mediaNativeId: String? = null
    @Volatile private var listeningEnabled: Boolean = false
    @Volatile private var speakingEnabled: Boolean = false
    @Volatile private var audioRecord: AudioRecord? = null
    private var talkThread: Thread? = null
    private val decodeLock = Any()
    private val frameQueue = ArrayDeque<CompressedVideoFrame>()
    private val snapshotLock = Any()
    @Volatile private var lastYuv: ByteArray? = null
    @Volatile private var lastYuvWidth: Int = 0
    @Volatile private var lastYuvHeight: Int = 0
    @Volatile private var openedVideo: Boolean = false
    @Volatile private var decodedOnce: Boolean = false
    @Volatile private var firstFrameDispatched: Boolean = false
    @Volatile private var playbackPaused: Boolean = false
    /**
     * Set once a thumbnail save starts; cleared on reset or after a failed save so a later first
     * frame can try again.
     */
    @Volatile private var thumbnailSaveRequested: Boolean = false
    private val livePreviewNeedKeyframe = java.util.concurrent.atomic.AtomicBoolean(false)
    @Volatile private var liveKeyframeDecodeFailures: Int = 0
    @Volatile private var sampleRate: Int = 0
    private val audioLock = Any()
    private val audioQueue = ArrayDeque<ByteArray>()
    private val playbackAudioDecodeLock = Any()
    private val playbackAudioQueue = ArrayDeque<EncodedAudioFrame>()
    private val playbackAudioDecodeFailureLogged = AtomicBoolean(false)
    private val playbackAudioCallbackCount = AtomicLong(0L)
    private val playbackAudioDecodedCount = AtomicLong(0L)
    private val playbackEncodedAudioBackpressureLogged = AtomicBoolean(false)
    /**
     * Serializes teardown of the talk pipeline between callers and the talk thread itself.
     */
    private val talkStopLock = Any()

    /**
     * Returns true if a talk thread already exists. Returns false only when the recorder cannot be
     * created or initialized.
     */
    private fun startTalkingInternal(): Boolean {
        if (talkThread != null) {
            return true
        }
        // Falls back to 8000 Hz when no stream sample rate is known yet.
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
            // A recorder that is not initialized still holds native resources, so it is released
            // before returning.
            runCatching { localAudioRecord.release() }
            return false
        }
        audioRecord = localAudioRecord
        val t = Thread {
            try {
                localAudioRecord.startRecording()
            } catch (t: Throwable) {
                logger.w(TAG, "startRecording failed", t)
                // Tears down only if this thread is still the registered talk thread, so it never
                // stops a newer talk session.
                synchronized(talkStopLock) { if (talkThread === Thread.currentThread()) stopTalkingInternal(sendClosePacket = false) }
                return@Thread
            }
            val pcmBuffer = ByteArray(minBufferSize)
            // Clearing speakingEnabled (done by stopTalkingInternal) ends this loop after the
            // current read.
            while (running.get() && speakingEnabled) {
                val readLen = localAudioRecord.read(pcmBuffer, 0, pcmBuffer.size)
                // Zero reads retry at once; negative values are error codes, so the loop sleeps 20
                // ms to avoid spinning.
                if (readLen <= 0) { if (readLen < 0) try { Thread.sleep(20) } catch (_: InterruptedException) {}; continue }
                // Drops a trailing odd byte so only whole 16-bit samples are encoded; for example
                // 321 bytes read become 320.
                val evenLen = readLen - (readLen % 2); if (evenLen <= 0) continue
                // A-law output is one byte per 16-bit sample, so 320 PCM bytes give a 160-byte
                // packet; a shorter result is trimmed to the bytes actually written.
                val out = ByteArray(evenLen / 2); val written = runCatching { G711AEncoder.encode(pcmBuffer, 0, evenLen, out) }.getOrDefault(0); if (written <= 0) continue; sendTalkAudio(if (written == out.size) out else out.copyOf(written), false)
            }
            synchronized(talkStopLock) { if (talkThread === Thread.currentThread()) stopTalkingInternal(sendClosePacket = false) }
        }.apply { name = "ppcs-talk-$virtualId" }
        talkThread = t
        t.start()
        return true
    }

    private fun stopTalkingInternal(sendClosePacket: Boolean) {
        // Does nothing when already stopped, so repeated calls are harmless. Stop and release
        // errors are swallowed, and the close packet goes out only when asked for.
        synchronized(talkStopLock) { if (!speakingEnabled && audioRecord == null && talkThread == null) return; speakingEnabled = false; val localAudioRecord = audioRecord; audioRecord = null; runCatching { localAudioRecord?.stop() }; runCatching { localAudioRecord?.release() }; val t = talkThread; if (t != null) { t.interrupt(); talkThread = null }; if (sendClosePacket) sendTalkAudio(null, true) }
    }

    private fun sendTalkAudio(data: ByteArray?, close: Boolean): Boolean {
        val handle = sessionHandle; if (handle < 0) return false
        // The last argument is 0 for the close packet and 1 for audio data; the rate falls back to
        // 8000 Hz like the recorder.
        val packet = runCatching { LuPPCSParseTool.encodeAudioData(data, 1, 16, if (sampleRate > 0) sampleRate else 8000, if (close) 0 else 1) }.getOrNull() ?: return false
        // Counts any non-negative PPCS_Write result as success; an exception counts as -1.
        return runCatching { PPCS_APIs.PPCS_Write(handle, 1.toByte(), packet, packet.size) }.getOrDefault(-1) >= 0
    }

    /**
     * notifyAll wakes any thread blocked on the queue so it can re-check its conditions.
     */
    private fun clearFrameQueue() { synchronized(decodeLock) { frameQueue.clear(); decodeLock.notifyAll() } }

    private fun clearPlaybackAudioQueue() {
        synchronized(playbackAudioDecodeLock) {
            playbackAudioQueue.clear()
            playbackAudioDecodeLock.notifyAll()
        }
    }

    /**
     * Blocks the caller while the queue is full and the frame still belongs to active listening;
     * otherwise the frame is dropped.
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
                // Logs backpressure only the first time so a stalled decoder does not flood the
                // log.
                if (playbackEncodedAudioBackpressureLogged.compareAndSet(false, true)) {
                    logger.w(
                        TAG,
                        "playback.audio.encoded.backpressure device=$virtualId queue=${playbackAudioQueue.size} capacity=$MAX_PLAYBACK_ENCODED_AUDIO_QUEUE_SIZE",
                    )
                }
                try {
                    // Waits in 50 ms slices so state changes are noticed even without a notify.
                    playbackAudioDecodeLock.wait(50)
                } catch (_: InterruptedException) {
                }
            }
            // The state may have changed while waiting: a frame from another nativeId, or one
            // arriving during talk or pause, is discarded, not queued.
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
            // Wakes the decode thread waiting for work.
            playbackAudioDecodeLock.notifyAll()
        }
    }

    private var playbackAudioDecodeThread: Thread? = null

    /**
     * Starts at most one decoder. It keeps the nativeId current at start, and later frames from
     * any other source are skipped.
     */
    private fun startPlaybackAudioDecodeThread(token: Long) {
        if (playbackAudioDecodeThread != null) return
        val activeNativeId = mediaNativeId
        val t = Thread {
            while (running.get() && token == runToken.get()) {
                val job = synchronized(playbackAudioDecodeLock) {
                    while (running.get() && token == runToken.get() && (playbackAudioQueue.isEmpty() || playbackPaused)) {
                        // 200 ms wait slices let the loop notice a new runToken or a stop without
                        // a notify.
                        try { playbackAudioDecodeLock.wait(200) } catch (_: InterruptedException) {}
                    }
                    if (!running.get() || token != runToken.get() || playbackAudioQueue.isEmpty() || playbackPaused) null
                    else playbackAudioQueue.removeFirst().also { playbackAudioDecodeLock.notifyAll() }
                } ?: continue
                if (!running.get() || token != runToken.get()) break
                // Frames are dropped while talking or not listening, so playback audio is not
                // played over the microphone.
                if (job.sourceNativeId != activeNativeId || !listeningEnabled || speakingEnabled) continue
                val normalizedFrameType = PpcsAudioType.normalizeOrLegacyDefault(job.frameType)
                // Type 1 is already PCM; the others map to the decoder's audio type.
                val pcm = if (normalizedFrameType == 1) {
                    job.data
                } else {
                    // Frame types 0, 2 and 3 map to decoder types 0, 4 and 1; any other type is
                    // skipped.
                    val audioCodecForHeader = when (normalizedFrameType) {
                        0 -> 0
                        2 -> 4
                        3 -> 1
                        else -> null
                    } ?: continue
                    // A null result skips the frame; only the first decode failure is logged.
                    decodeToPcm(job.data, audioCodecForHeader, job.sampleRate, job.sourceNativeId) ?: run {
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
                // Logs the first five decoded frames, then every hundredth (100, 200, …).
                if (decodedCount <= 5L || decodedCount % 100L == 0L) {
                    logger.d(
                        TAG,
                        "playback.audio.decoded device=$virtualId nativeId=${job.sourceNativeId} count=$decodedCount frameType=${job.frameType} encodedSize=${job.data.size} pcmSize=${pcm.size} sampleRate=${job.sampleRate}",
                    )
                }
                // Checks state again because decoding may have taken long enough for a stop or
                // talk toggle.
                if (!running.get() || token != runToken.get() || !listeningEnabled || speakingEnabled) continue
                enqueuePcmAudio(pcm)
            }
        }.apply { name = "ppcs-playback-audio-decode-${virtualId}" }
        playbackAudioDecodeThread = t
        t.start()
    }

    private fun resetPreviewTransientState() {
        // Sets the need-keyframe flag so decoding restarts from a keyframe, and drops queued
        // video, queued audio and the saved YUV frame so nothing from the old stream survives.
        clearFrameQueue(); livePreviewNeedKeyframe.set(true); synchronized(audioLock) { audioQueue.clear(); audioLock.notifyAll() }; synchronized(snapshotLock) { lastYuv = null; lastYuvWidth = 0; lastYuvHeight = 0 }; openedVideo = false; firstFrameDispatched = false; decodedOnce = false; thumbnailSaveRequested = false; liveKeyframeDecodeFailures = 0
    }

    /**
     * Level 0 and stream 0 are sent without clearing the stream cache; the result reflects only
     * the video command, since audio close errors are ignored.
     */
    private fun pausePreviewStreamSoft(closeAudio: Boolean): Boolean { resetPreviewTransientState(); val ok = sendOpenVideoCommandResult(level = 0, stream = 0, resetStreamCache = false) is PpcsCommandResult.Success; if (closeAudio) runCatching { sendOpenAudio(false) }; stopAudioPlaybackOnly(); return ok }
    /**
     * Returns false only if the video command fails. If reopening audio fails, listening is turned
     * off but the resume still counts as a success.
     */
    private fun resumePreviewStreamSoft(level: Int, stream: Int, restoreAudio: Boolean): Boolean { resetPreviewTransientState(); if (sendOpenVideoCommandResult(level, stream) !is PpcsCommandResult.Success) return false; openedVideo = true; if (!restoreAudio) return true; if (sendOpenAudio(true)) { startAudioPlaybackIfNeeded(); return true }; listeningEnabled = false; stopAudioPlaybackOnly(); return true }

    private fun dispatchConnecting() { postCallbackToMain(runToken.get()) { it.onConnecting() } }
    /**
     * Starts the thumbnail save before posting onFirstFrame.
     */
    private fun dispatchFirstFrame() { saveDeviceThumbnailAsync(); postCallbackToMain(runToken.get()) { it.onFirstFrame() } }
    private fun saveDeviceThumbnailAsync() {
        // Skipped in playback mode, without a device id, or when a save is already requested.
        if (isPlaybackMode || virtualId.isBlank() || thumbnailSaveRequested) return
        thumbnailSaveRequested = true
        Thread {
            // With no usable frame, the flag is cleared so the next first frame can retry.
            val copied = copySnapshotFrame() ?: run { thumbnailSaveRequested = false; return@Thread }
            val source = copied.toBitmapOrNull() ?: run { thumbnailSaveRequested = false; return@Thread }
            val thumbDir = File(mediaStorageRoot(), "thumbnail").apply { if (!exists()) mkdirs() }
            val thumbBitmap = source.toThumbnailBitmap(DEVICE_THUMBNAIL_MAX_WIDTH)
            // The file is named after the device id, so each save overwrites the previous
            // thumbnail.
            val saved = writeBitmapAsJpeg(File(thumbDir, "$virtualId.jpg"), thumbBitmap, DEVICE_THUMBNAIL_QUALITY_PERCENT)
            if (!saved) { thumbnailSaveRequested = false; logger.w(TAG, "save device thumbnail failed: id=$virtualId") }
        }.apply { name = "ppcs-thumb-$virtualId" }.start()
    }

    /**
     * Copies the YUV bytes under snapshotLock so the returned frame is not changed by later
     * frames; returns null for missing data or non-positive size.
     */
    private fun copySnapshotFrame(): SnapshotFrame? { return synchronized(snapshotLock) { val y = lastYuv ?: return null; val w = lastYuvWidth; val h = lastYuvHeight; if (w <= 0 || h <= 0) null else SnapshotFrame(y.copyOf(), w, h) } }

}
