/*
 * Forwards every call for the More screen's feed ad slot to a FeedAdSlotController.
 * ActivityFeedAdManager passes the same instance to DeviceFeedAdBinder, so binding here moves the
 * one shared ad view into this container.
 */
package com.pelvivio.look_cam.ads

import android.view.ViewGroup

/**
 * モア画面向けのフィード広告枠。
 * 処理は共有の FeedAdSlotController に委譲する。
 */
class AboutPromoAdBinder(
    private val controller: FeedAdSlotController,
) {
    /**
     * Unlike DeviceFeedAdBinder, this passes a visibility callback, which the controller calls
     * with true on attach and false when it hides the slot.
     */
    fun bind(
        container: ViewGroup,
        onVisibilityChanged: (Boolean) -> Unit,
    ) {
        controller.bind(container = container, onVisibilityChanged = onVisibilityChanged)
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
