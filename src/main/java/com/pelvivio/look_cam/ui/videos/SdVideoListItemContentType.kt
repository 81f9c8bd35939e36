/*
 * Maps a lazy-list index to a content type by applying the captured contentType function to the
 * item at that index.
 */
package com.pelvivio.look_cam.ui.videos

/**
 * 按索引取 SD 视频列表条目的内容类型。
 */
internal class SdVideoListItemContentType(
    private val contentType: (VideoItemUi) -> Any,
    private val items: List<VideoItemUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType.invoke(items.get(index))
    }
}
