/*
 * Shows the About page: a top bar with a back button, the app name, and one card row with the
 * version text built from the package manager. The version string is computed once per context and
 * only read during composition.
 */
package com.pelvivio.look_cam.ui.about

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/** About: the app's name and its version, written like the More tab's About row ("V1.3.9(2026101202)"). */
@Composable
fun AboutRouteEntry(
    onBack: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the context so the package lookup runs once, not on every recomposition.
    val version = remember(context) { appVersionText(context) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
    ) {
        // The back arrow uses the theme blue tint; tapping it calls onBack directly.
        LookCamTopBar(
            title = stringResource(R.string.global_more_about),
            onBackClick = onBack,
            navigationIconTint = LookCamComposeColors.themeBlue,
        )
        // The app name sits above the card with extra top padding and no card background.
        Text(
            text = stringResource(R.string.app_name),
            modifier = Modifier.padding(start = 20.dp, top = 32.dp, end = 20.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        // The card holds one row: the label on the left and the version on the right.
        LookCamSettingsSectionCard(Modifier.fillMaxWidth().padding(16.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 18.dp)) {
                // weight(1f) lets the label take all free width, which pushes the version text to
                // the row's right edge.
                Text(
                    text = stringResource(R.string.about_version),
                    modifier = Modifier.weight(1f),
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 15.sp,
                )
                Text(text = version, color = LookCamComposeColors.textSecondary, fontSize = 15.sp)
            }
        }
    }
}

/**
 * Reads this app's own package with no extra flags. A null versionName becomes empty, so version
 * code 5 with no name gives "V(5)". PackageInfoCompat returns the long version code on newer
 * platforms and the plain version code on older ones.
 */
private fun appVersionText(context: Context): String {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    return "V${info.versionName.orEmpty()}(${PackageInfoCompat.getLongVersionCode(info)})"
}
