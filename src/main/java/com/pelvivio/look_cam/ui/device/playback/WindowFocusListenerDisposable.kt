/*
 * Dispose result that detaches one window focus listener from the view tree observer it was
 * registered on.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult

/**
 * 在 [dispose] 时从仍存活的 [ViewTreeObserver] 上移除窗口焦点监听。
 */
internal class WindowFocusListenerDisposable(
    private val treeObserver: ViewTreeObserver,
    private val observer: ViewTreeObserver.OnWindowFocusChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        // A ViewTreeObserver that is no longer alive throws IllegalStateException on calls, so
        // removal is skipped once it has died.
        if (treeObserver.isAlive) {
            treeObserver.removeOnWindowFocusChangeListener(observer)
        }
    }
}
