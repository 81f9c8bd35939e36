/*
 * Manages a live camera preview's native media session: it stops recording, checks that the native
 * libraries load, builds per-run ids and sends JSON commands to a PPCS session. Every call into
 * the parser or decoder goes through a wrapper that holds parserNativeLock or codecNativeLock. The
 * decode wrappers also drop work unless running is set and the id still equals mediaNativeId. Stop
 * cleanup runs on background threads that are chained through stopCleanupThread, so each one
 * finishes before the next one's block starts. runToken tells a still-current run apart from a
 * stale one when failures are reported.
 */
package com.pelvivio.look_cam.ppcs.media.live

import android.os.Handler
import com.p2p.pppp_api.PPCS_APIs
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.MediaAssetFailureReason
import com.pelvivio.look_cam.ppcs.media.MediaAssetOpResult
import com.pelvivio.look_cam.ppcs.media.MediaAssetOperation
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mykj.ppcstool.com.LuMediaDecoder
import mykj.ppcstool.com.LuPPCSParseTool
import org.json.JSONObject

internal class LivePreviewControllerImpl : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {
    private lateinit var logger: Logger
    private lateinit var mainHandler: Handler
    /**
     * Compared with the token a caller holds to decide whether that caller's run is still the
     * current one.
     */
    private val runToken = AtomicLong()
    /**
     * When false, the decode wrappers skip the native call and return their fallback value.
     */
    private val running = AtomicBoolean()
    @Volatile private var isRecording = false
    @Volatile private var recordPath: String? = null
    /**
     * The decode wrappers compare their id argument against this, so calls carrying an older run's
     * id are dropped.
     */
    @Volatile private var mediaNativeId: String? = null
    @Volatile private var virtualId: String? = null
    @Volatile private var parserId: String? = null
    /**
     * Parser and decoder calls use separate locks, so parsing and decoding do not block each
     * other.
     */
    private val parserNativeLock = Any()
    private val codecNativeLock = Any()
    private val recordLock = Any()
    private val recordCache = ArrayDeque<RecordVideoFrame>()
    private val stopCleanupLock = Any()
    /**
     * Holds the most recently scheduled cleanup thread, or null when none is pending.
     */
    @Volatile private var stopCleanupThread: Thread? = null
    /**
     * Runs on the IO dispatcher. If recording is off but a non-blank path remains, it returns that
     * path without touching the native recorder. If there is no path either, it fails with
     * RecordingNotStarted. Otherwise it clears the flag and path, then closes the recorder under
     * mediaNativeId.
     */
    override suspend fun stopRecording(): MediaAssetOpResult<String> = withContext(Dispatchers.IO) {
        // Flag and path change together under recordLock, so any code holding that lock never sees
        // recording on with the path already gone.
        val startedRecord = synchronized(recordLock) {
            if (!isRecording) {
                // The empty second value makes the blank-id check below return success at once.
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
        // An exception becomes -1, which is reported the same way as a negative native result.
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
     * Any Throwable from either getVersion call counts as unavailable. The log prefers the
     * decoder's recorded load failure over the thrown error.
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
     * Example: with virtualId null or blank and token 7, the result is "preview-media-7"; with
     * virtualId "cam1", it is "cam1-media-7".
     */
    private fun buildParserId(token: Long): String {
        return "${virtualId?.ifBlank { "preview" } ?: "preview"}-media-$token"
    }

    /**
     * Same scheme as buildParserId with a "-native-" infix, so the parser and decoder ids of one
     * run differ.
     */
    private fun buildMediaNativeId(token: Long): String {
        return "${virtualId?.ifBlank { "preview" } ?: "preview"}-native-$token"
    }

    /**
     * Skips null threads, dead threads and the calling thread, since a thread joining itself would
     * never return. Each live worker is joined for up to 8 × 500 ms = 4000 ms. Any thread still
     * alive afterwards makes the result false, but the loop still moves on to the remaining
     * threads.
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
    /**
     * After the timed wait, the field is checked again under the lock. A cleanup scheduled in the
     * meantime, if still running, makes this return false.
     */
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
     * The new thread joins the previous cleanup thread for up to 6000 ms before running block, so
     * cleanups run in the order they were scheduled. If the previous thread is still alive after
     * that, block is not run at all.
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
                    synchronized(stopCleanupLock) {
                        // The field is cleared only if it still points to this thread, so a newer
                        // cleanup scheduled in the meantime stays recorded.
                        if (stopCleanupThread == Thread.currentThread()) {
                            stopCleanupThread = null
                        }
                    }
                }
            }.apply {
                this.name = name
            }
            // Set inside the lock before start(), so awaiters can see the thread before it runs.
            stopCleanupThread = thread
            thread
        }
        cleanupThread.start()
    }

    /**
     * The join happens outside stopCleanupLock. The cleanup thread's finally block needs that
     * lock, so joining while holding it would keep that thread from finishing.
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
            // The error is posted only when the waiting run is still current. A stale token just
            // gets false.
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
     * Clears recording state and buffered frames under recordLock, then closes the native
     * recorder. Its result and any exception are ignored, and the close is skipped when the
     * decoder library is not loaded.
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

    /**
     * Unlike releaseNativePlayback, this call is not wrapped, so a native exception reaches the
     * caller.
     */
    private fun clearParserCache(id: String?) {
        if (id.isNullOrBlank()) {
            return
        }
        synchronized(parserNativeLock) {
            LuPPCSParseTool.clearMediaCache(id)
        }
    }

    /**
     * Each native call has its own runCatching, so one failure does not skip the rest. The two
     * locks are taken one after the other, never nested.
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
            // Checked again inside the lock, so data from a stopped or replaced run never reaches
            // the parser.
            if (!running.get() || id != mediaNativeId) return
            LuPPCSParseTool.decodeMediaData(id, data, data.size)
        }
    }

    /**
     * Returns -1 without calling native code when the run is inactive, the id is stale or the
     * library is not loaded. decodeVideo and getYuvBuffer follow the same rule.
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

    /**
     * Falls back to a size of 0 rather than -1, unlike the other gated wrappers.
     */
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
     * Unlike the decode wrappers, this does not check running or mediaNativeId. It only needs a
     * non-blank id and a loaded library, and passes the key-frame flag as 1 or 0.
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

    /**
     * Returns -1 for a blank id or an unloaded library; stopRecording treats any negative value as
     * failure.
     */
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
     * A negative session id, a failed or null encoding, or an exception from PPCS_Write all give
     * false. The write goes to channel 1, and a non-negative return counts as sent.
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
        // Serializes the request and reuses the JSONObject overload, so both paths apply the same
        // checks.
        return sendPackedCommandToSession(sessionId, request.toJsonObject(), timezoneHours)
    }

    // region 常量

    companion object {
        /**
         * Together with the step below, this gives each worker at most 4000 ms of join time.
         */
        private const val WORKER_THREAD_JOIN_ATTEMPTS = 8
        private const val WORKER_THREAD_JOIN_STEP_MS = 500L
        /**
         * Used both by a new cleanup thread waiting on its predecessor and by callers waiting for
         * a pending cleanup.
         */
        private const val STOP_CLEANUP_JOIN_TIMEOUT_MS = 6000L
    }

    // endregion
}
