/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It lets the app run
 * without an ad service: nothing is fetched or drawn.
 */
package com.google.ads.mediation.admob;

/** Only named as the key of the network extras in an ad request. */
public final class AdMobAdapter {
}
