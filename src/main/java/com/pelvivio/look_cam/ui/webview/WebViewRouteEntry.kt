/*
 * Shows a route's web page in a WebView inside Compose and ties it to a WebViewViewModel kept in a
 * per-route ViewModelStore keyed by the route's entryToken. The entry first writes its title and
 * URL fields into the route's SavedStateHandle. Once the WebView has a non-zero size, it either
 * restores a saved back/forward Bundle from that handle or loads the resolved initial URL.
 * WebViewClient callbacks drive the ViewModel through started, committed and error states, and
 * back presses go to an open dialog first, then WebView history, then onNavigateUp. On release or
 * disposal, the WebView's state is saved into the handle before the view is destroyed, so a return
 * to the same entry can restore it.
 */
package com.pelvivio.look_cam.ui.webview

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.WebViewRenderProcess
import androidx.webkit.WebViewRenderProcessClient
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.WebViewRoute
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import androidx.compose.runtime.State
import android.content.res.Resources

/**
 * Key under which releaseWebView stores, and restoreWebViewState reads, the WebView's saved Bundle
 * in the entry's SavedStateHandle.
 */
private const val WEB_VIEW_STATE_KEY = "web_view_state"

/** WebView 목적지를 렌더링하고 이 목적지 전용 screen state와 WebView 상태를 보존한다. */
@Composable
fun WebViewRouteEntry(
    route: WebViewRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    // Keyed on entryToken, so the handle is fetched and its route fields are written once per
    // entry; the ViewModel is built around this same handle.
    val entryHandle = remember(route.entryToken) {
        navigationState.entryHandle(route).apply {
            set("titleResId", route.titleResId)
            set("urlResId", route.urlResId)
            set("titleText", route.titleText)
            set("url", route.url)
        }
    }
    // Wraps entryHandle in a new WebViewViewModel; ViewModelProvider calls create only when the
    // store has no instance for the key yet.
    val factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return WebViewViewModel(entryHandle) as T
        }
    }
    // route 전용 ViewModelStore에서 entryToken 키로 ViewModel을 가져온다.
    val routeActivity = rememberMainActivity()
    val viewModelStore = remember(routeActivity, route.entryToken) {
        routeActivity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    val viewModel = remember(viewModelStore, route.entryToken, factory) {
        val provider = ViewModelProvider.create(viewModelStore, factory)
        val key = route.entryToken
        // A non-blank entryToken gives each entry its own ViewModel in the store; with a null or
        // blank token the class default key is used, so such entries share one instance.
        if (!key.isNullOrBlank()) {
            provider[key, WebViewViewModel::class]
        } else {
            provider[WebViewViewModel::class]
        }
    }
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // Set by onPageCommitVisible and reset by onPageStarted, so onPageFinished reports a commit
    // only when no visible commit came first.
    val pageCommitted = remember(route.entryToken) { mutableStateOf(false) }
    val webViewRef = remember(route.entryToken) { mutableStateOf<WebView?>(null) }
    // Remembers the WebView already saved and destroyed, so releaseWebView acts once per instance
    // even when both onWebViewRelease and onDispose reach it.
    val releasedWebViewRef = remember(route.entryToken) { mutableStateOf<WebView?>(null) }

    CollectUiEventsWithLifecycle(viewModel.uiEvent, onUiEvent)

    // Back press order: an open dialog consumes it first, then the WebView's own history, and the
    // route navigates up only when there is no history.
    fun navigateBack() {
        if (activity.consumeDialogBackIfNeeded()) {
            return
        }
        val webView = webViewRef.value
        if (webView?.canGoBack() == true) {
            webView.goBack()
        } else {
            onNavigateUp()
        }
    }

    BackHandler {
        navigateBack()
    }

    // When the entry leaves composition, saves and destroys whatever WebView is still held; if
    // onWebViewRelease already ran, webViewRef is null and this returns early.
    DisposableEffect(route.entryToken) {
        onDispose {
            val webView = webViewRef.value ?: return@onDispose
            releaseWebView(
                entryHandle = entryHandle,
                releasedWebViewRef = releasedWebViewRef,
                webViewRef = webViewRef,
                webView = webView,
            )
        }
    }

    WebViewScreen(
        state = uiState.value,
        onNavigateUp = ::navigateBack,
        onOpenInBrowserClick = viewModel::onOpenInBrowserClick,
        onRetryClick = {
            val currentUrl = uiState.value.currentUrl
            if (currentUrl.isBlank()) {
                // With no URL to retry, the ViewModel is given the error callback instead of a
                // load.
                viewModel.onPageError()
            } else {
                // Reports the start to the ViewModel before loadUrl, so the state changes without
                // waiting for the client's onPageStarted callback.
                viewModel.onPageStarted(currentUrl)
                webViewRef.value?.loadUrl(currentUrl)
            }
        },
        onWebViewCreated = { webView ->
            releasedWebViewRef.value = null
            webViewRef.value = webView
            installWebViewCompatDiagnostics(webView)
            setupWebView(
                view = webView,
                viewModel = viewModel,
                pageCommitted = pageCommitted,
            )
            fun loadInitialUrlOnce() {
                // Loads only if this WebView is still the current one and has been laid out, so a
                // stale view from an earlier onWebViewCreated is ignored.
                if (webViewRef.value == webView && webView.width > 0 && webView.height > 0) {
                    ServiceLocator.logger.d(
                        "WebView",
                        "initialLoad.layoutReady width=${webView.width} height=${webView.height}",
                    )
                    // A saved Bundle takes priority; the initial URL is loaded only when nothing
                    // was restored.
                    if (!restoreWebViewState(entryHandle, viewModel, uiState, resources, webView)) {
                        loadInitialUrl(viewModel, uiState, resources, webView)
                    }
                }
            }

            if (webView.width > 0 && webView.height > 0) {
                loadInitialUrlOnce()
            } else {
                // Until the view is measured, waits for the first layout with positive width and
                // height, then removes the listener so the initial load is attempted once.
                webView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        if (v.width > 0 && v.height > 0) {
                            v.removeOnLayoutChangeListener(this)
                            loadInitialUrlOnce()
                        }
                    }
                })
            }
        },
        onWebViewResume = { webViewRef.value?.onResume() },
        onWebViewPause = { webViewRef.value?.onPause() },
        onWebViewRelease = { webView ->
            releaseWebView(
                entryHandle = entryHandle,
                releasedWebViewRef = releasedWebViewRef,
                webViewRef = webViewRef,
                webView = webView,
            )
        },
    )
}

private fun releaseWebView(
    entryHandle: SavedStateHandle,
    releasedWebViewRef: MutableState<WebView?>,
    webViewRef: MutableState<WebView?>,
    webView: WebView,
) {
    // Makes a second call for the same instance a no-op, so the stored Bundle is not overwritten
    // from a destroyed view.
    if (releasedWebViewRef.value === webView) return
    val webViewState = Bundle()
    // State is captured before stopLoading and destroy tear the view down.
    webView.saveState(webViewState)
    entryHandle[WEB_VIEW_STATE_KEY] = webViewState
    releasedWebViewRef.value = webView
    // Clears the live reference only if it still points at this view, so releasing an older
    // instance does not drop a newer one.
    if (webViewRef.value === webView) {
        webViewRef.value = null
    }
    webView.stopLoading()
    webView.destroy()
}

private fun restoreWebViewState(
    entryHandle: SavedStateHandle,
    viewModel: WebViewViewModel,
    uiState: State<WebViewUiState>,
    resources: Resources,
    webView: WebView,
): Boolean {
    val savedState = entryHandle.get<Bundle>(WEB_VIEW_STATE_KEY) ?: return false
    // Restores from a copy rather than the stored Bundle itself; a null result from restoreState
    // counts as nothing restored and leads to a fresh load.
    val restoredBackForwardList = webView.restoreState(Bundle(savedState)) ?: return false
    // Prefers the URL the WebView now reports and falls back to resolvedUrl; the ViewModel is
    // given it only if the restored history has a current item.
    val restoredUrl = webView.url.orEmpty().ifBlank { uiState.value.resolvedUrl(resources) }
    if (restoredBackForwardList.currentItem != null && restoredUrl.isNotBlank()) {
        viewModel.setInitialUrl(restoredUrl)
    }
    // Returns true once restoreState succeeds, even if no URL was set, so no initial load follows.
    return true
}

private fun loadInitialUrl(
    viewModel: WebViewViewModel,
    uiState: State<WebViewUiState>,
    resources: Resources,
    webView: WebView,
) {
    // A blank resolved URL means there is nothing to load, and it is reported as a page error.
    val initialUrl = uiState.value.resolvedUrl(resources)
    if (initialUrl.isBlank()) {
        viewModel.onPageError()
    } else {
        // Records the URL and marks loading before loadUrl, so the ViewModel state is set before
        // the first client callback arrives.
        viewModel.setInitialUrl(initialUrl)
        viewModel.onPageStarted(initialUrl)
        webView.loadUrl(initialUrl)
    }
}

/** WebView 인스턴스에 설정과 client를 적용한다. */
@SuppressLint("SetJavaScriptEnabled")
private fun setupWebView(
    view: WebView,
    viewModel: WebViewViewModel,
    pageCommitted: MutableState<Boolean>,
) {
    // These settings are in place before any URL loads, because loading starts only after
    // setupWebView returns in onWebViewCreated.
    view.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        loadWithOverviewMode = true
        useWideViewPort = true
        cacheMode = WebSettings.LOAD_DEFAULT
    }
    view.webChromeClient = object : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            ServiceLocator.logger.d("WebView", "console ${consoleMessage.messageLevel()} ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} ${consoleMessage.message()}")
            // Returning true marks the console message as handled once it is logged.
            return true
        }
    }
    view.webViewClient = object : WebViewClient() {
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? {
            request.url.toString().logWebRequest()
            // Only logs; returning the default result lets the WebView fetch the request normally.
            return super.shouldInterceptRequest(view, request)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            super.onReceivedError(view, request, error)
            ServiceLocator.logger.w(
                "WebView",
                "resource.error mainFrame=${request.isForMainFrame} url=${request.url.toString().redactWebUrl()} code=${error.errorCode} description=${error.description}",
            )
            // Subresource failures are only logged; only a main-frame failure is reported through
            // onPageError.
            if (request.isForMainFrame) {
                viewModel.onPageError()
            }
        }

        override fun onPageStarted(
            view: WebView,
            url: String,
            favicon: Bitmap?,
        ) {
            super.onPageStarted(view, url, favicon)
            pageCommitted.value = false
            viewModel.onPageStarted(url)
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            super.onPageCommitVisible(view, url)
            pageCommitted.value = true
            viewModel.onPageCommitted()
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Covers pages that finish without onPageCommitVisible having fired, so the commit is
            // still reported.
            if (!pageCommitted.value) {
                viewModel.onPageCommitted()
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse,
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            ServiceLocator.logger.w(
                "WebView",
                "resource.httpError mainFrame=${request.isForMainFrame} url=${request.url.toString().redactWebUrl()} status=${errorResponse.statusCode} reason=${errorResponse.reasonPhrase}",
            )
            // Example: a 404 on an image is only logged, while a 404 or 500 on the main document
            // calls onPageError; statuses below 400 never do.
            if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                viewModel.onPageError()
            }
        }

        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
            ServiceLocator.logger.d("WebView", "console $detail")
            // After logging, the gone renderer is left to the default WebViewClient handling.
            return super.onRenderProcessGone(view, detail)
        }

        // Returning false keeps every navigation inside this WebView; the deprecated overload
        // below does the same for older callers.
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean = false

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(
            view: WebView,
            url: String,
        ): Boolean = false
    }
}

/**
 * Picks the first non-blank value after trimming: currentUrl, then url, then the string for
 * urlResId. For example, a currentUrl of spaces and a url of " x " gives "x", and all blank with
 * urlResId 0 gives an empty string.
 */
private fun WebViewUiState.resolvedUrl(resources: Resources): String {
    return currentUrl.trim()
        .ifBlank { url.trim() }
        .ifBlank {
            if (urlResId != 0) {
                resources.getString(urlResId)
            } else {
                ""
            }
        }
}

private fun String.logWebRequest() {
    // Unparseable input yields a null host, and nothing is logged; only hosts ending in the fixed
    // suffix are logged, after redaction.
    val host = runCatching { Uri.parse(this) }.getOrNull()?.host
    if (host?.endsWith("eiotclub.com") == true) {
        ServiceLocator.logger.d("WebView", "request ${redactWebUrl()}")
    }
}

private fun String.redactWebUrl(): String {
    // Replaces each run of 15 or more digits with a placeholder before URLs reach the log; shorter
    // numbers are kept, so "id=123" stays as it is.
    return replace(Regex("""\d{15,}"""), "<iccid>")
}

/**
 * WebView provider 정보를 기록하고, 지원되면 renderer 응답 상태 callback을 등록해 ServiceLocator logger로 남긴다.
 */
private fun installWebViewCompatDiagnostics(webView: WebView) {
    // A null provider is logged as empty package and version strings.
    val provider = WebViewCompat.getCurrentWebViewPackage(webView.context)
    val rendererClientSupported = WebViewFeature.isFeatureSupported(
        WebViewFeature.WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE,
    )
    ServiceLocator.logger.d(
        "WebView",
        "provider package=${provider?.packageName.orEmpty()} version=${provider?.versionName.orEmpty()} rendererClientSupported=$rendererClientSupported",
    )
    // On devices without renderer-client support, only the provider line is logged and no callback
    // is registered.
    if (!rendererClientSupported) return
    WebViewCompat.setWebViewRenderProcessClient(
        webView,
        object : WebViewRenderProcessClient() {
            override fun onRenderProcessUnresponsive(view: WebView, renderer: WebViewRenderProcess?) {
                ServiceLocator.logger.w(
                    "WebView",
                    "renderProcess.unresponsive url=${view.url.orEmpty().redactWebUrl()}",
                )
            }

            override fun onRenderProcessResponsive(view: WebView, renderer: WebViewRenderProcess?) {
                ServiceLocator.logger.d(
                    "WebView",
                    "renderProcess.responsive url=${view.url.orEmpty().redactWebUrl()}",
                )
            }
        },
    )
}
