package com.pelvivio.look_cam.ui.media.preview

/**
 * What the preview pager does after a list change: scroll to [targetIndex] (null: stay), store
 * [nextCurrentIndex], and whether the first scroll to the start item is done.
 */
data class PreviewPagerSyncDecision(
    val targetIndex: Int?,
    val nextCurrentIndex: Int,
    val consumePendingInitialScroll: Boolean,
)
