package com.pelvivio.look_cam.ppcs.media.cloud

import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ui.cloud.player.CloudVideoPlaybackSource

/** What to play: a device's encrypted recordings, one source after another. */
data class CloudEncryptedPlaybackConfig(
    val deviceId: String,
    val sources: List<CloudVideoPlaybackSource>,
)

/** Why an encrypted cloud playback stopped. */
enum class CloudPlaybackFailureReason {
    /** Nothing to play. */
    NoSource,

    /** A recording could not be fetched. */
    DownloadFailed,

    /** A recording held no picture the media library could decode. */
    DecodeFailed,
}

/**
 * Calls arrive on the main thread, and only for the run that is still current. Positions and
 * lengths are in milliseconds across all sources of the run.
 */
interface CloudPlaybackCallback {
    fun onConnecting()
    fun onFirstFrame()
    fun onError(reason: CloudPlaybackFailureReason)

    /** The time, within its recording, of the picture just shown. */
    fun onPlaybackDisplayTimestamp(timestampMs: Long) = Unit

    fun onPlaybackProgress(positionMs: Long, durationMs: Long)
    fun onPlaybackEnded()
}

/**
 * Plays encrypted cloud recordings into a [YuvRenderTarget]: each source is fetched (or read from
 * the phone), its frames are decoded by the vendor media library and shown at their own pace.
 * Starting again stops the run before.
 */
interface CloudEncryptedPlaybackController {
    fun start(config: CloudEncryptedPlaybackConfig, renderTarget: YuvRenderTarget, callback: CloudPlaybackCallback)
    fun pause()
    fun resume()
    fun stop()
}
