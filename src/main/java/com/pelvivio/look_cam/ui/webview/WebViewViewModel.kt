package com.pelvivio.look_cam.ui.webview

import androidx.lifecycle.SavedStateHandle
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent

/**
 * The state of one web page entry. The route arguments come from the entry handle (the route entry
 * writes titleResId, urlResId, titleText and url there); the WebView's callbacks move it between
 * loading, shown and failed.
 */
class WebViewViewModel(
    savedStateHandle: SavedStateHandle,
) : BaseViewModel<WebViewUiState>(
    WebViewUiState(
        titleText = savedStateHandle.get<String>("titleText").orEmpty(),
        titleResId = savedStateHandle.get<Int>("titleResId") ?: 0,
        url = savedStateHandle.get<String>("url").orEmpty(),
        urlResId = savedStateHandle.get<Int>("urlResId") ?: 0,
    ),
) {

    /** The page the WebView starts from (loaded now, or restored from its saved history). */
    fun setInitialUrl(url: String) {
        setState { copy(currentUrl = url) }
    }

    fun onPageStarted(url: String) {
        setState { copy(currentUrl = url, isLoading = true, isError = false) }
    }

    fun onPageCommitted() {
        setState { copy(isLoading = false) }
    }

    fun onPageError() {
        setState { copy(isLoading = false, isError = true) }
    }

    /** Hands the page shown now (or the one it was opened with) to the browser. */
    fun onOpenInBrowserClick() {
        val url = uiState.value.currentUrl.ifBlank { uiState.value.url }.trim()
        if (url.isNotBlank()) emitEvent(UiEvent.OpenBrowser(url))
    }
}
