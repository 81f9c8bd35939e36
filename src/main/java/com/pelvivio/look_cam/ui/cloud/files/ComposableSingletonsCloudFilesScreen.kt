/*
 * Holds fixed composable lambdas for the cloud files screen: an empty box body, date and edit
 * icons, a bold done label, loading and empty placeholders, a centred loading row for a lazy list,
 * and a full sample screen. None of them takes parameters or reads outside state. Their text and
 * icons come from string and drawable resources when they compose, so they follow the current
 * locale and theme.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.R as BaseR
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * A single object keeps every lambda. Each is a var, so any holder of this object can replace a
 * lambda while the app runs.
 */
internal object `ComposableSingletons$CloudFilesScreenKt` {

    /**
     * The box body is empty, so composing it adds no children and the box shows only what its own
     * modifier draws.
     */
    internal var `lambda$1281664432`: @Composable BoxScope.() -> Unit = {
    }

    /**
     * The date action icon is 24dp. Its content description comes from a string resource, so
     * accessibility services announce the action by name.
     */
    internal var `lambda$1067759254`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_toolbar_date),
            contentDescription = stringResource(R.string.cloud_files_date_action),
            modifier = Modifier.size(24.dp),
        )
    }

    /**
     * The edit icon is 20dp, smaller than the 24dp date icon.
     */
    internal var `lambda$1768211199`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_edit),
            contentDescription = stringResource(R.string.cloudsd_action_edit),
            modifier = Modifier.size(20.dp),
        )
    }

    /**
     * It runs with a RowScope receiver, so it only fits a slot that lays its children out in a
     * row. It draws the done label as bold 15sp text.
     */
    internal var `lambda$-55541184`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.global_done),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * This wraps the loading placeholder so the same lambda instance is reused on every
     * composition.
     */
    internal var `lambda$-1068260830`: @Composable () -> Unit = {
        CloudFilesLoading()
    }

    /**
     * The empty-list placeholder is wrapped the same way.
     */
    internal var `lambda$199581220`: @Composable () -> Unit = {
        CloudFilesEmpty()
    }

    /**
     * The LazyItemScope receiver makes this a single lazy-list item. It fills the item width and
     * adds 12dp of vertical padding.
     */
    internal var `lambda$1233169904`: @Composable LazyItemScope.() -> Unit = {
        // Centered progress spinner with a "loading" label
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No progress value is passed, so the spinner is indeterminate and turns until it is
            // removed.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
            // The 8dp start padding separates the label from the spinner. The row's Center
            // arrangement then centres the two together as one group.
            Text(
                text = stringResource(BaseR.string.base_loading),
                modifier = Modifier.padding(start = 8.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }

    /**
     * The sample state has two rows: one ready to download, and one selected and downloading at 36
     * percent with a size of 0 bytes. It also sets hasLoaded to true and isRefreshing to false.
     * Every callback does nothing, so taps on this screen change no state.
     */
    internal var `lambda$-820372490`: @Composable () -> Unit = {
        CloudFilesScreen(
            state = CloudFilesUiState(
                selectedDate = "2026-05-08",
                isRefreshing = false,
                hasLoaded = true,
                rows = listOf(
                    CloudFileItemUi(
                        id = 1,
                        fileName = "Cloud_2026-05-08_14-14.mp4",
                        eventTimeMillis = 1_778_240_400_000L,
                        sizeBytes = 16_200_000L,
                        status = CloudFileStatus.ReadyToDownload,
                    ),
                    CloudFileItemUi(
                        id = 2,
                        fileName = "Cloud_2026-05-08_15-20.mp4",
                        eventTimeMillis = 1_778_244_000_000L,
                        sizeBytes = 0L,
                        status = CloudFileStatus.Downloading,
                        downloadProgress = 36,
                        selected = true,
                    ),
                ),
            ),
            onBackClick = {},
            onSelectDateClick = {},
            onDateSelected = {},
            onRefresh = {},
            onRetry = {},
            onSelectAll = {},
            onCancelSelection = {},
            onEnterSelection = {},
            onPlayClick = {},
            onDownloadClick = {},
            onCancelDownloadClick = {},
            onEditClick = {},
            onDeleteClick = {},
            onRenameClick = {},
            onCanDragChanged = {},
            onMoved = {},
            onExportClick = {},
            onDeleteSelectedClick = {},
            onSelectionBarClick = {},
        )
    }
}
