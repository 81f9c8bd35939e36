package com.pelvivio.look_cam.repository.devfile

import com.pelvivio.look_cam.common.result.AppResult

/**
 * The videos on a camera's SD (TF) card: list them page by page, download one to the phone, find
 * a finished download, delete files on the card.
 */
interface DeviceFileRepository {
    suspend fun loadTfVideoList(
        deviceId: String,
        password: String,
        page: Int,
        pageSize: Int
    ): AppResult<TfVideoListPage>

    /** Loads past any cache; a repository without one just loads. */
    suspend fun refreshTfVideoList(
        deviceId: String,
        password: String,
        page: Int,
        pageSize: Int
    ): AppResult<TfVideoListPage> = loadTfVideoList(deviceId, password, page, pageSize)

    /** Drops what is cached for the device, for example after files were deleted. */
    fun invalidateTfVideoList(deviceId: String) = Unit

    /** The local copy of a downloaded video, or null when it still needs downloading. */
    fun getDownloadedTfVideoPath(deviceId: String, videoName: String, sizeBytes: Long): String?

    suspend fun downloadTfVideo(
        deviceId: String,
        password: String,
        remotePath: String,
        fileName: String,
        totalBytes: Long,
        lastModifiedMs: Long?,
        isCanceled: () -> Boolean,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit
    ): AppResult<String>

    suspend fun deleteTfFiles(
        deviceId: String,
        password: String,
        remotePaths: List<String>
    ): AppResult<Unit>
}

/** One page of a card's video list; result is the camera's code (0 ok, -1 no file, -2 no card, -3 card error). */
data class TfVideoListPage(
    val page: Int,
    val count: Int,
    val allCount: Int,
    val result: Int,
    val items: List<TfVideoFile>,
)

/** A video on the card: patch is its path there, timeSeconds when it was recorded. */
data class TfVideoFile(
    val name: String,
    val patch: String,
    val sizeBytes: Long,
    val timeSeconds: Long,
)

/**
 * Epoch milliseconds for a card file's time. Cameras report seconds; a value already in
 * milliseconds (from the year 5138 on in seconds, so never a real seconds value) is kept as it is.
 */
fun normalizeTfVideoTimeMillis(timeSeconds: Long): Long {
    if (timeSeconds <= 0L) return 0L
    return if (timeSeconds >= 100_000_000_000L) timeSeconds else timeSeconds * 1000L
}
