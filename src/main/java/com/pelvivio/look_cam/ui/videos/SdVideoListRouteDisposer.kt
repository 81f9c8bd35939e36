/*
 * When the Compose effect is disposed, it calls cancelAllSdDownloads and then exitEditMode on the
 * view model.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.DisposableEffectResult

internal class SdVideoListRouteDisposer(
    private val vm: SdVideoViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        vm.cancelAllSdDownloads()
        vm.exitEditMode()
    }
}
