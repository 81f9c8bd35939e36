/*
 * Stand-in for the cameras a PPCS session reaches (part of the PPCS_APIs stand-in). The cameras come from a JSON data
 * file: the file named by the system property `lookcam.ppcs.cameras`, else `/ppcs-cameras.json` on the class path
 * (stubs/data). The file is read again whenever the property names another file, which also closes every open
 * session. The data file's format is that of stubs/data/ppcs-cameras.json; the commands answered are SimCamera's handlers.
 *
 * Each session has two channels: channel 1 carries the app's framed JSON commands and talk audio to the camera and the
 * camera's framed replies and notifications back; channel 0 carries the camera's video and audio frames.
 */
package com.p2p.pppp_api.sim

import com.p2p.pppp_api.PPCS_APIs
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import mykj.ppcstool.com.LuPacketCodec
import org.json.JSONObject

object SimCameraNetwork {
    const val PROPERTY: String = "lookcam.ppcs.cameras"
    private const val RESOURCE = "/ppcs-cameras.json"

    private val sessions = ConcurrentHashMap<Int, SimSession>()
    private val nextHandle = AtomicInteger(1)
    private var loadedFrom: String? = null
    private var cameras: Map<String, SimCamera> = emptyMap()

    @Synchronized
    private fun currentCameras(): Map<String, SimCamera> {
        val source = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() } ?: RESOURCE
        if (source != loadedFrom) {
            sessions.values.toList().forEach { it.close() }
            val text = if (source == RESOURCE) {
                SimCameraNetwork::class.java.getResourceAsStream(RESOURCE)?.use { it.readBytes().decodeToString() }
                    ?: error("missing $RESOURCE on the class path")
            } else {
                File(source).readText()
            }
            val list = JSONObject(text).getJSONArray("cameras")
            cameras = (0 until list.length())
                .map { SimCamera(list.getJSONObject(it)) }
                .associateBy { it.did.uppercase() }
            loadedFrom = source
        }
        return cameras
    }

    fun connect(did: String, lanSearch: Byte): Int {
        val camera = currentCameras()[did.trim().uppercase()] ?: return PPCS_APIs.ERROR_INVALID_ID
        if (!camera.online) return PPCS_APIs.ERROR_DEVICE_NOT_ONLINE
        if (sessions.values.count { it.camera === camera } >= camera.maxSessions) return PPCS_APIs.ERROR_MAX_SESSION
        val session = SimSession(nextHandle.getAndIncrement(), camera, lanSearch)
        sessions[session.handle] = session
        return session.handle
    }

    fun check(handle: Int, modeOut: IntArray): Int {
        val session = sessions[handle] ?: return PPCS_APIs.ERROR_INVALID_SESSION_HANDLE
        if (modeOut.isNotEmpty()) {
            modeOut[0] = when {
                session.lanSearch.toInt() != 0 && session.camera.lan -> PPCS_APIs.MODE_LAN
                session.camera.relay -> PPCS_APIs.MODE_RELAY
                else -> PPCS_APIs.MODE_P2P
            }
        }
        return 0
    }

    fun read(handle: Int, channel: Int, buffer: ByteArray, lenRef: IntArray, timeoutMs: Int): Int {
        val session = sessions[handle] ?: return PPCS_APIs.ERROR_INVALID_SESSION_HANDLE
        return session.read(channel, buffer, lenRef, timeoutMs)
    }

    fun write(handle: Int, channel: Int, data: ByteArray, length: Int): Int {
        val session = sessions[handle] ?: return PPCS_APIs.ERROR_INVALID_SESSION_HANDLE
        return session.write(channel, data, length)
    }

    fun close(handle: Int): Int {
        val session = sessions.remove(handle) ?: return PPCS_APIs.ERROR_INVALID_SESSION_HANDLE
        session.close()
        return 0
    }

    /** The camera with the id [did], for reading what it received. */
    fun camera(did: String): SimCamera? = currentCameras()[did.trim().uppercase()]

    /** Ends every session to [camera] (it left the network); the app then reads "closed by remote". */
    fun dropSessions(camera: SimCamera) {
        sessions.values.filter { it.camera === camera }.forEach(SimSession::close)
    }

    fun lanSearch(): Array<String> =
        currentCameras().values.filter { it.online && it.lan }.map { "${it.did},${it.ip}" }.toTypedArray()
}

/** One open session: its two channels and what the camera streams on it. */
class SimSession internal constructor(val handle: Int, val camera: SimCamera, val lanSearch: Byte) {
    private val outgoing = Array(2) { LinkedBlockingQueue<ByteArray>() }
    private val leftovers = arrayOfNulls<ByteArray>(2)
    private val incoming = Array(2) { LuPacketCodec.Assembler() }
    private val media = SimMediaStreamer(this)

    @Volatile
    var closed = false
        private set

    @Volatile
    var loggedIn = false

    val streamer: SimMediaStreamer get() = media

    /** Queues bytes for the app to read on [channel]. */
    fun send(channel: Int, bytes: ByteArray) {
        if (!closed) outgoing[channel.coerceIn(0, 1)].offer(bytes)
    }

    /** Sends a JSON reply or notification on the command channel. */
    fun sendJson(json: JSONObject) = send(COMMAND_CHANNEL, LuPacketCodec.json(json.toString(), 0))

    fun read(channel: Int, buffer: ByteArray, lenRef: IntArray, timeoutMs: Int): Int {
        val ch = channel.coerceIn(0, 1)
        val chunk = synchronized(leftovers) { leftovers[ch].also { leftovers[ch] = null } }
            ?: outgoing[ch].poll(timeoutMs.toLong().coerceAtLeast(0), TimeUnit.MILLISECONDS)
        if (chunk == null) {
            lenRef[0] = 0
            return if (closed) PPCS_APIs.ERROR_SESSION_CLOSED_REMOTE else PPCS_APIs.ERROR_TIMEOUT
        }
        val n = minOf(chunk.size, lenRef[0].coerceAtMost(buffer.size))
        chunk.copyInto(buffer, 0, 0, n)
        if (n < chunk.size) synchronized(leftovers) { leftovers[ch] = chunk.copyOfRange(n, chunk.size) }
        lenRef[0] = n
        return 0
    }

    fun write(channel: Int, data: ByteArray, length: Int): Int {
        if (closed) return PPCS_APIs.ERROR_SESSION_CLOSED_REMOTE
        val packets = incoming[channel.coerceIn(0, 1)].append(data, length)
        synchronized(this) {
            packets.forEach { packet ->
                when (packet.type) {
                    LuPacketCodec.TYPE_JSON -> camera.handle(this, JSONObject(packet.payload.decodeToString()))
                    LuPacketCodec.TYPE_AUDIO -> camera.receiveTalkAudio(packet.payload.size)
                }
            }
        }
        return length.coerceIn(0, data.size)
    }

    fun close() {
        closed = true
        media.stop()
    }

    companion object {
        const val MEDIA_CHANNEL: Int = 0
        const val COMMAND_CHANNEL: Int = 1
    }
}
