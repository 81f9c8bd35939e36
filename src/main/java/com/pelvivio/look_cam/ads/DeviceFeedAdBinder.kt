/*
 * Forwards every call for the device home feed ad slot to the shared FeedAdSlotController without
 * a visibility callback. This screen only sees its container's own visibility change.
 */
package com.pelvivio.look_cam.ads

import android.view.ViewGroup

/**
 * デバイスホーム画面向けのフィード広告枠。
 * 処理は共有の FeedAdSlotController に委譲する。
 */
class DeviceFeedAdBinder(
    private val controller: FeedAdSlotController,
) {
    /**
     * Replaces whatever container and callback the controller held, including one bound through
     * AboutPromoAdBinder.
     */
    fun bind(container: ViewGroup) {
        controller.bind(container = container)
    }

    fun unbind(container: ViewGroup) {
        controller.unbind(container = container)
    }

    fun unbind() {
        controller.unbind()
    }

    fun init() {
        controller.init()
    }

    fun onResume(container: ViewGroup? = null) {
        controller.onResume(owner = container)
    }

    fun onPause(container: ViewGroup? = null) {
        controller.onPause(owner = container)
    }

    fun onDestroy() {
        controller.onDestroy()
    }

    fun ensureDisplayedOrLoad() {
        controller.ensureDisplayedOrLoad()
    }

    fun refreshForConsent(forceReload: Boolean) {
        controller.refreshForConsent(forceReload = forceReload)
    }
}
