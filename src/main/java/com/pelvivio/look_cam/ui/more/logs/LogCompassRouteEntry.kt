/*
 * Lists the files of the xlog log source on the IO dispatcher and shows each one as a row with its
 * name and short size. A tap on a row navigates to LogViewerRoute with that file's name.
 * produceState holds null until the listing finishes, so only the top bar shows until then. An
 * empty folder shows a message instead of the list.
 */
package com.pelvivio.look_cam.ui.more.logs

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.navigation.LogViewerRoute
import com.pelvivio.look_cam.navigation.LookCamRoute
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsClickableRow
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's log files, newest first; choosing one opens it in the log viewer. */
@Composable
fun LogCompassRouteEntry(
    onBack: () -> Unit,
    onNavigate: (LookCamRoute) -> Unit,
    @Suppress("UNUSED_PARAMETER") onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    // Listed again each time the screen is shown, so files written since then appear.
    val files by produceState<List<File>?>(initialValue = null, context) {
        // AppLogFiles.list reads the folder from disk, so it runs on Dispatchers.IO. A missing
        // folder gives an empty list, and files come newest modified first.
        value = withContext(Dispatchers.IO) { AppLogFiles.list(context, AppLogFiles.XLOG_SOURCE) }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
    ) {
        LookCamTopBar(
            title = stringResource(R.string.log_compass_title),
            onBackClick = onBack,
            navigationIconTint = LookCamComposeColors.themeBlue,
        )
        // Null means the listing is still running. Returning here leaves the top bar alone on
        // screen, so the empty message never flashes before the files are known.
        val list = files ?: return@Column
        if (list.isEmpty()) {
            Text(
                text = stringResource(R.string.log_compass_empty),
                modifier = Modifier.padding(20.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 15.sp,
            )
            return@Column
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            // Rows are keyed by name, which is unique within one folder, so they keep their
            // identity if the list changes.
            items(list, key = { it.name }) { file ->
                LookCamSettingsClickableRow(
                    onClick = { onNavigate(LogViewerRoute(logSource = AppLogFiles.XLOG_SOURCE, logFileName = file.name)) },
                    modifier = Modifier.padding(horizontal = 20.dp),
                    minHeight = 56.dp,
                ) {
                    Text(
                        text = file.name,
                        modifier = Modifier.weight(1f),
                        color = LookCamComposeColors.textPrimary,
                        fontSize = 15.sp,
                    )
                    // The size is read from the file at composition and shown in the short units
                    // of the context's locale.
                    Text(
                        text = Formatter.formatShortFileSize(context, file.length()),
                        color = LookCamComposeColors.textSecondary,
                        fontSize = 13.sp,
                    )
                }
                // The divider is drawn inside each item, so every row, the last included, has one
                // under it.
                HorizontalDivider(color = LookCamComposeColors.divider, thickness = 0.5.dp)
            }
        }
    }
}
