/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It lets the app run
 * without an ad service: nothing is fetched or drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty banner view of its ad size: it takes a load and shows nothing. */
public final class AdView extends View {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = adSize == null ? 0 : Math.round(adSize.width * density);
        int height = adSize == null ? 0 : Math.round(adSize.height * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * A second call just replaces the ID here, as setAdSize does the size; the SDK throws
     * IllegalStateException instead.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
