/*
 * Wraps the User Messaging Platform consent state in one process-wide instance. getInstance builds
 * it lazily from the application context. gatherConsent refreshes the consent information and then
 * lets the platform load and show a form if one is required. canRequestAds reads what the consent
 * information currently holds, so its answer depends on whether an update has run.
 */
package consent

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Gathers consent through the User Messaging Platform and tells whether ads may be requested.
 */
class GoogleMobileAdsConsentManager private constructor(context: Context) {
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    /**
     * Updates the consent information, then loads and shows the consent form if one is required.
     * The listener is called once, with the error of either step or null.
     */
    fun gatherConsent(activity: Activity, onConsentGatheringComplete: (FormError?) -> Unit) {
        // An empty parameter set: no under-age tag or debug settings are given.
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // Reached only when the update succeeds; a failed update goes straight to the
                // second lambda and no form is attempted.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    onConsentGatheringComplete(formError)
                }
            },
            { requestConsentError -> onConsentGatheringComplete(requestConsentError) },
        )
    }

    fun canRequestAds(): Boolean = consentInformation.canRequestAds()

    companion object {
        @Volatile
        private var instance: GoogleMobileAdsConsentManager? = null

        fun getInstance(context: Context): GoogleMobileAdsConsentManager =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from building two managers. Storing the application context keeps
                // the singleton from holding an Activity.
                instance ?: GoogleMobileAdsConsentManager(context.applicationContext).also { instance = it }
            }
    }
}
