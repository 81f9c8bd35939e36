package com.pelvivio.look_cam.ppcs.media.cloud

import java.io.File

/*
 * The steps a downloaded cloud recording goes through before it is kept on the phone: its video
 * rewritten into an MP4, its sound taken out, and both put together (with a silent track when
 * the sound could not be taken out).
 */

/** Rewrites a downloaded recording's video into an MP4 at output; false when it cannot. */
interface CloudVideoRemuxer {
    suspend fun remux(input: File, output: File): Boolean
}

/** The outcome of taking the sound out of a downloaded recording. */
sealed interface CloudAudioExportResult {
    data class Exported(val audioFile: File) : CloudAudioExportResult

    data class Failed(val message: String) : CloudAudioExportResult
}

/** Takes the sound of a downloaded recording out into output. */
interface CloudDownloadAudioExporter {
    suspend fun export(input: File, output: File): CloudAudioExportResult
}

/** Puts video and sound into output; with no audio, a silent track. False when it cannot. */
interface CloudDownloadAudioMuxer {
    suspend fun mux(video: File, audio: File?, output: File): Boolean
}
