package com.pelvivio.look_cam.ui.videos

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/** The hint shown above the list while SD downloads run: they go one at a time, the rest wait. */
@Composable
fun DownloadLimitHintContent() {
    Text(
        text = stringResource(R.string.sd_video_download_limit_hint),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        color = LookCamComposeColors.textSecondary,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}
