package com.pelvivio.look_cam.ppcs.session

import android.os.SystemClock
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCmdEvent
import com.pelvivio.look_cam.ppcs.protocol.decodeTypedCmdEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import mykj.ppcstool.com.LuPPCSParseTool
import org.json.JSONObject

/**
 * A session's command channel. Commands go out one at a time; the reply named by a command's waitForCmd goes back to
 * it, and every other message the camera sends comes out of [events].
 */
interface PpcsSessionCmdBus {
    val events: Flow<PpcsTypedCmdEvent>

    /** Sends without waiting for a reply; false when the command could not be written. */
    suspend fun send(request: PpcsCommandRequest): Boolean

    /** Sends and waits up to the request's timeout for its reply; null when none came or the send failed. */
    suspend fun execute(request: PpcsCommandRequest): PpcsCommandResponse?

    /** Reads the channel until the session ends or the caller is cancelled, so messages arrive between commands too. */
    suspend fun runTransport(executor: PpcsCommandExecutor, sessionId: Int)

    fun close()
}

fun interface PpcsSessionCmdBusFactory {
    fun create(virtualDeviceId: String, sessionId: Int, parserId: String): PpcsSessionCmdBus
}

class PpcsSessionCmdBusFactoryImpl(
    private val logger: Logger,
    private val commandExecutor: PpcsCommandExecutor,
) : PpcsSessionCmdBusFactory {
    override fun create(virtualDeviceId: String, sessionId: Int, parserId: String): PpcsSessionCmdBus =
        PpcsSessionCmdBusImpl(virtualDeviceId, sessionId, "$parserId-$sessionId", commandExecutor, logger)
}

/**
 * Reads the command channel through [executor] and parses it with the parse tool under [parserId]. Whoever waits
 * for a reply reads while the transport is not running; once it runs, it does the reading and the waiter only waits.
 */
internal class PpcsSessionCmdBusImpl(
    private val virtualDeviceId: String,
    private val sessionId: Int,
    private val parserId: String,
    private val executor: PpcsCommandExecutor,
    private val logger: Logger,
) : PpcsSessionCmdBus, LuPPCSParseTool.LuPPCSParseToolCallback {
    private class Pending(val cmd: String, val reply: CompletableDeferred<String>)

    private val eventFlow = MutableSharedFlow<PpcsTypedCmdEvent>(extraBufferCapacity = 32)
    override val events: Flow<PpcsTypedCmdEvent> = eventFlow.asSharedFlow()

    private val commandMutex = Mutex()
    private val readMutex = Mutex()
    private val readBuffer = ByteArray(READ_BUFFER_BYTES)

    @Volatile
    private var pending: Pending? = null

    @Volatile
    private var closed = false

    init {
        LuPPCSParseTool.registCallback(parserId, this)
    }

    override suspend fun send(request: PpcsCommandRequest): Boolean = !closed && write(request)

    override suspend fun execute(request: PpcsCommandRequest): PpcsCommandResponse? {
        val waitFor = request.waitForCmd ?: return if (send(request)) PpcsCommandResponse() else null
        if (closed) return null
        return commandMutex.withLock {
            val reply = CompletableDeferred<String>()
            pending = Pending(waitFor, reply)
            try {
                if (!write(request)) return@withLock null
                withTimeoutOrNull(request.timeoutMs) {
                    while (!reply.isCompleted && !closed) {
                        if (pump(executor, sessionId) < 0) break
                    }
                    if (reply.isCompleted) reply.await() else null
                }?.let(::PpcsCommandResponse)
            } finally {
                pending = null
            }
        }
    }

    override suspend fun runTransport(executor: PpcsCommandExecutor, sessionId: Int) {
        while (currentCoroutineContext().isActive && !closed) {
            val read = pump(executor, sessionId)
            if (read < 0) {
                logger.w(TAG, "transport.end device=$virtualDeviceId session=$sessionId ret=$read")
                return
            }
        }
    }

    override fun close() {
        closed = true
        LuPPCSParseTool.unregistCallback(parserId)
    }

    /** One read of the channel, parsed into the callbacks below; waits a moment instead when another reader is busy. */
    private suspend fun pump(executor: PpcsCommandExecutor, sessionId: Int): Int {
        if (!readMutex.tryLock()) {
            delay(BUSY_WAIT_MS)
            return 0
        }
        try {
            val read = withContext(Dispatchers.IO) {
                executor.read(sessionId, COMMAND_CHANNEL, readBuffer, READ_TIMEOUT_MS)
            }
            if (read > 0) LuPPCSParseTool.decodeMediaData(parserId, readBuffer, read)
            return read
        } finally {
            readMutex.unlock()
        }
    }

    private suspend fun write(request: PpcsCommandRequest): Boolean {
        val frame = LuPPCSParseTool.encodeJson(request.payload, request.payload.length, request.timezoneHours)
        val written = withContext(Dispatchers.IO) { executor.write(sessionId, COMMAND_CHANNEL, frame) }
        if (!written) logger.w(TAG, "write.failed device=$virtualDeviceId session=$sessionId waitFor=${request.waitForCmd ?: "-"}")
        return written
    }

    override fun handleCmdData(devid: String, json: ByteArray) {
        val text = json.decodeToString()
        val cmd = runCatching { JSONObject(text).optString("cmd") }.getOrDefault("")
        val waiting = pending
        if (waiting != null && waiting.cmd == cmd && waiting.reply.complete(text)) return
        decodeTypedCmdEvent(virtualDeviceId, text, SystemClock.elapsedRealtime())?.let { eventFlow.tryEmit(it) }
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
    ) = Unit

    override fun handleAudioData(devid: String, data: ByteArray, length: Int, frameType: Int, timestamp: Long) = Unit

    override fun handleDownloadData(devid: String, data: ByteArray, length: Int, pakNum: Int, userid: Int) = Unit

    private companion object {
        const val TAG = "PpcsCmdBus"
        const val COMMAND_CHANNEL: Byte = 1
        const val READ_TIMEOUT_MS = 50
        const val BUSY_WAIT_MS = 10L
        const val READ_BUFFER_BYTES = 128 * 1024
    }
}
