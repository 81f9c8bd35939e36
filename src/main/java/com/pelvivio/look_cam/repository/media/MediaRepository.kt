package com.pelvivio.look_cam.repository.media

import com.pelvivio.look_cam.common.result.AppResult

/**
 * The snapshots and videos kept on the phone (live-view snapshots and recordings, SD-card and
 * cloud downloads), newest first. The load calls may answer from a cache; the refresh calls always
 * read the folders again.
 */
interface MediaRepository {
    suspend fun loadLocalPhotos(): AppResult<List<LocalMediaFile>>

    suspend fun refreshLocalPhotos(): AppResult<List<LocalMediaFile>>

    suspend fun loadLocalVideos(): AppResult<List<LocalMediaFile>>

    suspend fun refreshLocalVideos(): AppResult<List<LocalMediaFile>>

    /** Deleting a file that is already gone counts as success. */
    suspend fun deleteLocalMedia(filePath: String): AppResult<Unit>

    /** Drops what is cached, e.g. after a download wrote a new file. */
    fun invalidateLocalMediaCache()
}
