/*
 * Converts a candidate YUV420p frame to a bitmap and saves it under the route's viewed-thumbnail
 * key, checking the run generation before and after conversion so a stale run writes nothing.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.graphics.Bitmap
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.preview.Yuv420pBitmapConverter

private suspend fun saveFirstFrameThumbnail(
    guard: CloudVideoPlayerRouteRunGuard,
    runGeneration: Long,
    route: CloudVideoPlayerRoute,
    candidate: CloudViewedThumbnailFrame
) {
    if (!guard.isCurrentRun(runGeneration)) {
        return
    }
    // A conversion failure is logged and ends the call without saving.
    val bitmap: Bitmap = runCatching {
        Yuv420pBitmapConverter.convert(candidate.yuv420p, candidate.width, candidate.height)
    }.onFailure { error ->
        ServiceLocator.logger.w("CloudVideoPlayerRoute", "thumbnail.convert.failed", error)
    }.getOrNull() ?: return
    try {
        // The run may have been replaced while the frame was being converted.
        if (guard.isCurrentRun(runGeneration)) {
            ServiceLocator.viewedMediaThumbnailStore.saveBitmap(route.viewedThumbnailKey, bitmap)
        }
    } finally {
        // Recycled even when saving throws or the run went stale.
        bitmap.recycle()
    }
}
