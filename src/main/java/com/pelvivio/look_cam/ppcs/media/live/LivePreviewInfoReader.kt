/*
 * Reads device capabilities, picture settings and stream choices over the live session through
 * LivePreviewCommandTransport, one command per request. The toLiveResult helper turns each typed
 * reply into a LivePreviewResult. A reply with a non-zero code becomes DeviceRejected carrying
 * that code. A missing connection becomes NotConnected, and a timeout or a decode failure becomes
 * CommandFailed. loadDeviceInfo needs two replies in turn, and the first failure ends it.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevStreamResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevVideoInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevStreamRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevVideoInfoRequest

/** The info commands the reader needs, answered over the live session. */
internal interface LivePreviewCommandTransport {
    suspend fun getDevVideoInfo(request: PpcsGetDevVideoInfoRequest): PpcsTypedCommandResult<PpcsDevVideoInfoResponse>

    suspend fun getDevInfo(request: PpcsGetDevInfoRequest): PpcsTypedCommandResult<PpcsGetDevInfoResponse>

    suspend fun getDevStream(request: PpcsGetDevStreamRequest): PpcsTypedCommandResult<PpcsDevStreamResponse>
}

/**
 * Reads what the live controls show: the device's capabilities and switches, its picture settings
 * and its streams. A reply with a non-zero result counts as the device refusing.
 */
internal class LivePreviewInfoReader(
    private val transport: LivePreviewCommandTransport,
) {
    suspend fun loadDeviceInfo(): LivePreviewResult<LiveDeviceInfo> {
        // Whether the LED and the light are supported comes from this reply, but whether they are
        // switched on comes from the video-info reply. If this command fails, that second command
        // is never sent.
        val info = when (val result = transport.getDevInfo(PpcsGetDevInfoRequest()).toLiveResult { it.result }) {
            is LivePreviewResult.Failure -> return result
            is LivePreviewResult.Success -> result.value
        }
        val video = when (val result = loadVideoInfoResponse()) {
            is LivePreviewResult.Failure -> return result
            is LivePreviewResult.Success -> result.value
        }
        // The flags are merged from both replies: supportsLed and supportsLight come from info,
        // ledEnabled and lightEnabled from video.
        return LivePreviewResult.Success(
            LiveDeviceInfo(
                supportsLed = info.supportsLed,
                ledEnabled = video.ledEnabled,
                supportsLight = info.supportsLight,
                lightEnabled = video.lightEnabled,
                isLockDevice = info.isLockDevice,
            ),
        )
    }

    /**
     * Sends its own video-info request on each call; nothing is cached between calls to
     * loadDeviceInfo and this method.
     */
    suspend fun loadDeviceVideoInfo(): LivePreviewResult<LiveDeviceVideoInfo> =
        when (val result = loadVideoInfoResponse()) {
            is LivePreviewResult.Failure -> result
            is LivePreviewResult.Success ->
                LivePreviewResult.Success(LiveDeviceVideoInfo(result.value.brightness, result.value.saturation))
        }

    /** Each stream is offered at the quality level of its own number, as the device numbers them. */
    suspend fun loadStreamOptions(): LivePreviewResult<List<LiveStreamOption>> =
        when (val result = transport.getDevStream(PpcsGetDevStreamRequest()).toLiveResult { it.result }) {
            is LivePreviewResult.Failure -> result
            is LivePreviewResult.Success -> LivePreviewResult.Success(
                result.value.streams.map { stream ->
                    LiveStreamOption(
                        level = stream.stream,
                        stream = stream.stream,
                        title = stream.name.ifBlank { "${stream.width}x${stream.height}" },
                    )
                },
            )
        }

    /**
     * Both loadDeviceInfo and loadDeviceVideoInfo get their video-info reply here, so the request
     * and the result check stay the same for each.
     */
    private suspend fun loadVideoInfoResponse(): LivePreviewResult<PpcsDevVideoInfoResponse> =
        transport.getDevVideoInfo(PpcsGetDevVideoInfoRequest()).toLiveResult { it.result }

    /**
     * resultCode picks the device's code out of a decoded reply. For example, a reply whose result
     * is -1 becomes Failure(DeviceRejected(-1)), so the caller keeps the exact code.
     */
    private fun <T> PpcsTypedCommandResult<T>.toLiveResult(resultCode: (T) -> Int): LivePreviewResult<T> =
        when (this) {
            is PpcsTypedCommandResult.Success -> {
                val code = resultCode(value)
                if (code == 0) LivePreviewResult.Success(value) else LivePreviewResult.Failure(LivePreviewFailureReason.DeviceRejected(code))
            }
            PpcsTypedCommandResult.NotConnected -> LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
            // A timeout and a decode failure both become CommandFailed, so callers cannot tell
            // them apart, and the DecodeFailed details are dropped.
            PpcsTypedCommandResult.Timeout,
            is PpcsTypedCommandResult.DecodeFailed -> LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
        }
}
