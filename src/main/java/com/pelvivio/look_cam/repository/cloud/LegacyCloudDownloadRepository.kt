package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.cloud.LegacyCloudDownloadDataSource
import com.pelvivio.look_cam.ppcs.media.cloud.CloudLegacyCsStreamConverter
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** How far a legacy ".cs" recording is on its way to an MP4. */
enum class LegacyCloudConversionState {
    NotRequested,
    Converting,
    Ready,
    Failed,
}

/** One legacy recording on the phone; key identifies it for conversion and deletion. */
data class LegacyCloudDownload(
    val key: String,
    val deviceId: String,
    val displayName: String,
    val path: String,
    val sizeBytes: Long,
    val lastModifiedMs: Long,
    val convertedMp4Path: String?,
    val conversionState: LegacyCloudConversionState,
)

/** The legacy ".cs" cloud downloads of a device, and their conversion into MP4s. */
interface LegacyCloudDownloadRepository {
    suspend fun listLegacyDownloads(deviceId: String): List<LegacyCloudDownload>

    /** Success carries the converted MP4's path. */
    suspend fun convertToMp4(key: String): AppResult<String>

    suspend fun deleteLegacyDownload(key: String): Boolean
}

class LegacyCloudDownloadRepositoryImpl(
    private val logger: Logger,
    private val legacyCloudDownloadDataSource: LegacyCloudDownloadDataSource,
    private val cloudLegacyCsStreamConverter: CloudLegacyCsStreamConverter,
) : LegacyCloudDownloadRepository {
    // Conversions running or failed in this run of the app; a converted file on disk means Ready.
    private val states = ConcurrentHashMap<String, LegacyCloudConversionState>()

    override suspend fun listLegacyDownloads(deviceId: String): List<LegacyCloudDownload> = withContext(Dispatchers.IO) {
        legacyCloudDownloadDataSource.listStreams(deviceId).map { stream ->
            val converted = legacyCloudDownloadDataSource.convertedFileFor(stream).takeIf { it.isFile && it.length() > 0L }
            LegacyCloudDownload(
                key = stream.absolutePath,
                deviceId = deviceId,
                displayName = stream.name,
                path = stream.absolutePath,
                sizeBytes = stream.length(),
                lastModifiedMs = stream.lastModified(),
                convertedMp4Path = converted?.absolutePath,
                conversionState = states[stream.absolutePath]
                    ?: if (converted != null) LegacyCloudConversionState.Ready else LegacyCloudConversionState.NotRequested,
            )
        }
    }

    override suspend fun convertToMp4(key: String): AppResult<String> {
        val stream = File(key)
        if (!stream.isFile) return AppResult.Error(message = UiText.Resource(R.string.global_no_file))
        // One conversion per stream at a time.
        var busy = false
        states.compute(key) { _, old ->
            busy = old == LegacyCloudConversionState.Converting
            LegacyCloudConversionState.Converting
        }
        if (busy) return AppResult.Error(message = UiText.Resource(R.string.cloud_files_legacy_converting))
        val output = legacyCloudDownloadDataSource.convertedFileFor(stream)
        var converted = false
        try {
            converted = cloudLegacyCsStreamConverter.convert(stream, output)
        } finally {
            // A cancelled or failed conversion is not left marked as running.
            if (converted) states.remove(key) else states[key] = LegacyCloudConversionState.Failed
        }
        if (!converted) {
            logger.w(TAG, "convert.failed stream=${stream.name}")
            return AppResult.Error(message = UiText.Resource(R.string.cloud_files_legacy_conversion_failed))
        }
        logger.i(TAG, "convert.done stream=${stream.name} size=${output.length()}")
        return AppResult.Success(output.absolutePath)
    }

    override suspend fun deleteLegacyDownload(key: String): Boolean = withContext(Dispatchers.IO) {
        states.remove(key)
        legacyCloudDownloadDataSource.delete(File(key))
    }

    private companion object {
        const val TAG = "LegacyCloudDownloads"
    }
}
