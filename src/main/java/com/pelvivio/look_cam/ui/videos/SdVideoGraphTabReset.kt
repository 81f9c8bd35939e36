/*
 * Resets the selected page only when the flag is true. A false argument leaves both the page state
 * and the saved handle untouched.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.SavedStateHandle

/**
 * 收到 openCloudTab 标记时切回第 0 页，并清除该标记。
 */
internal class SdVideoGraphTabReset(
    private val graphHandle: SavedStateHandle,
    private val selectedPageState: MutableIntState,
) : suspend (Boolean) -> Unit {

    override suspend fun invoke(openCloudTab: Boolean) {
        if (openCloudTab) {
            selectedPageState.intValue = 0
            // Writing false back to the handle means a later read of the same key no longer
            // triggers the reset.
            graphHandle["openCloudTab"] = false
        }
    }
}
