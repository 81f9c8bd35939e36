package com.pelvivio.look_cam.repository.devfile

import android.content.Context
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.ppcs.media.devfile.DeviceFileOpResult
import com.pelvivio.look_cam.ppcs.media.devfile.TfFileDeleteRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.TfFileDownloadRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.TfVideoListRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.toUiMessage
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PpcsDeviceFileRepository(
    private val context: Context,
    private val remoteDataSource: TfVideoListRemoteDataSource,
    private val downloadRemoteDataSource: TfFileDownloadRemoteDataSource,
    private val deleteRemoteDataSource: TfFileDeleteRemoteDataSource
) : BaseRepository(), DeviceFileRepository {

    override suspend fun loadTfVideoList(
        deviceId: String,
        password: String,
        page: Int,
        pageSize: Int
    ): AppResult<TfVideoListPage> = withContext(Dispatchers.IO) {
        when (val r = remoteDataSource.getTfVideoList(deviceId, password, page, pageSize)) {
            is DeviceFileOpResult.Success -> {
                val p = r.value
                // Page fields are copied in order, and each remote item becomes a TfVideoFile with
                // the same name, patch, size and time.
                AppResult.Success(
                    TfVideoListPage(
                        p.page,
                        p.count,
                        p.allCount,
                        p.result,
                        p.items.map { TfVideoFile(it.name, it.patch, it.sizeBytes, it.timeSeconds) }
                    )
                )
            }
            is DeviceFileOpResult.Failure -> {
                AppResult.Error(message = r.reason.toUiMessage())
            }
        }
    }

    /**
     * Returns a path only for an existing regular file. A sizeBytes of 0 or less skips the size
     * check; with sizeBytes 1000 and a 600-byte file, the result is null.
     */
    override fun getDownloadedTfVideoPath(deviceId: String, videoName: String, sizeBytes: Long): String? {
        val id = deviceId.trim()
        // A blank id returns null rather than looking up a file named "-<name>".
        if (id.isBlank()) return null
        val videoDir = File(CacheRootPath.get(context), "Video")
        // Only the last path segment of videoName is kept, so the file is created directly in
        // Video; a blank name falls back to "download.mp4".
        val safeName = File(videoName.trim()).name.ifBlank { "download.mp4" }
        // This must match downloadTfVideo's target name: deviceId "cam1" and videoName "/sd/a.mp4"
        // give "cam1-a.mp4".
        val target = File(videoDir, "$id-$safeName")
        if (target.exists() && target.isFile) {
            // A file whose size does not match the expected size is treated as incomplete.
            if (sizeBytes > 0L && target.length() != sizeBytes) return null
            return target.absolutePath
        }
        return null
    }

    override suspend fun downloadTfVideo(
        deviceId: String,
        password: String,
        remotePath: String,
        fileName: String,
        totalBytes: Long,
        lastModifiedMs: Long?,
        isCanceled: () -> Boolean,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit
    ): AppResult<String> = withContext(Dispatchers.IO) {
        return@withContext safeCallResult {
            val root = CacheRootPath.get(context)
            val videoDir = File(root, "Video")
            // The folder must exist before the append stream below can create the temp file in it.
            if (!videoDir.exists()) videoDir.mkdirs()

            val safeName = File(fileName.trim()).name.ifBlank { "download.mp4" }
            val target = File(videoDir, "${deviceId.trim()}-$safeName")
            // For example, "cam1-a.mp4" is downloaded into "cam1-a.mp4.temp".
            val temp = File(videoDir, "${target.name}.temp")

            // A complete file skips the transfer and reports full progress once; when totalBytes
            // is 0 or less, any existing file counts as complete.
            if (target.exists() && target.isFile && (totalBytes <= 0L || target.length() == totalBytes)) {
                onProgress(target.length(), totalBytes)
                return@safeCallResult AppResult.Success(target.absolutePath)
            }
            // A target whose size is wrong is removed so the finished temp file can take its name.
            if (target.exists() && target.isFile) {
                runCatching { target.delete() }
            }

            // Resume from the partial .temp file; discard it if it is larger than the expected size.
            var offset = if (temp.exists() && temp.isFile) temp.length() else 0L
            // With totalBytes 1000 and a 1200-byte temp file, the temp file is deleted and the
            // transfer restarts at offset 0.
            if (totalBytes >= 1L && offset > totalBytes) {
                runCatching { temp.delete() }
                offset = 0L
            }

            // Cancellation is checked before the stream opens, so the temp file is left as it is.
            if (isCanceled()) {
                return@safeCallResult AppResult.Error(message = UiText.Resource(R.string.cloudsd_download_canceled))
            }

            // Reports the resume point first, for example 400 of 1000 bytes.
            onProgress(offset, totalBytes)

            // Any exception from the streams or the data source becomes false. Returning a Failure
            // early still closes both streams, because use closes them on exit.
            val ok = runCatching {
                // Append mode puts new bytes after the offset bytes already in temp, and the same
                // offset is passed to the data source so both start at the same position.
                FileOutputStream(temp, true).use { fose ->
                    BufferedOutputStream(fose).use { bos ->
                        when (
                            val r = downloadRemoteDataSource.downloadTfFile(
                                deviceId,
                                password,
                                remotePath,
                                offset,
                                totalBytes,
                                bos,
                                isCanceled
                            ) { now -> onProgress(now, totalBytes) }
                        ) {
                            is DeviceFileOpResult.Success -> true
                            // A download stopped by the cancel flag reports the cancel, not the
                            // failure the stop caused, and keeps its .temp file for a resume.
                            is DeviceFileOpResult.Failure -> return@safeCallResult AppResult.Error(
                                message = if (isCanceled()) UiText.Resource(R.string.cloudsd_download_canceled) else r.reason.toUiMessage()
                            )
                        }
                    }
                }
            }.getOrDefault(false)

            // ok is false only when something threw, and this gives a generic failure message.
            if (!ok) {
                return@safeCallResult AppResult.Error(message = UiText.Resource(R.string.cloudsd_download_failed))
            }
            if (target.exists()) runCatching { target.delete() }
            // If the rename fails, the temp file stays in place for a later attempt.
            val renamed = runCatching { temp.renameTo(target) }.getOrDefault(false)
            if (!renamed) {
                return@safeCallResult AppResult.Error(message = UiText.Resource(R.string.cloudsd_download_failed))
            }
            // A null or non-positive time leaves the file's timestamp unchanged; the result of
            // setLastModified is ignored.
            val mtime = lastModifiedMs?.takeIf { it > 0L }
            if (mtime != null) target.setLastModified(mtime)
            // The final progress uses the real file length.
            onProgress(target.length(), totalBytes)
            return@safeCallResult AppResult.Success(target.absolutePath)
        }
    }

    override suspend fun deleteTfFiles(
        deviceId: String,
        password: String,
        remotePaths: List<String>
    ): AppResult<Unit> = withContext(Dispatchers.IO) {
        // All paths go to the data source in one call and share a single result.
        when (val r = deleteRemoteDataSource.deleteTfFiles(deviceId, password, remotePaths)) {
            is DeviceFileOpResult.Success -> AppResult.Success(Unit)
            is DeviceFileOpResult.Failure -> AppResult.Error(message = r.reason.toUiMessage())
        }
    }
}
