/*
 * Exposes a camera session's live-preview actions as suspend calls that each return a
 * LivePreviewResult. Device info and stream options come from the info reader, while image, flip,
 * LED, light and lock commands go to the session command sender. The running flag and session
 * handle are shared connection state that getDeviceInfo, openLock and getStreamOptions check
 * first, returning NotConnected without any device traffic when the controller is stopped or the
 * handle is negative.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenLockRequest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mykj.ppcstool.com.LuPPCSParseTool

/**
 * Live preview controller. Device queries and control commands run on the IO
 * dispatcher and their results are mapped to live preview results.
 */
internal class LivePreviewControllerImpl(
    private val logger: Logger,
    private val sessionCommandSender: LivePreviewSessionCommandSender,
    private val infoReader: LivePreviewInfoReader
) : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {

    private val running = AtomicBoolean(false)
    /**
     * A negative value means no open session, and -1 is the starting value.
     */
    @Volatile private var sessionHandle: Int = -1
    /**
     * Used only in log lines here, where it may print as null.
     */
    @Volatile private var virtualId: String? = null

    override suspend fun getDeviceInfo(): LivePreviewResult<LiveDeviceInfo> = withContext(Dispatchers.IO) {
        // Both conditions must pass, so a valid handle still fails while running is false.
        if (!running.get() || sessionHandle < 0) {
            return@withContext LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
        }
        infoReader.loadDeviceInfo()
    }

    /**
     * The value is passed through unchanged, with no range check in this method.
     */
    override suspend fun setBrightness(value: Int): LivePreviewResult<Unit> = withContext(Dispatchers.IO) {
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

    override suspend fun openLock(lockPassword: String, value: Int): LivePreviewResult<Unit> =
        withContext(Dispatchers.IO) {
            // This is the same gate as getDeviceInfo, checked before the request is built so
            // nothing is sent while disconnected.
            if (!running.get() || sessionHandle < 0) {
                return@withContext LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
            }
            val request = PpcsOpenLockRequest(
                lockPassword = lockPassword,
                value = value
            )
            // The when is an expression without else, so every openLock result type needs a branch
            // here, and a new result type will not compile until it is mapped.
            when (val result = sessionCommandSender.openLock(request = request)) {
                is PpcsTypedCommandResult.Success -> {
                    // Only state 0 counts as success. If preferredCode returns its Int.MIN_VALUE
                    // fallback, that nonzero value is reported as DeviceRejected(Int.MIN_VALUE).
                    val state = result.value.preferredCode(Int.MIN_VALUE)
                    if (state == 0) {
                        LivePreviewResult.Success(Unit)
                    } else {
                        logger.w(tag, "openLock failed: device=$virtualId state=$state")
                        // The raw state code is kept so callers can tell rejection reasons apart.
                        LivePreviewResult.Failure(LivePreviewFailureReason.DeviceRejected(state))
                    }
                }
                PpcsTypedCommandResult.NotConnected -> {
                    LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
                }
                PpcsTypedCommandResult.Timeout -> {
                    // A timeout maps to CommandFailed, the same as a decode failure, so callers
                    // cannot tell the two apart.
                    LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
                }
                is PpcsTypedCommandResult.DecodeFailed -> {
                    // The decoder name, raw summary and cause are logged here because the caller
                    // only receives CommandFailed.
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

    companion object {
        /**
         * One log tag is used for every warning from this controller.
         */
        private const val tag = "LivePreviewController"
    }
}
