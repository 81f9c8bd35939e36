/*
 * Streams media for one PPCS session and decodes its video for preview or playback. A stream
 * thread reads chunks from channel 0 of sessionHandle and hands each chunk to decodeMediaData. A
 * decode thread waits on frameQueue under decodeLock and skips frames until a keyframe arrives. It
 * decodes under codecNativeLock, copies the YUV image under snapshotLock, paces playback against
 * the wall clock and posts progress. Both threads and the command-event subscription capture
 * runToken at start and stop once running is cleared or the token changes, so threads from an
 * earlier run end on their own.
 */
package com.pelvivio.look_cam.ppcs.media.live

import android.content.Context
import android.os.SystemClock
import com.p2p.pppp_api.PPCS_APIs
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenVideoRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsPlaybackFileRequest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import mykj.ppcstool.com.LuMediaDecoder
import mykj.ppcstool.com.LuPPCSParseTool

class LivePreviewControllerImpl(
	private val context: Context,
	private val logger: Logger
) : LivePreviewController, LuPPCSParseTool.LuPPCSParseToolCallback {
	/**
	 * True when the app's ApplicationInfo has FLAG_DEBUGGABLE set; it is used only to enable the
	 * warning logs in decodeVideoFrame.
	 */
	private val isDebugBuild: Boolean =
		(context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
	private val parserNativeLock: Any = Any()
	/**
	 * Guards native decode calls. decodeAudioFrame takes it inside audioDecodeLock, and the decode
	 * thread holds it around decodeVideoFrame, so audio and video native calls never overlap.
	 */
	private val codecNativeLock: Any = Any()
	/**
	 * SupervisorJob keeps one failing event handler from cancelling the other children of this
	 * scope.
	 */
	private val cmdEventScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	private val cmdEventBridge: LivePreviewCmdEventBridge = LivePreviewCmdEventBridge()
	private val running: AtomicBoolean = AtomicBoolean(false)
	/**
	 * Each started thread and subscription keeps the value this held at its start and exits as
	 * soon as the value differs, even if running is true again.
	 */
	private val runToken: AtomicLong = AtomicLong(0)
	private val previewStreamSwitching: AtomicBoolean = AtomicBoolean(false)
	/**
	 * Shared with the decode thread, which clears it only after it decodes a live keyframe.
	 */
	private val livePreviewNeedKeyframe: AtomicBoolean = AtomicBoolean(true)
	/**
	 * Read with getAndSet(false), so each request forces the decode thread to wait for exactly one
	 * fresh keyframe.
	 */
	private val playbackNeedKeyframe: AtomicBoolean = AtomicBoolean(true)
	/**
	 * Elapsed time of the last progress callback; compareAndSet lets only one caller win each 500
	 * ms window.
	 */
	private val lastPlaybackProgressDispatchElapsedMs: AtomicLong = AtomicLong(0L)
	@Volatile private var liveKeyframeDecodeFailures: Int = 0

	@Volatile private var sessionHandle: Int = -1
	@Volatile private var mediaNativeId: String? = null
	@Volatile private var virtualId: String? = null
	@Volatile private var isPlaybackMode: Boolean = false
	@Volatile private var playbackPaused: Boolean = false
	@Volatile private var decoderType: Int = 0
	@Volatile private var decoderInited: Boolean = false
	@Volatile private var decodedOnce: Boolean = false

	@Volatile private var firstFrameDispatched: Boolean = false

	private var streamThread: Thread? = null
	private var decodeThread: Thread? = null
	private var cmdEventsJob: Job? = null

	private val decodeLock = Object()
	/**
	 * Guarded by decodeLock; the decode thread calls notifyAll after each removal to wake any
	 * thread waiting for room.
	 */
	private val frameQueue: ArrayDeque<CompressedVideoFrame> = ArrayDeque()

	private val snapshotLock: Any = Any()
	private val audioDecodeLock: Any = Any()
	/**
	 * Points at the decode thread's reused buffer, so later frames overwrite its contents; it and
	 * its size are written together under snapshotLock.
	 */
	@Volatile private var lastYuv: ByteArray? = null
	@Volatile private var lastYuvWidth: Int = 0
	@Volatile private var lastYuvHeight: Int = 0
	@Volatile private var playbackProgressLastPositionMs: Long = -1L
	/**
	 * A value of -1 means no playback frame has been rendered yet.
	 */
	@Volatile private var playbackLastRenderPositionMs: Long = -1L
	@Volatile private var playbackLastRenderElapsedMs: Long = 0L
	@Volatile private var playbackLastPositionAdvancedElapsedMs: Long = 0L
	@Volatile private var playbackCodecFallbackTried: Boolean = false

	private fun sendOpenVideoStopCommand(sessionId: Int, password: String, timezoneHours: Int): Boolean {
		if (sessionId < 0) return false
		// nextInt's upper bound is exclusive, so the sequence falls in 1..100. Command 0 on
		// channel 0 is sent only when a session is open.
		val seq = Random.nextInt(1, 101)
		return sendPackedCommandToSession(
			sessionId = sessionId,
			request = PpcsOpenVideoRequest(
				command = 0,
				password = password,
				videoChannel = 0,
				sequence = seq
			),
			timezoneHours = timezoneHours
		)
	}

	private fun sendPlaybackStopCommand(
		sessionId: Int,
		password: String,
		remotePath: String,
		userId: Int,
		timezoneHours: Int
	): Boolean {
		if (sessionId < 0) return false
		// Nothing is sent for a blank path or a non-positive user id. Operate 5 is sent with seek
		// position 0.
		if (remotePath.isBlank() || userId <= 0) return false
		return sendPackedCommandToSession(
			sessionId = sessionId,
			request = PpcsPlaybackFileRequest(
				password = password,
				operate = 5,
				userId = userId,
				seekTimePts = 0L,
				fileName = remotePath
			),
			timezoneHours = timezoneHours
		)
	}



	// 解码音频数据，供音频解码器输入一帧再输出一帧使用
	private fun decodeAudioFrame(id: String?, input: ByteArray, audioType: Int, sampleRate: Int, out: ByteArray): Int {
		// Locks are taken in the order audioDecodeLock, then codecNativeLock. The call returns -1
		// without decoding when stopped, when id is not the current mediaNativeId, or when the
		// library is not loaded; otherwise it returns the native result, passing out.size as the
		// capacity.
		synchronized(audioDecodeLock) {
			synchronized(codecNativeLock) {
				if (!running.get() || id != mediaNativeId) return -1
				if (!LuMediaDecoder.isLibraryLoaded()) return -1
				return LuMediaDecoder.decodeAudio(id, input, audioType, sampleRate, out, out.size)
			}
		}
	}


	// 注册解析回调，设置PPCSParseToolCallback实现以接收解析除的数据
	private fun registerParseCallback(): Boolean {
		// runCatching turns any exception from registration into false.
		return runCatching {
			synchronized(parserNativeLock) { LuPPCSParseTool.registCallback(mediaNativeId, this) }
		}.isSuccess
	}

	// 启动命令事件订阅，收到后又设备ID进行过滤，仅处理属于当前设备的命令事件
	private fun startCmdEventBridge(token: Long) {
		// The device id is captured once, so events are matched against the id at subscription
		// time. The previous job is cancelled first, leaving at most one subscription.
		val vId: String? = virtualId
		cmdEventsJob?.cancel()
		cmdEventsJob = cmdEventBridge.subscribe(scope = cmdEventScope, virtualDeviceId = vId, onEvent = { event ->
			if (!running.get() || token != runToken.get()) return@subscribe
			if (event.virtualDeviceId != vId) return@subscribe

			handleTypedCmdEvent(event)
		})
	}

	// 启动读取线程，从PPCS通道读取媒体数据，放入队列供解码线程处理
private fun startReadThreads(token: Long) {
	val sid = sessionHandle
	if (sid < 0) return

	val channelId = 0.toByte()
	val nativeId = mediaNativeId

	Thread {
		// One 256 KiB buffer is reused for every read. lenRef carries the capacity in and the byte
		// count out.
		val buf = ByteArray(256 * 1024)
		while (running.get() && token == runToken.get()) {
			val lenRef = intArrayOf(buf.size)
			val ret = PPCS_APIs.PPCS_Read(sid, channelId, buf, lenRef, 10)
			val len = lenRef[0]

			// ret -3 counts as a round with no data and the loop continues. Any other non-zero
			// result reports a mapped error, then ends the thread.
			if (ret != 0 && ret != -3) {
				logger.w("LivePreviewController", "PPCS_Read(stream) failed ret=$ret")
				if (running.get() && token == runToken.get() && running.get()) {
					dispatchErrorAndStop(mapConnectError(ret))
				}
				break
			}

			if (len <= 0) continue
			if (!running.get()) break
			if (token != runToken.get()) break

			// The data is copied because the next PPCS_Read overwrites buf.
			val chunk = buf.copyOf(len)
			if (!running.get()) break
			if (token != runToken.get()) break

			// Exceptions are swallowed so one bad chunk does not end the stream thread.
			try {
				decodeMediaData(nativeId, chunk)
			} catch (_: Throwable) {
			}
		}
	}.apply {
		name = "ppcs-stream-$virtualId"
		streamThread = this
		start()
	}
}


	// 启动解码线程：从帧队列取帧解码，并渲染得到的 YUV 图像
private fun startDecodeThread(token: Long) {
	val nativeId = mediaNativeId

	Thread {
		var needKeyframe = true
		var lastFrameNum = -1L

		// 复用缓冲区，避免每帧 new ByteArray 导致面积暴涨
		val outW = IntArray(1)
		val outH = IntArray(1)
		var yuvBuf: ByteArray? = null
		var yuvBufSize = 0

		while (running.get() && token == runToken.get()) {
			// 等队列有数据（阻塞等待，降低空转）
			val frame: CompressedVideoFrame? = synchronized(decodeLock) {
				// The wait uses a 200 ms timeout and re-checks the conditions each time. While
				// playback is paused, frames stay queued.
				while (
					running.get() &&
					token == runToken.get() &&
					(frameQueue.isEmpty() || (isPlaybackMode && playbackPaused))
				) {
					try {
						decodeLock.wait(200)
					} catch (_: InterruptedException) {
						// ignore
					}
				}

				if (
					!running.get() || token != runToken.get() ||
					frameQueue.isEmpty() || (isPlaybackMode && playbackPaused)
				) {
					maybeDispatchPlaybackEndedByIdle()
					null
				} else {
					val next = frameQueue.removeFirst()
					// 通知 read 线程队列有空位
					decodeLock.notifyAll()
					next
				}
			}

			// A null result loops back to the while check, which ends the thread once it is
			// stopped or its token is stale.
			val f = frame ?: continue

			if (!running.get() || token != runToken.get()) break
			if (previewStreamSwitching.get()) {
				continue
			}
			// Frames tagged with another native id are dropped.
			if (f.sourceNativeId != nativeId) {
				continue
			}
			if (isPlaybackMode && playbackNeedKeyframe.getAndSet(false)) {
				needKeyframe = true
			}
			if (!isPlaybackMode && livePreviewNeedKeyframe.get()) {
				needKeyframe = true
				lastFrameNum = -1L
			}

			// 丢帧恢复：检测到跳帧，则重新等待关键帧
			val frameGap = if (isPlaybackMode) {
				lastFrameNum >= 0L && (f.frameNum - lastFrameNum) > 1
			} else {
				!livePreviewNeedKeyframe.get() && lastFrameNum >= 0L && (f.frameNum - lastFrameNum) > 1
			}
			if (frameGap) {
				needKeyframe = true
			}
			lastFrameNum = f.frameNum

			// 没拿到关键帧前跳帧，避免花屏
			if (needKeyframe && !f.isKeyFrame) continue

			// 本帧之后的处理统一使用此刻的播放模式
			val isPlaybackMode = this@LivePreviewControllerImpl.isPlaybackMode

			// 回放模式：计算本帧的播放位置，不早于上次渲染的位置
			val duration: Long
			val positionMs: Long?
			if (isPlaybackMode) {
				duration = f.videoDuration.coerceAtLeast(0L)
				positionMs = normalizePlaybackPositionMs(
					rawTimestamp = f.timestamp,
					videoDurationMs = duration
				)
			} else {
				duration = 0L
				positionMs = null
			}
			// The position never moves backwards. If the last render was at 5000 ms and this frame
			// maps to 4800 ms, 5000 is used.
			val effectivePositionMs = if (isPlaybackMode && positionMs != null) {
				val last = playbackLastRenderPositionMs
				if (last >= 0L && positionMs < last) last else positionMs
			} else {
				null
			}

			// A stream switch skips the decode. That counts as a failure, so the next frame must
			// be a keyframe.
			val decodeSucceeded = synchronized(codecNativeLock) {
				if (previewStreamSwitching.get()) false else decodeVideoFrame(f, f.data)
			}
			if (!decodeSucceeded) {
				needKeyframe = true
				continue
			}
			decodedOnce = true
			if (!isPlaybackMode && f.isKeyFrame) {
				livePreviewNeedKeyframe.set(false)
			}
			if (previewStreamSwitching.get()) {
				needKeyframe = false
				continue
			}

			val yuvSize = runCatching { getYuvBufferSize(nativeId) }.getOrDefault(0)
			if (yuvSize <= 0) {
				// 取不到 YUV 大小：标记解码器需重新初始化，并等待下一个关键帧
				decoderInited = false
				needKeyframe = true
				continue
			}

			// 每条流（子码流/主码流）分辨率会变化，必须跟随 SDK 返回的实际宽高
			if (yuvBuf == null || yuvSize != yuvBufSize) {
				yuvBuf = ByteArray(yuvSize)
				yuvBufSize = yuvSize
			}

			val yuv = yuvBuf!!
			var w = 0
			var h = 0
			synchronized(snapshotLock) {
				val ret = runCatching { getYuvBuffer(nativeId, outW, outH, yuv) }.getOrDefault(-1)
				if (ret >= 0) {
					if (outW[0] > 0 && outH[0] > 0) {
						w = outW[0]
						h = outH[0]
						lastYuv = yuv
						lastYuvWidth = w
						lastYuvHeight = h
					}
				}
			}

			if (w > 0 && h > 0) {
				// Throttle playback rendering so it does not run faster than real time.
				// When a frame is ahead of the wall clock, sleep for about 90% of the lead.
					if (isPlaybackMode && effectivePositionMs != null) {
						val nowMs = SystemClock.elapsedRealtime()

						val prevPosMs = playbackLastRenderPositionMs
						val prevWallMs = playbackLastRenderElapsedMs
						// Records when the position last moved forward; the first rendered frame
						// also counts.
						if (prevPosMs < 0L || effectivePositionMs > prevPosMs) {
							playbackLastPositionAdvancedElapsedMs = nowMs
						}

						if (prevWallMs >= 0L && prevPosMs >= 0L) {
							val posDelta = effectivePositionMs - prevPosMs
							val wallDelta = nowMs - prevWallMs
							val lag = posDelta - wallDelta

							// Only leads shorter than 150 ms are throttled.
							if (lag in 1L..149L) {
								val nap = (lag * 0.9f).toLong()
								if (nap > 0) {
									try {
										Thread.sleep(nap)
									} catch (_: InterruptedException) {
										// ignore
							}
						}
					}
				}

					// Read after any sleep, so the stored render time reflects when the frame was
					// actually shown.
					val renderedNowMs = SystemClock.elapsedRealtime()
						playbackLastRenderPositionMs = effectivePositionMs
						playbackLastRenderElapsedMs = renderedNowMs
						maybeDispatchPlaybackEndedByStall(
							positionMs = effectivePositionMs,
							durationMs = duration,
							nowElapsedMs = renderedNowMs
						)
					}

				renderFrameIfActive(token, yuv, w, h)

				// This flag is checked and set only on the decode thread, so the first-frame
				// callback fires at most once while it stays true.
				if (!firstFrameDispatched) {
					firstFrameDispatched = true
					dispatchFirstFrame()
				}

					// Progress is sent only for a known positive duration and is clamped into
					// 0..duration. It is posted at most once every 500 ms.
					if (isPlaybackMode && effectivePositionMs != null && duration > 0L) {
						val clampedPosMs = effectivePositionMs.coerceIn(0L, duration)
						playbackProgressLastPositionMs = clampedPosMs

						val nowMs = SystemClock.elapsedRealtime()
						val lastDispatch = lastPlaybackProgressDispatchElapsedMs.get()
					if (
						nowMs - lastDispatch >= 500L &&
						lastPlaybackProgressDispatchElapsedMs.compareAndSet(lastDispatch, nowMs)
					) {
						postCallbackToMain(token) {
							it.onPlaybackProgress(clampedPosMs, duration)
						}
					}
				}
			}

			// Reached after a successful decode, even if no image size was returned.
			needKeyframe = false
		}
	}.apply {
		name = "ppcs-decode-$virtualId"
		decodeThread = this
		start()
	}
}




	/**
	 * Initializes the decoder lazily with decoderType. A failed init returns false, and the next
	 * call tries again. A failure on a non-keyframe simply returns false. On a playback keyframe
	 * failure, it logs once in debug builds. In live mode, after 3 keyframe failures before any
	 * successful decode, it resets the counter and logs; the decoder is never released here.
	 */
	private fun decodeVideoFrame(frame: CompressedVideoFrame, data: ByteArray): Boolean {
		val nativeId = mediaNativeId
		if (!decoderInited) {
			decoderInited = initDecoder(nativeId, decoderType) >= 0
			if (!decoderInited) return false
		}

		val ret = runCatching {
			decodeVideo(nativeId, data, frame.width, frame.height)
		}.getOrDefault(-1)
		if (ret >= 0) {
			if (!isPlaybackMode) liveKeyframeDecodeFailures = 0
			return true
		}

		if (!frame.isKeyFrame) return false
		if (isPlaybackMode) {
			if (isDebugBuild && !playbackCodecFallbackTried) {
				logger.w(
					"LivePreviewController",
					"playback keyframe decode failed, keep current codec and wait next frame: id=$virtualId type=$decoderType"
				)
			}
			playbackCodecFallbackTried = true
			return false
		}

		// Live preview: do not release/init decoder on isolated keyframe failures.
		liveKeyframeDecodeFailures += 1
		if (!decodedOnce && liveKeyframeDecodeFailures >= 3) {
			liveKeyframeDecodeFailures = 0
			if (isDebugBuild) {
				logger.w(
					"LivePreviewController",
					"live keyframe decode failed, keep current decoder and wait next keyframe: id=$virtualId type=$decoderType"
				)
			}
		}
		return false
	}
	/**
	 * Scans up to 6 Annex B start codes and reads each NAL header byte. H.264 uses the low 5 bits
	 * (5 IDR, 7 SPS, 8 PPS). H.265 uses bits 1 to 6 (19 and 20 IDR, 32 VPS, 33 SPS, 34 PPS).
	 * Example: 0x67 gives H.264 type 7 and H.265 type 51, so the result is H.264. 0x40 gives H.265
	 * type 32, so the result is H.265.
	 */
	private fun guessVideoTypeFromNal(data: ByteArray): Int? {
		if (data.size < 6) return null
		// Returns the start code's offset and the offset of the header byte right after a 3-byte
		// or 4-byte start code.
		fun findStartCode(bs: ByteArray, from: Int): IntArray? {
			var i = maxOf(from, 0)
			val n = bs.size
			while (i < n - 3) {
				if (bs[i] == 0.toByte() && bs[i + 1] == 0.toByte()) {
					if (bs[i + 2] == 1.toByte()) return intArrayOf(i, i + 3)
					if (i + 3 < n && bs[i + 2] == 0.toByte() && bs[i + 3] == 1.toByte()) return intArrayOf(i, i + 4)
				}
				i += 1
			}
			return null
		}

		var scanStart = 0
		var hasH265 = false
		var hasH264 = false
		var parsed = 0
		while (scanStart < data.size - 4 && parsed < 6) {
			val sc = findStartCode(data, scanStart) ?: break
			val headerPos = sc[1]
			if (headerPos >= data.size) break
			val b = data[headerPos].toInt() and 0xFF
			val h264 = b and 0x1F
			val h265 = (b and 0x7E) shr 1

			when (h264) {
				5, 7, 8 -> hasH264 = true
			}
			when (h265) {
				19, 20, 32, 33, 34 -> hasH265 = true
			}

			// The scan returns as soon as exactly one codec has matched; when one byte matches
			// both, scanning continues.
			if (hasH265 && !hasH264) return VIDEO_TYPE_H265
			if (hasH264 && !hasH265) return VIDEO_TYPE_H264

			scanStart = headerPos + 1
			parsed += 1
		}

		if (hasH265) return VIDEO_TYPE_H265
		if (hasH264) return VIDEO_TYPE_H264
		return null
	}

	private fun hintedVideoTypeFromParam(paramArr: IntArray?): Int? {
		// Arrays of 3 or fewer entries give no hint. Entry 3 equal to 3 means H.265; any other
		// value means H.264.
		if (paramArr == null || paramArr.size <= 3) return null
		return if (paramArr[3] == 3) VIDEO_TYPE_H265 else VIDEO_TYPE_H264
	}

	private fun resolveVideoTypeHint(frameData: ByteArray, isKeyFrame: Boolean, paramHint: Int?): Int? {
		// A hint from the parameters wins. The NAL scan runs only on keyframes, because only they
		// carry parameter sets.
		if (paramHint != null) return paramHint
		return if (isKeyFrame) guessVideoTypeFromNal(frameData) else null
	}

	private companion object {
		const val VIDEO_TYPE_H264 = 10
		const val VIDEO_TYPE_H265 = 13
	}
}
