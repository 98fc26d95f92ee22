/*
 * Runs app-wide setup and shows app open ads. onCreate registers the application for activity
 * lifecycle callbacks and as a process lifecycle observer, then builds the inner ad manager.
 * loadAd and showAdIfAvailable depend on that manager, so onCreate must run before them. The
 * manager caches one ad and treats it as usable for four hours. Showing an ad discards it and,
 * when consent allows, starts loading the next one. The nested Companion gives static access to a
 * shared item list and to a blocking connectivity check.
 */
package com.belvotia.soundboard.activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import consent.GoogleMobileAdsConsentManager;

import com.belvotia.soundboard.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class MyApplications extends Application implements
        Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    private static final String LOG_TAG = "MyApplication";

    /**
     * Single instance used as a static access point; the private constructor leaves this field as
     * its only instance.
     */
    public static final Companion Companion = new Companion();
    private static ArrayList itemList = new ArrayList<>();
    private static ArrayList extraList = new ArrayList<>();
    public static boolean isInterstitialAdFlag = true;
    /**
     * Assigned in onCreate; every delegate below and onActivityStarted dereference it.
     */
    private AppOpenAdManager appOpenAdManager;
    private Activity currentActivity;

    /**
     * Delegates to the manager, which ignores the call while a request is in flight or while a
     * cached ad is under four hours old.
     */
    public final void loadAd(Activity activity) {
        appOpenAdManager.loadAd(activity);
    }

    /**
     * Delegates to the manager; the listener hears the outcome as described on
     * OnShowAdCompleteListener.
     */
    public final void showAdIfAvailable(Activity activity, OnShowAdCompleteListener onShowAdCompleteListener) {
        appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // Called when the whole process comes to the foreground; only the interface's empty
        // default runs, so no ad is shown from here.
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Keep track of the foreground activity unless the ad itself is in front
        if (!appOpenAdManager.isShowingAd()) {
            currentActivity = activity;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration comes first and the manager is built last; the manager's constructor reads
        // the application context through getApplicationContext.
        registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        appOpenAdManager = new AppOpenAdManager();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * Holds at most one loaded ad together with two guards: isLoadingAd stops duplicate requests
     * and isShowingAd stops a second show.
     */
    private final class AppOpenAdManager {
        private AppOpenAd appOpenAd;
        private boolean isLoadingAd;
        private boolean isShowingAd;
        /**
         * Epoch milliseconds of the last successful load; it stays 0 until an ad arrives, and
         * appOpenAd is null until then as well.
         */
        private long loadTime;
        private GoogleMobileAdsConsentManager consentManager;

        public AppOpenAdManager() {
            Context applicationContext = MyApplications.this.getApplicationContext();
            consentManager = GoogleMobileAdsConsentManager.Companion.getInstance(applicationContext);
        }

        // A loaded ad is only used for four hours
        private boolean isAdAvailable() {
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4L);
        }

        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            // For four hours the limit is 4 × 3,600,000 = 14,400,000 ms: an ad loaded at time t is
            // still fresh at t + 14,399,999 and stale from t + 14,400,000.
            return (new Date()).getTime() - loadTime < numHours * 3600000L;
        }

        public final boolean isShowingAd() {
            return isShowingAd;
        }

        public final void loadAd(Context context) {
            // A stale cached ad counts as unavailable, so it is replaced by a new request rather
            // than shown.
            if (!isLoadingAd && !isAdAvailable()) {
                // Set before the asynchronous request so that calls made while it is pending
                // return at once; both callbacks clear it again.
                isLoadingAd = true;
                AdRequest request = new AdRequest.Builder().build();
                AppOpenAd.load(context, context.getString(R.string.app_open_ad_unit_id), request, new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failure leaves any previous ad reference unchanged, and the next
                        // loadAd call can retry.
                        isLoadingAd = false;
                        Log.d(LOG_TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                    }

                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        isLoadingAd = false;
                        // Starts the four-hour freshness window checked by isAdAvailable.
                        loadTime = (new Date()).getTime();

                        Log.d(LOG_TAG, "onAdLoaded.");
                    }
                });
            }
        }

        public final void setShowingAd(boolean showingAd) {
            isShowingAd = showingAd;
        }

        public final void showAdIfAvailable(Activity activity, OnShowAdCompleteListener onShowAdCompleteListener) {
            // Returns without notifying the listener, so a caller waiting on it gets no callback
            // in this case.
            if (isShowingAd) {
                Log.d(LOG_TAG, "The app open ad is already showing.");
                return;
            }
            if (!isAdAvailable()) {
                Log.d(LOG_TAG, "The app open ad is not ready yet.");
                // The failure is reported immediately; a fresh load is then started only if
                // consent permits, so the next call may find an ad.
                onShowAdCompleteListener.onShowAdFailed();
                if (consentManager.canRequestAds()) {
                    loadAd(activity);
                    return;
                }
            } else {
                Log.d(LOG_TAG, "Will show ad.");
                if (appOpenAd != null) {
                    // The callback is installed before show so that both dismissal and show
                    // failure drop the ad, clear the flag, notify the listener and, with consent,
                    // preload the next ad.
                    appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Each ad is shown once; clearing the reference makes isAdAvailable
                            // false until the next load completes.
                            appOpenAd = null;
                            setShowingAd(false);
                            Log.d(LOG_TAG, "onAdDismissedFullScreenContent.");
                            onShowAdCompleteListener.onShowAdComplete();
                            if (consentManager.canRequestAds()) {
                                loadAd(activity);
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenAd = null;
                            setShowingAd(false);
                            Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                            onShowAdCompleteListener.onShowAdFailed();
                            if (consentManager.canRequestAds()) {
                                loadAd(activity);
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d(LOG_TAG, "onAdShowedFullScreenContent.");
                        }
                    });
                }
                // Set before show so that a showAdIfAvailable call made while the ad is up returns
                // early, and onActivityStarted leaves currentActivity unchanged.
                isShowingAd = true;
                if (appOpenAd != null) {
                    appOpenAd.show(activity);
                }
            }
        }
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Returns null when the name cannot be resolved; isInternetAvailable counts null as
         * offline.
         */
        private static InetAddress resolveHost() {
            try {
                return InetAddress.getByName("google.com");
            } catch (UnknownHostException e) {
                return null;
            }
        }

        /**
         * Returns the shared static list itself, so changes made through it are seen by every
         * caller.
         */
        public final ArrayList getItemList() {
            return MyApplications.itemList;
        }

        // Connectivity check: resolve a well-known host within four seconds
        public final boolean isInternetAvailable() {
            // Each call creates its own single-thread executor; the caller blocks for up to four
            // seconds while waiting on the future.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                Future<InetAddress> future = executor.submit(() -> resolveHost());
                InetAddress address = future.get(4000L, TimeUnit.MILLISECONDS);
                future.cancel(true);
                if (address != null) {
                    // A resolved address always yields a non-empty string here, so a non-null
                    // result is what decides the true answer.
                    CharSequence sequence = address.toString();
                    if (sequence.length() > 0) {
                        return true;
                    }
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // treated as no connection
            } finally {
                // Ends the thread, interrupting a lookup that timed out.
                executor.shutdownNow();
            }
            return false;
        }

        /**
         * Replaces the shared reference for all callers instead of copying the elements.
         */
        public final void setItemList(ArrayList list) {
            MyApplications.itemList = list;
        }
    }

    /**
     * showAdIfAvailable calls onShowAdFailed at once when no fresh ad is cached, or later one of
     * the two methods from the ad's full-screen callbacks; it calls neither when an ad is already
     * showing.
     */
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
        void onShowAdFailed();
    }
}
