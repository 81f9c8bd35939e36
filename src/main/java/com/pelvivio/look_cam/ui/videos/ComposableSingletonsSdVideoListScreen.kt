/*
 * Keeps composable lambdas for the SD video list as top-level values, each created once when the
 * file's class is initialized, so every reference shares the same instance. The receiver types
 * decide where each lambda may run: the ColumnScope, LazyItemScope and BoxScope ones can be
 * invoked only inside a Column, a lazy list item or a Box content block, and the others anywhere.
 * The last lambda renders SdVideoListScreen from a hand-built state with no-op callbacks, so it
 * shows layout without behavior.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.R as BaseR
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * Takes no parameters and passes none on, so the loading view's look comes from SdVideoLoading
 * alone.
 */
val loadingIndicatorLambda: @Composable () -> Unit =  { SdVideoLoading() }


/**
 * The 18sp line height over 12sp text spaces out wrapped lines, and the 12dp horizontal and 10dp
 * vertical padding inset the hint inside its column.
 */
val downloadLimitHintLambda: @Composable ColumnScope.() -> Unit =  {
        Text(
            text = stringResource(R.string.sd_video_download_limit_hint),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = LookCamComposeColors.textSecondary,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }

/**
 * Both icons are 20dp and take their content description from a string resource, so screen readers
 * announce the action.
 */
val editIconLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_edit),
        contentDescription = stringResource(R.string.cloudsd_action_edit),
        modifier = Modifier.size(20.dp),
    )
}

val filterIconLambda: @Composable () -> Unit =  {
    Icon(
        painter = painterResource(R.mipmap.image_nav_filter),
        contentDescription = stringResource(R.string.media_filter_select_device),
        modifier = Modifier.size(20.dp),
    )
}

/**
 * Runs as a lazy list item: the row spans the item's full width and centers the spinner and label
 * horizontally and vertically.
 */
val baseLoadingRowLambda: @Composable LazyItemScope.() -> Unit =  {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            // The 8dp start padding sets the label apart from the 18dp spinner, and the label text
            // comes from the base module's strings through the BaseR alias.
            Text(
                text = stringResource(BaseR.string.base_loading),
                modifier = Modifier.padding(start = 8.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }

val refreshStatePanelLambda: @Composable BoxScope.() -> Unit = { }


/**
 * The sample pairs one camera option with the selected uuid and two videos: one Downloaded, and
 * one Queued with a task at 48 progress and shouldRestoreCard set, so both card states appear
 * together.
 */
val screenPreviewLambda: @Composable () -> Unit =  {
    val state = SdVideoUiState(
        screenTitle = com.pelvivio.look_cam.common.ui.UiText.Resource(R.string.tabbar_videos),
        selectedCameraUuid = "CAM123",
        cameraDropDownText = com.pelvivio.look_cam.common.ui.UiText.Dynamic("Front Door"),
        cameraOptions = listOf(SdVideoDeviceOption("CAM123", "Front Door")),
        videos = listOf(
            VideoItemUi(
                videoPath = "/tf/20260508.mp4",
                videoName = "2026-05-08_10-30-00.mp4",
                takeTime = 1778200000000L,
                fileSize = 8_820_000L,
                status = VideoFileStatus.Downloaded,
            ),
            VideoItemUi(
                videoPath = "/tf/20260508_2.mp4",
                videoName = "2026-05-08_10-45-00.mp4",
                takeTime = 1778201000000L,
                fileSize = 5_420_000L,
                status = VideoFileStatus.Queued,
                hasDownloadTask = true,
                progress = 48,
                shouldRestoreCard = true,
            ),
        ),
    )
    SdVideoListScreen(
        state = state,
        onBack = {},
        onOpenDrawer = {},
        onSelectCamera = {},
        onDownloadClick = {},
        onPauseClick = {},
        onResumeClick = {},
        onCancelClick = {},
        onDeleteClick = {},
        onToggleVideoExpanded = {},
        onFetchMore = {},
        onEditClick = {},
        onRequestClosePage = {},
        onContinuePlayback = {},
        onResetPlayer = {},
    )
}
