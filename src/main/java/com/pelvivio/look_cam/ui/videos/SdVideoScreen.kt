package com.pelvivio.look_cam.ui.videos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * The Videos tab host: a bar with the cloud (page 0) and SD card (page 1) switch between a left
 * action (cloud history, or the SD device filter) and a right one (the download center, or delete
 * while the SD page edits), above the page the caller renders for chromeState.pageIndex.
 */
@Composable
fun SdVideoScreen(
    chromeState: SdVideoChromeState,
    onLeftActionClick: () -> Unit,
    onRightActionClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onPageSelected: (Int) -> Unit,
    pageContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(LookCamComposeColors.surface)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onLeftActionClick, enabled = chromeState.sdFilterActionsEnabled) {
                if (chromeState.pageIndex == 0) {
                    Icon(imageVector = Icons.Filled.List, contentDescription = null, tint = LookCamComposeColors.themeBlue)
                } else {
                    Icon(
                        painter = painterResource(R.drawable.ic_edit),
                        contentDescription = stringResource(R.string.cloudsd_action_edit),
                        tint = LookCamComposeColors.themeBlue,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SdVideoPageTab(
                    text = stringResource(R.string.media_source_badge_cloud),
                    selected = chromeState.pageIndex == 0,
                    enabled = chromeState.sdInteractionsEnabled,
                    onClick = { onPageSelected(0) },
                )
                SdVideoPageTab(
                    text = stringResource(R.string.media_source_badge_sd),
                    selected = chromeState.pageIndex == 1,
                    enabled = chromeState.sdInteractionsEnabled,
                    onClick = { onPageSelected(1) },
                )
            }
            if (chromeState.isSdPageEditMode) {
                IconButton(onClick = onDeleteClick) {
                    Icon(
                        painter = painterResource(R.mipmap.btn_shan_def),
                        contentDescription = stringResource(R.string.cloudsd_action_delete),
                        tint = LookCamComposeColors.error,
                        modifier = Modifier.size(22.dp),
                    )
                }
            } else {
                IconButton(onClick = onRightActionClick, enabled = chromeState.sdActionsEnabled) {
                    Icon(
                        painter = painterResource(R.drawable.ic_cloudsd_download),
                        contentDescription = stringResource(R.string.download_center_title),
                        tint = LookCamComposeColors.themeBlue,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            pageContent()
        }
    }
}

@Composable
private fun SdVideoPageTab(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Text(
        text = text,
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) LookCamComposeColors.themeBlue else LookCamComposeColors.surfaceContainerHigh)
            .clickable(enabled = enabled && !selected, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        color = if (selected) LookCamComposeColors.surface else LookCamComposeColors.textSecondary,
        fontSize = 15.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}
