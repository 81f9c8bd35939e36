/*
 * Stand-in for a camera's media output (part of the PPCS_APIs stand-in): while live video, audio or an SD-file
 * playback is on, it sends a frame every 100 ms on the session's media channel, framed as the LuPPCSParseTool
 * stand-in reads it. Video frames are LuFrameFormat pictures (every tenth a key frame); audio is a quiet 440 Hz tone
 * in G.711 A-law at 8 kHz. A playback runs through the file's duration, then sends an empty video packet and a
 * playbackFile notification with state 4 on the command channel.
 */
package com.p2p.pppp_api.sim

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import mykj.ppcstool.com.LuFrameFormat
import mykj.ppcstool.com.LuPacketCodec
import org.json.JSONObject

class SimMediaStreamer internal constructor(private val session: SimSession) {
    private class Live(val width: Int, val height: Int, val userId: Int)

    private class Playback(
        val path: String,
        val durationMs: Long,
        val userId: Int,
        var positionMs: Long,
        var paused: Boolean = false,
    )

    private var executor: ScheduledExecutorService? = null
    private var live: Live? = null
    private var playback: Playback? = null
    private var frameNum = 0L

    @Volatile
    var audioEnabled: Boolean = false
        set(value) {
            field = value
            if (value) ensureTicking()
        }

    @Synchronized
    fun startLive(stream: Int, userId: Int) {
        val streams = session.camera.state.optJSONArray("streams")
        val chosen = streams?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            ?.let { list -> list.firstOrNull { it.optInt("stream") == stream } ?: list.firstOrNull() }
        live = Live(chosen?.optInt("width", 640) ?: 640, chosen?.optInt("height", 360) ?: 360, userId)
        ensureTicking()
    }

    @Synchronized
    fun stopLive() {
        live = null
    }

    @Synchronized
    fun startPlayback(file: JSONObject, userId: Int, startMs: Long) {
        playback = Playback(file.optString("path"), file.optLong("durationMs", 30_000L), userId, startMs.coerceAtLeast(0L))
        ensureTicking()
    }

    /** Returns the playback state reported to the app: 2 paused, 1 playing, -1 no playback. */
    @Synchronized
    fun pausePlayback(pause: Boolean): Int {
        val current = playback ?: return -1
        current.paused = pause
        return if (pause) 2 else 1
    }

    @Synchronized
    fun seekPlayback(positionMs: Long): Int {
        val current = playback ?: return -1
        current.positionMs = positionMs.coerceIn(0L, current.durationMs)
        return if (current.paused) 2 else 1
    }

    @Synchronized
    fun stopPlayback() {
        playback = null
    }

    @Synchronized
    fun stop() {
        live = null
        playback = null
        audioEnabled = false
        executor?.shutdownNow()
        executor = null
    }

    @Synchronized
    private fun ensureTicking() {
        if (executor != null || session.closed) return
        executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "sim-camera-${session.handle}").apply { isDaemon = true } }
            .also { it.scheduleAtFixedRate({ tick() }, 0L, TICK_MS, TimeUnit.MILLISECONDS) }
    }

    /** Reads the camera's state before taking this streamer's lock, so it never waits on a camera handler. */
    private fun tick() {
        if (session.closed) return
        val camera = session.camera
        val (battery, audioType) = synchronized(camera.state) {
            camera.section("info").optInt("batteryParam", 99) to camera.section("login").optInt("audioType", 0)
        }
        val main = synchronized(camera.state) { camera.state.optJSONArray("streams")?.optJSONObject(0)?.toString() }
            ?.let { JSONObject(it) }
        synchronized(this) {
            live?.let { stream ->
                sendFrame(stream.width, stream.height, stream.userId, colour(camera.did), System.currentTimeMillis(), 0L, battery)
            }
            playback?.takeIf { !it.paused }?.let { file ->
                if (file.positionMs >= file.durationMs) {
                    session.send(SimSession.MEDIA_CHANNEL, LuPacketCodec.video(ByteArray(0), file.userId, 0, 0, frameNum, 0, file.durationMs, file.durationMs, intArrayOf(0, 0, battery, 2)))
                    session.sendJson(JSONObject().put("cmd", "playbackFile").put("result", 0).put("state", 4))
                    playback = null
                } else {
                    sendFrame(main?.optInt("width", 640) ?: 640, main?.optInt("height", 360) ?: 360, file.userId, colour(file.path), file.positionMs, file.durationMs, battery)
                    file.positionMs += TICK_MS
                }
            }
            if (audioEnabled) {
                session.send(SimSession.MEDIA_CHANNEL, LuPacketCodec.audio(tone(), audioType, System.currentTimeMillis(), 1, 16, SAMPLE_RATE, 1))
            }
        }
    }

    private fun sendFrame(width: Int, height: Int, userId: Int, yuv: IntArray, timestamp: Long, duration: Long, battery: Int) {
        val key = frameNum % 10 == 0L
        val payload = LuFrameFormat.encode(width, height, frameNum.toInt(), yuv, if (key) 4_000 else 800)
        session.send(
            SimSession.MEDIA_CHANNEL,
            LuPacketCodec.video(payload, userId, width, height, frameNum, if (key) 1 else 0, timestamp, duration, intArrayOf(0, 0, battery, 2)),
        )
        frameNum++
    }

    /** A colour of the source's own (Y, U, V), so each camera and each SD file looks different. */
    private fun colour(source: String): IntArray {
        val h = source.hashCode()
        return intArrayOf(60 + (h and 0x7F), 40 + ((h ushr 8) and 0xAF), 40 + ((h ushr 16) and 0xAF))
    }

    private fun tone(): ByteArray {
        val samples = (SAMPLE_RATE * TICK_MS / 1000).toInt()
        return ByteArray(samples) { i -> linearToAlaw((2000 * sin(2 * PI * 440 * i / SAMPLE_RATE)).toInt()) }
    }

    private fun linearToAlaw(pcm: Int): Byte {
        var value = pcm shr 3
        val mask: Int
        if (value >= 0) {
            mask = 0xD5
        } else {
            mask = 0x55
            value = -value - 1
        }
        val segmentEnds = intArrayOf(0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF)
        val segment = segmentEnds.indexOfFirst { value <= it }
        if (segment < 0) return (0x7F xor mask).toByte()
        val quant = if (segment < 2) (value shr 1) and 0x0F else (value shr segment) and 0x0F
        return ((segment shl 4) or quant xor mask).toByte()
    }

    private companion object {
        const val TICK_MS = 100L
        const val SAMPLE_RATE = 8000
    }
}
