package com.pelvivio.look_cam.ads

import android.app.Activity

/** The user's ad consent: asked for once per screen entry, checked before every ad request. */
interface ConsentManager {
    /**
     * Updates the consent state, showing a consent form when one is needed. onConsentGathered
     * runs once, with the error when gathering failed.
     */
    fun gatherConsent(activity: Activity, onConsentGathered: (Throwable?) -> Unit)

    fun canRequestAds(): Boolean
}
