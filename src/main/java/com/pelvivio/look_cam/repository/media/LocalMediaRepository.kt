/*
 * Lists and deletes the app's saved media by calling the local data source directly on the IO
 * dispatcher. Each call is wrapped in BaseRepository's safe-call helpers so that it comes back as
 * an AppResult.
 */
package com.pelvivio.look_cam.repository.media

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.media.LocalMediaDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the media folders on every call (on the IO dispatcher); it keeps nothing, so load and
 * refresh are the same here.
 */
class LocalMediaRepository(
    private val localDataSource: LocalMediaDataSource,
) : BaseRepository(), MediaRepository {

    override suspend fun loadLocalPhotos(): AppResult<List<LocalMediaFile>> = refreshLocalPhotos()

    /**
     * Switching to IO keeps the blocking folder listing off the caller's thread.
     */
    override suspend fun refreshLocalPhotos(): AppResult<List<LocalMediaFile>> =
        withContext(Dispatchers.IO) { safeCall { localDataSource.listPhotos() } }

    override suspend fun loadLocalVideos(): AppResult<List<LocalMediaFile>> = refreshLocalVideos()

    override suspend fun refreshLocalVideos(): AppResult<List<LocalMediaFile>> =
        withContext(Dispatchers.IO) { safeCall { localDataSource.listVideos() } }

    /**
     * Only a true return from the data source's delete counts as success; false becomes the
     * generic operation-failed error.
     */
    override suspend fun deleteLocalMedia(filePath: String): AppResult<Unit> = withContext(Dispatchers.IO) {
        safeCallResult {
            if (localDataSource.delete(filePath)) {
                AppResult.Success(Unit)
            } else {
                AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
            }
        }
    }

    /**
     * With nothing cached here, there is nothing to drop.
     */
    override fun invalidateLocalMediaCache() = Unit
}
