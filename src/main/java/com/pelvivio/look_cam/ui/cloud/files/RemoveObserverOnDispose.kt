/*
 * A disposable effect result: dispose detaches the stored observer from the owner's lifecycle, so
 * it stops getting lifecycle events once the effect leaves.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 销毁时移除生命周期观察者。
 */
class RemoveObserverOnDispose(
    val lifecycleOwner: LifecycleOwner,
    val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    public override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
