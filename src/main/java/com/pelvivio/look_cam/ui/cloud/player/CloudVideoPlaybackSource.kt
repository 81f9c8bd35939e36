package com.pelvivio.look_cam.ui.cloud.player

/**
 * One piece of an encrypted cloud playback: a signed address of a recording, or a recording file
 * on the phone, with its length in milliseconds (0 when not known before it plays).
 */
data class CloudVideoPlaybackSource(
    val uri: String,
    val durationMs: Long,
)

/**
 * A merged recording file on the phone plays on its own; otherwise each segment plays in turn,
 * with the length known for it.
 */
fun buildCloudEncryptedPlaybackSources(
    mergedVideoFilePath: String,
    segmentIds: List<String>,
    sourceDurationsMs: List<Long>,
): List<CloudVideoPlaybackSource> =
    if (mergedVideoFilePath.isNotBlank()) {
        listOf(CloudVideoPlaybackSource(mergedVideoFilePath, sourceDurationsMs.firstOrNull()?.coerceAtLeast(0L) ?: 0L))
    } else {
        segmentIds.mapIndexedNotNull { index, segment ->
            if (segment.isBlank()) null else CloudVideoPlaybackSource(segment, sourceDurationsMs.getOrNull(index)?.coerceAtLeast(0L) ?: 0L)
        }
    }

/**
 * The length of each source as far as the route tells it: the playlist's lengths line up with the
 * sources by position, and a source without one counts as unknown (0) until it plays. A single
 * source titled with its time span ("yyyy-MM-dd HH:mm:ss - HH:mm:ss", as the cloud file list names
 * what it opens) takes the span's length.
 */
fun inferEncryptedSourceDurations(
    sources: List<String>,
    playlistItemDurationsMs: List<Long>,
    titleText: String,
): List<Long> {
    val durations = List(sources.size) { index -> playlistItemDurationsMs.getOrNull(index)?.coerceAtLeast(0L) ?: 0L }
    if (durations.size != 1 || durations[0] > 0L) return durations
    val span = TITLE_SPAN.find(titleText) ?: return durations
    val (begin, end) = span.destructured
    val lengthMs = (secondsOfDay(end) - secondsOfDay(begin)) * 1000L
    return listOf(lengthMs.coerceAtLeast(0L))
}

private val TITLE_SPAN = Regex("""(\d{1,2}:\d{2}:\d{2})\s*-\s*(\d{1,2}:\d{2}:\d{2})""")

private fun secondsOfDay(time: String): Long =
    time.split(':').map { it.toLong() }.let { (h, m, s) -> h * 3600 + m * 60 + s }
