/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It lets the app run
 * without an ad service: nothing is fetched or drawn.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
