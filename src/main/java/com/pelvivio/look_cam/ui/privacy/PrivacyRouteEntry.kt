/*
 * Shows a fixed top bar with a back action above the policy text, which is read from a string
 * resource and scrolls on its own; the composable keeps no state beyond the scroll position.
 */
package com.pelvivio.look_cam.ui.privacy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/** The privacy policy, from the app's own resources so it reads the same offline and in every language. */
@Composable
fun PrivacyRouteEntry(
    onBack: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onUiEvent: (UiEvent) -> Unit,
) {
    // The column fills the screen with the app background behind both the bar and the text.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
    ) {
        LookCamTopBar(
            title = stringResource(R.string.global_more_privacy),
            onBackClick = onBack,
            navigationIconTint = LookCamComposeColors.themeBlue,
        )
        // Only the text scrolls, so the bar stays in place. Scroll is applied before padding, so
        // the padding scrolls with the text.
        Text(
            text = stringResource(R.string.privacy_policy_text),
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
    }
}
