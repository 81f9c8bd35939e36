package com.pelvivio.look_cam.ppcs.media.cloud

import java.io.File

/**
 * Turns a cloud recording kept in the old ".cs" stream form into an MP4 at output; false when it
 * cannot.
 */
interface CloudLegacyCsStreamConverter {
    suspend fun convert(input: File, output: File): Boolean
}

/**
 * The same steps a new download goes through: the video rewritten into an MP4, the sound taken
 * out, and both put together (with a silent track when the stream's sound cannot be taken out).
 */
class CloudLegacyCsStreamConverterImpl(
    private val cloudVideoRemuxer: CloudVideoRemuxer,
    private val cloudDownloadAudioExporter: CloudDownloadAudioExporter,
    private val cloudDownloadAudioMuxer: CloudDownloadAudioMuxer,
) : CloudLegacyCsStreamConverter {
    override suspend fun convert(input: File, output: File): Boolean {
        val video = File(output.parentFile, "${output.name}.video.mp4")
        val audio = File(output.parentFile, "${output.name}.audio.m4a")
        try {
            if (!cloudVideoRemuxer.remux(input, video)) return false
            val exported = cloudDownloadAudioExporter.export(input, audio) as? CloudAudioExportResult.Exported
            if (cloudDownloadAudioMuxer.mux(video, exported?.audioFile, output)) return true
            output.delete()
            return false
        } finally {
            video.delete()
            audio.delete()
        }
    }
}
