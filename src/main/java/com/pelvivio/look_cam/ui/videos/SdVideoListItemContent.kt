/*
 * Builds the content of one lazy-list row from its index. It looks up the VideoItemUi at that
 * index in the captured list, then hands it to SdVideoItemCard along with the captured click,
 * long-click and cancel-download callbacks and the thumbnail settings.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * 按索引渲染 SD 视频列表的条目卡片。
 */
internal class SdVideoListItemContent(
    private val items: List<VideoItemUi>,
    private val onVideoClick: (VideoItemUi) -> Unit,
    private val onVideoLongClick: (VideoItemUi) -> Unit,
    private val onCancelDownloadClick: (VideoItemUi) -> Unit,
    private val thumbnailGeneration: Long,
    private val viewedThumbnailPath: (String?) -> String?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // List.get throws IndexOutOfBoundsException when the index is outside items.
        val video = items.get(index)
        SdVideoItemCard(
            item = video,
            onVideoClick = onVideoClick,
            onVideoLongClick = onVideoLongClick,
            onCancelDownloadClick = onCancelDownloadClick,
            thumbnailGeneration = thumbnailGeneration,
            viewedThumbnailPath = viewedThumbnailPath,
        )
    }
}
