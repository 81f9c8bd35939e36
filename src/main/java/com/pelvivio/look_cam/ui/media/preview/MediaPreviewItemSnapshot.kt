/*
 * Keeps a preview item in a Serializable form, with the kind stored as its enum name. fromItem
 * copies an item's fields as they are, and toItem rebuilds an item from them. The rebuilt item has
 * originalPhotoItem left at null, because the snapshot has no field for it.
 */
package com.pelvivio.look_cam.ui.media.preview

import java.io.Serializable

data class MediaPreviewItemSnapshot(
    val stableId: String,
    val name: String,
    val kind: String,
    val localPath: String?,
    val remoteUrl: String?,
    val allowShare: Boolean,
    val allowSaveToAlbum: Boolean,
    val allowDelete: Boolean,
    val allowOpenInBrowser: Boolean,
    val cacheRemoteImageAsImmutable: Boolean,
    val viewedThumbnailKey: String?
) : Serializable {
    /**
     * Rebuilds the item and tidies the stored strings. A blank stableId falls back to the trimmed
     * localPath, then to the trimmed remoteUrl. A kind string that names no PreviewMediaKind
     * constant becomes Image, so a wrongly cased "image" also gives Image. Blank paths and blank
     * thumbnail keys become null, while name is left untouched.
     */
    fun toItem(): PreviewMediaItem = PreviewMediaItem(
        stableId = stableId.trim().ifBlank { localPath?.trim().orEmpty().ifBlank { remoteUrl?.trim().orEmpty() } },
        name = name,
        kind = runCatching { PreviewMediaKind.valueOf(kind) }.getOrDefault(PreviewMediaKind.Image),
        localPath = localPath?.trim()?.takeIf { it.isNotBlank() },
        remoteUrl = remoteUrl?.trim()?.takeIf { it.isNotBlank() },
        allowShare = allowShare,
        allowSaveToAlbum = allowSaveToAlbum,
        allowDelete = allowDelete,
        allowOpenInBrowser = allowOpenInBrowser,
        cacheRemoteImageAsImmutable = cacheRemoteImageAsImmutable,
        viewedThumbnailKey = viewedThumbnailKey?.trim()?.takeIf { it.isNotBlank() }
    )

    companion object {
        // Copies each field without trimming and saves kind as its name, so toItem can read it
        // back.
        fun fromItem(item: PreviewMediaItem): MediaPreviewItemSnapshot = MediaPreviewItemSnapshot(
            stableId = item.stableId,
            name = item.name,
            kind = item.kind.name,
            localPath = item.localPath,
            remoteUrl = item.remoteUrl,
            allowShare = item.allowShare,
            allowSaveToAlbum = item.allowSaveToAlbum,
            allowDelete = item.allowDelete,
            allowOpenInBrowser = item.allowOpenInBrowser,
            cacheRemoteImageAsImmutable = item.cacheRemoteImageAsImmutable,
            viewedThumbnailKey = item.viewedThumbnailKey
        )
    }
}
