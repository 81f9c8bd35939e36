package com.pelvivio.look_cam.ppcs.media.devfile

import java.io.OutputStream

interface TfVideoListRemoteDataSource {
    suspend fun getTfVideoList(
        virtualDeviceId: String,
        password: String,
        page: Int,
        count: Int
    ): DeviceFileOpResult<TfVideoListPageEntity>
}

interface TfFileDownloadRemoteDataSource {
    /**
     * Writes the bytes of remotePath from offset on into output. onProgress gets the total written
     * so far counted from the start of the file (offset included); isCanceled is polled between
     * chunks and ends the download with CommandFailed.
     */
    suspend fun downloadTfFile(
        virtualDeviceId: String,
        password: String,
        remotePath: String,
        offset: Long,
        totalBytes: Long,
        output: OutputStream,
        isCanceled: () -> Boolean,
        onProgress: (downloadedBytes: Long) -> Unit
    ): DeviceFileOpResult<Unit>
}

interface TfFileDeleteRemoteDataSource {
    suspend fun deleteTfFiles(
        virtualDeviceId: String,
        password: String,
        remotePaths: List<String>
    ): DeviceFileOpResult<Unit>
}
