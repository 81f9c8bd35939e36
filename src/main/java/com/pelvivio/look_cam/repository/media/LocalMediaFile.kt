package com.pelvivio.look_cam.repository.media

/**
 * One photo or video the app saved in its media folders. lastModified is null when the file
 * system reports no time.
 */
data class LocalMediaFile(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val lastModified: Long?,
)
