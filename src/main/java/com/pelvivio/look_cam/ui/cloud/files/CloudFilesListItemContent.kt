/*
 * Holds a lazy list's items and row callbacks; each invocation draws the item at the given index
 * as a CloudFileItemCard, passing the click callbacks in order and the thumbnail values by name.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CloudFilesListItemContent(
    val items: List<CloudFileItemUi>,
    val onItemClick: (CloudFileItemUi) -> Unit,
    val onItemLongClick: (CloudFileItemUi) -> Unit,
    val onActionClick: (CloudFileItemUi) -> Unit,
    val thumbnailGeneration: Long,
    val viewedThumbnailPath: (String) -> String?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexes straight into items, so an index outside the list throws.
        val ui = items.get(index)
        CloudFileItemCard(
            ui,
            onItemClick,
            onItemLongClick,
            onActionClick,
            thumbnailGeneration = thumbnailGeneration,
            viewedThumbnailPath = viewedThumbnailPath,
        )
    }
}
