/*
 * Turns a cloud playback failure reason into resource-backed UiText that is resolved later. The
 * `when` has no `else` branch, so each new reason needs its own string here.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.cloud.CloudPlaybackFailureReason

fun CloudPlaybackFailureReason.toUiText(): UiText = UiText.Resource(
    when (this) {
        CloudPlaybackFailureReason.NoSource -> R.string.cloud_playback_error_no_source
        CloudPlaybackFailureReason.DownloadFailed -> R.string.cloud_playback_error_download
        CloudPlaybackFailureReason.DecodeFailed -> R.string.cloud_playback_error_decode
    },
)
