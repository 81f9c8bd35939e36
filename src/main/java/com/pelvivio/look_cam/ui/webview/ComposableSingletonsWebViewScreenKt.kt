/*
 * Keeps composable lambdas for the web view screen as shared single instances, so each is created
 * once and reused by reference. Two are slot contents: an open-in-browser icon and a retry text.
 * The third renders WebViewScreen with a loading placeholder state and callbacks that do nothing.
 */
package com.pelvivio.look_cam.ui.webview

import android.webkit.WebView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * The object is internal to the module, and its vals are initialized once, when the object is
 * first accessed.
 */
internal object ComposableSingletonsWebViewScreenKt
{
    // Draws the open-in-browser icon at 24 dp in the theme blue, using the localized label as its
    // content description for accessibility.
    val lambda439455224: @Composable (() -> Unit) = { ->
        val open_in_browser = R.drawable.ic_open_in_browser
        val `global_open_in_browser` = R.string.`global_open_in_browser`
        val modifier = Modifier.
        size(24.dp)
        val tint = LookCamComposeColors.themeBlue

        Icon(painter = painterResource(id =
            open_in_browser), contentDescription = stringResource(id =
            `global_open_in_browser`), modifier = modifier, tint = tint)
    }

    // The RowScope receiver lets this be passed wherever a RowScope content slot is expected. It
    // only shows the retry string from the base module's resources.
    val lambda1296909760: @Composable (RowScope.() -> Unit) = { ->
        val retry = com.pelvivio.look_cam.base.R.string.`base_retry`

        Text(text = stringResource(id = retry))
    }

    // Preview content: a placeholder state with no-op callbacks
    val lambda1122732305: @Composable (() -> Unit) = { ->
        val state = WebViewUiState(title = "Privacy Policy", isLoading = true)
        val onNavigateBack = remember { { } }
        val onShare = remember { { } }
        val onOpenBrowser = remember { { } }
        val onPageStarted = remember { { _: WebView -> } }
        val onPageFinished = remember { { } }
        val onPageError = remember { { } }
        val onDownloadStarted = remember { { _: WebView -> } }
        WebViewScreen(state, onNavigateBack, onShare,
            onOpenBrowser, onPageStarted,
                onPageFinished, onPageError, onDownloadStarted)
    }
}
