/*
 * Removes the captured observer from the owner's lifecycle when the Compose effect is disposed, so
 * it stops receiving lifecycle events after that point.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class SdVideoRouteLifecycleDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        val owner = lifecycleOwner
        val obs = observer
        owner.lifecycle.removeObserver(obs)
    }
}
