/*
 * Reads the current app language tag on each recomposition and passes it, together with the
 * navigation and selection callbacks, to LanguageScreen.
 */
package com.pelvivio.look_cam.ui.more.language

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Route-facing entry wrapper.
 */
@Composable
fun LanguageRouteEntry(
    onNavigateUp: () -> Unit,
    onLanguageSelected: (String) -> Unit,
) {
    val currentTag = LanguageOptions.currentTag()

    LanguageScreen(
        selectedTag = currentTag,
        onNavigateUp = onNavigateUp,
        onLanguageSelected = remember(onLanguageSelected) { { tag: String -> onLanguageSelected(tag) } },
    )
}
