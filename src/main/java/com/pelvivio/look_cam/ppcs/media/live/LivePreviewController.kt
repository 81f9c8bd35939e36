package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.media.MediaAssetOpResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease

/**
 * Plays a camera's live stream, or a recording from its SD card, into a [YuvRenderTarget] over
 * one PPCS session, and runs the live controls on that session.
 */
interface LivePreviewController {
    /**
     * Calls arrive on the main thread, and only for the run that is still current.
     */
    interface Callback {
        fun onConnecting()
        fun onFirstFrame()
        fun onError(reason: LivePreviewFailureReason)
        fun onError(error: LivePreviewError)
        fun onPlaybackProgress(positionMs: Long, durationMs: Long)
        fun onPlaybackEnded()
        fun onDeviceTypeChanged(deviceType: String) = Unit
        fun onBatteryTypeChanged(batteryType: Int) = Unit
    }

    /**
     * A prepared lease is used as the session instead of opening one.
     */
    fun start(
        config: LivePreviewConfig,
        renderTarget: YuvRenderTarget,
        preparedSessionLease: PpcsSessionLease?,
        allowWarmSessionReuse: Boolean,
        callback: Callback,
    )

    fun startPlayback(
        config: PlaybackFileConfig,
        renderTarget: YuvRenderTarget,
        allowWarmSessionReuse: Boolean,
        callback: Callback,
    )

    fun stop()

    suspend fun pausePlayback(): LivePreviewResult<Unit>
    suspend fun resumePlayback(): LivePreviewResult<Unit>
    suspend fun seekPlayback(positionMs: Long): LivePreviewResult<Unit>
    suspend fun pausePreviewForBackground(): LivePreviewResult<Unit>
    suspend fun resumePreviewAfterBackground(): LivePreviewResult<Unit>
    suspend fun switchPreviewStream(level: Int, stream: Int): LivePreviewResult<Unit>

    /** Success carries the path of the saved picture. */
    suspend fun captureSnapshot(): MediaAssetOpResult<String>

    /** Success carries the path of the video file being written. */
    suspend fun startRecording(): MediaAssetOpResult<String>
    suspend fun stopRecording(): MediaAssetOpResult<String>

    suspend fun startTalking(): LivePreviewResult<Unit>
    suspend fun stopTalking(): LivePreviewResult<Unit>
    suspend fun setListening(enabled: Boolean): LivePreviewResult<Unit>
    fun isListeningEnabled(): Boolean

    suspend fun levelFlip(): LivePreviewResult<Unit>
    suspend fun verticalFlip(): LivePreviewResult<Unit>
    suspend fun setBrightness(value: Int): LivePreviewResult<Unit>
    suspend fun setSaturation(value: Int): LivePreviewResult<Unit>
    suspend fun setLed(enabled: Boolean): LivePreviewResult<Unit>
    suspend fun setLight(enabled: Boolean): LivePreviewResult<Unit>
    suspend fun openLock(lockPassword: String, value: Int): LivePreviewResult<Unit>

    suspend fun getDeviceInfo(): LivePreviewResult<LiveDeviceInfo>
    suspend fun getDeviceVideoInfo(): LivePreviewResult<LiveDeviceVideoInfo>
    suspend fun getStreamOptions(): LivePreviewResult<List<LiveStreamOption>>
}
