package com.pelvivio.look_cam.ui.photos

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Copies a file into the phone's shared album through MediaStore: images under Pictures/<app
 * name>, videos under Movies/<app name>. From Android 10 the entry is written while pending, so
 * the gallery never shows a half-written file; before that the file is copied into the public
 * folder and registered by its path (which needs the storage permission). Blocking: call it on
 * the IO dispatcher.
 */
object SystemAlbumSaver {
    sealed interface SaveToAlbumResult {
        data class Success(val uri: Uri) : SaveToAlbumResult

        data class Failure(val throwable: Throwable?) : SaveToAlbumResult
    }

    fun saveFileToAlbum(
        context: Context,
        file: File,
        mime: String,
        isVideo: Boolean,
        displayName: String = file.name,
    ): SaveToAlbumResult {
        if (!file.isFile) return SaveToAlbumResult.Failure(null)
        val resolver = context.contentResolver
        val collection = if (isVideo) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val folder = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        val albumName = context.applicationInfo.loadLabel(context.packageManager).toString()
        var inserted: Uri? = null
        return try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/$albumName")
                values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                val uri = checkNotNull(resolver.insert(collection, values)) { "MediaStore refused the entry" }
                inserted = uri
                checkNotNull(resolver.openOutputStream(uri)) { "no stream for $uri" }.use { output ->
                    file.inputStream().use { input -> input.copyTo(output) }
                }
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                SaveToAlbumResult.Success(uri)
            } else {
                @Suppress("DEPRECATION")
                val target = File(File(Environment.getExternalStoragePublicDirectory(folder), albumName), displayName)
                target.parentFile?.mkdirs()
                file.copyTo(target, overwrite = true)
                @Suppress("DEPRECATION")
                values.put(MediaStore.MediaColumns.DATA, target.absolutePath)
                SaveToAlbumResult.Success(checkNotNull(resolver.insert(collection, values)) { "MediaStore refused the entry" })
            }
        } catch (e: Exception) {
            // A half-made entry is removed so the album shows no broken item.
            inserted?.let { uri -> runCatching { resolver.delete(uri, null, null) } }
            SaveToAlbumResult.Failure(e)
        }
    }
}
