package com.pelvivio.look_cam.datasource.cloud

import android.content.Context
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.CacheRootPath
import java.io.File

/**
 * The cloud recordings that earlier versions of the app downloaded as raw ".cs" streams, kept in
 * the app's video folder as <deviceId>-<name>.cs, and the MP4 each one is converted into beside
 * it (<deviceId>-<name>.mp4, so the Photos tab lists it with the camera's other videos).
 */
class LegacyCloudDownloadDataSource(
    private val context: Context,
    private val logger: Logger,
) {
    /** The device's legacy streams, newest first. */
    fun listStreams(deviceId: String): List<File> =
        videoDir().listFiles { file ->
            file.isFile && file.name.startsWith("$deviceId-") && file.name.endsWith(STREAM_EXTENSION, ignoreCase = true)
        }.orEmpty().sortedByDescending { it.lastModified() }

    fun convertedFileFor(stream: File): File =
        File(stream.parentFile, stream.name.dropLast(STREAM_EXTENSION.length) + ".mp4")

    /** Deletes a stream and its converted MP4; a file already gone counts as deleted. */
    fun delete(stream: File): Boolean {
        val converted = convertedFileFor(stream)
        val deleted = (!stream.exists() || stream.delete()) && (!converted.exists() || converted.delete())
        if (!deleted) logger.w(TAG, "delete.failed stream=${stream.name}")
        return deleted
    }

    private fun videoDir(): File = File(CacheRootPath.get(context), "Video")

    private companion object {
        const val TAG = "LegacyCloudDownloads"
        const val STREAM_EXTENSION = ".cs"
    }
}
