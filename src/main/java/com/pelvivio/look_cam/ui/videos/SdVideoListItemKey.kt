/*
 * Maps a lazy-list index to a key by applying the captured key function to that item.
 */
package com.pelvivio.look_cam.ui.videos

internal class SdVideoListItemKey(
    private val key: (VideoItemUi) -> Any,
    private val items: List<VideoItemUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
