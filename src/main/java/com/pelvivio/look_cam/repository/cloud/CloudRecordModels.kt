package com.pelvivio.look_cam.repository.cloud

/** A stretch of one day with recordings; times are "yyyy-MM-dd HH:mm:ss". */
data class CloudRulerSegment(
    val beginTime: String,
    val endTime: String
)

/** One recording file kept in the cloud. */
data class CloudFileInfo(
    val fileId: Int,
    val name: String,
    val beginTime: String,
    val endTime: String,
    val sizeBytes: Long,
    val lastModifiedMs: Long
)

/** One page (from 1) of a day's files; total counts the day's files across all pages. */
data class CloudFilePage(
    val page: Int,
    val limit: Int,
    val total: Int,
    val items: List<CloudFileInfo>
) {
    val canLoadMore: Boolean get() = items.isNotEmpty() && page * limit < total
}

/** One file of a playback playlist, with its signed address and length. */
data class CloudPlaySignedItem(
    val fileId: Int,
    val url: String,
    val beginTime: String,
    val durationMs: Long
)

/** A signed, time-limited address of one file. */
data class CloudSignedUrl(
    val url: String,
    val expireTime: String
)

/** How the sound of a downloaded file came out: its own track, or a silent one in its place. */
enum class DownloadedCloudVideoAudioExportStatus {
    Exported,
    FallbackSilent
}

/** A cloud recording downloaded to the phone. */
data class DownloadedCloudVideo(
    val deviceId: String,
    val fileId: Int,
    val displayName: String,
    val absolutePath: String,
    val sizeBytes: Long,
    val lastModifiedMs: Long,
    val audioExportStatus: DownloadedCloudVideoAudioExportStatus = DownloadedCloudVideoAudioExportStatus.Exported,
    val audioExportFailureMessage: String? = null
)
