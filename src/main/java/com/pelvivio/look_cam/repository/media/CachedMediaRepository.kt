package com.pelvivio.look_cam.repository.media

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy

/**
 * Keeps the photo and video lists for the policy's time, so switching tabs does not scan the
 * folders again; a refresh always scans and replaces the list. A delete or an invalidation drops
 * both lists, since a deleted file may be in either.
 */
class CachedMediaRepository(
    private val delegate: MediaRepository,
    private val cachePolicy: RepositoryCachePolicy,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) : MediaRepository {

    private class Entry(val files: List<LocalMediaFile>, val storedAt: Long)

    @Volatile
    private var photos: Entry? = null

    @Volatile
    private var videos: Entry? = null

    override suspend fun loadLocalPhotos(): AppResult<List<LocalMediaFile>> =
        photos.fresh() ?: refreshLocalPhotos()

    override suspend fun refreshLocalPhotos(): AppResult<List<LocalMediaFile>> =
        delegate.refreshLocalPhotos().also { result -> photos = result.toEntry() }

    override suspend fun loadLocalVideos(): AppResult<List<LocalMediaFile>> =
        videos.fresh() ?: refreshLocalVideos()

    override suspend fun refreshLocalVideos(): AppResult<List<LocalMediaFile>> =
        delegate.refreshLocalVideos().also { result -> videos = result.toEntry() }

    override suspend fun deleteLocalMedia(filePath: String): AppResult<Unit> =
        delegate.deleteLocalMedia(filePath).also { invalidateLocalMediaCache() }

    override fun invalidateLocalMediaCache() {
        photos = null
        videos = null
        delegate.invalidateLocalMediaCache()
    }

    private fun Entry?.fresh(): AppResult<List<LocalMediaFile>>? =
        this?.takeIf { nowProvider() - it.storedAt < cachePolicy.ttlMs }?.let { AppResult.Success(it.files) }

    // A failed scan keeps nothing, so the next load tries again.
    private fun AppResult<List<LocalMediaFile>>.toEntry(): Entry? =
        (this as? AppResult.Success)?.let { Entry(it.data, nowProvider()) }
}
