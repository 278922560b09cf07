/*
 * Collects user consent through the User Messaging Platform and starts the Mobile Ads SDK once
 * consent allows ad requests, publishing the outcome as two state flows. requestConsent must run
 * first from an Activity, because it stores the ConsentInformation that showPrivacyOptions later
 * reuses. Every callback path refreshes the flows and then tries to initialize.
 */
package site.selvono.voice.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AdsConsentManager {
    private var consentInformation: ConsentInformation? = null
    /**
     * Set on the first initialization so MobileAds starts only once, even though requestConsent's
     * callbacks and its own tail can each reach initialization.
     */
    private val mobileAdsInitialized = AtomicBoolean(false)

    private val _canRequestAds = MutableStateFlow(false)
    val canRequestAds: StateFlow<Boolean> = _canRequestAds.asStateFlow()

    private val _privacyOptionsRequired = MutableStateFlow(false)
    val privacyOptionsRequired: StateFlow<Boolean> = _privacyOptionsRequired.asStateFlow()

    fun requestConsent(activity: Activity) {
        val information = UserMessagingPlatform.getConsentInformation(activity)
        consentInformation = information

        val params = ConsentRequestParameters.Builder().build()
        information.requestConsentInfoUpdate(
            activity,
            params,
            {
                refreshState(information)
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    refreshState(information)
                    initializeAdsIfAllowed(activity.applicationContext, information)
                }
                initializeAdsIfAllowed(activity.applicationContext, information)
            },
            {
                refreshState(information)
                initializeAdsIfAllowed(activity.applicationContext, information)
            },
        )

        // Runs right after the asynchronous update starts, so consent cached from an earlier
        // session can enable ads before either callback fires.
        refreshState(information)
        initializeAdsIfAllowed(activity.applicationContext, information)
    }

    fun showPrivacyOptions(activity: Activity, onComplete: (String?) -> Unit = {}) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            consentInformation?.let { information ->
                refreshState(information)
                initializeAdsIfAllowed(activity.applicationContext, information)
            }
            // Receives null when the form reports no error.
            onComplete(formError?.message)
        }
    }

    private fun refreshState(information: ConsentInformation) {
        _canRequestAds.value = information.canRequestAds()
        _privacyOptionsRequired.value =
            information.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    private fun initializeAdsIfAllowed(
        context: Context,
        information: ConsentInformation,
    ) {
        if (!information.canRequestAds()) return
        _canRequestAds.value = true
        // compareAndSet lets only the first caller that finds false go on. Later callers, from any
        // thread, skip initialization.
        if (mobileAdsInitialized.compareAndSet(false, true)) {
            MobileAds.initialize(context) { }
        }
    }
}
