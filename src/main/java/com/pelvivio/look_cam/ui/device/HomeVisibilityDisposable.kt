/*
 * Compose dispose result that marks the device home as not visible in ServiceLocator once its
 * effect leaves composition.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.runtime.DisposableEffectResult

import com.pelvivio.look_cam.di.ServiceLocator

internal class HomeVisibilityDisposable : DisposableEffectResult {
    override fun dispose() {
        // 离开首页时撤销可见态。
        ServiceLocator.setDeviceHomeVisible(visible = false)
    }
}
