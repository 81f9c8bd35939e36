/*
 * A disposable effect result: dispose first sends a ShowBottomBar event for the stored owner
 * through onUiEvent, then calls release on the delete confirmation action.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.runtime.DisposableEffectResult
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ui.common.SingleFlightAction

/**
 * 销毁时重新显示底栏，并释放删除确认操作。
 */
class ShowBottomBarOnDispose(
    val onUiEvent: (UiEvent) -> Unit,
    val owner: UiEvent.TopLevelTabOwner,
    val deleteConfirmAction: SingleFlightAction,
) : DisposableEffectResult {
    public override fun dispose() {
        onUiEvent(UiEvent.ShowBottomBar(owner))
        deleteConfirmAction.release()
    }
}
