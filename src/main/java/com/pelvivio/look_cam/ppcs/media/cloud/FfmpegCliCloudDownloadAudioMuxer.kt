package com.pelvivio.look_cam.ppcs.media.cloud

import android.content.Context
import com.pelvivio.look_cam.common.log.Logger
import java.io.File

/**
 * Puts a remuxed video and its exported sound into one MP4. Without sound, a silent track (mono,
 * 8 kHz, the cameras' rate) takes its place, so every kept video has a sound track that players
 * and the album treat alike.
 */
class FfmpegCliCloudDownloadAudioMuxer(
    @Suppress("UNUSED_PARAMETER") app: Context,
    private val logger: Logger,
) : CloudDownloadAudioMuxer {
    override suspend fun mux(video: File, audio: File?, output: File): Boolean {
        output.delete()
        val soundInput = if (audio != null) {
            listOf("-i", audio.absolutePath)
        } else {
            listOf("-f", "lavfi", "-i", "anullsrc=channel_layout=mono:sample_rate=$SILENT_SAMPLE_RATE")
        }
        val arguments = listOf("-y", "-i", video.absolutePath) + soundInput + listOf(
            "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy",
            // An exported track is AAC already; the silent one is encoded.
            "-c:a", if (audio != null) "copy" else "aac",
            "-shortest", "-movflags", "+faststart", output.absolutePath,
        )
        val session = runFfmpeg(arguments)
        if (session.succeeded && output.length() > 0L) return true
        logger.w(TAG, "mux.failed video=${video.name} silent=${audio == null} reason=${session.failureReason()}")
        return false
    }

    private companion object {
        const val TAG = "CloudAudioMuxer"
        const val SILENT_SAMPLE_RATE = 8000
    }
}
