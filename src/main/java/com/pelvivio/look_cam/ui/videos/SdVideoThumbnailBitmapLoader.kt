package com.pelvivio.look_cam.ui.videos

import android.graphics.Bitmap
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import kotlinx.coroutines.CoroutineScope

/**
 * 在协程中读取或解码 SD 视频缩略图位图。
 */
internal class SdVideoThumbnailBitmapLoader(
    private val thumbnailPath: String,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        // Requests thumbnailPath at 180 by 120 from the shared cache. A null result is returned
        // unchanged, so callers must handle a missing bitmap.
        return LocalMediaThumbnailCache.getOrDecode(
            thumbnailPath,
            180,
            120,
        )
    }
}

/** The list thumbnail of a row's local or viewed-thumbnail path, decoded through the loader above. */
internal suspend fun CoroutineScope.decodeThumbnail(path: String): Bitmap? = SdVideoThumbnailBitmapLoader(path)(this)
