package com.pelvivio.look_cam.ppcs.media.live

/**
 * One parsed video frame waiting for the decode thread; sourceNativeId ties it to the run that
 * received it.
 */
internal class CompressedVideoFrame(
    val sourceNativeId: String,
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val isKeyFrame: Boolean,
    val frameNum: Long,
    val timestamp: Long,
    val videoDuration: Long,
)

/** One playback audio frame, still encoded, waiting for the playback audio decode thread. */
internal class EncodedAudioFrame(
    val sourceNativeId: String,
    val data: ByteArray,
    val frameType: Int,
    val sampleRate: Int,
    val timestamp: Long,
)

/** A live frame kept so a recording can begin with the latest keyframe and what follows it. */
internal class RecordVideoFrame(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val isKeyFrame: Boolean,
    val timestampUs: Long,
)

/** What starting a recording needs, gathered under the record lock. */
internal class RecordingBootstrap(
    val filePath: String,
    val parserId: String,
    val frames: List<RecordVideoFrame>,
    val firstFrame: RecordVideoFrame,
    val videoType: Int,
    val outputWidth: Int,
    val outputHeight: Int,
    val audioType: Int,
    val sampleRate: Int,
)

/** A copy of the last decoded picture. */
internal class SnapshotFrame(
    val yuv420p: ByteArray,
    val width: Int,
    val height: Int,
)
