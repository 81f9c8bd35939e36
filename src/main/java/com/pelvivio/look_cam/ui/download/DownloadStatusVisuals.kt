package com.pelvivio.look_cam.ui.download

import android.graphics.Bitmap
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import com.pelvivio.look_cam.ui.videos.VideoFileStatus

/**
 * The look shared by every download row (SD list, cloud list, download center), whatever status
 * type the row has: Idle is a file that has not been downloaded.
 */
enum class DownloadVisualStatus {
    Idle,
    Queued,
    Running,
    Succeeded,
    Failed,
    Canceled,
}

fun DownloadTaskStatus.toVisualStatus(): DownloadVisualStatus = when (this) {
    DownloadTaskStatus.Queued -> DownloadVisualStatus.Queued
    DownloadTaskStatus.Running -> DownloadVisualStatus.Running
    DownloadTaskStatus.Succeeded -> DownloadVisualStatus.Succeeded
    DownloadTaskStatus.Failed -> DownloadVisualStatus.Failed
    DownloadTaskStatus.Canceled -> DownloadVisualStatus.Canceled
}

fun VideoFileStatus.toVisualStatus(): DownloadVisualStatus = when (this) {
    VideoFileStatus.ReadyToDownload -> DownloadVisualStatus.Idle
    VideoFileStatus.Queued -> DownloadVisualStatus.Queued
    VideoFileStatus.Downloading -> DownloadVisualStatus.Running
    VideoFileStatus.Downloaded -> DownloadVisualStatus.Succeeded
}

private val SucceededGreen = Color(0xFF2E9E5B)

@Composable
fun downloadStatusColor(status: DownloadVisualStatus): Color = when (status) {
    DownloadVisualStatus.Idle -> LookCamComposeColors.textSecondary
    DownloadVisualStatus.Queued -> LookCamComposeColors.themeBlueHighlight
    DownloadVisualStatus.Running -> LookCamComposeColors.themeBlue
    DownloadVisualStatus.Succeeded -> SucceededGreen
    DownloadVisualStatus.Failed -> LookCamComposeColors.error
    DownloadVisualStatus.Canceled -> LookCamComposeColors.textSecondary
}

/** The status colour at 12% alpha, behind a status pill. */
@Composable
internal fun downloadStatusContainerColor(status: DownloadVisualStatus): Color =
    downloadStatusColor(status).copy(alpha = 0.12f)

@Composable
fun downloadStatusLabel(status: DownloadVisualStatus): String = stringResource(
    when (status) {
        DownloadVisualStatus.Idle -> R.string.cloudsd_download
        DownloadVisualStatus.Queued -> R.string.download_center_status_queued
        DownloadVisualStatus.Running -> R.string.cloudsd_status_downloading
        DownloadVisualStatus.Succeeded -> R.string.cloudsd_status_downloaded
        DownloadVisualStatus.Failed -> R.string.download_center_status_failed
        DownloadVisualStatus.Canceled -> R.string.download_center_status_canceled
    }
)

/** A thin bar in the status colour; indeterminate while queued, processing or of unknown size. */
@Composable
fun DownloadInlineProgress(
    status: DownloadVisualStatus,
    progress: Float,
    indeterminate: Boolean,
    modifier: Modifier = Modifier,
) {
    val color = downloadStatusColor(status)
    if (indeterminate) {
        LinearProgressIndicator(
            modifier = modifier,
            color = color,
            trackColor = LookCamComposeColors.divider,
        )
    } else {
        LinearProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = modifier,
            color = color,
            trackColor = LookCamComposeColors.divider,
        )
    }
}

/**
 * The button at the end of a download row: download for an idle file, cancel (or pause, when the
 * row offers onPause) for a queued or running one, a check for a finished one and retry after a
 * failure or cancel. What a tap does is the caller's to decide.
 */
@Composable
fun DownloadTrailingActionButton(
    status: DownloadVisualStatus,
    onPause: (() -> Unit)?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tint = downloadStatusColor(status)
    val action = if (status == DownloadVisualStatus.Running && onPause != null) onPause else onClick
    IconButton(onClick = action, modifier = modifier.size(44.dp)) {
        when (status) {
            DownloadVisualStatus.Idle -> Icon(
                painter = painterResource(R.drawable.ic_cloudsd_download),
                contentDescription = stringResource(R.string.cloudsd_download),
                tint = LookCamComposeColors.themeBlue,
                modifier = Modifier.size(22.dp),
            )
            DownloadVisualStatus.Queued,
            DownloadVisualStatus.Running -> Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.cloudsd_download_cancel_action),
                tint = tint,
            )
            DownloadVisualStatus.Succeeded -> Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = stringResource(R.string.cloudsd_status_downloaded),
                tint = tint,
            )
            DownloadVisualStatus.Failed,
            DownloadVisualStatus.Canceled -> Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = stringResource(R.string.global_retry),
                tint = tint,
            )
        }
    }
}

/** A thumbnail of a downloaded file at the given size, from the shared cache or decoded now. */
internal suspend fun loadDownloadThumbnail(
    localPath: String,
    targetWidthPx: Int,
    targetHeightPx: Int,
): Bitmap? = LocalMediaThumbnailCache.getOrDecode(localPath, targetWidthPx, targetHeightPx)
