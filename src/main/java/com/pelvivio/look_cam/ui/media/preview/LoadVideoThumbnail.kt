package com.pelvivio.look_cam.ui.media.preview

import android.widget.ImageView
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache

/**
 * Shows a local video's first frame on a preview page, decoded off the main thread through the
 * shared thumbnail cache. The frame is dropped when the view was rebound to another item (its tag
 * no longer holds this item's key) while decoding.
 */
suspend fun loadVideoThumbnail(
    imageView: ImageView,
    item: PreviewMediaItem,
    filePath: String,
    targetWidth: Int,
    targetHeight: Int,
) {
    val bitmap = LocalMediaThumbnailCache.getOrDecode(filePath, targetWidth, targetHeight) ?: return
    if (imageView.tag == item.previewKey) {
        imageView.setImageBitmap(bitmap)
    }
}
