/*
 * Cleanup for when the SD video route's Compose effect is disposed. It cancels the download,
 * leaves edit mode, emits ShowBottomBar with VIDEOS as the owning tab, and finally releases the
 * cloud filter dialog action.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.DisposableEffectResult
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ui.common.SingleFlightAction

internal class SdVideoRouteDisposer(
    private val sdVm: SdVideoViewModel,
    private val onUiEvent: (UiEvent) -> Unit,
    private val cloudFilterDialogAction: SingleFlightAction,
) : DisposableEffectResult {

    override fun dispose() {
        sdVm.cancelDownload()
        sdVm.exitEditMode()
        onUiEvent.invoke(
            UiEvent.ShowBottomBar(UiEvent.TopLevelTabOwner.VIDEOS)
        )
        cloudFilterDialogAction.release()
    }
}
