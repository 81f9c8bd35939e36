package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore

class DownloadCenterRepository(
    private val mediaRepository: MediaRepository,
    private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val sdRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore? = null
) {

    private fun markDownloadMutationDirtyLocked(task: DownloadTask) {
        // A blank device id is passed as null rather than as an empty string.
        val deviceId = task.deviceId.trim().ifBlank { null }
        mediaRepository.invalidateLocalMediaCache()
        when (task.sourceType) {
            DownloadSourceType.Cloud -> cloudRefreshInvalidationStore?.markDirty(
                deviceId = deviceId,
                reason = PageRefreshReason.MutationSucceeded
            )
            DownloadSourceType.Sd -> sdRefreshInvalidationStore?.markDirty(
                deviceId = deviceId,
                reason = PageRefreshReason.MutationSucceeded
            )
        }
        // Local media is marked dirty for both Cloud and Sd tasks.
        localMediaRefreshInvalidationStore?.markDirty(
            deviceId = deviceId,
            reason = PageRefreshReason.MutationSucceeded
        )
    }

    // Returns null when the name ends in a record marker followed only by digits.
    private fun resolveImportedDownloadSource(fileName: String): DownloadSourceType? {
        val normalizedName = fileName.trim()
        if (normalizedName.isBlank()) {
            // A blank name counts as Sd and is never rejected.
            return DownloadSourceType.Sd
        }
        val stem = normalizedName.substringBeforeLast('.', normalizedName)
        if (stem.contains("-cloud-", ignoreCase = true)) {
            val suffix = stem.substringAfterLast("-cloud-")
            // The suffix must parse as an Int, so "cam-cloud-12" is Cloud, but
            // "cam-cloud-record-5" falls through to the record check because "record-5" is not a
            // number.
            if (suffix.toIntOrNull() != null) {
                return DownloadSourceType.Cloud
            }
        }
        val recordMarker = when {
            stem.contains("-cloud-record-", ignoreCase = true) -> "-cloud-record-"
            stem.contains("-record-", ignoreCase = true) -> "-record-"
            else -> null
        }
        if (recordMarker != null) {
            val suffix = stem.substringAfterLast(recordMarker)
            // An empty suffix also passes, so a stem ending in "-record-" gives null too.
            if (suffix.all { it.isDigit() }) {
                return null
            }
        }
        return DownloadSourceType.Sd
    }

    private fun resolveImportedDeviceId(fileName: String): String? =
        extractStrongDeviceIdFromFileName(fileName)

    private fun extractStrongDeviceIdFromFileName(fileName: String): String? {
        val normalizedName = fileName.trim()
        if (normalizedName.isBlank()) {
            return null
        }
        val stem = normalizedName.substringBeforeLast('.', normalizedName)
        val marker = when {
            stem.contains("-cloud-record-", ignoreCase = true) -> "-cloud-record-"
            stem.contains("-record-", ignoreCase = true) -> "-record-"
            stem.contains("-cloud-", ignoreCase = true) -> "-cloud-"
            else -> null
        }
        if (marker != null) {
            val markerIndex = stem.indexOf(marker, ignoreCase = true)
            // A marker at index 0 has no device part before it, so the timestamp rule below
            // decides instead.
            if (markerIndex > 0) {
                return stem.substring(0, markerIndex).trim().ifBlank { null }
            }
        }
        val lastDash = stem.lastIndexOf('-')
        if (lastDash <= 0) {
            return null
        }
        val maybeTimestamp = stem.substring(lastDash + 1)
        // Without a marker, the tail after the last dash must be at least 10 digits:
        // "cam01-1700000000123" gives "cam01", while "cam01-clip" gives null.
        return if (
            maybeTimestamp.length >= 10 &&
            maybeTimestamp.all { character -> character.isDigit() }
        ) {
            stem.substring(0, lastDash).trim().ifBlank { null }
        } else {
            null
        }
    }

    private fun resolveImportedDisplayName(
        fileName: String,
        sourceType: DownloadSourceType,
        deviceId: String,
        downloadedCloudDisplayName: String? = null
    ): String {
        val normalizedName = fileName.trim().ifBlank { "download.mp4" }
        return when (sourceType) {
            DownloadSourceType.Cloud -> downloadedCloudDisplayName
                ?.trim()
                ?.takeIf { candidate -> candidate.isNotBlank() }
                ?: normalizedName
            DownloadSourceType.Sd -> if (deviceId.isBlank()) {
                normalizedName
            } else {
                // For "cam01" this turns "cam01-clip.mp4" into "clip.mp4". If nothing would be
                // left, the full name is kept.
                normalizedName.removePrefix("$deviceId-").ifBlank { normalizedName }
            }
        }
    }

    private fun buildImportedTaskId(
        sourceType: DownloadSourceType,
        localPath: String
    ): String {
        val sourceToken = sourceType.name.lowercase()
        // The same trimmed path always yields the same id, so importing the same file again does
        // not create a new id.
        val hash = localPath.normalizePathKey().hashCode().toString(16)
        return "imported-$sourceToken-$hash"
    }

    private fun String.normalizePathKey(): String = trim()

    private companion object

    private data class DownloadProgressUpdate(
        val downloadedBytes: Long,
        val totalBytes: Long
    )

    private data class CloudDownloadProgressUpdate(
        val phase: DownloadTaskPhase,
        val downloadedBytes: Long,
        val totalBytes: Long
    )
}
