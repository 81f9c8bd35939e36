package com.pelvivio.look_cam.ppcs.media.cloud

import com.pelvivio.look_cam.common.log.Logger
import java.io.File

/**
 * Takes the first sound track of a downloaded recording out into an AAC file. Cameras record
 * G.711 or PCM, which an MP4 cannot carry, so the sound is encoded rather than copied. A recording
 * without sound, or one FFmpeg cannot read, fails with FFmpeg's reason.
 */
class CloudDownloadAudioExporterImpl(
    private val logger: Logger,
) : CloudDownloadAudioExporter {
    override suspend fun export(input: File, output: File): CloudAudioExportResult {
        output.delete()
        val arguments = listOf("-y", "-i", input.absolutePath, "-map", "0:a:0", "-vn", "-c:a", "aac", "-f", "mp4", output.absolutePath)
        val session = runFfmpeg(arguments)
        return if (session.succeeded && output.length() > 0L) {
            CloudAudioExportResult.Exported(output)
        } else {
            val reason = session.failureReason()
            logger.w(TAG, "audio.export.failed input=${input.name} reason=$reason")
            output.delete()
            CloudAudioExportResult.Failed(reason)
        }
    }

    private companion object {
        const val TAG = "CloudAudioExporter"
    }
}
