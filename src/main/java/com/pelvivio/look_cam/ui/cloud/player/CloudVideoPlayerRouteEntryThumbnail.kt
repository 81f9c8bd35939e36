package com.pelvivio.look_cam.ui.cloud.player

import android.graphics.Bitmap

import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute

/**
 * Saves [bitmap] as the route's viewed thumbnail while the route playback guard is still active.
 *
 * The bitmap is recycled afterwards, whether the save ran, was skipped or failed.
 */
internal suspend fun saveViewedThumbnail(
    routePlaybackGuard: CloudVideoPlayerRouteRunGuard,
    route: CloudVideoPlayerRoute,
    bitmap: Bitmap
) {
    try {
        // dispose deactivates this guard first, so a bitmap arriving after the route closed is
        // only recycled, never stored.
        if (routePlaybackGuard.isActive()) {
            ServiceLocator.viewedMediaThumbnailStore.saveBitmap(route.viewedThumbnailKey, bitmap)
        }
    } finally {
        bitmap.recycle()
    }
}
