package com.pelvivio.look_cam.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/** The pictures of the shared empty, error and blocked panels. */
enum class RefreshStateIllustration {
    DeviceEmpty,
    DeviceOffline,
    DevicePasswordError,
    PhotoEmpty,
    VideoEmpty,
    MessageEmpty,
    CloudEmpty,
    NetworkError,
    GenericError,
}

private val LocalInsideRefreshStateBody = compositionLocalOf { false }

/**
 * Centres a state panel on the page. It scrolls, so a pull-to-refresh around it still sees the
 * pull; a body inside another body (a panel wrapped by its caller) only lays out its content.
 */
@Composable
fun RefreshStateBody(
    modifier: Modifier = Modifier,
    containerColor: Color = LookCamComposeColors.background,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val nested = LocalInsideRefreshStateBody.current
    Column(
        modifier = if (nested) {
            modifier.padding(contentPadding)
        } else {
            modifier
                .fillMaxSize()
                .background(containerColor)
                .verticalScroll(rememberScrollState())
                .padding(contentPadding)
        },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CompositionLocalProvider(LocalInsideRefreshStateBody provides true) {
            content()
        }
    }
}

/**
 * Pull-to-refresh around a page's content. An error or loading panel, when given, covers the
 * content (the error first).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefreshOverlayContainer(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    loadingContent: (@Composable () -> Unit)? = null,
    errorContent: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefresh, modifier = modifier.fillMaxSize()) {
        content()
        val overlay = errorContent ?: loadingContent
        if (overlay != null) {
            Box(Modifier.fillMaxSize().background(LookCamComposeColors.background)) {
                overlay()
            }
        }
    }
}
