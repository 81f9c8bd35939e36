/*
 * Stand-in for the vendor's native media library (mykj.ppcstool.com.LuMediaDecoder), with only the members the
 * project calls. It decodes the simulated camera's video frames (LuFrameFormat below) into YUV420p of the frame's
 * own size, decodes G.711 audio to 16-bit PCM, converts YUV420p to RGBA for snapshots, and its recorder writes a
 * video file: it decodes the frames it is given as its decoder does and hands the pictures, each held until the next
 * one's time, to this machine's ffmpeg command (Debian's, on the PATH), which encodes them (H.264) into the file it is
 * given, in the container its name asks for. Sound is not recorded.
 */
package mykj.ppcstool.com

import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object LuMediaDecoder {
    private class DecoderState {
        var yuv: ByteArray? = null
        var width = 0
        var height = 0
    }

    /** One recording: ffmpeg reading raw YUV420p pictures of one size at [fps] from [input]. */
    private class RecorderState(val process: Process, val input: OutputStream, val width: Int, val height: Int, val fps: Int) {
        var firstUs = -1L
        var written = 0L
        var last: ByteArray? = null
    }

    private val decoders = ConcurrentHashMap<String, DecoderState>()
    private val recorders = ConcurrentHashMap<String, RecorderState>()

    @JvmStatic
    fun isLibraryLoaded(): Boolean = true

    @JvmStatic
    fun getLoadFailure(): Throwable? = null

    @JvmStatic
    fun getVersion(): String = "lookcam-media-standin-1"

    @JvmStatic
    fun initDecoder(id: String?, type: Int): Int {
        if (id == null) return -1
        decoders[id] = DecoderState()
        return 0
    }

    @JvmStatic
    fun deinitDecoder(id: String?): Int {
        if (id == null) return -1
        decoders.remove(id)
        return 0
    }

    /** Decodes one frame; returns 0, or -1 when the decoder is missing or the bytes are no frame. */
    @JvmStatic
    fun decodeVideo(id: String?, data: ByteArray?, width: Int, height: Int): Int {
        val state = id?.let { decoders[it] } ?: return -1
        val frame = data?.let { LuFrameFormat.decode(it) } ?: return -1
        state.yuv = LuFrameFormat.render(frame)
        state.width = frame.width
        state.height = frame.height
        return 0
    }

    /** Size in bytes of the last decoded YUV420p picture, 0 before the first. */
    @JvmStatic
    fun getYUBBufferSize(id: String?): Int = id?.let { decoders[it] }?.yuv?.size ?: 0

    @JvmStatic
    fun getYUVBuffer(id: String?, width: IntArray, height: IntArray, buffer: ByteArray): Int {
        val state = id?.let { decoders[it] } ?: return -1
        val yuv = state.yuv ?: return -1
        if (buffer.size < yuv.size) return -1
        yuv.copyInto(buffer)
        width[0] = state.width
        height[0] = state.height
        return yuv.size
    }

    /**
     * Decodes G.711 ([audioType] 0 = A-law, 4 = mu-law) to 16-bit little-endian PCM; returns the bytes written,
     * or -1 for another type.
     */
    @JvmStatic
    fun decodeAudio(id: String?, input: ByteArray, audioType: Int, sampleRate: Int, out: ByteArray, outLen: Int): Int {
        val decode: (Int) -> Int = when (audioType) {
            0 -> ::alawToLinear
            4 -> ::ulawToLinear
            else -> return -1
        }
        val samples = minOf(input.size, outLen.coerceAtMost(out.size) / 2)
        for (i in 0 until samples) {
            val pcm = decode(input[i].toInt() and 0xFF)
            out[2 * i] = pcm.toByte()
            out[2 * i + 1] = (pcm shr 8).toByte()
        }
        return samples * 2
    }

    /** BT.601 YUV420p to RGBA; returns the bytes written (width * height * 4) or -1. */
    @JvmStatic
    fun convertYUV2RGB(yuv: ByteArray, width: Int, height: Int, rgba: ByteArray): Int {
        val frameSize = width * height
        if (width <= 0 || height <= 0 || yuv.size < frameSize * 3 / 2 || rgba.size < frameSize * 4) return -1
        val uBase = frameSize
        val vBase = frameSize + frameSize / 4
        for (y in 0 until height) {
            for (x in 0 until width) {
                val c = (yuv[y * width + x].toInt() and 0xFF) - 16
                val chroma = (y / 2) * (width / 2) + x / 2
                val d = (yuv[uBase + chroma].toInt() and 0xFF) - 128
                val e = (yuv[vBase + chroma].toInt() and 0xFF) - 128
                val o = (y * width + x) * 4
                rgba[o] = clamp((298 * c + 409 * e + 128) shr 8)
                rgba[o + 1] = clamp((298 * c - 100 * d - 208 * e + 128) shr 8)
                rgba[o + 2] = clamp((298 * c + 516 * d + 128) shr 8)
                rgba[o + 3] = 0xFF.toByte()
            }
        }
        return frameSize * 4
    }

    /**
     * Starts ffmpeg writing [filePath] from pictures of [outWidth] x [outHeight] at [fps]. The frames, [firstFrame]
     * among them, come through [writeVideoData]; an encoder needs no separate configuration frame here.
     */
    @JvmStatic
    fun initVideoRecord(
        id: String?,
        filePath: String?,
        fps: Int,
        videoType: Int,
        outWidth: Int,
        outHeight: Int,
        firstFrame: ByteArray,
        firstLen: Int,
        audioType: Int,
        sampleRate: Int,
    ): Int {
        if (id == null || filePath == null || outWidth < 2 || outHeight < 2) return -1
        return runCatching {
            File(filePath).parentFile?.mkdirs()
            val rate = fps.coerceAtLeast(1)
            val process = ProcessBuilder(
                "ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
                "-f", "rawvideo", "-pixel_format", "yuv420p", "-video_size", "${outWidth}x$outHeight",
                "-framerate", rate.toString(), "-i", "pipe:0",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", filePath,
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            recorders.put(id, RecorderState(process, process.outputStream.buffered(), outWidth, outHeight, rate))
                ?.let { finish(it) }
            0
        }.getOrDefault(-1)
    }

    /**
     * Decodes the frame; the picture before it fills the recording's 1/fps slots up to this frame's time, so the
     * video keeps the frames' times. Returns -1 for no recorder, or bytes that are no frame of the recording's size.
     */
    @JvmStatic
    fun writeVideoData(id: String?, data: ByteArray, len: Int, timestampUs: Long, isKey: Int): Int {
        val recorder = id?.let { recorders[it] } ?: return -1
        val frame = LuFrameFormat.decode(data)
            ?.takeIf { it.width == recorder.width && it.height == recorder.height } ?: return -1
        return runCatching {
            synchronized(recorder) {
                if (recorder.firstUs < 0) recorder.firstUs = timestampUs
                val slot = ((timestampUs - recorder.firstUs) * recorder.fps + 500_000) / 1_000_000
                recorder.last?.let { picture ->
                    while (recorder.written < slot) {
                        recorder.input.write(picture)
                        recorder.written++
                    }
                }
                recorder.last = LuFrameFormat.render(frame)
            }
            0
        }.getOrDefault(-1)
    }

    /** Sound is not recorded; the call is accepted while a recording runs. */
    @JvmStatic
    fun writeAudioData(id: String?, data: ByteArray, len: Int, timestampUs: Long): Int =
        if (id != null && recorders.containsKey(id)) 0 else -1

    /** Writes the last picture, ends ffmpeg's input and waits for the file; 0 when ffmpeg wrote it. */
    @JvmStatic
    fun closeVideoRecorder(id: String?): Int {
        val recorder = id?.let { recorders.remove(it) } ?: return -1
        return finish(recorder)
    }

    private fun finish(recorder: RecorderState): Int = runCatching {
        synchronized(recorder) {
            recorder.last?.let { recorder.input.write(it) }
            recorder.input.close()
        }
        if (!recorder.process.waitFor(60, TimeUnit.SECONDS)) recorder.process.destroy()
        if (recorder.process.exitValue() == 0) 0 else -1
    }.getOrDefault(-1)

    private fun clamp(v: Int): Byte = v.coerceIn(0, 255).toByte()

    private fun alawToLinear(value: Int): Int {
        val a = value xor 0x55
        val segment = (a and 0x70) shr 4
        var t = (a and 0x0F) shl 4
        t = when (segment) {
            0 -> t + 8
            1 -> t + 0x108
            else -> (t + 0x108) shl (segment - 1)
        }
        return if (a and 0x80 != 0) t else -t
    }

    private fun ulawToLinear(value: Int): Int {
        val u = value.inv() and 0xFF
        var t = ((u and 0x0F) shl 3) + 0x84
        t = t shl ((u and 0x70) shr 4)
        return if (u and 0x80 != 0) 0x84 - t else t - 0x84
    }
}

/**
 * The simulated camera's video frame: "SF" | width (short) | height (short) | frame number (int) | Y | U | V,
 * padded to the size a compressed frame of that kind would have. It renders as a solid colour with a light bar
 * whose place moves with the frame number, so successive frames differ.
 */
internal object LuFrameFormat {
    class Frame(val width: Int, val height: Int, val frameNum: Int, val y: Int, val u: Int, val v: Int)

    private const val HEADER = 13

    fun encode(width: Int, height: Int, frameNum: Int, yuv: IntArray, size: Int): ByteArray =
        ByteBuffer.allocate(maxOf(HEADER, size)).apply {
            put('S'.code.toByte()).put('F'.code.toByte())
            putShort(width.toShort()).putShort(height.toShort()).putInt(frameNum)
            put(yuv[0].toByte()).put(yuv[1].toByte()).put(yuv[2].toByte())
        }.array()

    fun decode(data: ByteArray): Frame? {
        if (data.size < HEADER || data[0] != 'S'.code.toByte() || data[1] != 'F'.code.toByte()) return null
        val b = ByteBuffer.wrap(data, 2, HEADER - 2)
        val width = b.short.toInt() and 0xFFFF
        val height = b.short.toInt() and 0xFFFF
        if (width < 2 || height < 2) return null
        return Frame(width, height, b.int, b.get().toInt() and 0xFF, b.get().toInt() and 0xFF, b.get().toInt() and 0xFF)
    }

    fun render(frame: Frame): ByteArray {
        val w = frame.width
        val h = frame.height
        val yuv = ByteArray(w * h * 3 / 2)
        val barWidth = maxOf(2, w / 16)
        val barStart = (frame.frameNum * barWidth) % w
        val barY = if (frame.y > 128) 16 else 235
        for (row in 0 until h) {
            val base = row * w
            for (x in 0 until w) {
                yuv[base + x] = (if (x - barStart in 0 until barWidth) barY else frame.y).toByte()
            }
        }
        yuv.fill(frame.u.toByte(), w * h, w * h + w * h / 4)
        yuv.fill(frame.v.toByte(), w * h + w * h / 4, yuv.size)
        return yuv
    }
}
