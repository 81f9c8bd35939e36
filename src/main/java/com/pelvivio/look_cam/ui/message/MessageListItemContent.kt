/*
 * Adapts a fixed message list into the per-index content function a lazy list calls: each call
 * looks up one message and hands it, along with the shared callbacks and thumbnail generation, to
 * MessageItemCard.
 */
package com.pelvivio.look_cam.ui.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders the message at a lazy-list index as a [MessageItemCard]. */
internal class MessageListItemContent(
    private val items: List<MessageItemUi>,
    private val onMessageClick: (MessageItemUi) -> Unit,
    private val onMessageLongClick: (MessageItemUi) -> Unit,
    private val thumbnailGeneration: Long,
    private val isThumbnailViewed: (MessageItemUi) -> Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws; the scope argument goes unused.
        val item = items[index]
        MessageItemCard(
            item = item,
            onMessageClick = onMessageClick,
            onMessageLongClick = onMessageLongClick,
            thumbnailGeneration = thumbnailGeneration,
            isThumbnailViewed = isThumbnailViewed,
        )
    }
}
