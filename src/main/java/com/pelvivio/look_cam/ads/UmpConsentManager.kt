package com.pelvivio.look_cam.ads

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.pelvivio.look_cam.common.log.Logger

/**
 * Consent through Google's User Messaging Platform. Once ads may be requested, the ads SDK is
 * initialised, which the screens hear through [AdsPlusInitializer.initEvents].
 */
class UmpConsentManager(
    context: Context,
    private val logger: Logger,
    private val isDebug: Boolean,
) : ConsentManager {
    private val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)

    override fun gatherConsent(activity: Activity, onConsentGathered: (Throwable?) -> Unit) {
        logger.d(TAG, "consent.gather debug=$isDebug")
        consentInformation.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder().build(),
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    if (canRequestAds()) {
                        AdsPlusInitializer.initialize(activity, logger)
                    }
                    onConsentGathered(formError?.let { IllegalStateException("consent form ${it.errorCode}: ${it.message}") })
                }
            },
            { requestError ->
                onConsentGathered(IllegalStateException("consent update ${requestError.errorCode}: ${requestError.message}"))
            },
        )
        // Consent given in an earlier session lets ads start without waiting for the update.
        if (canRequestAds()) {
            AdsPlusInitializer.initialize(activity, logger)
        }
    }

    override fun canRequestAds(): Boolean = consentInformation.canRequestAds()

    private companion object {
        const val TAG = "Consent"
    }
}
