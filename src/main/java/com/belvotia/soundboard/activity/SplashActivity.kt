/*
 * Splash screen that hands navigation to the app-open ad flow in MyApplications while it gathers
 * consent and starts the ads SDK. requestAppOpenAd runs first, and MainActivity opens from
 * whichever listener method fires: at once on completion, or after a delay on failure. The consent
 * callback and a direct canRequestAds check both call initializeMobileAds. adsInitStarted limits
 * this to one setup, which ends by asking MyApplications to load an ad with this activity.
 */
package com.belvotia.soundboard.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.belvotia.soundboard.R
import consent.GoogleMobileAdsConsentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Opens MainActivity after the app open ad finishes or fails. Meanwhile it gathers consent and
 * starts the ads SDK.
 */
class SplashActivity : AppCompatActivity() {
    private lateinit var googleMobileAdsConsentManager: GoogleMobileAdsConsentManager
    private val adsInitStarted = AtomicBoolean(false)
    private val consentChecked = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The app-open request starts before consent gathering, and neither navigation path waits
        // on the consent result.
        requestAppOpenAd()
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(applicationContext)
        googleMobileAdsConsentManager.gatherConsent(this) { consentError ->
            if (consentError != null) {
                val msg = String.format("%s: %s", consentError.errorCode, consentError.message)
                Log.w("SplashActivity", msg)
            }
            consentChecked.set(true)
            if (googleMobileAdsConsentManager.canRequestAds()) {
                initializeMobileAds()
            }
        }
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAds()
        }
    }

    /**
     * The splash is not finished here, so it stays in the task beneath MainActivity.
     */
    fun openStartActivity() {
        val i = Intent(this, MainActivity::class.java)
        startActivity(i)
    }

    private fun requestAppOpenAd() {
        (application as MyApplications).showAdIfAvailable(
            this,
            object : MyApplications.OnShowAdCompleteListener {
                override fun onShowAdComplete() {
                    openStartActivity()
                }

                override fun onShowAdFailed() {
                    // The handler uses the main looper, so the delayed start runs on the UI thread
                    // whichever thread reported the failure.
                    val handler = Handler(Looper.getMainLooper())
                    // On failure, MainActivity opens after a one-second delay on the main looper.
                    handler.postDelayed({ openStartActivity() }, 1000)
                }
            },
        )
    }

    private fun initializeMobileAds() {
        if (adsInitStarted.getAndSet(true)) {
            return
        }

        // This is the same process-wide test-device configuration as in MainActivity, set before
        // initialize.
        val testRequest = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf("ABCDEF012345"))
            .build()
        MobileAds.setRequestConfiguration(testRequest)
        // SDK initialization runs off the main thread; the ad is loaded back on the UI thread.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(this@SplashActivity) { initializationStatus ->
                // Completion status is not used.
            }
            // loadAd is posted to the UI thread once initialize returns, not when its completion
            // listener fires.
            runOnUiThread {
                (application as MyApplications).loadAd(this@SplashActivity)
            }
        }
    }
}
