package com.pelvivio.look_cam.ppcs.media.cloud

import android.content.Context
import com.pelvivio.look_cam.common.log.Logger
import java.io.File

/**
 * Rewrites a downloaded recording's video stream, unchanged, into an MP4 (the sound is taken out
 * and put back by the audio steps). The index goes to the front, so players can start before
 * reading the whole file.
 */
class FfmpegCliCloudVideoRemuxer(
    @Suppress("UNUSED_PARAMETER") app: Context,
    private val logger: Logger,
) : CloudVideoRemuxer {
    override suspend fun remux(input: File, output: File): Boolean {
        output.delete()
        val session = runFfmpeg(
            listOf("-y", "-i", input.absolutePath, "-map", "0:v:0", "-an", "-c:v", "copy", "-movflags", "+faststart", output.absolutePath),
        )
        if (session.succeeded && output.length() > 0L) return true
        logger.w(TAG, "remux.failed input=${input.name} reason=${session.failureReason()}")
        return false
    }

    private companion object {
        const val TAG = "CloudVideoRemuxer"
    }
}
