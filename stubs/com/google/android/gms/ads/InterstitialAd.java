// Stand-in for Google Mobile Ads' InterstitialAd (an ad service; not served by any registry): a
// full-screen ad that never loads, as no ad service answers here.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Kept but never called here, while the real ad reports load, failure and close events to it.
     */
    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** No ad service answers, so the ad stays unloaded. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** There is never a loaded ad to show. */
    public void show() {
    }
}
