/*
 * Shows the ringtone list with a bottom banner ad and asks for confirmation before leaving on back
 * press. onCreate sets up the toolbar and RecyclerView, builds RingtonesAdapter from the list
 * stored in MyApplications.Companion.itemList, and then starts consent gathering. The consent
 * callback, an immediate canRequestAds check and a layout listener can all lead to ad setup.
 * adsInitStarted, bannerLoadStarted and the bannerAdView null check keep SDK setup and banner
 * placement to one each per activity. The lifecycle methods then forward pause, resume and destroy
 * to the banner.
 */
package com.belvotia.soundboard.activity

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.belvotia.soundboard.R
import consent.GoogleMobileAdsConsentManager
import data.RingtonesProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.SoundItem
import ringtones.RingtonesAdapter
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {
    private lateinit var adapter: RingtonesAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var dialog: Dialog
    private lateinit var adContainerView: FrameLayout
    /**
     * Stays null until loadBannerAd runs, and once set it marks that a banner has been placed; the
     * lifecycle methods skip it while it is null.
     */
    private var bannerAdView: AdView? = null
    /**
     * Flipped by the first initializeMobileAds call, so the consent callback and the direct call
     * in onCreate cannot both set up the SDK.
     */
    private val adsInitStarted = AtomicBoolean(false)
    /**
     * Set on the first global layout pass, so the layout listener tries loadBannerAd only once; if
     * canRequestAds is false at that moment, this listener does not try again.
     */
    private val bannerLoadStarted = AtomicBoolean(false)
    private lateinit var googleMobileAdsConsentManager: GoogleMobileAdsConsentManager

    private val adSize: AdSize
        get() {
            val displayMetrics = resources.displayMetrics
            // On API 30 and later the width comes from the window bounds, so a window narrower
            // than the display gets a narrower banner; older versions use the display metrics
            // width.
            val screenWidthPx =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    windowManager.currentWindowMetrics.bounds.width()
                } else {
                    displayMetrics.widthPixels
                }
            // Pixels become dp by dividing by density and truncating: 1080 px at density 2.75
            // gives 392.7, which becomes 392.
            val screenWidthDp = (screenWidthPx / displayMetrics.density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, screenWidthDp)
        }

    private fun bindRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView)
    }

    private fun initializeMobileAds() {
        if (adsInitStarted.getAndSet(true)) {
            return
        }

        // Marks the listed device IDs as test devices through a process-wide request
        // configuration, set before the SDK is initialized and before any banner request.
        val testRequest = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf("ABCDEF012345"))
            .build()
        MobileAds.setRequestConfiguration(testRequest)
        // SDK initialization runs off the main thread; the banner is loaded back on the UI thread.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(this@MainActivity) { initializationStatus ->
                // Completion status is not used.
            }
            // Reached once initialize returns, without waiting for its completion listener;
            // loadBannerAd touches views, so it is posted to the UI thread.
            runOnUiThread {
                loadBannerAd()
            }
        }
    }

    private fun loadBannerAd() {
        // Both the init coroutine and the layout listener can get here; only the first places a
        // banner.
        if (bannerAdView != null) return
        val adView =
            AdView(this).apply {
                // adSize is evaluated here, so the banner width matches the window at the moment
                // the banner is first placed.
                adUnitId = getString(R.string.banner_ad_unit_id)
                setAdSize(this@MainActivity.adSize)
            }
        bannerAdView = adView
        // Empties the container so it holds only this ad view.
        adContainerView.removeAllViews()
        adContainerView.addView(adView)
        // Network extras for the AdMob adapter ask for a collapsible banner anchored at the bottom
        // edge.
        val extras =
            Bundle().apply {
                putString("collapsible", "bottom")
            }
        val adRequest =
            AdRequest
                .Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        adView.loadAd(adRequest)
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locks the current orientation, which keeps the orientation-based banner size from going
        // stale through rotation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        setContentView(R.layout.activity_main)
        bindRecyclerView()
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
            val title: TextView = toolbar.findViewById(R.id.toolbarTitle)
            title.setText(R.string.toolbar_title)
        }
        // Initialize adapter and attach it to RecyclerView
        /* Creating a LinearLayoutManager object */
        val verticalLayoutManager =
            LinearLayoutManager(this).apply {
                orientation = RecyclerView.VERTICAL
            }
        recyclerView.apply {
            setHasFixedSize(false)
            isNestedScrollingEnabled = false
            /* Setting the layout Manager */

            layoutManager = verticalLayoutManager
        }
        // Pass the ringtones list to the adapteer
        MyApplications.Companion!!.itemList = RingtonesProvider().getRingtones()
        // The adapter is built from the list just stored in MyApplications.Companion.itemList.
        adapter = RingtonesAdapter(this, MyApplications.Companion!!.itemList as ArrayList<SoundItem>, false)
        recyclerView.adapter = adapter
        // Registered as enabled with this activity as lifecycle owner, so each back press while
        // the activity is started opens the exit dialog instead of finishing the activity.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Log.d("MyActivity", "Back button pressed")
                    // Show your custom back dialog here
                    showExitDialog()
                }
            },
        )

        Log.d("MyActivity", "Google Mobile Ads SDK Version: ${MobileAds.getVersion()}")
        adContainerView = findViewById(R.id.adViewContainer)
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(applicationContext)
        // Consent gathering may finish later, so canRequestAds is checked both in its callback and
        // straight after it. A user whose earlier consent already allows requests gets ads without
        // waiting for the callback.
        googleMobileAdsConsentManager.gatherConsent(this) { consentError ->
            if (consentError != null) {
                val msg = String.format("%s: %s", consentError.errorCode, consentError.message)
                Log.w("MyActivity", msg)
            }
            if (googleMobileAdsConsentManager.canRequestAds()) {
                initializeMobileAds()
            }
        }
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAds()
        }
        // The listener stays registered and fires on every layout pass. Together with the call
        // after SDK setup, it can reach loadBannerAd twice, and the null check there keeps it to
        // one banner.
        adContainerView.viewTreeObserver.addOnGlobalLayoutListener {
            if (!bannerLoadStarted.getAndSet(true)) {
                if (googleMobileAdsConsentManager.canRequestAds()) {
                    loadBannerAd()
                }
            }
        }
    }

    // Initialize a custom dialog
    fun showExitDialog() {
        // Each call builds a new Dialog and replaces the field; the button handlers read the
        // field, so they act on the newest dialog.
        dialog = Dialog(this, R.style.ExitDialogTheme)
        dialog.setContentView(R.layout.exit_dialog)
        val cancelButton: TextView = dialog.findViewById(R.id.cancelButton)
        val okButton: TextView = dialog.findViewById(R.id.okButton)
        val rateUsButton: TextView = dialog.findViewById(R.id.rateUsButton)

        cancelButton.setOnClickListener {
            // Close the dialog
            dialog.dismiss()
        }
        // Playback is stopped before finishAndRemoveTask, which finishes the activity and removes
        // its task from recents.
        okButton.setOnClickListener {
            // Button clicked, perform action here
            // Close the dialog
            dialog.dismiss()
            adapter.stopPlayback()
            // Close the app
            finishAndRemoveTask()
        }
        // Opens the store page for this package through a view intent, then stops playback and
        // closes the task the same way the OK button does.
        rateUsButton.setOnClickListener {
            // Button clicked, perform action here
            val appPackage = packageName
            val appStoreUrl = "https://play.google.com/store/apps/details?id=$appPackage"

            val intent =
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(appStoreUrl)
                }
            startActivity(intent)
            // Close the dialog
            dialog.dismiss()
            adapter.stopPlayback()
            // Close the app
            finishAndRemoveTask()
        }
        dialog.show()
    }

    /**
     * Destroys the banner and stops playback before the superclass teardown; adapter is lateinit
     * and is assigned in onCreate.
     */
    public override fun onDestroy() {
        bannerAdView?.destroy()
        adapter.stopPlayback()
        super.onDestroy()
    }

    /**
     * The banner is paused before super.onPause and resumed after super.onResume, so it runs only
     * while the activity is resumed.
     */
    public override fun onPause() {
        bannerAdView?.pause()
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        bannerAdView?.resume()
    }
}
