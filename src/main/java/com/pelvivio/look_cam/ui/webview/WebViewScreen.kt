/*
 * Renders an in-app web page: a top bar with back and open-in-browser actions sits above an
 * embedded Android WebView, and a loading or error overlay is drawn over it based on
 * WebViewUiState. The composable keeps no WebView state of its own. It hands the new view to the
 * caller through onWebViewCreated, forwards host resume and pause events, and returns the same
 * view through onWebViewRelease when it leaves composition. Loading pages, reloading and teardown
 * are therefore all driven by the caller.
 */
package com.pelvivio.look_cam.ui.webview

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.base.R
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * WebView 페이지를 렌더링하는 화면
 */
@Composable
fun WebViewScreen(
    state: WebViewUiState,
    onNavigateUp: () -> Unit,
    onOpenInBrowserClick: () -> Unit,
    onRetryClick: () -> Unit,
    onWebViewCreated: (WebView) -> Unit,
    onWebViewResume: () -> Unit,
    onWebViewPause: () -> Unit,
    onWebViewRelease: (WebView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Takes the larger of the navigation bar and system gesture bottom insets so neither covers
    // the page; for example, a 0dp navigation bar with a 20dp gesture inset gives 20dp of bottom
    // padding.
    val navigationBarBottomPadding = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding(),
    )
    // A non-blank titleText wins over the resource, and titleResId is read only when it is
    // nonzero. For example, titleText "  " with titleResId 0 falls through to an empty title.
    val title = when {
        state.titleText.isNotBlank() -> state.titleText
        state.titleResId != 0 -> stringResource(state.titleResId)
        else -> ""
    }

    // 메인 WebView 화면
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // 상단 바
            LookCamTopBar(
                title = title,
                onBackClick = onNavigateUp,
                showBackButton = true,
                navigationIconTint = LookCamComposeColors.themeBlue,
                actions = {
                    IconButton(
                        onClick = onOpenInBrowserClick,
                        modifier = Modifier.size(48.dp),
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = LookCamComposeColors.themeBlue,
                        ),
                    ) {
                        // No tint is passed here, so the icon takes the themeBlue content color
                        // that the surrounding IconButton sets.
                        Icon(
                            painter = painterResource(R.drawable.ic_open_external),
                            contentDescription = stringResource(R.string.base_icon_open_in_browser),
                        )
                    }
                },
            )
        }

        // 웹뷰 본문 영역
        Box(
            modifier = Modifier
                .fillMaxSize()
                .weight(1f)
                .padding(bottom = navigationBarBottomPadding)
                .background(LookCamComposeColors.surface),
            contentAlignment = Alignment.TopStart,
        ) {
            // WebView 생성 및 이벤트 연결
            AndroidView(
                factory = remember(onWebViewCreated) {
                    { context: Context ->
                        WebView(context).apply {
                            // Explicit MATCH_PARENT params make the WebView's own layout fill the
                            // AndroidView host rather than wrap its content.
                            layoutParams = android.view.ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                            // The callback runs inside the factory after the layout params are
                            // set, so the caller gets the configured view before it is returned
                            // and attached. The factory lambda is remembered per onWebViewCreated
                            // instance, and onRelease later passes this same view to
                            // onWebViewRelease.
                            onWebViewCreated(this)
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = onWebViewRelease,
            )

            // 로딩 및 실패 오버레이
            if (state.isError) {
                // Error is checked first, so when isError and isLoading are both true only the
                // retry overlay shows. Both overlays fill the Box with an opaque surface
                // background and are drawn after the AndroidView, so they hide the page.
                WebViewError(onRetryClick = onRetryClick)
            } else if (state.isLoading) {
                // Shown only while loading and not in error; when both flags are false the WebView
                // is left uncovered.
                WebViewLoading()
            }
        }
    }

    // WebView 생명주기 연결
    LegacyViewLifecycleEffect(
        onEvent = remember(onWebViewResume, onWebViewPause) {
            { event: Lifecycle.Event ->
                when (event) {
                    // Only ON_RESUME and ON_PAUSE are forwarded and every other event is ignored,
                    // so destroying the view relies on the AndroidView onRelease path. The handler
                    // is remembered on both callbacks, so it stays the same across recompositions
                    // while they are unchanged.
                    Lifecycle.Event.ON_RESUME -> onWebViewResume()
                    Lifecycle.Event.ON_PAUSE -> onWebViewPause()
                    else -> Unit
                }
            }
        },
    )
}

/** WebView 로딩 상태 */
@Composable
private fun WebViewLoading() {
    // 로딩 표시
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LookCamComposeColors.surface)
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner sits above the loading text, with both centered horizontally.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The indicator is indeterminate because no progress value is passed.
            CircularProgressIndicator()
            Text(
                text = stringResource(R.string.base_loading),
                modifier = Modifier.padding(top = 12.dp),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
            )
        }
    }
}

/** WebView 에러 상태 */
@Composable
private fun WebViewError(onRetryClick: () -> Unit) {
    // 에러 및 다시 시도 버튼
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LookCamComposeColors.surface)
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The failure message is stacked above the retry button, with both centered in the
        // overlay.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(R.string.base_error_load_failed),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
            )
            // The button only calls onRetryClick; clearing the error and reloading the page are
            // left to the caller.
            Button(
                onClick = onRetryClick,
                modifier = Modifier.padding(top = 12.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LookCamComposeColors.themeBlue,
                    contentColor = Color.White,
                ),
            ) {
                Text(text = stringResource(R.string.base_action_retry))
            }
        }
    }
}

/**
 * Every callback in the preview is empty, so the example URL is never loaded into the WebView and
 * only the top bar and empty body render.
 */
@Preview(showBackground = true)
@Composable
private fun WebViewScreenPreview() {
    LookCamComposeTheme {
        WebViewScreen(
            state = WebViewUiState(
                titleText = "서비스 이용약관",
                url = "https://example.com",
                isLoading = false,
                isError = false,
            ),
            onNavigateUp = {},
            onOpenInBrowserClick = {},
            onRetryClick = {},
            onWebViewCreated = {},
            onWebViewResume = {},
            onWebViewPause = {},
            onWebViewRelease = {},
        )
    }
}
