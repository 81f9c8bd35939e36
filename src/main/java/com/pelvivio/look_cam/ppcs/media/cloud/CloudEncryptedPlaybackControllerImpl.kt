/*
 * Drives encrypted cloud playback on one background thread per run. start cancels any earlier run
 * and creates a Run; play then walks the run's sources in order, fetching each one to a file and
 * feeding it in chunks to the vendor parser. The parser reports frames to Run.handleVideoData,
 * where each frame waits on the run's clock, is decoded and is handed to the render target, and
 * progress is posted to the main thread. Run is the state shared between the playback thread and
 * the main-thread pause, resume and stop calls; its lock and the volatile cancelled flag guard it.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ui.cloud.player.CloudVideoPlaybackSource
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import mykj.ppcstool.com.LuMediaDecoder
import mykj.ppcstool.com.LuPPCSParseTool

/**
 * Each run has its own thread, parser id and decoder. A source given by address is fetched once
 * into the download folder (kept by its address without the signature, so a replay needs no second
 * fetch); its bytes go through the vendor parse tool, whose video frames are decoded and shown when
 * their time comes. The recordings are played without sound.
 */
class CloudEncryptedPlaybackControllerImpl(
    private val context: Context,
    private val downloadDirProvider: (Context) -> File,
    private val oemId: Int,
    private val logger: Logger,
    private val isDebug: Boolean,
) : CloudEncryptedPlaybackController {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Gives each run a distinct id, and that id names both the parser registration and the decoder
     * instance, so two runs never share native state.
     */
    private val runCounter = AtomicLong()

    /**
     * Written by start and stop. post reads it on the main thread to drop callbacks that belong to
     * a replaced run.
     */
    @Volatile
    private var current: Run? = null

    override fun start(config: CloudEncryptedPlaybackConfig, renderTarget: YuvRenderTarget, callback: CloudPlaybackCallback) {
        // Stopping first cancels the previous run, so its thread winds down and its late posts
        // fail the identity check in post.
        stop()
        val run = Run("cloud-playback-$oemId-${runCounter.incrementAndGet()}", config, renderTarget, callback)
        current = run
        logger.i(TAG, "start device=${config.deviceId} sources=${config.sources.size} run=${run.id}")
        // The thread is a daemon, so a run still fetching or waiting does not keep the process
        // alive.
        Thread({ play(run) }, run.id).apply { isDaemon = true }.start()
    }

    override fun pause() {
        current?.setPaused(true)
    }

    override fun resume() {
        current?.setPaused(false)
    }

    override fun stop() {
        val run = current ?: return
        // current is cleared before cancelling, so a callback already queued on the main handler
        // sees a different current and is skipped.
        current = null
        run.cancel()
        logger.i(TAG, "stop run=${run.id}")
    }

    private fun play(run: Run) {
        run.post { onConnecting() }
        // An empty list fails right after onConnecting, before any parser or decoder state exists,
        // so there is nothing to tear down.
        if (run.config.sources.isEmpty()) {
            run.fail(CloudPlaybackFailureReason.NoSource)
            return
        }
        // Registration and decoder setup happen once per run, and the finally block undoes both
        // however the loop ends.
        LuPPCSParseTool.registCallback(run.id, run)
        LuMediaDecoder.initDecoder(run.id, 0)
        try {
            for (source in run.config.sources) {
                val file = try {
                    fetch(run, source)
                } catch (failure: IOException) {
                    logger.w(TAG, "fetch.failed run=${run.id}", failure)
                    null
                }
                // Cancellation is checked before any failure is reported, so a stopped run never
                // shows a download error.
                if (run.cancelled) return
                if (file == null) {
                    run.fail(CloudPlaybackFailureReason.DownloadFailed)
                    return
                }
                // Must come before any bytes are fed, because handleVideoData reads lengthsMs and
                // the source at sourceIndex.
                run.beginSource()
                file.inputStream().use { input ->
                    val chunk = ByteArray(CHUNK_BYTES)
                    while (!run.cancelled) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        // Frames come back through handleVideoData, where awaitDue holds each one
                        // until its time comes.
                        LuPPCSParseTool.decodeMediaData(run.id, chunk, read)
                    }
                }
                if (run.cancelled) return
                // A source that produced no decoded frame stops the whole run with DecodeFailed,
                // even if later sources could play.
                if (!run.endSource()) {
                    run.fail(CloudPlaybackFailureReason.DecodeFailed)
                    return
                }
            }
            logger.i(TAG, "ended run=${run.id}")
            run.post { onPlaybackEnded() }
        } catch (failure: IOException) {
            logger.w(TAG, "read.failed run=${run.id}", failure)
            run.fail(CloudPlaybackFailureReason.DecodeFailed)
        } finally {
            LuPPCSParseTool.unregistCallback(run.id)
            LuMediaDecoder.deinitDecoder(run.id)
        }
    }

    /** The source's file on the phone, or null when it cannot be had. */
    private fun fetch(run: Run, source: CloudVideoPlaybackSource): File? {
        // Any other text is taken as a local path. If it is not an existing file, the result is
        // null, which play reports as DownloadFailed.
        if (!source.uri.startsWith("http://") && !source.uri.startsWith("https://")) {
            return File(source.uri).takeIf { it.isFile }
        }
        val dir = downloadDirProvider(context).apply { mkdirs() }
        val target = File(dir, cacheName(source.uri))
        // A non-empty cached file is reused without a request; an empty one is downloaded again.
        if (target.isFile && target.length() > 0L) return target
        // The run id in the .part name keeps two runs fetching the same address from writing to
        // one file, and only a finished copy is renamed into place.
        val part = File(dir, "${target.name}.${run.id}.part")
        val connection = URL(source.uri).openConnection() as HttpURLConnection
        try {
            // Reading responseCode sends the request and can throw IOException, which play catches
            // as a failed fetch.
            if (connection.responseCode !in 200..299) {
                logger.w(TAG, "fetch.refused run=${run.id} status=${connection.responseCode}")
                return null
            }
            connection.inputStream.use { input -> part.outputStream().use { output -> input.copyTo(output) } }
        } finally {
            connection.disconnect()
        }
        // A run stopped during the download, or a rename that fails, leaves no partial file
        // behind.
        if (run.cancelled || !part.renameTo(target)) {
            part.delete()
            return null
        }
        if (isDebug) logger.d(TAG, "fetched run=${run.id} bytes=${target.length()}")
        return target
    }

    /**
     * Only the part before '?' is hashed, so signed addresses that differ only in their query
     * share one file. The 64-character SHA-256 hex string is cut to 32 characters, and ".lcs" is
     * added.
     */
    private fun cacheName(uri: String): String =
        MessageDigest.getInstance("SHA-256").digest(uri.substringBefore('?').toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32) + ".lcs"

    private inner class Run(
        val id: String,
        val config: CloudEncryptedPlaybackConfig,
        val renderTarget: YuvRenderTarget,
        val callback: CloudPlaybackCallback,
    ) : LuPPCSParseTool.LuPPCSParseToolCallback {
        private val lock = Object()

        /**
         * The playback thread reads it without the lock between chunks. It is only written inside
         * the lock, so threads waiting there are woken.
         */
        @Volatile
        var cancelled = false
            private set
        /**
         * Read and written only under lock.
         */
        private var paused = false

        // The clock: the picture at anchorPositionMs was due at anchorNanos (0 = take the next
        // picture as the new anchor, after a start or a resume).
        private var anchorNanos = 0L
        private var anchorPositionMs = 0L

        /**
         * Grown when a larger picture arrives and reused for later frames.
         */
        private var yuv = ByteArray(0)
        private val width = IntArray(1)
        private val height = IntArray(1)
        private var firstFrameShown = false

        // Each source's length: as given, else as its stream tells once it plays (0 until then).
        private val lengthsMs = LongArray(config.sources.size) { config.sources[it].durationMs.coerceAtLeast(0L) }
        /**
         * The total length of the sources already finished. A frame's timestamp is added to it to
         * place the frame on the whole run's timeline.
         */
        private var playedMs = 0L
        /**
         * Stays at -1 until the first beginSource.
         */
        private var sourceIndex = -1
        private var sourceLastTimestampMs = 0L
        private var sourceFrames = 0

        fun post(call: CloudPlaybackCallback.() -> Unit) {
            mainHandler.post {
                if (current === this && !cancelled) callback.call()
            }
        }

        fun fail(reason: CloudPlaybackFailureReason) {
            logger.w(TAG, "failed run=$id reason=$reason")
            post { onError(reason) }
        }

        fun beginSource() {
            sourceIndex++
            sourceLastTimestampMs = 0L
            sourceFrames = 0
        }

        /** Closes the current source; false when it showed no picture. */
        fun endSource(): Boolean {
            // Applies only to sources with no length given. The length becomes the larger of the
            // stream-reported value and the last shown timestamp plus FRAME_MS: with nothing
            // reported and a last picture at 9,950 ms, it becomes 10,050 ms.
            if (config.sources[sourceIndex].durationMs <= 0L) {
                lengthsMs[sourceIndex] = maxOf(lengthsMs[sourceIndex], sourceLastTimestampMs + FRAME_MS)
            }
            playedMs += lengthsMs[sourceIndex]
            return sourceFrames > 0
        }

        /**
         * Resuming clears the anchor, so the clock restarts at the next picture instead of
         * catching up on the paused time. notifyAll wakes a waiting awaitDue.
         */
        fun setPaused(pause: Boolean) = synchronized(lock) {
            if (paused == pause) return@synchronized
            paused = pause
            if (!pause) anchorNanos = 0L
            lock.notifyAll()
        }

        fun cancel() = synchronized(lock) {
            cancelled = true
            lock.notifyAll()
        }

        /** Waits until the picture at positionMs is due; false when the run stopped meanwhile. */
        private fun awaitDue(positionMs: Long): Boolean = synchronized(lock) {
            // Example: with the anchor at position 2,000 ms and 200 ms passed, a picture at 2,500
            // ms waits 300 ms. The loop rechecks after every wait, so pause, resume or cancel
            // takes effect at once.
            while (!cancelled) {
                if (paused) {
                    lock.wait()
                    continue
                }
                val now = System.nanoTime()
                // After a start or a resume, the first picture is shown at once and becomes the
                // new anchor.
                if (anchorNanos == 0L) {
                    anchorNanos = now
                    anchorPositionMs = positionMs
                    return@synchronized true
                }
                val waitMs = (anchorNanos + (positionMs - anchorPositionMs) * 1_000_000L - now) / 1_000_000L
                if (waitMs <= 0L) return@synchronized true
                lock.wait(waitMs)
            }
            false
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
            if (length <= 0 || cancelled) return
            // A stream-reported length replaces the source's length only when the config gave
            // none.
            if (videoDuration > 0L && config.sources[sourceIndex].durationMs <= 0L) lengthsMs[sourceIndex] = videoDuration
            // Example: with 60,000 ms already played, a picture 1,500 ms into the next source sits
            // at 61,500 ms.
            val positionMs = playedMs + timestamp
            // The wait comes before decoding, so a run cancelled while waiting returns without
            // touching the decoder.
            if (!awaitDue(positionMs)) return
            // A frame the decoder cannot read is skipped; the next key frame picks up again.
            if (LuMediaDecoder.decodeVideo(id, data, width, height) != 0) return
            val size = LuMediaDecoder.getYUBBufferSize(id)
            if (size <= 0) return
            if (yuv.size < size) yuv = ByteArray(size)
            // A non-positive result drops the frame without counting it toward sourceFrames.
            if (LuMediaDecoder.getYUVBuffer(id, this.width, this.height, yuv) <= 0) return
            sourceFrames++
            sourceLastTimestampMs = timestamp
            renderTarget.renderYuv420p(yuv, this.width[0], this.height[0])
            if (!firstFrameShown) {
                firstFrameShown = true
                post { onFirstFrame() }
            }
            // Summed again for every frame, because the lengths of sources without a given length
            // can change while they play.
            val durationMs = lengthsMs.sum()
            post {
                onPlaybackDisplayTimestamp(timestamp)
                onPlaybackProgress(positionMs, durationMs)
            }
        }

        override fun handleAudioData(devid: String, data: ByteArray, length: Int, frameType: Int, timestamp: Long) = Unit

        override fun handleCmdData(devid: String, json: ByteArray) = Unit

        override fun handleDownloadData(devid: String, data: ByteArray, length: Int, pakNum: Int, userid: Int) = Unit
    }

    private companion object {
        const val TAG = "CloudEncryptedPlayback"
        /**
         * The number of bytes read from the file and handed to the parser per call.
         */
        const val CHUNK_BYTES = 16 * 1024

        // How long the last picture of a stream that does not give its length stays on screen.
        const val FRAME_MS = 100L
    }
}
