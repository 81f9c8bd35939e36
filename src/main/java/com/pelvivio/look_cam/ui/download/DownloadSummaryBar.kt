/*
 * Draws a one-row summary of the download queue, or nothing when no summary is given, from a
 * DownloadSummaryUi and the task it marks as primary. The row shows a status dot, a batch-position
 * line, an optional detail line and a progress bar. Tapping the row calls onOpenDownloadCenter,
 * and a separate pill-shaped button calls onCancelAll. The texts and progress values are computed
 * before layout, so each recomposition reflects the latest ui value.
 */
package com.pelvivio.look_cam.ui.download

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import kotlin.ranges.coerceAtLeast

@Composable
fun DownloadSummaryBar(
    ui: DownloadSummaryUi?,
    onOpenDownloadCenter: () -> Unit,
    onCancelAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null summary renders nothing, so the caller can pass null to hide the bar without its own
    // visibility check.
    if (ui == null) return
    val primary = ui.primaryTask
    // The first argument is the one-based position of the current item, and the second falls back
    // to activeCount when there is no primary task. Both are clamped to at least 1. For example, 2
    // completed of a batch of 5 gives 3 and 5, and no primary with zero active tasks gives 1 and
    // 1.
    val batchText = stringResource(
        R.string.download_center_summary_progress_fraction,
        (ui.primaryBatchCompletedCount + 1).coerceAtLeast(1),
        (primary?.batchTotal ?: ui.activeCount).coerceAtLeast(1),
    )
    // A null primary gives a null status and falls to the else branch, so the detail text is
    // empty.
    val innerText = when (primary?.status) {
        DownloadTaskStatus.Running -> {
            if (primary.phase == DownloadTaskPhase.Processing) {
                stringResource(R.string.download_center_status_processing)
            } else {
                primary.rawDisplayNameOrFallback()
            }
        }
        DownloadTaskStatus.Queued -> primary.rawDisplayNameOrFallback()
        else -> ""
    }
    // The progress bar appears only for a running primary task, and a queued task shows its name
    // without a bar.
    val showLinearProgress = primary?.status == DownloadTaskStatus.Running
    val indeterminate = showLinearProgress && primary.progressIndeterminate()
    val progress = if (showLinearProgress) primary.progressFraction() else 0f

    // Clipping before background and clickable keeps the fill and the ripple inside the rounded
    // corners. The padding comes after clickable, so the padded area is tappable too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(LookCamComposeColors.surfaceContainerHigh)
            .clickable(onClick = onOpenDownloadCenter)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(
                    when {
                        // Running takes precedence over queued, so the dot is the strong blue
                        // whenever any task runs.
                        ui.hasRunning -> LookCamComposeColors.themeBlue
                        ui.hasQueued -> LookCamComposeColors.themeBlueHighlight
                        else -> LookCamComposeColors.textSecondary
                    },
                ),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 10.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = batchText,
                color = LookCamComposeColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // When the detail text is blank, its spacer is skipped too, so the row gets shorter
            // instead of leaving a gap.
            if (innerText.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = innerText,
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
            if (showLinearProgress) {
                Spacer(Modifier.height(7.dp))
                // The indeterminate flag chooses an animated bar with no value over one that reads
                // the precomputed fraction.
                if (indeterminate) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = LookCamComposeColors.themeBlue,
                        trackColor = LookCamComposeColors.divider,
                    )
                } else {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = LookCamComposeColors.themeBlue,
                        trackColor = LookCamComposeColors.divider,
                    )
                }
            }
        }
        // The 999dp corner radius is larger than half of any button height, which makes the
        // outline a full pill.
        OutlinedButton(
            onClick = onCancelAll,
            modifier = Modifier.heightIn(min = 32.dp),
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = LookCamComposeColors.surface,
                contentColor = LookCamComposeColors.textSecondary,
            ),
            border = androidx.compose.foundation.BorderStroke(1.dp, LookCamComposeColors.divider),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        ) { }
    }
}
