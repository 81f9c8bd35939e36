package com.pelvivio.look_cam.datasource.media

import android.content.Context
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.repository.media.LocalMediaFile
import java.io.File
import java.util.Locale

/**
 * The app's media folders under [CacheRootPath]: "Photo" holds live-view snapshots
 * (`<deviceId>-<time>.jpg`), "Video" holds recordings (`<deviceId>-record-<time>.mov`) and
 * downloads (`<deviceId>-<name>`). Only finished media files are listed: partial downloads
 * (".temp", ".download") and side files are skipped. Calls do file I/O on the caller's thread.
 */
class LocalMediaDataSource(
    private val context: Context,
    private val logger: Logger,
) {
    fun listPhotos(): List<LocalMediaFile> = list(PHOTO_DIR, PHOTO_EXTENSIONS)

    fun listVideos(): List<LocalMediaFile> = list(VIDEO_DIR, VIDEO_EXTENSIONS)

    /** True when the file is gone afterwards, including when it was never there. */
    fun delete(path: String): Boolean {
        val file = File(path.trim())
        if (!file.exists()) return true
        val deleted = file.delete()
        if (!deleted) logger.w(TAG, "delete.failed path=${file.absolutePath}")
        return deleted
    }

    // Newest first; files with the same time fall back to the name, whose time stamp orders them.
    private fun list(dirName: String, extensions: Set<String>): List<LocalMediaFile> {
        val dir = File(CacheRootPath.get(context), dirName)
        return dir.listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase(Locale.ROOT) in extensions }
            .map { file ->
                LocalMediaFile(
                    name = file.name,
                    path = file.absolutePath,
                    sizeBytes = file.length(),
                    lastModified = file.lastModified().takeIf { it > 0L },
                )
            }
            .sortedWith(compareByDescending<LocalMediaFile> { it.lastModified ?: 0L }.thenByDescending { it.name })
    }

    private companion object {
        const val TAG = "LocalMediaDataSource"
        const val PHOTO_DIR = "Photo"
        const val VIDEO_DIR = "Video"
        val PHOTO_EXTENSIONS = setOf("jpg", "jpeg", "png")
        val VIDEO_EXTENSIONS = setOf("mp4", "mov", "mkv", "3gp")
    }
}
