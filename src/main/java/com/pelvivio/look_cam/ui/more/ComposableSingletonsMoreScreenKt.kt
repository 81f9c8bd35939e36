/*
 * Holds a preview lambda that passes MoreScreen one MoreUiState of fixed sample values, with
 * notifications off and every other flag on, plus fifteen no-op callbacks and a literal label
 * last.
 */
package com.pelvivio.look_cam.ui.more

import androidx.compose.runtime.Composable

/**
 * As an object, the lambda is built once and shared; JvmField exposes it as a static field.
 */
object ComposableSingletonsMoreScreenKt {

    /** Preview content: [MoreScreen] with sample state and no-op callbacks. */
    @JvmField
    val `lambda$1641382171`: @Composable (() -> Unit) = {
        val state = MoreUiState(
            version = "V1.1.0(2026072801)",
            notificationsEnabled = false,
            soundEnabled = true,
            vibrationEnabled = true,
            autoSaveEnabled = true,
            showTips = true,
            showBadge = true,
            cacheEnabled = true,
            syncEnabled = true,
            analyticsEnabled = true,
            backupEnabled = true,
        )
        MoreScreen(
            state,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            "System Default"
        )
    }

}
