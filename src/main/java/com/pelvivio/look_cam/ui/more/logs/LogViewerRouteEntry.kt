/*
 * Reads one log file on the IO dispatcher into a pair of its name and its lines. The lines show in
 * a monospace list under a top bar titled with the name. produceState is keyed on the route, so a
 * new route reads the file again. Until the read ends, only the top bar shows.
 */
package com.pelvivio.look_cam.ui.more.logs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.navigation.LogViewerRoute
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The lines of one log file (the route's, or the newest of its source when it names none). */
@Composable
fun LogViewerRouteEntry(
    route: LogViewerRoute,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val log by produceState<Pair<String, List<String>>?>(initialValue = null, route) {
        value = withContext(Dispatchers.IO) {
            // A blank file name resolves to the newest file of the source. A file that is not
            // there gives null, so the name falls back to the route's and the lines to empty, and
            // the screen shows the empty message rather than failing.
            val file = AppLogFiles.find(context, route.logSource, route.logFileName)
            (file?.name ?: route.logFileName) to (file?.readLines().orEmpty())
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
    ) {
        // Before the read ends, the title is the route's name, which is blank when the route named
        // no file. Afterwards it is the resolved file's name.
        LookCamTopBar(
            title = log?.first ?: route.logFileName,
            onBackClick = onBack,
            navigationIconTint = LookCamComposeColors.themeBlue,
        )
        val lines = log?.second ?: return@Column
        if (lines.isEmpty()) {
            Text(
                text = stringResource(R.string.log_viewer_empty),
                modifier = Modifier.padding(20.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 15.sp,
            )
            return@Column
        }
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            // Lines are unkeyed because log lines can repeat; rows are told apart by position.
            items(lines) { line ->
                Text(
                    text = line,
                    modifier = Modifier.padding(vertical = 2.dp),
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
