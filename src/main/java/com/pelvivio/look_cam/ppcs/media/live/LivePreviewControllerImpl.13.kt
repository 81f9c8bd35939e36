/*
 * Drives a PPCS live preview or playback session and hands decoded frames and lifecycle events to
 * a YuvRenderTarget and a LivePreviewController.Callback. Each run has a value in runToken. Work
 * posted to mainHandler captures that value first, then checks it again under
 * lifecycleDispatchLock, so anything queued by an older run is dropped. The flags errorDispatched
 * and playbackEndedDispatched make sure only one error and one playback-ended event are sent while
 * each flag stays set. Control requests are refused with NotConnected unless running is set and
 * sessionHandle is non-negative.
 */
package com.pelvivio.look_cam.ppcs.media.live

import android.graphics.Bitmap
import android.os.Handler
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import mykj.ppcstool.com.LuMediaDecoder
import mykj.ppcstool.com.LuPPCSParseTool

internal class LivePreviewControllerImpl(
    private val logger: Logger,
    private val mainHandler: Handler
) : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {

    @Volatile
    private var playbackRemotePath: String = ""

    @Volatile
    private var playbackUserId: Int = 0

    @Volatile
    private var playbackPaused: Boolean = false

    @Volatile
    private var isPlaybackMode: Boolean = false

    @Volatile
    private var previewPausedForBackground = false

    /**
     * The RGBA buffer needs four bytes per pixel, so a 640x480 snapshot takes 1,228,800 bytes. The
     * value that convertYUV2RGB returns is used as the number of bytes to copy. A thrown exception
     * becomes -1, and any result of zero or less gives null.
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
     * Integer division sets the height, and maxOf keeps it at 1 or more. For example, 1920x1080
     * with maxWidth 320 gives 320x180, and 1000x1 with maxWidth 10 gives 10x1 instead of 10x0. If
     * maxWidth is not positive or is not smaller than the width, the same bitmap comes back. If
     * scaling fails, the original bitmap is returned too.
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
     * Only the call that moves playbackEndedDispatched from false to true has any effect. The
     * token is read now, so postCallbackToMain will drop the event if a newer run has started
     * before the handler runs it.
     */
    private fun dispatchPlaybackEnded(finalDurationMs: Long) {
        if (!playbackEndedDispatched.compareAndSet(false, true)) {
            return
        }
        playbackPaused = false
        val token = runToken.get()
        postCallbackToMain(token) { it.onPlaybackEnded() }
    }

    private fun dispatchError(
        reason: LivePreviewFailureReason,
        observedStatus: LivePreviewObservedStatus? = null
    ) {
        // Once errorDispatched is set, later errors from the same failure are ignored instead of
        // reaching the callback several times.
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
     * The error is delivered first, then stop() runs on a separate thread rather than on the
     * handler's thread. That thread checks the token again, so a run started in between is not
     * stopped.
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

    /**
     * Both checks are needed: running alone would accept a stale token, and the token alone would
     * accept a run that has stopped.
     */
    private fun isRunActive(token: Long): Boolean {
        return running.get() && token == runToken.get()
    }

    /**
     * The suspend close runs under runBlocking on its own thread, so the caller never waits for
     * the lease to close.
     */
    private fun closeLeaseAsync(lease: PpcsSessionLease) {
        Thread {
            runBlocking {
                lease.close()
            }
        }.start()
    }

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
     * Only the token is checked here, not running. An error therefore still reaches the callback
     * after running is cleared, as long as no new run has taken the token.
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
     * The check and the render happen under the lock, so a frame cannot be drawn after a stop that
     * takes this lock has changed the token or the running flag.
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
     * The block runs only when running is still set and the token passed in matches the current
     * one.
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
     * -1 maps to PpcsUnavailable, and -4 or -8 map to InvalidDeviceId. Any other code is kept
     * inside ConnectionLost, so -3 becomes ConnectionLost(-3).
     */
    private fun mapConnectError(code: Int): LivePreviewFailureReason {
        return when (code) {
            -1 -> LivePreviewFailureReason.PpcsUnavailable
            -4, -8 -> LivePreviewFailureReason.InvalidDeviceId
            else -> LivePreviewFailureReason.ConnectionLost(code)
        }
    }

    /**
     * The action is not called at all without a connection. A Timeout result is reported as
     * CommandFailed, not as NotConnected.
     */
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
     * The stored path is trimmed, so "  /a.mp4 " becomes "/a.mp4". A blank path or a user id of
     * zero or less fails with CommandFailed.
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
     * Switching preview is refused during playback and while preview is paused for background.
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

    /**
     * No running or session check is done here; validatePlaybackControlRequest holds those checks.
     * Results map the same way as in runControlCommand.
     */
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

    /**
     * This is the one lock shared by every delivery to callback and renderTarget.
     */
    private val lifecycleDispatchLock = Any()
    private val running = AtomicBoolean(false)
    /**
     * Each run gets its own value, and work tagged with an older value is skipped.
     */
    private val runToken = AtomicLong(0L)
    private val errorDispatched = AtomicBoolean(false)
    private val playbackEndedDispatched = AtomicBoolean(false)

    /**
     * A negative value means there is no open session, and every control check treats it as not
     * connected.
     */
    @Volatile
    private var sessionHandle: Int = -1

    @Volatile
    private var callback: LivePreviewController.Callback? = null

    @Volatile
    private var renderTarget: YuvRenderTarget? = null

    // A large raw delta means the timestamps need dividing by 1000; once chosen, that divisor is kept.
    private fun inferPlaybackTimestampDivisorFromFrameDelta(
        rawDelta: Long,
        currentDivisor: Long
    ): Long = when {
        // Taking 1 as the current divisor: a raw delta of 33 gives 1, and a delta of 40000 gives
        // 1000. Once the divisor is 1000, a later delta of 33 still gives 1000.
        rawDelta >= 5000L -> 1000L
        currentDivisor == 1000L -> 1000L
        else -> 1L
    }

    /**
     * TAG is used for every logger warning in this class.
     */
    private companion object {
        const val TAG = "LivePreviewController"
    }
}
