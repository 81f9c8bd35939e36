/*
 * Shares local files through a chooser and saves local files, or a downloaded message picture, to
 * the system album. Sharing turns existing files into FileProvider content URIs with a read grant.
 * Saving first passes through withAlbumPermission, then copies the files on the IO dispatcher
 * through SystemAlbumSaver. It reports a SaveSummary, either to the caller or as a toast chosen by
 * showSaveToast. A remote picture is first fetched into the message image loader's disk cache and
 * saved from that cached file.
 */
package com.pelvivio.look_cam.ui.media.preview

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.media.image.LookCamImageLoaderFactory
import com.pelvivio.look_cam.ui.photos.SystemAlbumSaver
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Share and save-to-album for the app's local media (Photos, preview, cloud files) and for remote
 * message pictures. Sharing hands the files to other apps through the app's FileProvider; saving
 * asks for the storage permission first where Android still needs it (9 and older).
 */
object LocalMediaUiActions {
    /** How a batch save went; the caller picks the message. */
    data class SaveSummary(val successCount: Int, val failureCount: Int)

    fun shareMedia(context: Context, activity: Activity, filePath: String) =
        shareMedia(context, activity, listOf(filePath))

    fun shareMedia(context: Context, activity: Activity, filePaths: List<String>) {
        /**
         * Paths are trimmed and only existing regular files are kept. Missing ones are dropped
         * without notice, and the toast shows only when none is left.
         */
        val files = filePaths.map { File(it.trim()) }.filter { it.isFile }
        if (files.isEmpty()) {
            ServiceLocator.toaster.show(context.getString(R.string.global_no_file))
            return
        }
        /**
         * getUriForFile throws when no provider with this authority is declared or when the file
         * lies outside the provider's configured paths.
         */
        val authority = "${context.packageName}.fileprovider"
        val uris = ArrayList(files.map { FileProvider.getUriForFile(context, authority, it) })
        val mimes = files.map(::mimeTypeOf).distinct()
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }.apply {
            // One kind keeps its type; a mix of photos and videos is shared as any file.
            type = mimes.singleOrNull() ?: "*/*"
            // Every URI is also listed in the ClipData, so the read grant from the flag covers all
            // of them, not only the first.
            clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, context.getString(R.string.media_share)))
    }

    fun saveToSystemAlbum(
        context: Context,
        activity: Activity,
        scope: CoroutineScope,
        filePath: String,
        onComplete: ((SaveSummary) -> Unit)? = null,
    ) = saveToSystemAlbum(context, activity, scope, listOf(filePath), onComplete)

    /** Without [onComplete], a toast tells how it went. */
    fun saveToSystemAlbum(
        context: Context,
        activity: Activity,
        scope: CoroutineScope,
        filePaths: List<String>,
        onComplete: ((SaveSummary) -> Unit)? = null,
    ) {
        withAlbumPermission(context, activity) {
            scope.launch {
                val results = withContext(Dispatchers.IO) {
                    filePaths.map { path ->
                        val file = File(path.trim())
                        SystemAlbumSaver.saveFileToAlbum(context, file, mimeTypeOf(file), LocalMediaTypes.isVideo(file.path))
                    }
                }
                // For three paths with two successes the summary is 2 saved and 1 failed, which
                // the toast reports as a partial save.
                val saved = results.count { it is SystemAlbumSaver.SaveToAlbumResult.Success }
                val summary = SaveSummary(successCount = saved, failureCount = results.size - saved)
                if (onComplete != null) onComplete(summary) else showSaveToast(context, summary)
            }
        }
    }

    /**
     * Fetches the picture through the message image loader (from its disk cache when it was shown
     * before) and saves that file, named after [titleHint].
     */
    fun saveRemoteImageToSystemAlbum(
        context: Context,
        activity: Activity,
        scope: CoroutineScope,
        imageUrl: String,
        titleHint: String,
    ) {
        withAlbumPermission(context, activity) {
            scope.launch {
                val result = withContext(Dispatchers.IO) {
                    runCatching {
                        val loader = LookCamImageLoaderFactory.messageImageLoader(context)
                        // The loaded image itself is not used. The request only makes sure the
                        // file is on disk under the URL as its key. Skipping the memory cache
                        // keeps a memory hit from returning without going through the disk cache.
                        loader.execute(
                            ImageRequest.Builder(context)
                                .data(imageUrl)
                                .diskCacheKey(imageUrl)
                                .memoryCachePolicy(CachePolicy.DISABLED)
                                .build(),
                        )
                        // When the download failed there is no snapshot, so this throws and
                        // runCatching turns it into a failed save.
                        val snapshot = checkNotNull(loader.diskCache?.openSnapshot(imageUrl)) { "not downloaded" }
                        snapshot.use {
                            // For .../pic.PNG the extension is PNG, looked up as png. A last
                            // segment without a dot gives jpg, and so image/jpeg.
                            val extension = Uri.parse(imageUrl).lastPathSegment.orEmpty().substringAfterLast('.', "jpg")
                            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT)) ?: "image/jpeg"
                            // A blank hint becomes image, and each of \ / : * ? " < > | becomes _.
                            // The extension is added only when the name holds no dot, so "v1.2"
                            // gets none.
                            val name = titleHint.trim().ifBlank { "image" }.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                            SystemAlbumSaver.saveFileToAlbum(
                                context = context,
                                file = it.data.toFile(),
                                mime = mime,
                                isVideo = false,
                                displayName = if (name.contains('.')) name else "$name.$extension",
                            )
                        }
                    }.getOrNull()
                }
                val saved = result is SystemAlbumSaver.SaveToAlbumResult.Success
                showSaveToast(context, SaveSummary(successCount = if (saved) 1 else 0, failureCount = if (saved) 0 else 1))
            }
        }
    }

    // Android 9 and older write to shared storage only with the storage permission.
    private fun withAlbumPermission(context: Context, activity: Activity, save: () -> Unit) {
        // SDK above P means Android 10 and newer, where the save runs at once without asking.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            save()
            return
        }
        // On a denial only the toast shows, and save never runs.
        ServiceLocator.permissionRequester.request(activity, listOf(AppPermission.WriteExternalStorage)) { result ->
            if (result is PermissionResult.Granted) {
                save()
            } else {
                ServiceLocator.toaster.show(context.getString(R.string.toast_permission_denied))
            }
        }
    }

    private fun showSaveToast(context: Context, summary: SaveSummary) {
        // Zero successes fall through to the failure message, and that includes an empty list (0
        // saved, 0 failed).
        val message = when {
            summary.successCount == 1 && summary.failureCount == 0 -> context.getString(R.string.photos_save_to_album_ok)
            summary.successCount > 1 && summary.failureCount == 0 ->
                context.getString(R.string.download_center_batch_save_success, summary.successCount)
            summary.successCount > 0 ->
                context.getString(R.string.download_center_batch_save_partial, summary.successCount, summary.failureCount)
            else -> context.getString(R.string.photos_save_to_album_failed)
        }
        ServiceLocator.toaster.show(message)
    }

    private fun mimeTypeOf(file: File): String {
        val extension = file.extension.lowercase(Locale.ROOT)
        // An extension that MimeTypeMap does not know, or no extension at all, falls back to a
        // wildcard type of the kind LocalMediaTypes reports.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: if (LocalMediaTypes.isVideo(file.path)) "video/*" else "image/*"
    }
}
