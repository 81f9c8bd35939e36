package com.pelvivio.look_cam.ui.media.image

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache

/**
 * The app's Coil image loaders. [create] builds the default one (App.newImageLoader hands it to
 * Coil); [messageImageLoader] is one shared loader for alarm-message pictures, whose URLs never
 * change content, so it keeps them on disk whatever cache headers the server sends.
 */
object LookCamImageLoaderFactory {
    @Volatile
    private var messageLoader: ImageLoader? = null

    fun create(context: Context): ImageLoader {
        val appContext = context.applicationContext
        return ImageLoader.Builder(appContext)
            .memoryCache { MemoryCache.Builder(appContext).maxSizePercent(0.20).build() }
            .diskCache { diskCache(appContext, "image_cache") }
            .build()
    }

    fun messageImageLoader(context: Context): ImageLoader =
        messageLoader ?: synchronized(this) {
            messageLoader ?: run {
                val appContext = context.applicationContext
                ImageLoader.Builder(appContext)
                    .memoryCache { MemoryCache.Builder(appContext).maxSizePercent(0.10).build() }
                    .diskCache { diskCache(appContext, "message_image_cache") }
                    .respectCacheHeaders(false)
                    .build()
                    .also { messageLoader = it }
            }
        }

    // Two loaders must not share one disk-cache folder, hence a folder each.
    private fun diskCache(context: Context, folder: String): DiskCache =
        DiskCache.Builder()
            .directory(context.cacheDir.resolve(folder))
            .maxSizePercent(0.02)
            .build()
}
