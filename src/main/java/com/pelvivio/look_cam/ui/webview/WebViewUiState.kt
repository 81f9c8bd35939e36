package com.pelvivio.look_cam.ui.webview

/**
 * A web page screen: its title (text, else a string resource), the address it was opened with
 * (text, else a string resource), the page it shows now, and whether that page is loading or failed.
 */
data class WebViewUiState(
    val titleText: String = "",
    val titleResId: Int = 0,
    val url: String = "",
    val urlResId: Int = 0,
    val currentUrl: String = "",
    val isLoading: Boolean = false,
    val isError: Boolean = false,
)
