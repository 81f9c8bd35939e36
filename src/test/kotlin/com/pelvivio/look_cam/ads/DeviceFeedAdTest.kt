/*
 * Checks, under Robolectric, that the feed-ad binder built by ActivityFeedAdManager keeps its
 * container hidden and empty until UmpConsentManager has gathered consent and AdsPlusInitializer
 * reports ready. The steps run in a fixed order: bind and onResume, then gatherConsent, whose
 * callback refreshes the binder, then ensureDisplayedOrLoad. The main looper is idled after each
 * step so that posted work has run before the asserts.
 */
package com.pelvivio.look_cam.ads

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.adp.sdk.ADPFeedAdView
import com.pelvivio.look_cam.ui.device.NoOpDeviceViewModelLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The device list's feed ad, as MainActivity's ActivityFeedAdManager builds it, shows only after consent. */
@RunWith(RobolectricTestRunner::class)
class DeviceFeedAdTest {
    @Test
    fun feedAdShowsOnceConsentLetsAdsStart() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val logger = NoOpDeviceViewModelLogger
        val consentManager = UmpConsentManager(activity, logger, isDebug = false)
        val binder = ActivityFeedAdManager(activity, logger, consentManager, oemId = 1).deviceHomeFeedAdBinder()
        val container = FrameLayout(activity)

        binder.bind(container)
        binder.onResume(container)
        shadowOf(Looper.getMainLooper()).idle()
        // No consent yet, so the SDK is not started and the slot stays hidden.
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)

        // The callback forces a reload only when gathering consent reported an error; on success
        // forceReload is false.
        consentManager.gatherConsent(activity) { error -> binder.refreshForConsent(forceReload = error != null) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AdsPlusInitializer.isReady())
        // single() fails unless the replay cache holds exactly one event, and that event must be
        // READY.
        assertEquals(AdsPlusInitializer.InitEvent.READY, AdsPlusInitializer.initEvents.replayCache.single())
        binder.ensureDisplayedOrLoad()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.VISIBLE, container.visibility)
        assertTrue(container.getChildAt(0) is ADPFeedAdView)
    }
}
