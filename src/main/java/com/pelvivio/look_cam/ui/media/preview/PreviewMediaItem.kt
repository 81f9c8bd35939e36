/*
 * Describes one media entry for the shared preview screen, as either a local file or a remote
 * image, with flags for the actions it allows. fromPhoto and fromRemoteUrl build entries with
 * preset flags for those two sources. previewKey gives the key used to find the media to show.
 */
package com.pelvivio.look_cam.ui.media.preview

import com.pelvivio.look_cam.ui.photos.PhotoItemUi

/**
 * App 内各入口共用的预览媒体描述。
 *
 * - 本地文件走 [localPath]
 * - 远程图片走 [remoteUrl]
 * - [originalPhotoItem] 保留来源图片项
 */
data class PreviewMediaItem(
    val stableId: String,
    val name: String,
    val kind: PreviewMediaKind,
    val localPath: String? = null,
    val remoteUrl: String? = null,
    val originalPhotoItem: PhotoItemUi? = null,
    val allowShare: Boolean = false,
    val allowSaveToAlbum: Boolean = false,
    val allowDelete: Boolean = false,
    val allowOpenInBrowser: Boolean = false,
    /** 远程图片可当作不可变资源缓存 */
    val cacheRemoteImageAsImmutable: Boolean = false,
    /** 列表缩略图磁盘键 */
    val viewedThumbnailKey: String? = null
) {
    /**
     * Returns the first non-blank value of the trimmed localPath and the trimmed remoteUrl, or
     * else stableId untrimmed. For example, a localPath of "  " with a remote URL padded by spaces
     * gives the trimmed URL.
     */
    val previewKey: String
        get() = localPath?.trim().orEmpty().ifBlank { remoteUrl?.trim().orEmpty() }.ifBlank { stableId }

    companion object {
        /**
         * Uses the trimmed path as both stableId and localPath. The video check runs before the
         * audio check, so a path matching both counts as Video. Anything else is an Image, and
         * share, save and delete are all allowed.
         */
        fun fromPhoto(item: PhotoItemUi): PreviewMediaItem {
            val path = item.path.trim()
            val kind = when {
                LocalMediaTypes.isVideo(path) -> PreviewMediaKind.Video
                LocalMediaTypes.isAudio(path) -> PreviewMediaKind.Audio
                else -> PreviewMediaKind.Image
            }
            return PreviewMediaItem(
                stableId = path,
                name = item.name,
                kind = kind,
                localPath = path,
                originalPhotoItem = item,
                allowShare = true,
                allowSaveToAlbum = true,
                allowDelete = true
            )
        }

        /**
         * Always builds an Image that can be saved and opened in the browser, but not shared or
         * deleted. A blank thumbnail key becomes null, and the URL itself is only trimmed, not
         * checked.
         */
        fun fromRemoteUrl(
            url: String,
            name: String,
            cacheAsImmutable: Boolean = false,
            viewedThumbnailKey: String? = null
        ): PreviewMediaItem {
            val u = url.trim()
            return PreviewMediaItem(
                stableId = u,
                name = name,
                kind = PreviewMediaKind.Image,
                remoteUrl = u,
                allowShare = false,
                allowSaveToAlbum = true,
                allowDelete = false,
                allowOpenInBrowser = true,
                cacheRemoteImageAsImmutable = cacheAsImmutable,
                viewedThumbnailKey = viewedThumbnailKey?.trim()?.takeIf { it.isNotBlank() }
            )
        }
    }
}
